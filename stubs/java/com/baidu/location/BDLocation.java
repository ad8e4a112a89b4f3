/*
 * Stand-in for the location SDK's fix (com.baidu.location): a position from Android's own
 * LocationManager, with the address Android's Geocoder gives for it, if any.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String addrStr;
    private final String city;
    private final String cityCode;

    public BDLocation(double latitude, double longitude, String addrStr, String city, String cityCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.city = city;
        this.cityCode = cityCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }
}
