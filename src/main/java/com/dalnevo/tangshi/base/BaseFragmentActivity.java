/*
 * Offers a subset of the same profile reads for fragment-based activities, using the same "apps"
 * preferences keys. There are no setters. The defaults differ: the thumbnail falls back to a path
 * without a server prefix, and the name fallback puts the prefix first.
 */
package com.dalnevo.tangshi.base;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected String getminipicture() {
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		return sharedPref.getString("minipic", "/iringdata/images/mnopig.gif");
	}

	public String getMemberName() {
		String defalutname = "";
		int uid = getUserid();
		if(uid > 0){
			// With id 42 the fallback is "宝宝:42", in contrast to "42宝宝" in the plain-activity
			// version.
			defalutname = "宝宝:" + uid;
		}else{
			if(defalutname.length() > 6) {
				defalutname = "宝宝:" + defalutname.substring(0,6);
			}
		}
		SharedPreferences r = this.getSharedPreferences("apps", MODE_PRIVATE);
		return r.getString("name", defalutname);
	}

	public int getAge(){
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		return sharedPref.getInt("age", 1);
	}

	public int getUserid() {
		SharedPreferences sharedPref = getSharedPreferences("apps", MODE_PRIVATE);
		return sharedPref.getInt("userid", -1);
	}
}
