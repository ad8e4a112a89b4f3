/*
 * Logs in to an SSL VPN through the SangforAuth SDK and reports each outcome to the page via
 * PowerVpn.onReturn. login stores the server address, port and credentials, then passes control to
 * the window activity's vpnLogin. loginByActivity initializes the SDK once, resolves the server
 * name and starts vpnInit. From there the SDK drives the rest through vpnCallback, which calls
 * doVpnLogin to submit the stored name and password. mLastSid decides which page receives every
 * callback, and mBLogined guards doVpnLogout.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PowerVpn extends BaseService implements IVpnDelegate {
	
	private int    mLastSid = 0;

	/**
	 * The flag is set before init and reset only when init throws. The SDK is therefore
	 * initialized once per service instance, and init is retried on the next login after a
	 * failure.
	 */
	private boolean mBinited	= false;
	
	private InetAddress m_iAddr = null;
	private String		mIP  	= "";
	private String      mUser	= "";
	private String      mPassword = "";
	private int      	mPort  	= 0;
	
	private boolean 	mBLogined = false;
	
	@JavascriptInterface
	public void login(int sid, String ip, int port, String userName, String passWord){
		mLastSid = sid;
		
		mIP			= ip;
		mUser 		= userName;
		mPassword 	= passWord;
		mPort		= port;
		
		final WindowActivity activity = (WindowActivity)getActivity(sid);
		activity.vpnLogin();
	}
	
	@JavascriptInterface
	public void logout(int sid){
		final WindowActivity activity = (WindowActivity)getActivity(sid);
		activity.vpnLogout();
	}
	
	public void doVpnLogout(){
		if(mBLogined){
			mBLogined = false;
			SangforAuth.getInstance().vpnLogout();
		}
	}

	public void loginByActivity(Activity activity){
		if(!mBinited){
			mBinited = true;
			SangforAuth sfAuth =SangforAuth.getInstance();
			try {
				sfAuth.init(activity, this, 1);
				sfAuth.setLoginParam("Auth.Connect.timeout",String.valueOf(25));
			} catch (SFException e) {
				mBinited = false; // 下次登录时重新初始化
				callJS(false,"初始化 vpn 组件失败:" + e.getMessage());
				return;
			}
		}
		SangforAuth sfAuth =SangforAuth.getInstance();
		m_iAddr = null;
		//init ip
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					m_iAddr = InetAddress.getByName(mIP);
				} catch (UnknownHostException e) {
					callJS(false,"转换vpn地址失败，ip: " + mIP);
				}
			}
		});
		t.start();
		
		try { 
			t.join();
		} catch (InterruptedException e) {
		}
		
		if(m_iAddr == null || m_iAddr.getHostAddress() == null){
			callJS(false,"vpn服务器地址信息解析失败");
			return;
		}
		//init vpn login
		long host = VpnCommon.ipToLong(m_iAddr.getHostAddress());
		if(!sfAuth.vpnInit(host, mPort)){
			callJS(false,"vpn初始化失败，错误代码：" + sfAuth.vpnGeterr());
			return;
		}
	}
	
	private void doVpnLogin(){
		SangforAuth sfAuth =SangforAuth.getInstance();
		sfAuth.setLoginParam("NamePasswordAuth.name", mUser);
		sfAuth.setLoginParam("NamePasswordAuth.password", mPassword);
		if(sfAuth.vpnLogin(1)){
			mBLogined = true;
		}else{
			callJS(false,"VPN登录失败!");
		}
	}
	
	/**
     * 回调Web页面
     * @param bSuccess
     * @param errMsg
     */
	private void callJS(boolean bSuccess,String errMsg){

		// Backslashes are escaped first so that the backslashes added for quotes and line breaks
		// are not doubled; a message a'b becomes a\'b inside the single-quoted JS argument.
		StringBuffer sScript 	= new StringBuffer()
								.append("javascript:PowerVpn.onReturn(")
								.append(bSuccess ? "1" : "0")
								.append(",'")
								.append(errMsg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"))
								.append("');");
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mLastSid);
		WindowActivity activity = (WindowActivity)getActivity(mLastSid);
		
		activity.execScript(webView,sScript.toString());
	}

	@Override
	public void reloginCallback(int result, int type) {
		
	}
	
	@Override
	public void vpnCallback(int vpnResult, int authType) {
		SangforAuth sfAuth = SangforAuth.getInstance();
		// Negative results and 4 report failure, with the SDK's error text for the negative ones,
		// and 1 submits the credentials. For 2, authType 17 reports success only when
		// getModuleUsed returns 1, and any authType other than 17 or 2 submits the credentials
		// again. Other values do nothing.
		switch (vpnResult)
        {
            case -1:
                callJS(false,"VPN认证失败:" + sfAuth.vpnGeterr());
                break;
            case -2:
                callJS(false,"VPN 初始化失败，错误信息:" + sfAuth.vpnGeterr());
                break;
            case -3:
            	callJS(false,"VPN RESULT_VPN_L3VPN_FAIL" + sfAuth.vpnGeterr());
                break;
            case 1:
                doVpnLogin();
                break;
            case 4:
            	callJS(false,"VPN 登录取消");
                break;
            case 2:
            	if (authType == 17)
	            { //登录VPN成功
	                if(sfAuth.getModuleUsed() == 1)
	                {
	                	callJS(true,"VPN登录成功");
	                }
	            }
            	else if (authType != 2)
	            {
	                doVpnLogin();//继续登录VPN
	            }
            	break;
		}
		
	}

	@Override
	public void vpnRndCodeCallback(byte[] rndCode) {
		
	}

}
