/*
 * Shows a pull-up, paged grid of one user's files fetched through a files DAO, next to a form that
 * sends a picture, an audio recording and a description as one multipart HTTP POST.
 * onActivityCreated wires the views and prepares a timestamped photo path on external storage.
 * onResume, the grid tab and deletions all call initdata, which restarts paging at page 0; each
 * pull-up raises page and appends the next batch. The picture chooser writes into the shared
 * sdcardTempFile, onActivityResult shows that path, and UploadPicTask reads the file, the audio
 * path field and the description when it sends. Tapping a grid item either opens the details
 * screen through getM or deletes the item through shanchu.
 */
package com.dalnevo.tangshi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyi.adapter.ShowAdapter2;
import com.baoyi.audio.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrinix.dao.FilesDao;
import com.velrinix.dao.MemberDao;
import com.velrinix.entity.Files;
import com.velrinix.entity.Member;
import com.velrinix.rpc.FilesRpc;
import com.velrinix.rpc.RpcSerializable;
import com.dalnevo.tangshi.InfosActivity;
import com.dalnevo.tangshi.R;
import com.dalnevo.tangshi.adapter.FileAdapter;
import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.utils.RpcUtils2;
import com.dalnevo.tangshi.widget.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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

public class CenterPhotoFragment extends Fragment implements View.OnClickListener {
	
	private ShowAdapter2 adapter2;
	
	EditText addressurl ;
	EditText audiourl ;
	EditText editText ;
	LinearLayout myloadlayout ;
	ImageButton myupload;
	ImageButton upload;
	Button selectaudio ;
	Button selectpic ;
	Button pubbutton ;
	
	
	/**
	 * Filled by openaudiodialog with the recording directory's entries, sorted newest first.
	 */
	private File[] files; // 保存所有录音文件
	
	private ProgressDialog progressDialog;
	
	/**
	 * Set to true when the handler shows its processing dialog, and back to false when a what == 1
	 * message closes it.
	 */
	private boolean isadd = false;
	
	// what == 1 关闭处理进度框，what == 2 显示处理进度框
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The close path also needs a non-null obj, so a what == 1 message with no object
			// leaves the dialog showing.
			if (msg.what == 1 && msg.obj != null) {
				progressDialog.dismiss();
				isadd = false;
			}
			if (msg.what == 2) {
				progressDialog = ProgressDialog.show(getActivity(), "处理图片", "正在处理图片,请稍候！", true);
				progressDialog.setCancelable(true);
				progressDialog.show();
				isadd = true;
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		gridView = (PullToRefreshGridView) getView().findViewById(R.id.mian_photo_gv);
		// Only pull-up is enabled, so a refresh gets the next page instead of reloading from the
		// top.
		gridView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		ms = new ArrayList<Files>();
		adapter2 = new ShowAdapter2(getActivity(), ms);
		gridView.setAdapter(adapter2);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// "查看" (view) records the tapped position for getM, which passes it on with the
				// whole adapter list; "删除" (delete) sends the tapped item's id to shanchu.
				new AlertDialog.Builder(getActivity()).setTitle("操作").setNegativeButton("查看", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						markint = position;
						new getM().execute();
					}
				}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new shanchu().execute(adapter2.getdata().get(position).getId());
					}
				}).show();
			}
		});
		
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// page is raised before the task starts because LoadingSongTask reads the field
				// while it runs; after the first load at page 0, a pull-up fetches page 1.
				page++ ;
				//刷新图片
				new LoadingSongTask().execute();
			}
		});
		
		myloadlayout = (LinearLayout) getView().findViewById(R.id.myloadlayout);
		
		upload = (ImageButton) getView().findViewById(R.id.upload) ;
		myupload = (ImageButton) getView().findViewById(R.id.myupload) ;
		selectaudio = (Button) getView().findViewById(R.id.selectaudio) ;
		selectpic = (Button) getView().findViewById(R.id.selectpic) ;
		pubbutton = (Button) getView().findViewById(R.id.pubbutton) ;
		
		upload.setOnClickListener(this);
		myupload.setOnClickListener(this);
		selectaudio.setOnClickListener(this);
		selectpic.setOnClickListener(this);
		pubbutton.setOnClickListener(this);
		addressurl = (EditText) getView().findViewById(R.id.addressurl) ;
		audiourl = (EditText) getView().findViewById(R.id.audiourl) ;
		editText = (EditText) getView().findViewById(R.id.editText) ;
		
		
		
		// 创建文件夹保存照片 
		String savePath = "";
		// savePath becomes non-empty only when external storage is mounted; otherwise the method
		// returns before sdcardTempFile is set, and imageChooseItem then refuses to open.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OSChina/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}
		// 没有挂载SD卡，无法保存文件 
		if (StringUtils.isEmpty(savePath)) {
			ToastMessage(getActivity(), "无法保存照片，请检查SD卡是否挂载");
			return;
		}
		// The name has a timestamp to the second, so each time the fragment is set up it gets a
		// fresh name of the form osc_yyyyMMddHHmmss.jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String fileName = "osc_" + timeStamp + ".jpg";// 照片命名 
		sdcardTempFile = new File(savePath, fileName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_main_photo, container, false);
	}
	
	private PullToRefreshGridView gridView;
	
	/**
	 * Replaced by each page's result list in LoadingSongTask; the adapter keeps the items gathered
	 * so far.
	 */
	List<Files> ms ;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A matching action only writes a log line.
			if (intent.getAction().equals("CenterPhotoFragment")) {
				Log.i("ada", "ffff");
			}
		}
	};
	
	@Override
	public void onResume() {
		
		// Each resume clears the grid and reloads from the first page, so the grid is refilled
		// after the details screen or an upload.
		initdata();
		
		super.onResume();
	}

	private void initdata() {
		// The adapter is cleared and page reset before the task runs, so the first page is not
		// appended to old items.
		adapter2.clear();
		adapter2.notifyDataSetChanged();
		page = 0;
		new LoadingSongTask().execute();
	}
	
	/**
	 * Zero-based page index: initdata resets it, the refresh listener raises it, and
	 * LoadingSongTask reads it.
	 */
	private int page = 0 ;
	private class LoadingSongTask extends AsyncTask<String, Void, FilesRpc> {
		
		/**
		 * When a page comes back with fewer than these 9 items, onPostExecute turns pull-up off.
		 */
		int pagesize = 9 ;
		
		@Override
		protected FilesRpc doInBackground(String... params) {

			FilesRpc temp = null;
			try {
				FilesDao dao = RpcUtils2.getFilseDao();
				// This user id comes from the fragment arguments, not from the preferences that
				// getUserid reads; Bundle.getInt gives 0 if the key is absent.
				int userid = getArguments().getInt("userid") ;
				temp = dao.pageByUser(0, userid, pagesize, page);
			} catch (Exception e) {
				
			}
			return temp;
		}
		
		@Override
		protected void onPostExecute(FilesRpc result) {
			
			// The refresh indicator is stopped first, whatever the outcome.
			gridView.onRefreshComplete();
			if (result != null) {
				ms = result.getDatas();
				if (ms != null) {
					for (Files files : ms) {
						adapter2.add(files);
					}
					adapter2.notifyDataSetChanged();
				}
				// With pagesize 9, a result of 9 items keeps pull-up, 4 items turns it off, and an
				// empty or null list keeps it so the user can pull again.
				if (ms != null && ms.size() > 0 && ms.size()<pagesize) {
					gridView.setMode(PullToRefreshBase.Mode.DISABLED);
				}else {
					gridView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				}
			} else {
				// The task can finish after the fragment has left its activity, so the toast needs
				// a live activity.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// The two tab buttons switch between the grid and the upload form and swap their icons;
		// only the grid tab reloads data.
		if ( v.getId() == R.id.upload ) {
			gridView.setVisibility(View.VISIBLE);
			myloadlayout.setVisibility(View.GONE);
			myupload.setImageResource(R.drawable.myupload2);
			upload.setImageResource(R.drawable.upload1);
			//刷新照片数据
			initdata();
		}else if ( v.getId() == R.id.myupload ) {
			gridView.setVisibility(View.GONE);
			myloadlayout.setVisibility(View.VISIBLE);
			myupload.setImageResource(R.drawable.myupload1);
			upload.setImageResource(R.drawable.upload2);
		}else if ( v.getId() == R.id.selectpic ) {
			//选择照片
			openpicdialog();
		}else if ( v.getId() == R.id.selectaudio ) {
			openaudiodialog();
		}else if ( v.getId() == R.id.pubbutton ) {
			uploadpic();
		}
	}
	
	
	
	private void openaudiodialog() {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_CustomDialog);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_selectaudio, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		FileAdapter adapter = new FileAdapter(getActivity());
		// If storage is not mounted, the dialog opens with an empty list.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 默认在SD卡创建文件夹保存录音文件
			File recoredFile = new File(Constant.SAVERECOREDDIR);
			if (!recoredFile.exists()) {
				recoredFile.mkdirs();
			}
			files = recoredFile.listFiles();
			// LastModifiedFileComparator puts the most recently modified recording first.
			Arrays.sort(files, new LastModifiedFileComparator());
			for (int i = 0; i < files.length; i++) {
				adapter.add(files[i]);
			}
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only FileItem rows carry a file; the chosen absolute path goes into audiourl,
				// which uploadpic checks and uppic sends.
				if (view instanceof FileItem) {
					FileItem file = (FileItem) view;
					audiourl.setText(file.getFile().getAbsolutePath());
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	private void openpicdialog() {
		CharSequence[] items ={"手机相册","手机拍照"};
		imageChooseItem(items);
	}
	
	private File sdcardTempFile;
	
	/**
	 * The sumbit button opens the gallery with request code 100 and the cancel button opens the
	 * camera through a chooser with code 0; both ask for a 1:1 crop at 600×600, written to
	 * sdcardTempFile.
	 */
	public void imageChooseItem(CharSequence[] items) {
		// 没有挂载SD卡，没有保存照片的文件
		if (sdcardTempFile == null) {
			ToastMessage(getActivity(), "无法保存照片，请检查SD卡是否挂载");
			return;
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_select_work, null);
		final Button ok = (Button) view.findViewById(R.id.sumbit);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		final Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_CustomDialog);
		dialog.setContentView(view);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The output extra tells the picking activity where to write, so the image ends up
				// in sdcardTempFile rather than inside the returned Intent.
				intent.putExtra("output", Uri.fromFile(sdcardTempFile));
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);// 裁剪框比例 
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 600);// 输出图片大小 
				intent.putExtra("outputY", 600); 
				startActivityForResult(intent, 100); // 启动手机相册
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("output",Uri.fromFile(sdcardTempFile));
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1); // 裁剪框比例 
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 600);// 输出图片大小
				intent.putExtra("outputY", 600);
				startActivityForResult( Intent.createChooser(intent, "选择图片"), 0); // 启动照相 
			}
		});
		dialog.show();
	}
	
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ada", resultCode+"fff");
		if (resultCode != Activity.RESULT_OK)
			return; 
		else 
			addressurl.setText( sdcardTempFile.getAbsolutePath() );
	}

	public void uploadpic() {
		// 检测是否选择音频 文件
		String mtext = editText.getText().toString() ;
		// The description must have at least 2 characters. With no audio path, the photo file must
		// exist; with an audio path, the photo is not checked here.
		if (mtext.length()<2) {
			editText.setError("请填写文件描述~");
		}else {
			String file = audiourl.getText().toString() ;
			if (file == null || file.length()<1) {
				if (sdcardTempFile == null || !sdcardTempFile.exists()) {
					Toast.makeText(getActivity(), "请选择音频文件", Toast.LENGTH_SHORT).show();
				}else {
					new UploadPicTask(getActivity()).execute();
				}
			}else {
				new UploadPicTask(getActivity()).execute();
			}
		}
	}
	
	
	/**
	 * A new RpcSerializable is returned unchanged when uppic completes; only a thrown exception
	 * sets code -99, and onPostExecute counts code 0 as success.
	 */
	public class UploadPicTask extends AsyncTask<String, Void, RpcSerializable> {

		private Context context;
		private ProgressDialog progressDialog = null;
		public UploadPicTask(Context c) {
			this.context = c;
		}

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "上传数据","正在连接服务器,请稍候！" ,true);
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected RpcSerializable doInBackground(String... params) {
			RpcSerializable result = new RpcSerializable();
			try {
				// The response text uppic returns is ignored; only whether it throws matters.
				uppic();
			} catch (Exception e) {
				result.setCode(-99);
			}
			return result;
		}
		
		@SuppressWarnings("deprecation")
		private String uppic()throws Exception {
			String result = "";
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost("http://upload.example:8999/iting/uploadfiles.php");
				MultipartEntity reqEntity = new MultipartEntity();

				// A part is added only for a file that exists, so a missing photo or audio file is
				// left out instead of failing the request.
				if (sdcardTempFile.exists()) {
					FileBody bin = new FileBody(sdcardTempFile);
					reqEntity.addPart("uploadpic", bin);
				}
				
				File audioupfile = new File(audiourl.getText().toString());
				if (audioupfile.exists()) {
					FileBody bin = new FileBody(audioupfile);
					reqEntity.addPart("uploadaudio", bin);
				}
				
				// name and messages both carry the description text; memberid is the preference
				// user id, -1 when none is stored.
				reqEntity.addPart("name",new StringBody(editText.getText().toString(),Charset.forName("UTF-8")));
				reqEntity.addPart("catalog",new StringBody("0",Charset.forName("UTF-8")));
				reqEntity.addPart("memberid",new StringBody(getUserid()+"",Charset.forName("UTF-8")));
				reqEntity.addPart("messages",new StringBody(editText.getText().toString(),Charset.forName("UTF-8")));
				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);
				// A status other than 200 becomes an IOException, which doInBackground turns into
				// code -99.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity);
					Log.i("ada", ""+result);
				} else {
					throw new IOException(response.getStatusLine().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is rethrown after logging so the task sees the failure; finally
				// shuts the connection manager down on both paths.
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
			// The dialog is closed before the outcome is checked, so it goes away on failure too.
			progressDialog.dismiss();
			if (result != null && result.getCode() == 0) {
				editText.getText().clear();
				addressurl.getText().clear();
				audiourl.getText().clear();
				// 已上传的照片不再随下一次发布上传
				sdcardTempFile.delete();
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
				rereshdata();
			} else {
				Toast.makeText(context, "上传失败，请打开网络链接。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void rereshdata() {
		
	}
	
	public int getUserid() {
		// Reads the "userid" key from the private "apps" preferences and falls back to -1.
		SharedPreferences shared = getActivity().getSharedPreferences("apps", Context.MODE_PRIVATE);
		return shared.getInt("userid", -1);
	}

	//获取用戶詳情來進行查看
	Member m ;
	/**
	 * The grid position of the last "view" tap, handed to InfosActivity as the "id" extra.
	 */
	int markint = 0 ;
	/**
	 * Looks up a Member by the preference user id, not by the tapped item. If the lookup fails or
	 * returns null, an empty Member is used so the details screen still opens.
	 */
	class getM extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MemberDao md = RpcUtils2.getMemberDao();
				m = md.findById(getUserid());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (m == null) {
				m = new Member();
			}
			Intent intent = new Intent(getActivity(), InfosActivity.class);
			intent.putExtra("id", markint);
			// The whole adapter list goes along with the position, so the details screen gets the
			// tapped item through the "id" index.
			intent.putExtra("all", adapter2.getdata());
			intent.putExtra("m", m);
			startActivity(intent);
			super.onPostExecute(result);
		}
	}
	
	
	//删除照片
	class shanchu extends AsyncTask<Integer, Void, Void>{

		@Override
		protected Void doInBackground(Integer... params) {
			// The delete runs only when the DAO could be obtained; onPostExecute reloads from page
			// 0 either way.
			FilesDao fd = RpcUtils2.getFilseDao();
			if (fd != null) {
				fd.deleteByid(params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			initdata();
		}
	}
	
	/**
	 * Orders files newest first by returning the reversed sign of the time difference, not the
	 * long difference itself. With file1 modified at 1000 and file2 at 2000, result is -1000, so
	 * it returns 1 and file1 sorts after file2.
	 */
	class LastModifiedFileComparator implements Comparator { 
		@Override
		public int compare(Object object1, Object object2) { 
			File file1 = (File) object1;
			File file2 = (File) object2;
			long result = file1.lastModified() - file2.lastModified();
			if (result < 0) { 
				return 1; // 文件1最后修改时间早于文件2 
			} else if (result > 0) { 
				return -1; // 文件1最后修改时间晚于文件2 
			} else { 
				return 0; 
			}
		} 
	}
	
}
