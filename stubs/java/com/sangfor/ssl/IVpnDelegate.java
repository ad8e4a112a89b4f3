/*
 * Stand-in for the VPN SDK's delegate (com.sangfor.ssl), written from its callers.
 */
package com.sangfor.ssl;

public interface IVpnDelegate {
    void vpnCallback(int vpnResult, int authType);

    void reloginCallback(int result, int type);

    void vpnRndCodeCallback(byte[] rndCode);
}
