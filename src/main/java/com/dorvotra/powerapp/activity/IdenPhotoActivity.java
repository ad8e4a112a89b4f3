/*
 * Full-screen portrait screen that previews a camera under a square mask, takes one still photo
 * and saves it as a JPEG to the path given in the SAVEPATH extra. The surface callbacks and
 * onPause/onRestart open and release the camera through cameraPreview, which also sizes the
 * preview, photo view and mask to the screen width. A shot goes from takePicture to jpegCallback,
 * which rotates, writes and shows the picture and swaps the buttons. Retry restarts the preview on
 * the same camera, and onClickOK returns the saved path with RESULT_OK.
 */
package com.dorvotra.powerapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorvotra.powerapp.PowerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class IdenPhotoActivity extends Activity implements Callback {
	
	/**
	 * Holds a CameraInfo facing constant; onChangeCamera flips it with 1 minus the value, which
	 * swaps back (0) and front (1).
	 */
	private int mCameraType = CameraInfo.CAMERA_FACING_FRONT;
	
	private Button    	mBtUsePhoto;	
	private Button    	mBtRetry;
	private ImageButton mBtTakePhoto;
	
	private String		mTmpFilePath="";
	/**
	 * Target file for the JPEG, taken from the SAVEPATH extra; jpegCallback writes it and
	 * onClickOK returns it.
	 */
	private String		mPath="";
	
	private ImageView   mShowImgview;
	
	private SurfaceView surfaceview;
	private ImageView   maskView;
	
	private SurfaceHolder mSurfaceHolder;
	
	private Camera mCamera;
	
	/**
	 * Cleared as soon as a shot is requested and set again by onClickRetry and onChangeCamera, so
	 * a camera switch after a shot first restores the preview screen.
	 */
	private boolean mBIsPreviewing = true;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无title  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mPath = this.getIntent().getStringExtra("SAVEPATH");
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();        
        lp.screenBrightness = 1.0f;        
        getWindow().setAttributes(lp);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        int layoutID = PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.iden_photo");
        setContentView(layoutID);
        
		init();
	}
	
	private void init(){
		mTmpFilePath = getExternalCacheDir().getAbsolutePath()+"/powervideo.mp4";
		
		mBtTakePhoto = (ImageButton)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.start"));
		mBtUsePhoto = (Button)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.usePhoto"));
		mBtUsePhoto.setVisibility(View.INVISIBLE);
		
		mBtRetry = (Button)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.reTry"));
		mBtRetry.setVisibility(View.INVISIBLE);
		
		surfaceview = (SurfaceView)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.surfaceview"));
		maskView    = (ImageView)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.maskview"));
		mShowImgview =  (ImageView)findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.showPhoto"));
		mShowImgview.setVisibility(View.INVISIBLE);
		
		// The camera is opened only in surfaceCreated, because setPreviewDisplay needs the holder
		// stored there.
		SurfaceHolder holder = surfaceview.getHolder();
		holder.addCallback(this);		
	}
	
	@Override
	protected void onPause() {
		// The camera is released on every pause; onRestart opens it again.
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
		cameraPreview(false);
		surfaceview = null;
		mSurfaceHolder = null;
	}
	
	/**
	 * true opens the current facing camera, sizes the views and starts the preview. false releases
	 * the camera. Errors from any open step are caught and the camera opened for it is released, so
	 * the preview stays blank and the next open can take the camera.
	 */
	private void cameraPreview(Boolean bOpen){
		if (bOpen){
			try{
				mCamera = Camera.open(mCameraType);
				mCamera.setPreviewDisplay(mSurfaceHolder);
				
				// 绘画界面
				mCamera.setDisplayOrientation(90);
				Camera.Size s = mCamera.getParameters().getPreviewSize();
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				ViewGroup.LayoutParams lp = surfaceview.getLayoutParams();
				// The preview is turned 90 degrees, so its width runs along the screen height: a
				// 1280x720 preview on a 1080-pixel-wide screen gives 1080*1280/720 = 1920 pixels
				// of height, and the photo view gets the same size.
				lp.height = dm.widthPixels*s.width/s.height;
				surfaceview.setLayoutParams(lp);
				mShowImgview.setLayoutParams(lp);
				surfaceview.invalidate();
				
				
				lp = maskView.getLayoutParams();
				lp.width = dm.widthPixels;
				lp.height= lp.width;
				maskView.setLayoutParams(lp);
				maskView.invalidate();
				
				// 选择拍照分辨率：高度超过1000的最大尺寸

				List<Size> list = mCamera.getParameters().getSupportedPictureSizes(); 
				// Starts from the first listed size and only moves to a taller one above 1000
				// pixels, so if nothing is taller than 1000 the first entry stays; heights 720,
				// 1080, 960, 1536 end on 1536.
				Camera.Size psUse = list.get(0);
				for(Iterator iterator = list.iterator();iterator.hasNext();) {   
		            Camera.Size sz = (Size) iterator.next();   
		            if (psUse.height < sz.height) {
		            	if ( sz.height > 1000){
		            		psUse = sz;
		            	}
		            }
		        } 
				
				Camera.Parameters parms = mCamera.getParameters();
				parms.setPictureSize(psUse.width, psUse.height);			
				mCamera.setParameters(parms);
			    
				mCamera.startPreview();
				
			}catch (Exception e){
				if (mCamera != null){
					mCamera.release();
					mCamera = null;
				}
			}
		} else{
			if (mCamera != null){
				mCamera.release();
				mCamera = null;
			}
		}
	}
	
	ShutterCallback shutterCallback = new ShutterCallback() { 
		public void onShutter() { 
		}
	};   
	
	PictureCallback rawCallback = new PictureCallback() {   
		  public void onPictureTaken(byte[] data, Camera camera) {
				
		}
	};
	
	 PictureCallback jpegCallback = new PictureCallback() {
		  public void onPictureTaken(byte[] data, Camera camera) {		
			  try{
				  Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
				  Matrix matrix = new Matrix();
				  // The JPEG is turned 90 degrees for the back camera and 270 for the front one,
				  // matching the portrait preview.
				  matrix.postRotate(mCameraType == CameraInfo.CAMERA_FACING_BACK?90:270);
				   // 创建新的图片 
				  Bitmap saveBmp = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, true);
				 // 保存的图片 
				  bitmapPicture.recycle();
				  File file = new File(mPath);
				  OutputStream fOut = new FileOutputStream(file);
				  saveBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				  fOut.flush();
				  fOut.close();
				  
				  // The shown image is read back from the written file, so it is what was saved at
				  // quality 100.
				  Bitmap bm = BitmapFactory.decodeFile(mPath);
				  mShowImgview.setImageBitmap(bm);
				  
				  // The photo view covers the stopped preview, and the take button gives way to
				  // use and retry.
				  mShowImgview.setVisibility(View.VISIBLE);
				  mBtTakePhoto.setVisibility(View.INVISIBLE);
				  mBtUsePhoto.setVisibility(View.VISIBLE);
			      mBtRetry.setVisibility(View.VISIBLE);
				  
			  }catch(Exception ex){
				ex.printStackTrace();
			  }
		      
			}
	 };
	
	/**
	 * The camera stops its preview while taking the picture, and only onClickRetry or a camera
	 * switch starts it again. Without a camera no shot is taken, but mBIsPreviewing is still
	 * cleared.
	 */
	public void onStartRecord(View v){
		if (mCamera != null)
			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
		mBIsPreviewing = false;		
    }
	
	public void onChangeCamera(View v){
		// After a shot the preview is first restarted and the buttons reset; then the camera is
		// released, flipped and reopened.
		if (!mBIsPreviewing){
			onClickRetry(null);
		}
		cameraPreview(false);
		mCameraType = (1-mCameraType);
		cameraPreview(true);
		mBIsPreviewing = true;
	}
	
	public void onClickOK(View v){
		Intent in = new Intent();
    	// The saved photo path is returned under the videopath key, the same key
    	// RecordVideoActivity uses for its clip.
    	in.putExtra("videopath", mPath);
    	setResult(RESULT_OK  , in);
		finish();
	}
	
	public void onClickRetry(View v){
		   surfaceview.setVisibility(View.VISIBLE);
		   mShowImgview.setVisibility(View.INVISIBLE);
		   mBtTakePhoto.setVisibility(View.VISIBLE);
		   mBtUsePhoto.setVisibility(View.INVISIBLE);
		   mBtRetry.setVisibility(View.INVISIBLE);	     	      
		   // The preview was stopped by takePicture and must be restarted here; this needs mCamera
		   // to be open.
		   mCamera.startPreview();
		   mBIsPreviewing = true;
	}
	
	public void onRecCancel(View v){
		mBtUsePhoto.setVisibility(View.INVISIBLE);
	  	mBtRetry.setVisibility(View.INVISIBLE);
	  	mBtTakePhoto.setVisibility(View.VISIBLE);
    
	}
	
	public void onButtonClose(View v){
		// Closing without setResult leaves the caller with RESULT_CANCELED.
		finish();		
	}
	
}
