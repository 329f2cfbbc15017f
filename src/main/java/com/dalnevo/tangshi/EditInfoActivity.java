/*
 * Edits the member's nickname, age, height and message. Fields are filled from stored values, and
 * saving requires a non-empty name. All four values are sent through MemberDao on a background
 * task. Only when every update returns a result are the values stored locally, the iswrite flag
 * set and the screen closed.
 */
package com.dalnevo.tangshi;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baoyi.utils.Utils;
import com.velrinix.dao.MemberDao;
import com.velrinix.rpc.RpcSerializable;
import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.utils.RpcUtils2;

public class EditInfoActivity extends BaseActivity {
	
	private Button saveBtn;
	private EditText nameEt,ageEt,height,message;
	private int userid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editinfo);
		
		// initWidget must run first, because initData fills and wires the widgets it looks up.
		initWidget();
		initData();
	}

	private void initData() {
		userid = getUserid();
		nameEt.setText(getMemberName());
		ageEt.setText(getAge()+"");
		height.setText(getHeight()+"");
		message.setText(getMemberMessage()+"");
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//设置不能为空
				if(nameEt.getText().toString().length()>0){
					saveData();
				} else {
					Utils.showMessage(EditInfoActivity.this, "宝宝的名字不能为空！");
				}
			}
		});
	}
	
	private void saveData() {
		String name = nameEt.getText().toString();
		String age = ageEt.getText().toString();
		String height = this.height.getText().toString();
		String message = this.message.getText().toString();
		// Argument order name, age, height, message matches params[0] to params[3] in HotTask.
		new HotTask().execute(name, age, height, message);
	}

	private void initWidget() {
		nameEt = (EditText)findViewById(R.id.user_name_et);
		ageEt = (EditText)findViewById(R.id.user_age_et);
		height = (EditText)findViewById(R.id.user_height_et);
		message = (EditText)findViewById(R.id.user_message_et);
		saveBtn = (Button)findViewById(R.id.edit_save);
	}
	
	/**
	 * Marks in the apps preferences, as iswrite = 1, that personal info has been filled in.
	 */
	private void setIsWrite() {
		SharedPreferences sharedPreferences = getSharedPreferences("apps", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("iswrite", 1);
		editor.commit();
	}
	

	/**
	 * Result codes are 0 when all four updates return non-null, 2 when one returns null, and -1
	 * when an exception is thrown.
	 */
	private class HotTask extends AsyncTask<String, Void, RpcSerializable> {
		
		@Override
		protected RpcSerializable doInBackground(String... params) {
			RpcSerializable temp = null;
			try {
				MemberDao dao = RpcUtils2.getMemberDao();
				// Each update runs only if the previous one returned non-null. For example, a null
				// from the age update skips height and messages and yields code 2.
				temp = dao.updateKey(userid, "nickname", params[0]);
				if (temp != null) temp = dao.updateKey(userid, "age", params[1]);
				if (temp != null) temp = dao.updateKey(userid, "height", params[2]);
				if (temp != null) temp = dao.updateKey(userid, "messages", params[3]);
				if (temp == null) {
					temp = new RpcSerializable();
					temp.setCode(2);
				} else {
					temp.setCode(0);
				}
			} catch (Exception e) {
				// An exception yields code -1 even when earlier updates had already returned a
				// result.
				if (temp == null)
					temp = new RpcSerializable();

				if (temp != null)
					temp.setCode(-1);
			}
			return temp;
		}

		@Override
		protected void onPostExecute(RpcSerializable result) {
			// Only code 0 saves locally, sets the flag and closes the screen; codes 2 and -1 keep
			// the form open with a message.
			if (result.getCode() == 0) {
				saveInfo();
				Utils.showMessage(EditInfoActivity.this, "提交成功");
				System.out.println("chenggong");
				//标记个人信息已填写
				setIsWrite();
				EditInfoActivity.this.finish();
			} else if (result.getCode() == 2) {
				Utils.showMessage(EditInfoActivity.this, "无法连接网络，提交失败");
			} else {
				System.out.println("shibai");
				Utils.showMessage(EditInfoActivity.this, "提交失败");
			}
		}

	}


	private void saveInfo() {
		String name = nameEt.getText().toString();
		// The server gets the raw text, but locally a non-numeric age or height keeps the earlier
		// value. For example, age "abc" is sent as is while the stored age stays unchanged.
		int age = toInt(ageEt.getText().toString(), getAge());
		int height = toInt(this.height.getText().toString(), getHeight());
		String message = this.message.getText().toString();
		setMemberName(name);
		setAge(age);
		setHeight(height);
		setMemberMessage(message);
	}

	/** An empty or non-numeric field keeps the value saved before. */
	private static int toInt(String text, int saved) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return saved;
		}
	}

}
