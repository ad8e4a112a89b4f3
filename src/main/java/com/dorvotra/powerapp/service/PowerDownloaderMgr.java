/*
 * Downloads files for the page on background threads. download records a DownloadTask under the
 * caller's operID, can show a cancellable progress dialog on the UI thread, creates the target's
 * folders and starts a DownloadJob thread. That job runs NetClient.downloadFile, sends percent
 * progress to the dialog and lets the dialog's cancel button stop the transfer through bNeedStop.
 * When it finishes it calls PowerNet.onDownloadRet with '1' or '2' and dismisses the dialog.
 * closeDownload only removes the map entry and leaves any running thread alone.
 */
package com.dorvotra.powerapp.service;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类说明：文件下载manager
 *
 */
public class PowerDownloaderMgr extends BaseService
{   
    /**
     * A reused operID is only logged. The new task replaces the old one in the map, while the old
     * task's thread keeps running.
     */
    @JavascriptInterface
    /**
     * 下载文件。下载完成或出错后异步调用JS回调函数：
     * javascript:PowerNet.onDownloadRet(operid, strCode);
     * 其中：strCode可能值有："1":下载成功,"2":下载失败
     * operID：用于识别，记录在ConcurrentHashMap中，并作为JS回调函数中的参数。
     */
    public void download(int sid, int operID, String url, String savePath, String sTip, boolean bShowProgress)
    {
        final DownloadTask task = new DownloadTask();
        // The lock makes the check and the put one step against other calls to download and
        // closeDownload.
        synchronized(mMapTask)
        {
            if (mMapTask.containsKey(operID))
            {
                Log.e("error", "error: PowerDowloaderMgr.download函数调用时传入了已经存在的operID:" + operID);
            }
            
            mMapTask.put(operID, task);
        }
        
        task.url = url;
        task.savePath = savePath;
        // The activity and WebView are captured now, so the job reports to the window that started
        // the download.
        task.activity = (WindowActivity)getActivity(sid);
        task.webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
        task.operID = operID;
        
        WindowActivity activity = (WindowActivity)getActivity(sid);
        
        //显示下载进度条：对话框只能在UI线程创建
        if (bShowProgress)
        {
            // Creating the dialog is only posted here, so the download thread may start before
            // progressDialog is set. onProcess checks for null and skips updates until then.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    task.progressDialog = new ProgressDialog(activity);
                    task.progressDialog.setTitle(sTip);
                    task.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    task.progressDialog.setMax(100);
                    task.progressDialog.setCanceledOnTouchOutside(false); //不可通过点击窗口外取消进度条
                    task.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Only sets the flag. NetClient sees it through needStop, and the job
                            // still sends onDownloadRet afterwards, with '2' if downloadFile
                            // returns false.
                            task.bNeedStop = true;
                        }
                    }); //为这个对话框添加一个按钮
                    task.progressDialog.show(); //显示对话框
                }
            });
        }
        
        //创建路径
        int nPos = savePath.indexOf(File.separator);
        // Creates each folder prefix of savePath up to its last separator. The final segment is
        // the file name.
        while (nPos >= 0)
        {
            String sDir = savePath.substring(0, nPos+1);
            File fDir = new File(sDir);
            if (fDir.isDirectory() == false)
            {
                fDir.mkdir();
            }
            
            nPos = savePath.indexOf(File.separator, nPos+1);
        }
        
        //开启下载线程
        task.thread = new Thread(new DownloadJob(task));
        task.thread.start();        
    }
    
    @JavascriptInterface
    /**
     * 移除某个下载任务的记录
     * @param operID
     */
    public void closeDownload(int sid, int operID)
    {
        synchronized(mMapTask)
        {
            mMapTask.remove(operID);
        }
    }
    
    /**
     * 下载任务
     *
     */
    private class DownloadTask
    {
        public String url = "";
        public String savePath = "";
        public WindowActivity activity;
        public WebView webView;
        public ProgressDialog progressDialog;
        public Thread thread = null;
        /**
         * volatile so the download thread, which polls needStop, sees the cancel button's write
         * made on the UI thread.
         */
        public volatile boolean bNeedStop = false;
        public int operID;
        
        public DownloadTask()
        {
            
        }
    }
    
    /**
     * 下载文件线程
     *
     */
    private class DownloadJob implements Runnable
    {
        private DownloadTask mTask;
        
        public DownloadJob(DownloadTask task)
        {
            mTask = task;
        }
        
        @Override
        public void run()
        {
            NetClient netClient = new NetClient();
            NetClient.FileProcess fileDownloadProcess = new NetClient.FileProcess()
            {
                @Override
                public void onProcess(int nPercent)
                {
                    if (mTask.progressDialog != null)
                    {
                        // Progress runs from 0 to 100, matching setMax(100) on the dialog.
                        mTask.progressDialog.setProgress(nPercent);
                    }
                }

                @Override
                public boolean needStop()
                {
                    return mTask.bNeedStop;
                }
            };
            
            // The operID is passed back so the page can match this reply to its request. The map
            // entry is not removed here.
            if (netClient.downloadFile(mTask.url, mTask.savePath, fileDownloadProcess))
            {
                //回调js
                mTask.activity.execScript(mTask.webView, "javascript:PowerNet.onDownloadRet("+mTask.operID+",'1');");
            }
            else
            {
                mTask.activity.execScript(mTask.webView, "javascript:PowerNet.onDownloadRet("+mTask.operID+",'2');");
            }
            // Posted after the dialog's creation, so it is dismissed even when the download ends first.
            mTask.activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (mTask.progressDialog != null)
                    {
                        mTask.progressDialog.dismiss();
                    }
                }
            });
        }
    }
    
    /**
     * Keyed by operID. Entries stay until closeDownload removes them.
     */
    private ConcurrentHashMap<Integer,DownloadTask> mMapTask = new ConcurrentHashMap<Integer,DownloadTask>();
}
