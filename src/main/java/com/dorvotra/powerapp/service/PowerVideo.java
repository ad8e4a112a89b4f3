/*
 * Launches RecordVideoActivity with quality and time-limit extras and, when it returns, passes the
 * recorded file path to the page's PowerVideo.onGetVideo. It also opens a local file in an
 * external video player.
 */
package com.dorvotra.powerapp.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.RecordVideoActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;

public class PowerVideo extends BaseService {

	/**
	 * Only the latest sid is kept, so a second open before the first result arrives sends that
	 * result to the newer page.
	 */
	private int mCurrentSid = -1;
	
	@JavascriptInterface
	public void open(int sid, int quality,int timeLimit){
		mCurrentSid = sid;
		
		Intent intent 		= new Intent(getActivity(sid),RecordVideoActivity.class);
		
		intent.putExtra("quality", quality);
		intent.putExtra("timeLimit", timeLimit);

		getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_GET_VIDEO);//启动子页面
	}
	
	public void onActivityResult(Intent data){
		String videopath			= data.getExtras().getString("videopath");
		WindowActivity windowActivity	= (WindowActivity)getActivity(mCurrentSid);
        windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),"javascript:PowerVideo.onGetVideo(\"" + videopath + "\");");
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void play(int sid, String path){
		Intent i = new Intent(Intent.ACTION_VIEW);  
		
		File file = new File(path);
		
        file.getTotalSpace();
        
        // The file URI is given the video/mp4 type so the system offers apps that handle that
        // type.
        Uri  uri  = Uri.fromFile(file);
        
        // 设置数据和类型  
        i.setDataAndType(uri, "video/mp4");
		  
        getActivity(sid).startActivity(i);
	}
	
}
