/*
 * Uploads a local file with headers and form fields given as JSON, on a worker thread, and reports
 * the outcome to the calling page's JavaScript. upload packs everything into a fresh UploadTask
 * and can show a cancelable progress dialog on the UI thread. It then starts an UploadJob, which
 * hands the task to NetClient.uploadFile. The job feeds progress percentages to the dialog, polls
 * the task's stop flag through needStop, calls PowerNet.onUploadRet with the operation ID, and
 * finally dismisses the dialog.
 */
package com.dorvotra.powerapp.service;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.Map;

public class PowerUploaderMgr extends BaseService {
	
	@JavascriptInterface
	public void upload(int sid, final int operID,final String url,final String filePath,final String headerJsonStr,final String dataJsonStr,final String sTip, final boolean bShowProgress){
		
		final UploadTask task = new UploadTask();

		// A parse failure only leaves the map null, and the upload still goes ahead without those
		// fields.
		Map mapParam = null;
        try
        {
        	mapParam = new Gson().fromJson(dataJsonStr, Map.class);
        } catch (Exception e) { }
        
        Map mapHeader = null;
        try
        {
        	mapHeader = new Gson().fromJson(headerJsonStr, Map.class);
        } catch (Exception e) { }
        
		task.url			= url;
		task.filePath		= filePath;
		// The activity and WebView are captured now so the worker thread can call back into the
		// page that started the upload.
		task.activity		= (WindowActivity)getActivity(sid);
		task.webView		= PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		task.operID			= operID;

		task.paramMap		= mapParam;
		task.headerMap		= mapHeader;
		
		final WindowActivity activity = (WindowActivity)getActivity(sid);
		if(bShowProgress){
			// 对话框只能在UI线程创建
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.progressDialog = new ProgressDialog(activity);
					task.progressDialog.setTitle(sTip);
					task.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					task.progressDialog.setMax(100);
					// The button only sets the stop flag; the worker sees it when NetClient next
					// queries needStop.
					task.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							task.bNeedStop = true;
						}
					});
					task.progressDialog.show();
				}
			});
		} 
		
		task.thread = new Thread(new UploadJob(task));
		task.thread.start();

	}
	
	private class UploadJob implements Runnable
    {
		private UploadTask  mTask = null;
        public UploadJob(UploadTask task)
        {
            mTask = task;
        }
        
        public void run()
        {
            NetClient netClient = new NetClient();
            
            // These callbacks run on the upload thread. Progress is dropped while the dialog is
            // null, which happens when bShowProgress is false or before the UI thread has created
            // the dialog.
            NetClient.FileProcess fileUploadProcess = new NetClient.FileProcess()
            {
                @Override
				public void onProcess(int nPercent)
                {
                    if(mTask.progressDialog != null){ 
                    	mTask.progressDialog.setProgress(nPercent);
                    }
                }
                
                @Override
                public boolean needStop()
                {
                    return mTask.bNeedStop;
                }
            };
            StringBuffer sb = new StringBuffer();
            // On success the page gets status '1' and the response text; on failure it gets status
            // '2' and an empty string. operID lets the page match the reply to its request.
            if (netClient.uploadFile(mTask.url,mTask.filePath,mTask.headerMap,mTask.paramMap,0,sb,fileUploadProcess)){
            	// escape the server response so it stays inside the JS string literal
            	String ret = sb.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            	mTask.activity.execScript(mTask.webView,"javascript:PowerNet.onUploadRet(" + mTask.operID +",'1','" + ret + "');");
            }else{
            	mTask.activity.execScript(mTask.webView,"javascript:PowerNet.onUploadRet("+ mTask.operID +",'2','');");
            }
            // Posted after the dialog's creation, so it is dismissed even when the upload ends first.
            mTask.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mTask.progressDialog != null){
                        mTask.progressDialog.dismiss();
                    }
                }
            });
        }
    }
	
    /**
     * Each upload call gets its own task, so concurrent uploads share no state. bNeedStop is
     * volatile because the UI thread sets it while the worker reads it.
     */
    private class UploadTask//上传任务
	{
		public String url 				= ""; 
		public String filePath			= "";
		public Thread thread 			= null;
		public WindowActivity activity	= null;
		public WebView webView			= null;
		public ProgressDialog progressDialog 	= null;
		public volatile boolean bNeedStop = false;
		public int operID				= 0;
		public Map paramMap				= null;
		public Map headerMap			= null;
	}


	
}
