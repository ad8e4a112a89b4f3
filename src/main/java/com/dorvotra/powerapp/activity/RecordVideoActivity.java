/*
 * Full-screen portrait screen that previews a camera and records an MPEG-4 clip with microphone
 * audio to a fixed file in the external cache directory, then returns that path when confirmed.
 * The surface callbacks and onPause/onRestart open and release the camera through cameraPreview,
 * which mBPreviewing guards. onStartRecord hands the unlocked camera to a MediaRecorder.
 * onStopRecord, the error listener, the time limit and surface destruction each end a recording.
 * The buttons move from start to stop to OK/cancel, and cancel returns to start.
 */
package com.dorvotra.powerapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dorvotra.powerapp.PowerApplication;

import java.io.File;

@SuppressLint("NewApi")
public class RecordVideoActivity extends Activity implements Callback {
	
	/**
	 * Starts as front, but onCreate may replace it from the cameratype string; onChangeCamera
	 * flips it with 1 minus the value.
	 */
	private int mCameraType = CameraInfo.CAMERA_FACING_FRONT;
	private boolean mBRecording = false;
	
	private ImageButton mBtStart;
	private ImageButton mBtStop;
	
	private ImageButton mBtRecOK;
	private ImageButton mBtRecCancel;
	
	private String		mTmpFilePath="";
	
	/**
	 * From the quality extra: 3 sets a 3,000,000 bit/s rate at the preview size, 2 sets 750,000
	 * bit/s, and any other value keeps the recorder defaults.
	 */
	private int         mQuality=0;

	/** Set from the "timeLimit" extra: when positive, recording stops by itself after that many seconds. */
	private int         mTimeLimit=0;
	/**
	 * Posted on the stop button when recording starts and removed in onStopRecord, so a manual
	 * stop cancels a pending automatic one.
	 */
	private final Runnable mStopAtLimit = new Runnable() {
		public void run() {
			onStopRecord(mBtStop);
		}
	};
	
	private MediaRecorder mediarecorder;
	private SurfaceView surfaceview;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	/**
	 * A second open while previewing does nothing, and so does a close while not previewing.
	 */
	private boolean mBPreviewing = false;
	private Camera.Size   mSize;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null id, meaning the string is absent, keeps the front camera; only "0" or "1" are
		// taken, and any other text also falls back to front.
		Integer nCamType = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.cameratype");
		if (nCamType != null){
			String sCameraType = getString(nCamType);
			if ("0".equals(sCameraType) || "1".equals(sCameraType)){
				mCameraType = Integer.parseInt(sCameraType);
			}else{
				mCameraType = CameraInfo.CAMERA_FACING_FRONT;
			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无title  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        mQuality = getIntent().getIntExtra("quality", 0);
        mTimeLimit = getIntent().getIntExtra("timeLimit", 0);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();        
        lp.screenBrightness = 1.0f;        
        getWindow().setAttributes(lp);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        int layoutID = PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.record_video");
        setContentView(layoutID);
        
		init();
	}
	
	private void init(){
		mTmpFilePath = getExternalCacheDir().getAbsolutePath()+"/powervideo.mp4";
		
		mBtStart = (ImageButton)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.start"));
		mBtStop = (ImageButton)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.stop"));
		mBtRecOK = (ImageButton)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.recOk"));
		mBtRecCancel = (ImageButton)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.recCancel"));
		
		mBtStop.setVisibility(View.INVISIBLE);
		
		surfaceview = (SurfaceView)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.surfaceview"));
		SurfaceHolder holder = surfaceview.getHolder();
		holder.addCallback(this);
	}
	
	@Override
	protected void onPause() {
		cameraPreview(false);
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		cameraPreview(true);
		super.onRestart();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}
	
	// 画面创建时调用
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// surfaceDestroyed dropped the view, and its surface is the one that comes back.
		surfaceview = (SurfaceView)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.surfaceview"));
		cameraPreview(true);
	}
	
	// 画面销毁时调用
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mBRecording) { // 录像随画面结束，文件写完
			onStopRecord(null);
		}
		cameraPreview(false);
		surfaceview = null;
		mSurfaceHolder = null;
		mediarecorder = null;
	}
	
	private void cameraPreview(Boolean bOpen){
		if (bOpen){
			if (!mBPreviewing){
			try{
				mCamera = Camera.open(mCameraType);
				mCamera.setPreviewDisplay(mSurfaceHolder);
				
				// 绘画界面
				mCamera.setDisplayOrientation(90);
				Camera.Size s = mCamera.getParameters().getPreviewSize();
				mSize = s;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				ViewGroup.LayoutParams lp = surfaceview.getLayoutParams();
				// Same portrait sizing as the photo screen: screen width times preview width over
				// preview height, for example 1080*1280/720 = 1920.
				lp.height = dm.widthPixels*s.width/s.height;
				surfaceview.setLayoutParams(lp);
				surfaceview.invalidate();
				
				mCamera.startPreview();
				mBPreviewing = true;
			}catch (Exception e){
				Log.e("error", e.getMessage());
				// A camera opened before the failure is released, so the next open can take it.
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
			}
			}
		} else{
			if (mBPreviewing){
				if (mCamera != null){
					mCamera.release();
					mCamera = null;
					mBPreviewing = false;
				}
			}
		}
	}
	
	public void onStartRecord(View v){
		try{
		    // Any clip left by an earlier take is removed first, so an unconfirmed recording is
		    // overwritten.
		    File file = new File(mTmpFilePath);
		    if(file.exists())
		    	file.delete();
		    
		    mediarecorder = new MediaRecorder();
		    mediarecorder.reset();
		    // The preview is stopped and the camera unlocked so that MediaRecorder can take it
		    // over through setCamera; both must come before setCamera.
		    mCamera.stopPreview();
		    mCamera.unlock();
		    // Front 270 and back 90 degrees are stored as a rotation hint in the file to match the
		    // portrait preview.
		    if(mCameraType == CameraInfo.CAMERA_FACING_FRONT) {
		    	mediarecorder.setOrientationHint(270);
		    } else {
		    	mediarecorder.setOrientationHint(90);
		    }
		    mediarecorder.setCamera(mCamera);  
		      
		    // 设置音频录入源 
		    mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
		    // 设置视频图像的录入源  
		    mediarecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); 
		    //设置录入媒体的输出格式  
		    mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		    // Encoders can only be set after the output format, which must itself follow the
		    // sources; another order throws IllegalStateException before prepare.
		    mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		    // 设置视频录入的编码格式 
		    mediarecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		    if (mQuality == 3){
		    	// 设置视频录制的码率和分辨率 
			    mediarecorder.setVideoEncodingBitRate(3000000);
			    mediarecorder.setVideoSize(mSize.width,mSize.height);
		    } else if (mQuality == 2){
		    	mediarecorder.setVideoEncodingBitRate(750000);
		    }
		    // 设置视频文件输出的路径  
		    mediarecorder.setOutputFile(file.getAbsolutePath());
		    // 设置捕获视频图像的预览界面  
		    mediarecorder.setPreviewDisplay(surfaceview.getHolder().getSurface());
		    mediarecorder.setOnErrorListener(new OnErrorListener() {
    			@Override
    			public void onError(MediaRecorder mr, int what, int extra) {
    				// Once the recorder is nulled here, onStopRecord skips the stop and only
    				// resets the buttons. A recorder in error can only be reset or released.
    				mediarecorder.reset();
                    mediarecorder.release();
                    mediarecorder = null;
    				Toast.makeText(RecordVideoActivity.this, "录制出错", Toast.LENGTH_SHORT).show();
    			}
		    });
		    // If prepare or start throws, the buttons and mBRecording stay unchanged, the recorder is
		    // released and the camera is opened again for the preview.
		    mediarecorder.prepare();
	        mediarecorder.start();
	        
	        Toast.makeText(RecordVideoActivity.this, "开始录像", Toast.LENGTH_SHORT).show();
	        mBtStart.setVisibility(View.INVISIBLE);
	        mBtStop.setVisibility(View.VISIBLE);
	        
	        // mBRecording blocks camera switching and makes surfaceDestroyed stop the recording
	        // first.
	        mBRecording = true;
	        // The limit is in seconds: 15 becomes a 15000 ms delay, and the long literal keeps the
	        // product from overflowing int.
	        if (mTimeLimit > 0)
	        	mBtStop.postDelayed(mStopAtLimit, mTimeLimit * 1000L);
		} catch (Exception e){
			e.printStackTrace();
			if (mediarecorder != null) {
				mediarecorder.release();
				mediarecorder = null;
			}
			// The close must come first, because cameraPreview(true) does nothing while
			// mBPreviewing is still true.
			cameraPreview(false);
			cameraPreview(true);
		}
    }
	
	/**
	 * Accepts a null view; the time-limit runnable and surfaceDestroyed also call it.
	 */
	public void onStopRecord(View v){
		
		mBtStop.removeCallbacks(mStopAtLimit);
		if (mediarecorder != null){
			try {
				mediarecorder.stop();
			} catch (RuntimeException e) {
				// Stopped before any data came: the file is not valid and is removed.
				new File(mTmpFilePath).delete();
			}
		    mediarecorder.release();
		    mediarecorder = null;
		    
		    Toast.makeText(RecordVideoActivity.this, "录像完毕", Toast.LENGTH_SHORT).show();
		    
		}
		
		// The buttons switch to OK and cancel even when no recorder was left, for example after
		// the error listener cleared it.
		mBtStop.setVisibility(View.INVISIBLE);
		mBtRecCancel.setVisibility(View.VISIBLE);
		mBtRecOK.setVisibility(View.VISIBLE);
		mBRecording = false;
	}
	
	public void onChangeCamera(View v){
		if (mBRecording){
			Toast.makeText(RecordVideoActivity.this, "录像中无法切换", Toast.LENGTH_SHORT).show();
		}else{
		cameraPreview(false);
		mCameraType = (1-mCameraType);
		cameraPreview(true);
		}
	}
	
	public void onRecOK(View v){
		Intent in = new Intent();
    	// Returns the fixed cache path under videopath; that file holds the last recording.
    	in.putExtra("videopath", mTmpFilePath);
    	setResult(RESULT_OK  , in);
		finish();
		
	}
	
	/**
	 * Only resets the buttons; the clip stays on disk until the next onStartRecord deletes it.
	 */
	public void onRecCancel(View v){
		mBtRecCancel.setVisibility(View.INVISIBLE);
	  	mBtRecOK.setVisibility(View.INVISIBLE);
	  	mBtStop.setVisibility(View.INVISIBLE);
	  	mBtStart.setVisibility(View.VISIBLE);
	    
	}
	
	public void onButtonClose(View v){
		finish();		
	}
}
