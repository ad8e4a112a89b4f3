/*
 * Stand-in for the VPN SDK's exception (com.sangfor.ssl).
 */
package com.sangfor.ssl;

public class SFException extends Exception {
    public SFException(String message) {
        super(message);
    }
}
