/*
 * Stand-in for the location SDK's client (com.baidu.location), over Android's own LocationManager
 * (the device): start() asks the GPS and network providers for updates and reports the newest fix
 * to the listeners every scan span (once, for a span of 0); stop() ends both.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements LocationListener {
    private final Geocoder mGeocoder;
    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private Location mLast = null;
    private boolean mStarted = false;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            // With no fix yet, the listeners get no call at all, while the real SDK still calls
            // back with a location whose type marks the failure.
            if (mLast != null) {
                BDLocation location = toBDLocation(mLast);
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            if (mOption.scanSpan > 0) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        mGeocoder = new Geocoder(context);
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        mStarted = true;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                mManager.requestLocationUpdates(provider, mOption.scanSpan, 0, this, Looper.getMainLooper());
                Location last = mManager.getLastKnownLocation(provider);
                if (last != null && (mLast == null || last.getTime() > mLast.getTime())) {
                    mLast = last;
                }
            } catch (RuntimeException e) {
                // 该定位方式不可用
            }
        }
        mHandler.postDelayed(mReport, mOption.scanSpan);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mReport);
        mManager.removeUpdates(this);
    }

    private BDLocation toBDLocation(Location fix) {
        String addr = "";
        String city = "";
        String cityCode = "";
        if (mOption.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> list = mGeocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    addr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
                    city = a.getLocality() == null ? "" : a.getLocality();
                    // The city code here is the postal code Android's Geocoder finds, not the real
                    // SDK's own city numbering.
                    cityCode = a.getPostalCode() == null ? "" : a.getPostalCode();
                }
            } catch (Exception e) {
                // 无法取得地址
            }
        }
        return new BDLocation(fix.getLatitude(), fix.getLongitude(), addr, city, cityCode);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLast = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
