/*
 * Home screen that starts BuildIdService and DownMusicDataService on creation and opens
 * ShowActivity, MusicListActivity or CenterActivity from its three buttons. The back key needs two
 * presses within two seconds to exit.
 */
package com.dalnevo.tangshi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.service.BuildIdService;
import com.dalnevo.tangshi.service.DownMusicDataService;

public class MainActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton xiuBtn;
    private ImageButton xueBtn;
    private ImageButton zhongBtn;
    /**
     * True only until the first back press; afterwards each press is timed against the previous
     * one.
     */
    private boolean use_back_key=true;
    private long time;
    /**
     * The second back press within 2000 ms of the last finishes and kills the process; a slower
     * press shows the toast again and starts a new window, e.g. presses at 0 and 2500 ms warn
     * twice, then one at 3500 ms exits. It returns false for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK&&use_back_key) {
            Toast.makeText(this, "再按一次退出程序.",Toast.LENGTH_SHORT).show();
            use_back_key=false;
            time=System.currentTimeMillis();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK&&!use_back_key) {
            if((System.currentTimeMillis()-time)<2000){
                MainActivity.this.finish();
                Process.killProcess(Process.myPid());
            }
            else{
                Toast.makeText(this, "再按一次退出程序.",Toast.LENGTH_SHORT).show();
            }
            time=System.currentTimeMillis();
        }
        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Intent intent=new Intent(this,BuildIdService.class);
        startService(intent);
        Intent downdata=new Intent(this,DownMusicDataService.class);
        startService(downdata);
        xiuBtn=(ImageButton)findViewById(R.id.main_xiu_iBtn);
        xueBtn=(ImageButton)findViewById(R.id.main_xue_iBtn);
        zhongBtn=(ImageButton)findViewById(R.id.main_zhong_iBtn);
        xueBtn.setOnClickListener(this);
        xiuBtn.setOnClickListener(this);
        zhongBtn.setOnClickListener(this);
    }

	/**
	 * Picks the target screen by the clicked view's id; other ids open nothing.
	 */
	public void onClick(View v) {
		Intent intent=new Intent();
		int result=v.getId();
		switch(result){
			case R.id.main_xiu_iBtn:			
				intent.setClass(this, ShowActivity.class);
				startActivity(intent);

				break;
			case R.id.main_xue_iBtn:
				intent.setClass(this, MusicListActivity.class);
				startActivity(intent);
				break;
			case R.id.main_zhong_iBtn:
				intent.setClass(this, CenterActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
		
	}
}
