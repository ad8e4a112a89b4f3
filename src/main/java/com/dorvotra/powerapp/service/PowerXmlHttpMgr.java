/*
 * Runs HTTP requests for page JavaScript, keyed by an operation id. open records the method, url
 * and timeout in an HttpData, setHeaders and setPostData fill it in, and send starts a fresh
 * PowerXmlHttpMgr on its own thread to make the call. The worker writes the response into that
 * same HttpData's sbRet, then runs PowerNet.onData with the id and 1 or -1, after which the page
 * calls getData to read the body. open must come before the other calls for an id, and close drops
 * the entry.
 */
package com.dorvotra.powerapp.service;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.HashMap;
import java.util.Map;

public class PowerXmlHttpMgr extends BaseService implements Runnable {
	private Map<Integer, HttpData> mMapData = new HashMap<Integer, HttpData>();
	
	/**
	 * Set by send on a fresh instance before its thread starts, so each request has its own copy
	 * and concurrent sends do not share these fields.
	 */
	private int mCurrentOpIDForThread = 0;
	private int mCurrentSidForThread = 0;
	private HttpData mHttpDataForThread = null;
	
	@JavascriptInterface
	public void open(int sid, int inOpID, String inMethods, String inUrl, int inTimeOut) {
		HttpData httpData = new HttpData();
		
		httpData.method = inMethods;
		httpData.url = inUrl;
		// A timeout of 0 selects 20000, and reopening an id replaces its earlier data.
		httpData.timeout = inTimeOut == 0 ? 20000 : inTimeOut;  
		
		mMapData.put(inOpID, httpData);
	}

	@JavascriptInterface
	public void close(int sid, int inOpID){
		mMapData.remove(inOpID);
	}
	
	@JavascriptInterface
	public void setHeaders(int sid, int inOpID, String inJsonStr){
		HttpData httpData = mMapData.get(inOpID);
		
		httpData.headerJsonString = inJsonStr;
	}
	
	@JavascriptInterface
	public void setPostData(int sid, int inOpID, String inDataType, String inKey, String inValue){
		HttpData httpData = mMapData.get(inOpID);
		
		httpData.mapPostData.put(inKey, inValue);
	}
	
	@JavascriptInterface
	public void send(int sid, int inOpID){
		PowerXmlHttpMgr worker = new PowerXmlHttpMgr();
		worker.mCurrentOpIDForThread = inOpID;
		worker.mCurrentSidForThread = sid;
		worker.mHttpDataForThread = mMapData.get(inOpID);
		new Thread(worker).start();
	}
	
	@JavascriptInterface
	public String getData(int sid, int inOpID){
		// An id that was never opened, or was already closed, gives an empty string.
		HttpData httpData = mMapData.get(inOpID);
		if(httpData == null){
			Log.e("error", "错误，PowerXmlHttpMgr getData找不到数据，id:" + inOpID);
			return "";
		}
		return httpData.sbRet.toString();
	}

	@Override
	public void run() {
		int inOpID = mCurrentOpIDForThread;
		int sid = mCurrentSidForThread;
		NetClient client = new NetClient();
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		WindowActivity activity = (WindowActivity) getActivity(sid);
		
		StringBuffer retUrl = new StringBuffer();
		// A new buffer replaces any earlier response for this id before the request runs. Method
		// "get" in any letter case issues a GET, and every other method posts mapPostData. Only a
		// RuntimeException leads to the -1 report.
		mHttpDataForThread.sbRet = new StringBuffer();
		
		try{
			if("get".equalsIgnoreCase(mHttpDataForThread.method)){
				client.doGet(mHttpDataForThread.url,mHttpDataForThread.getMapHeader(),mHttpDataForThread.timeout,mHttpDataForThread.sbRet);
			} else {
				client.doPost(mHttpDataForThread.url,mHttpDataForThread.getMapHeader(),mHttpDataForThread.mapPostData,mHttpDataForThread.timeout,mHttpDataForThread.sbRet);
			}
			retUrl.append("javascript:PowerNet.onData(").append(inOpID).append(",1);");
			activity.execScript(webView, retUrl.toString());
		}catch(RuntimeException e){
			retUrl.append("javascript:PowerNet.onData(").append(inOpID).append(",-1);");
			try{
				activity.execScript(webView, retUrl.toString());
			}catch(Exception le){
				
			}
		}
	}
}
