/*
 * Uploads an audio file, passed as the "filepath" extra, together with the text typed into
 * editText, as a multipart HTTP POST run on a background AsyncTask. A button click starts the
 * task. onPreExecute shows a progress dialog, doInBackground posts the form and turns any failure
 * into code -99, and onPostExecute shows a toast and finishes the screen only on code 0. The
 * member id comes from the inherited getUserid.
 */
package com.dalnevo.tangshi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrinix.rpc.RpcSerializable;
import com.dalnevo.tangshi.base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadAudioInfoActivity extends BaseActivity implements
		View.OnClickListener {
	Button button;
	EditText editText;
	/**
	 * Null when the extra is missing; the upload then sends only the text fields.
	 */
	File upfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_audio_info);
		// With no extras or no "filepath", the chain or new File(null) throws a
		// NullPointerException, which is caught and leaves upfile null.
		try {
			String f = getIntent().getExtras().getString("filepath");
			upfile = new File(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		editText = (EditText) findViewById(R.id.editText);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {
			// Each click starts a new task, so repeated clicks can send the same upload more than
			// once; no parameters are passed.
			new UploadPicTask(UploadAudioInfoActivity.this).execute();
		}
	}

	/**
	 * Its name speaks of pictures, but it sends the audio file. onPreExecute and onPostExecute run
	 * on the UI thread, doInBackground on a worker thread.
	 */
	public class UploadPicTask extends
			AsyncTask<String, Void, RpcSerializable> {
		private ProgressDialog progressDialog = null;
		private Context context;

		public UploadPicTask(Context c) {
			context = c;
		}

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "上传唐诗", "正在选择服务器,请稍候！",
					true);
			// Cancelling the dialog only dismisses it; the task keeps running and onPostExecute
			// still runs.
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected RpcSerializable doInBackground(String... params) {
			// Only the failure path sets a code, so a successful upload leaves the code a new
			// RpcSerializable starts with, which onPostExecute compares with 0.
			RpcSerializable result = new RpcSerializable();
			try {
				// upaudio throws on a network or file error and on an answer other than HTTP 200, which
				// sets code -99. The response body is only printed, never parsed into result.
				String answer = upaudio();
				System.out.println(answer);
			} catch (Exception e) {
				result.setCode(-99);
			}
			return result;
		}

		private String upaudio() throws Exception {
			String result = "";
			// A new client per upload; the finally block shuts its connection manager down whether
			// the request succeeds or throws.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost("http://upload.example:8999/iting/uploadaudio.php");
				MultipartEntity reqEntity = new MultipartEntity();
				// The file part is added only when the file exists, otherwise the form carries
				// only text fields.
				if (upfile != null && upfile.exists()) {
					FileBody bin = new FileBody(upfile);
					reqEntity.addPart("uploadpic", bin);
				}
				// The same typed text is sent as both "name" and "messages", "catalog" is always
				// "0" and "memberid" is getUserid as a decimal string.
				reqEntity.addPart("name", new StringBody(editText.getText()
						.toString(), Charset.forName("UTF-8")));
				reqEntity.addPart("catalog", new StringBody("0",
						Charset.forName("UTF-8")));
				reqEntity.addPart("memberid", new StringBody(getUserid() + "",
						Charset.forName("UTF-8")));
				reqEntity.addPart("messages", new StringBody(editText.getText()
						.toString(), Charset.forName("UTF-8")));
				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);
				// The body is read only on HTTP 200. Any other status throws.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity);
				} else {
					throw new IOException(response.getStatusLine().toString());
				}
			} catch (Exception e) {
				// Printed, then rethrown so doInBackground sets code -99.
				e.printStackTrace();
				throw e;
			} finally {
				try {
					httpclient.getConnectionManager().shutdown();
				} catch (Exception ignore) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(RpcSerializable result) {
			progressDialog.dismiss();
			// A failed upload keeps the screen open, so the user can press the button again.
			if (result != null && result.getCode() == 0) {
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
				UploadAudioInfoActivity.this.finish();
			} else {
				Toast.makeText(context, "选着服务器失败,请稍后再试！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
