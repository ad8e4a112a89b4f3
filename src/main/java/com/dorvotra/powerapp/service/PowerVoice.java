/*
 * Records microphone audio to a fixed cache file and plays audio files, reporting to the page
 * through PowerVoice.onGetVoice and PowerVoice.onPlayEnd. Each service instance holds one recorder
 * and one player. Starting either one releases the previous one, and the stop, error and
 * completion paths release it and reset the field to null. mCurrentSid remembers the last caller
 * so the asynchronous listeners know which WebView to notify.
 */
package com.dorvotra.powerapp.service;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.IOException;

public class PowerVoice extends BaseService {

	private int mCurrentSid = -1;
	private String mTmpVoicePath = "";
	private MediaPlayer  mPlayer = null;
	private MediaRecorder mRecorder = null;
	
	@JavascriptInterface
	public void record(int sid){
		mCurrentSid = sid;
		// Every recording goes to the same record.3gp path, so a new recording replaces the
		// previous file.
		mTmpVoicePath = getActivity(mCurrentSid).getExternalCacheDir().getAbsolutePath() + "/record.3gp";
		if (mRecorder != null) { // 上一次录音未结束
			mRecorder.release();
		}
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source first, then the output format, then the output file and
		// encoder, then prepare before start; changing this order makes the recorder throw.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mTmpVoicePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {  
		    @Override  
		    public void onError(MediaRecorder mr, int what, int extra) {  
	            // On a recorder error the page receives an empty path, the same signal used when
	            // prepare or stop fails.
	            mr.release();
	            mRecorder = null;
	            WindowActivity windowActivity	= (WindowActivity)getActivity(mCurrentSid);
	            if(windowActivity != null){
	            	windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),"javascript:PowerVoice.onGetVoice(\"\");");
	            }
		    }  
		});
		
		try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e("PowerVoice Error", "prepare() failed");
            WindowActivity windowActivity	= (WindowActivity)getActivity(mCurrentSid);
            if(windowActivity != null){
            	windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),"javascript:PowerVoice.onGetVoice(\"\");");
            }
            mRecorder.release();
            mRecorder = null;
            return;
        }
		mRecorder.start();
	}
	
	@JavascriptInterface
	public void stopRecord(int sid){
		mCurrentSid = sid;
		
		if(mRecorder != null){
			String path = mTmpVoicePath;
			try {
				// stop throws when no valid audio was captured, for example right after start. The
				// page then gets an empty path instead of an unusable file.
				mRecorder.stop();
			} catch (RuntimeException e) { // 未录到声音，文件无效
				Log.e("PowerVoice Error", "stop() failed");
				path = "";
			}
			mRecorder.release();
			mRecorder = null;
			
			WindowActivity windowActivity	= (WindowActivity)getActivity(mCurrentSid);
	        if(windowActivity != null){
	        	windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),"javascript:PowerVoice.onGetVoice(\"" + path + "\");");
	        }
		}
	}

	
	@JavascriptInterface
	public void play(int sid, String path){
		
		if (mPlayer != null) { // 上一次播放未结束
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		mPlayer.setVolume(1.0f, 1.0f);
		mCurrentSid = sid;
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			// prepare here is synchronous, so start can follow it directly; the completion
			// listener releases the player and tells the page that playback ended.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mPlayer = null;
					WindowActivity windowActivity	= (WindowActivity)getActivity(mCurrentSid);
					if(windowActivity != null){
						windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),"javascript:PowerVoice.onPlayEnd();");
					}
				}
			});
			mPlayer.start();
		} catch (IOException e) {
			 Log.e("PowerVoice Play Error", "播放失败");
			 mPlayer.release();
			 mPlayer = null;
			 WindowActivity windowActivity	= (WindowActivity)getActivity(mCurrentSid);
	         if(windowActivity != null){
	        	 windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),"javascript:PowerVoice.onPlayEnd();");
	         }
		}
		
	} 

	
	@JavascriptInterface
	public void stopPlay(int sid){
		// Unlike completion or failure, stopping releases the player without calling onPlayEnd.
		if(mPlayer != null){
			mPlayer.release();
			mPlayer = null;
		}
	}
}
