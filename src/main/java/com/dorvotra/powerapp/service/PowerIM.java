/*
 * Lets the page connect over TCP through the TcpCenter singleton, send action/method/JSON packs
 * and receive events back. connect registers this object as the receiver, remembers the sid and
 * starts TcpCenter. onTcpEvent forwards each event to that sid's page as PowerIM.onIMEvent.
 */
package com.dorvotra.powerapp.service;

import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpEvent;
import com.dorvotra.powerapp.net.TcpPack;

public class PowerIM extends BaseService implements TcpEvent {
    /**
     * 当前SID
     */
    private int mCurrentSid = 0;

    /**
     * 连接远程服务器
     * @param ip ip
     * @param port 端口号
     */
    @JavascriptInterface
    public void connect(int sid,String ip, int port) {
        // 解除往期的监听
        TcpCenter.getInstance().unbindReciver(PowerIM.this);

        // 绑定监听
        TcpCenter.getInstance().bindReciver(PowerIM.this);

        // 设置当前SID
        mCurrentSid = sid;

        // 启动连接
        TcpCenter.start(ip, port);
    }

    /**
     * 断开与远程服务器的连接
     */
    @JavascriptInterface
    public void disconnect(int sid) {
        // 断开连接
        TcpCenter.stop();
    }

    /**
     * 发送消息包
     */
    @JavascriptInterface
    public void sendPack(int sid,String action, String method, String param) {
        // The pack fields are copied from the JS arguments as given, with param carried as a JSON
        // string.
        TcpPack pack = new TcpPack();

        pack.setAction(action);
        pack.setMethod(method);
        pack.setJsonParam(param);

        // 发送消息包
        TcpCenter.getInstance().sendPack(pack);
    }

    /**
     * 通知JavaScript
     */
    @Override
    public void onTcpEvent(String eventType, String param) {
        // 通知JAVASCRIPT
        WindowActivity windowActivity = (WindowActivity) getActivity(mCurrentSid);
        if (windowActivity == null) { // 页面已关闭
            return;
        }
        // param is escaped for a single-quoted JS string, backslash first, so it's becomes it\'s.
        // A null param becomes the text null through String.valueOf.
        windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                "javascript:PowerIM.onIMEvent('" + eventType + "', '" + String.valueOf(param).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r") + "');");
    }
}
