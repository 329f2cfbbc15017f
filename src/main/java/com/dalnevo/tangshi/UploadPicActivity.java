/*
 * Lets the user attach a square photo to a recording and upload both, with a typed text and the
 * member id, as one multipart HTTP POST. onCreate reads the recording's name and path from the
 * extras, works out a timestamped JPEG path on external storage and keeps it in sdcardTempFile.
 * The select button opens a dialog that starts either a gallery pick with crop or a camera
 * capture, both writing to that file; onActivityResult then shows its path. The upload button runs
 * UploadPicTask, which posts whichever of the two files exist and finishes the activity whatever
 * the outcome.
 */
package com.dalnevo.tangshi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyi.audio.utils.StringUtils;
import com.velrinix.rpc.RpcSerializable;
import com.dalnevo.tangshi.base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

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

public class UploadPicActivity extends BaseActivity implements View.OnClickListener {

	EditText editText, addressurl;
	Button button;
	private Button selectpic;
	private TextView headview;
	/**
	 * Display width minus 50 px, or 290 when that is under 100 or the read fails; e.g. 720 gives
	 * 670, 120 gives 70 and so 290.
	 */
	private int width;
	/**
	 * Null when external storage is not mounted; openpicdialog refuses to open then, so a picker
	 * result always finds it set.
	 */
	private File sdcardTempFile;
	/**
	 * Path of the recording sent as "uploadaudio"; when it names no existing file, no audio part
	 * is sent.
	 */
	private String fileaddress;
	private boolean isadd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_pic);
		editText = (EditText) findViewById(R.id.editText);
		addressurl = (EditText) findViewById(R.id.addressurl);
		headview = (TextView) findViewById(R.id.headview);
		// "name" and "fileaddress" fall back to "宝宝" when absent; a given name is a recording's
		// file name, shown without its timestamp and extension.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		String name = extras.getString("name", "宝宝");
		fileaddress = extras.getString("fileaddress", "宝宝");
		// The trimmed name is used only when a name extra was given; the default is shown as it
		// is.
		headview.setText(extras.containsKey("name") ? getFileNeedName(name) : name);
		button = (Button) findViewById(R.id.button);
		selectpic = (Button) findViewById(R.id.selectpic);
		button.setOnClickListener(this);
		selectpic.setOnClickListener(this);

		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			width = width - 50;
			if (width < 100) {
				width = 290;
			}
		} catch (Exception e) {
			width = 290;
		}
		// Stays empty when storage is not mounted, which leads to the toast below and a null temp
		// file.
		String savePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/OSChina/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				// mkdirs also creates any missing parent directories.
				savedir.mkdirs();
			}
		}
		if (StringUtils.isEmpty(savePath)) {
			ToastMessage(this, "无法保存照片，请检查SD卡是否挂载");
		} else {
			// The name is fixed once per activity, so every later pick or capture overwrites the
			// same file.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			String fileName = "osc_" + timeStamp + ".jpg";
			sdcardTempFile = new File(savePath, fileName);
		}
	}

	/**
	 * Drops the first 12 characters and everything from the last dot, e.g. "123456789012poem.amr"
	 * gives "poem". substring throws when there is no dot or the last dot comes before index 12.
	 */
	private String getFileNeedName(String file) {
		return file.substring(12, file.lastIndexOf("."));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selectpic) {
			openpicdialog();
		}
		if (v.getId() == R.id.button) {
			uploadpic();
		}
	}

	private void openpicdialog() {
		if (sdcardTempFile == null) {
			ToastMessage(this, "无法保存照片，请检查SD卡是否挂载");
			return;
		}
		// In this dialog the "sumbit" button picks from the gallery (request 100) and the "cancel"
		// button takes a photo (request 0).
		View view = LayoutInflater.from(UploadPicActivity.this).inflate(
				R.layout.dialog_select_work, null);
		Button ok = (Button) view.findViewById(R.id.sumbit);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		final Dialog dialog = new Dialog(UploadPicActivity.this,
				R.style.Theme_CustomDialog);
		dialog.setContentView(view);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// The "output" extra asks the picker to write its result to the temp file; the
				// crop extras ask for a 1:1 crop scaled to 600 by 600 px.
				intent.putExtra("output", Uri.fromFile(sdcardTempFile)); // 专入目标文件
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1); // 裁剪框比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 600); // 输出图片大小
				intent.putExtra("outputY", 600);
				startActivityForResult(intent, 100);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The camera writes to EXTRA_OUTPUT; the intent is wrapped in a chooser so the
				// user picks the camera app.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1); // 裁剪框比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 600); // 输出图片大小
				intent.putExtra("outputY", 600);
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
			}
		});
		dialog.show();
	}

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both request codes are handled alike, and the temp file path is shown.
		if (resultCode == RESULT_OK) {
			// The returned data is ignored; only the path is shown, and whether the file exists is
			// checked only at upload time.
			addressurl.setText(sdcardTempFile.getAbsolutePath());
		}

	}

	public void uploadpic() {
		new UploadPicTask(UploadPicActivity.this).execute();
	}

	public class UploadPicTask extends
			AsyncTask<String, Void, RpcSerializable> {
		private ProgressDialog progressDialog = null;
		private Context context;

		public UploadPicTask(Context c) {
			context = c;
		}

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "上传图片", "正在连接服务器,请稍候！",
					true);
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected RpcSerializable doInBackground(String... params) {
			RpcSerializable result = new RpcSerializable();
			try {
				// uppic throws on a network or file error and on an answer other than HTTP 200,
				// which sets code -99. The response body itself is not checked.
				uppic();
			} catch (Exception e) {
				result.setCode(-99);
			}
			return result;
		}

		private String uppic() throws Exception {
			String result = "";
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost("http://upload.example:8999/iting/uploadfiles.php");

				MultipartEntity reqEntity = new MultipartEntity();
				// Each file part is added only when its file exists; with neither file the form
				// carries only the text fields.
				if (sdcardTempFile.exists()) {
					FileBody bin = new FileBody(sdcardTempFile);
					reqEntity.addPart("uploadpic", bin);
				}
				// The default "宝宝" is treated as a relative path like any other value.
				File audioupfile = new File(fileaddress);
				if (audioupfile.exists()) {
					FileBody bin = new FileBody(audioupfile);
					reqEntity.addPart("uploadaudio", bin);
				}
				// The typed text goes as both "name" and "messages"; "catalog" is always "0".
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
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity);
					// The response body is only logged here; doInBackground does not read the
					// returned string.
					Log.i("ada", "" + result);
				} else {
					throw new IOException(response.getStatusLine().toString());
				}
			} catch (Exception e) {
				// Rethrown so doInBackground sets code -99; the finally block still shuts the
				// client down.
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
			if (result != null && result.getCode() == 0) {
				Toast.makeText(context, "上传图片成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "上传失败，请打开网络链接。", Toast.LENGTH_SHORT)
						.show();
			}
			// Finishes on failure as well, so retrying means opening the screen again.
			UploadPicActivity.this.finish();
		}
	}
}
