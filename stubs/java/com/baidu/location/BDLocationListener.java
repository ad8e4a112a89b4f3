/*
 * Stand-in for the location SDK's listener (com.baidu.location), written from its callers.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
