/*
 * Stand-in for the IAX2 library's call (the library is not in the tree): each action is one frame
 * to the PBX; no audio flows. Timestamps are in milliseconds from the call's creation.
 */
package com.welsalia.corraleta.protocol;

import com.welsalia.corraleta.protocol.netse.BinderSE;

public class Call {
	public final String id;
	private final BinderSE binder;
	private final String farNo;
	private final boolean inbound;
	private final long start = System.currentTimeMillis();

	public Call(BinderSE binder, String id, String farNo, boolean inbound) {
		this.binder = binder;
		this.id = id;
		this.farNo = farNo;
		this.inbound = inbound;
	}

	public void answer() {
		binder.send("ANSWER " + id);
	}

	public void hangup() {
		binder.send("HANGUP " + id);
	}

	public void sendDTMF(char digit) {
		binder.send("DTMF " + id + " " + digit);
	}

	public void hold() {
		binder.send("HOLD " + id);
	}

	public void unhold() {
		binder.send("UNHOLD " + id);
	}

	public void transfer(String dest) {
		binder.send("TRANSFER " + id + " " + dest);
	}

	public String getFarNo() {
		return farNo;
	}

	public long getStartTimestamp() {
		return start;
	}

	public int getTimestamp() {
		return (int) (System.currentTimeMillis() - start);
	}

	public boolean getIsInbound() {
		return inbound;
	}
}
