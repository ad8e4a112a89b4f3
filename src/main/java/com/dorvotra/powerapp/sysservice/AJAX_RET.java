package com.dorvotra.powerapp.sysservice;

/**
 * Gson target of the push poll reply: retCode "1" is success, data holds a NotifyRet as JSON.
 */
public class AJAX_RET {
	private String retCode;
	private String data;

	public String getRetCode() {
		return retCode;
	}

	public String getData() {
		return data;
	}
}
