package com.dorvotra.powerapp.sysservice;

import java.util.List;

/**
 * Gson target of the poll reply's data: seconds to the next poll and the pending messages.
 */
public class NotifyRet {
	private long delay;
	private List<NotifyBean> msglist;

	public long getDelay() {
		return delay;
	}

	public List<NotifyBean> getMsglist() {
		return msglist;
	}
}
