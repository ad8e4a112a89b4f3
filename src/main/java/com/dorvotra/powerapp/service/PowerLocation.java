/*
 * Sends Baidu location fixes to one page. openLocation builds a LocationClient in high-accuracy
 * mode with gcj02 coordinates, a 5000 ms scan interval and address lookup, registers this object
 * as its listener and starts it. Each fix that arrives while a sid is set goes to that page's
 * PowerGPS.onChange with latitude, longitude, address, city and city code. Opening again first
 * stops the previous client, and mSid holds only the latest sid.
 */
package com.dorvotra.powerapp.service;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

/**
 * 类说明：百度定位服务
 *
 */
public class PowerLocation extends BaseService implements BDLocationListener
{
    private boolean mBopened = false;

    public LocationClient mLocationClient;

    private int mSid = -1;

    @Override
    public void onReceiveLocation(BDLocation location)
    {
        // mSid stays -1 until the first openLocation, and closeLocation does not reset it.
        if(mSid!=-1){
            String city = location.getCity();
            Log.i("", "city is :" + city);
            WindowActivity windowActivity = (WindowActivity) getActivity(mSid);
            if (windowActivity != null) {
                WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mSid);
                if (webView != null){
                    // Address, city and city code are placed inside single quotes as returned. A
                    // null value becomes the text null.
                    windowActivity.execScript(webView,
                            "javascript:PowerGPS.onChange(" + location.getLatitude() + "," + location.getLongitude() + ",'" + location.getAddrStr() + "','" + location.getCity() +"','"+location.getCityCode()+"');");
                }

            }
        }
    }

    /**
     * 开启定位
     */
    @JavascriptInterface
    public void openLocation(int sid) {
        if (mBopened) {
            closeLocation(sid);
        }

        mSid = sid;

        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);

        mLocationClient = new LocationClient(getActivity(sid));

        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(this);
        mLocationClient.start();

        mBopened = true;
    }

    /**
     * 关闭定位
     */
    @JavascriptInterface
    public void closeLocation(int sid){
        // The flag keeps stop from being called on a client that was never started.
        if (mBopened) {
            mLocationClient.stop();
            mBopened = false;
        }

    }

}
