/*
 * Stand-in for the IAX2 library's peer (the library is not in the tree): the registration with
 * the PBX, refreshed every BinderSE.REFRESH ms until stop(), and the place calls are made from.
 */
package com.welsalia.corraleta.protocol;

import com.welsalia.corraleta.protocol.netse.BinderSE;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Friend {
	private final BinderSE binder;
	private final Timer refresh = new Timer(true);

	public Friend(final BinderSE binder, final String user, final String pass) {
		this.binder = binder;
		refresh.schedule(new TimerTask() {
			public void run() {
				binder.send("REG " + user + " " + pass);
			}
		}, 0, BinderSE.REFRESH);
	}

	/** The PBX answers ACCEPT (then newCall is reported), or HANGUP when it refuses the call. */
	public Call newCall(String user, String secret, String calledNo, String callingNo, String callingName) {
		Call call = new Call(binder, UUID.randomUUID().toString(), calledNo, false);
		binder.calls.put(call.id, call);
		binder.send("NEW " + call.id + " " + user + " " + secret + " " + calledNo);
		return call;
	}

	public void stop() {
		refresh.cancel();
	}
}
