/*
 * Profile screen for the signed-in user, showing the head image, nickname and age above a two-page
 * pager of recordings and photos whose tab images follow the selected page. Tapping the head image
 * opens a dialog to pick a gallery photo or take a camera shot, and both write into one temp file
 * prepared in onCreate. onActivityResult shows that file and asks whether to upload it. Confirming
 * starts UploadPicTask, which posts the file as multipart form data and stores the server's reply
 * under minipic in the apps preferences. Other buttons open the edit, photo upload and audio
 * upload screens.
 */
package com.dalnevo.tangshi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyi.audio.utils.StringUtils;
import com.velrinix.rpc.RpcSerializable;
import com.dalnevo.tangshi.adapter.MainFragmentPagerAdapter;
import com.dalnevo.tangshi.base.BaseFragmentActivity;
import com.dalnevo.tangshi.fragment.CenterPhotoFragment;
import com.dalnevo.tangshi.fragment.CenterRecoredFragment;
import com.dalnevo.tangshi.utils.Constant;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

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

public class CenterActivity extends BaseFragmentActivity {

	private ViewPager viewPager;
	private ImageView recoredTab, uploadTab;

	private ImageButton bianjiBtn, photoBtn, recorderBtn;

	// 判断是头像是否已经添加过
	private boolean isadd = false;

	// 用户信息
	private ImageView headImg;
	private TextView name, age;
	
	/**
	 * Runs on the main thread. For what 1 with a non-null bitmap, it dismisses the activity's
	 * progress dialog and shows the bitmap and the upload dialog only while isadd is set. isadd is
	 * reset after every such message, and what 2 does nothing.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.obj != null) {
					// 在头像上传成功后更新头像
					progressDialog.dismiss();
					if (isadd) {
						headImg.setImageBitmap((Bitmap) msg.obj);
						openUploadDialog();
					} 
					isadd = false;
				}
			}
			if (msg.what == 2) {
			}
		}
	};

	private ProgressDialog progressDialog;
	/**
	 * Temp JPEG that the gallery crop and the camera write into, and that onActivityResult and
	 * uppic read. It stays null when external storage isn't mounted, and then imageChooseItem
	 * refuses to open.
	 */
	private File sdcardTempFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center);

		recoredTab = (ImageView) findViewById(R.id.center_phpto_tv);
		uploadTab = (ImageView) findViewById(R.id.center_song_tv);
		
		//上传照片和录音
		photoBtn = (ImageButton) findViewById(R.id.photoBtn);
		recorderBtn = (ImageButton) findViewById(R.id.recorderBtn);

		bianjiBtn = (ImageButton) findViewById(R.id.bianjiBtn);
		
		headImg = (ImageView) findViewById(R.id.center_head_img);
		name = (TextView) findViewById(R.id.center_head_name);
		age = (TextView) findViewById(R.id.center_head_age);
		

		// 异步加载头像
		ImageLoader imageLoader = ImageLoaderApplication.getLoader(this);
		// The head image loads asynchronously from Constant.picurl followed by the stored small
		// picture name, and the default drawable is shown both while loading and on error.
		ImageHelper helper = new ImageHelper(this, imageLoader)
				.setFadeIn(true)
				.setLoadingResource(R.drawable.shi_default)
				.setErrorResource(R.drawable.shi_default);
		helper.load(headImg, Constant.picurl + getminipicture());
		name.setText("昵称："+getMemberName());
		age.setText("年龄："+getAge());

		MainFragmentPagerAdapter ada = new MainFragmentPagerAdapter(
				getSupportFragmentManager());
		CenterRecoredFragment recoredFragment = new CenterRecoredFragment();
		CenterPhotoFragment photoFragment = new CenterPhotoFragment();
		
		//传递数据
		Bundle args = new Bundle();
		// One Bundle holding the user id is given to both fragments, so each reads the same userid
		// argument.
		args.putInt("userid", getUserid());
		recoredFragment.setArguments(args);
		photoFragment.setArguments(args);
		
		// Add order sets page order: recordings at position 0 and photos at 1, matching the switch
		// in onPageSelected and the two tab click handlers.
		ada.add("userid",recoredFragment);
		ada.add("userid",photoFragment);

		viewPager = (ViewPager) findViewById(R.id.center_viewPager);
		viewPager.setAdapter(ada);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page 0 gives the recordings tab its _lv drawable and the upload tab its _bai
				// drawable; page 1 swaps them.
				switch (position) {
				case 0:
					recoredTab.setBackgroundResource(R.drawable.wodeluyin_lv);
					uploadTab.setBackgroundResource(R.drawable.shangchuan_bai);
					break;
				case 1:
					recoredTab.setBackgroundResource(R.drawable.wodeluyin_bai);
					uploadTab.setBackgroundResource(R.drawable.shangchuan_lv);
					break;
				default:
					break;
				}
			}
		});

		// 编辑信息
		bianjiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CenterActivity.this,
						EditInfoActivity.class);
				startActivity(intent);
			}
		});

		recoredTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewPager.setCurrentItem(0);
			}
		});

		uploadTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewPager.setCurrentItem(1);
			}
		});

		// 上传照片
		photoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CenterActivity.this, UploadPicActivity.class);
				startActivity(intent);
			}
		});

		// 录制音频
		recorderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CenterActivity.this, UploadAudioInfoActivity.class);
				startActivity(intent);
				// This screen is finished after the audio upload screen is launched, unlike the
				// photo button, so going back does not land here.
				finish();
			}
		});
		headImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "手机相册", "手机拍照" };
				imageChooseItem(items);
			}
		});
		
		String savePath = "";
		// Only with mounted external storage is the camera folder built under the storage root and
		// created if absent; otherwise savePath stays as initialised above.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			/** SD卡可读写 **/
			savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/OSChina/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}
		// 没有挂载SD卡，无法保存文件
		if (StringUtils.isEmpty(savePath)) {
			ToastMessage(this, "无法保存照片，请检查SD卡是否挂载");
		} else {
			// The name is osc_ plus the current time as a 14-digit yyyyMMddHHmmss stamp plus .jpg.
			// It is fixed once per onCreate, so every pick or shot during this activity's life
			// writes the same file.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			String fileName = "osc_" + timeStamp + ".jpg";// 照片命名
			sdcardTempFile = new File(savePath, fileName);
		}
	}

	/**
	 * Shows a custom two-button dialog. sumbit opens the gallery picker and cancel opens the
	 * camera, and both ask for a 1:1 crop of 100x100 written into sdcardTempFile.
	 */
	public void imageChooseItem(CharSequence[] items) {
		// 没有挂载SD卡，没有保存照片的文件
		if (sdcardTempFile == null) {
			ToastMessage(this, "无法保存照片，请检查SD卡是否挂载");
			return;
		}
		View view = LayoutInflater.from(CenterActivity.this).inflate(  
                R.layout.dialog_select_work, null); 
		Button sumbit=(Button)view.findViewById(R.id.sumbit);
		Button cancel=(Button)view.findViewById(R.id.cancel);
		final Dialog dialog=new Dialog(CenterActivity.this, R.style.Theme_CustomDialog);
		dialog.setContentView(view);
		
		sumbit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 从相册选择
				Intent intent = new Intent("android.intent.action.PICK");
				
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// EXTRA_OUTPUT points the cropped result at sdcardTempFile, which onActivityResult
				// decodes instead of reading data from the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				// 裁剪
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 100);
				intent.putExtra("outputY", 100);
				// Gallery uses request code 100, which onActivityResult accepts because 100 <=
				// 1000.
				startActivityForResult(intent, 100);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 调用相机拍照
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				// 裁剪
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 100);
				intent.putExtra("outputY", 100);
				// The camera intent is wrapped in a chooser with request code 0, which also passes
				// the requestCode <= 1000 check.
				startActivityForResult(
						Intent.createChooser(intent, "选择图片"),
						0);
			}
		});
		dialog.show();
	}

	/**
	 * Static, so it works with any Context; it shows a short toast.
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks before uploading. Only the upload button calls uploadpic; cancel just closes the dialog
	 * and leaves the new picture shown locally.
	 */
	private void openUploadDialog() {
		new AlertDialog.Builder(CenterActivity.this)
				.setTitle("上传头像")
				.setPositiveButton("上传",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								uploadpic();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}

	// 回调方法，获取相机或相册的图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Example: the gallery returns requestCode 100 and the camera 0, and both are <= 1000.
		// With RESULT_OK either one decodes the temp file into the head image and offers upload,
		// while a cancelled pick leaves the head image as it was.
		if (resultCode == RESULT_OK && requestCode <= 1000) {
			// 从sdcard临时文件读取图片
			Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
					.getAbsolutePath());
			headImg.setImageBitmap(bmp);
			// 进行上传
			openUploadDialog();
		}
	}

	public void uploadpic() {
		// Each call creates a fresh task, since an AsyncTask instance can execute only once.
		new UploadPicTask(this).execute();
	}

	/**
	 * Runs the avatar upload off the main thread: a cancelable progress dialog in onPreExecute,
	 * the HTTP post in doInBackground, and a toast plus dismissal in onPostExecute.
	 */
	public class UploadPicTask extends
			AsyncTask<String, Void, RpcSerializable> {
		private ProgressDialog progressDialog = null;
		private Context context = null;

		public UploadPicTask(Context c) {
			context = c;
		}

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "上传图片", "正在选择图片服务器,请稍候！",
					true);
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected RpcSerializable doInBackground(String... arg0) {
			// Any exception from uppic or the preferences write sets code -99, which onPostExecute
			// reports as a failure.
			RpcSerializable result = new RpcSerializable();
			try {
				SharedPreferences sharedPreferences = context
						.getSharedPreferences("apps", Context.MODE_PRIVATE);
				String picture = uppic();
				if (picture != null) {
					// Stores the response body under minipic. commit writes synchronously, here on
					// the background thread.
					sharedPreferences.edit().putString("minipic", picture).commit();
				}
			} catch (Exception e) {
				result.setCode(-99);
			}
			return result;
		}

		private String uppic() throws Exception {
			// 上传图片
			HttpClient httpclient = new DefaultHttpClient();
			String result = "";
			try {
				HttpPost httppost = new HttpPost(
						"http://app-server.example:8080/iting/PicUploadWork");
				MultipartEntity reqEntity = new MultipartEntity();
				// Without the temp file the form goes out with no upload part; work and id are
				// added in every case.
				if (sdcardTempFile.exists()) {
					FileBody bin = new FileBody(sdcardTempFile);
					reqEntity.addPart("upload", bin);
				}
				reqEntity.addPart("work", new StringBody("minpicture",
						Charset.forName("UTF-8")));
				reqEntity.addPart("id", new StringBody("" + getUserid(),
						Charset.forName("UTF-8")));
				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);
				// Only HTTP 200 yields a body. Any other status throws an IOException carrying the
				// status line, which doInBackground turns into code -99.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity);
				} else {
					throw new IOException(response.getStatusLine().toString());
				}
			} catch (Exception e) {
				// The exception is logged and rethrown so doInBackground still sees the failure.
				e.printStackTrace();
				throw e;
			} finally {
				try {
					// Shutdown errors are swallowed so they cannot replace the request result or
					// the original exception.
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(RpcSerializable result) {
			// The success toast needs a non-null result with code 0; anything else, including -99,
			// shows the server failure toast.
			if (result != null && result.getCode() == 0) {
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "选着服务器失败,请稍后再试！",
						Toast.LENGTH_SHORT).show();

			}
			// The progress dialog is dismissed on both paths, after the toast.
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Name and age are read again each time the screen returns to the front, for example after
		// EditInfoActivity finishes.
		name.setText("昵称："+getMemberName());
		age.setText("年龄："+getAge());
	}
}
