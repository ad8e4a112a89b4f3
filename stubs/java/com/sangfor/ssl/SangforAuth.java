/*
 * Stand-in for the VPN gateway and its sign-in (com.sangfor.ssl), which this project can't reach.
 * vpnInit checks that the gateway answers a TCP connect at host:port; login needs a non-empty
 * name and password. Each step answers later, on the main thread, through the delegate:
 * init done 1 or init failed -2, then signed in 2 with auth type 17 or sign-in failed -1.
 */
package com.sangfor.ssl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SangforAuth {
    private static final SangforAuth INSTANCE = new SangforAuth();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<String, String>();
    private IVpnDelegate mDelegate;
    private int mModule = 0;
    private volatile String mError = "";
    private boolean mOnline = false;

    public static SangforAuth getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, IVpnDelegate delegate, int module) throws SFException {
        if (activity == null || delegate == null) {
            throw new SFException("no activity or delegate");
        }
        mDelegate = delegate;
        mModule = module;
    }

    public void setLoginParam(String key, String value) {
        mParams.put(key, value);
    }

    public boolean vpnInit(final long host, final int port) {
        if (mDelegate == null) {
            mError = "not initialised";
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = 1;
                Socket socket = new Socket();
                try {
                    byte[] addr = {(byte) (host >> 24), (byte) (host >> 16), (byte) (host >> 8), (byte) host};
                    String timeout = mParams.get("Auth.Connect.timeout");
                    int seconds = timeout == null ? 25 : Integer.parseInt(timeout);
                    socket.connect(new InetSocketAddress(InetAddress.getByAddress(addr), port), seconds * 1000);
                } catch (Exception e) {
                    mError = "gateway unreachable: " + e.getMessage();
                    result = -2;
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // 已关闭
                    }
                }
                answer(result, 0);
            }
        }).start();
        return true;
    }

    public boolean vpnLogin(int authType) {
        String name = mParams.get("NamePasswordAuth.name");
        String password = mParams.get("NamePasswordAuth.password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            mError = "missing user or password";
            answer(-1, authType);
        } else {
            mOnline = true;
            // On success the answer is always 2 with auth type 17, whatever type was asked, and no
            // tunnel is built, while the real SDK checks the credentials at the gateway and opens
            // one.
            answer(2, 17);
        }
        return true;
    }

    /**
     * Only the flag drops here, so getModuleUsed turns to 0, while the real SDK also ends its
     * tunnel.
     */
    public void vpnLogout() {
        mOnline = false;
    }

    public String vpnGeterr() {
        return mError;
    }

    public int getModuleUsed() {
        return mOnline ? mModule : 0;
    }

    /**
     * Every answer goes through vpnCallback, so reloginCallback is never called here, while the
     * real SDK reports a renewed session through it.
     */
    private void answer(final int result, final int authType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDelegate.vpnCallback(result, authType);
            }
        });
    }
}
