/*
 * Holds one notification record as Gson fills it from server JSON. PushServiceProc reads it to
 * build a notification, using the count in jsq to choose between a summary line and the message
 * text.
 */
package com.dorvotra.powerapp.sysservice;

public class NotifyBean {
	private long jsq;
	public long getJsq() {
		return jsq;
	}
	public void setJsq(long jsq) {
		this.jsq = jsq;
	}
	private String notifytype;
	public String getNotifytype() {
		return notifytype;
	}
	public void setNotifytype(String notifytype) {
		this.notifytype = notifytype;
	}
	private String typename;
	public String getTypename() {
		return typename;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
	private String msgtitle;
	public String getMsgtitle() {
		return msgtitle;
	}
	public void setMsgtitle(String msgtitle) {
		this.msgtitle = msgtitle;
	}
	private String msg;
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	private String msgparam;
	public String getMsgparam() {
		// Never returns null: a missing msgparam comes back as an empty string, which notifyMsg
		// treats as having no action parameter.
		return msgparam==null?"":msgparam;
	}
	public void setMsgparam(String msgparam) {
		this.msgparam = msgparam;
	}
}
