/*
 * Stand-in for the VPN SDK's address helper (com.sangfor.ssl.common): dotted IPv4 to a number,
 * most significant byte first.
 */
package com.sangfor.ssl.common;

public class VpnCommon {
    public static long ipToLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = (value << 8) | (Long.parseLong(part) & 0xff);
        }
        return value;
    }
}
