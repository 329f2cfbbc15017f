/*
 * Gives activities getters and setters for the member's profile, meaning name, user id, age,
 * height, message and thumbnail path. Each call reads or writes the private "apps" preferences
 * file directly, with nothing cached in the activity. The getters fall back to fixed defaults when
 * a key is absent, and the setters persist at once with commit. The onResume and onPause overrides
 * only call through to the superclass.
 */
package com.dalnevo.tangshi.base;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dalnevo.tangshi.utils.Constant;

public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The default thumbnail is an absolute address formed by prefixing Constant.aliserver to the
	 * image path.
	 */
	public String getminipicture() {
		// All member settings share the private "apps" preferences file.
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		return sharedPref.getString("minipic", Constant.aliserver+"iringdata/images/mnopig.gif");
	}

	/**
	 * A stored "name" always wins; the computed value is only the fallback.
	 */
	public String getMemberName() {
		String defalutname = "";
		int uid = getUserid();
		// A positive id gives the id followed by 宝宝, so id 42 gives "42宝宝". Otherwise the fallback
		// stays the empty string, because the length test on an empty string is never true.
		if(uid > 0){
			defalutname = uid + "宝宝";
		}else{
			if(defalutname.length() > 6) {
				defalutname = "宝宝:" + defalutname.substring(0,6);
			}
		}
		SharedPreferences r = this.getSharedPreferences("apps", MODE_PRIVATE);
		return r.getString("name", defalutname);
	}

	public void setMemberName(String name) {
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("name", name);
		// commit writes synchronously, so a read that follows on the same thread sees the new
		// value.
		editor.commit();
	}

	public int getUserid() {
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		// A value of -1 means no user id has been stored, and getMemberName treats it as having no
		// id.
		return sharedPref.getInt("userid", -1);
	}

	public int iswrite() {
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		return sharedPref.getInt("iswrite", -1);
	}

	public int getAge(){
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		// Age and height both read 1 until a value has been set.
		return sharedPref.getInt("age", 1);
	}

	public void setAge(int age){
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("age", age);
		editor.commit();
	}

	public int getHeight(){
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		return sharedPref.getInt("height", 1);
	}

	public void setHeight(int height){
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("height", height);
		editor.commit();
	}

	public String getMemberMessage(){
		SharedPreferences r = this.getSharedPreferences("apps", MODE_PRIVATE);
		return r.getString("message", "我的宝贝活泼可爱");
	}

	public void setMemberMessage(String message){
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("message", message);
		editor.commit();
	}
}
