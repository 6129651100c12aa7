/*
 * Stand-in for the IAX2 library's binder (the library is not in the tree; BinderSendSE is, and
 * sends each frame). It speaks a plain text-line protocol of this stand-in, not IAX2, over UDP to
 * the PBX stand-in (stub.server.Pbx), one line per datagram, fields split by spaces:
 *   to the PBX:   REG user pass | UNREG | NEW id user pass calledNo | RINGING id | ANSWER id
 *                 | HANGUP id | DTMF id digit | HOLD id | UNHOLD id | TRANSFER id dest
 *   from the PBX: REGACK | REGREJ | UNREGACK | NEW id callingNo | ACCEPT id | RINGING id
 *                 | ANSWERED id | HANGUP id
 * Frames are sent one after another on the library's sender thread; what the PBX sends is read
 * and reported to the listener on the library's receiver thread. No audio flows.
 */
package com.welsalia.corraleta.protocol.netse;

import com.welsalia.corraleta.protocol.Call;
import com.welsalia.corraleta.protocol.CallManager;
import com.welsalia.corraleta.protocol.Friend;
import com.welsalia.corraleta.protocol.ProtocolEventListener;
import com.welsalia.corraleta.util.ByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BinderSE {
	public static final int IAX2SOC = 4569;
	/** Registration refresh (ms); the PBX stand-in lets a registration lapse after 60 s. */
	public static final long REFRESH = 20000;

	public final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final String host;
	private final DatagramSocket sock = new DatagramSocket();
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "BinderSE sender");
		t.setDaemon(true);
		return t;
	});
	private ProtocolEventListener listener;
	private boolean wantIncoming;
	private Friend friend;
	private volatile boolean registered;

	/** port: the PBX's port; frames go to IAX2SOC, as BinderSendSE is written. audio is not used. */
	public BinderSE(String host, int port, Object audio) throws SocketException {
		this.host = host;
		Thread receiver = new Thread(this::receive, "BinderSE receiver");
		receiver.setDaemon(true);
		receiver.start();
	}

	public void register(String user, String pass, ProtocolEventListener listener, boolean wantIncoming) {
		this.listener = listener;
		this.wantIncoming = wantIncoming;
		friend = new Friend(this, user, pass);
	}

	public void unregister(ProtocolEventListener listener) {
		registered = false;
		friend.stop();
		send("UNREG");
	}

	public void stop() {
		friend.stop();
		sock.close();
		sender.shutdownNow();
	}

	public boolean isRegistered() {
		return registered;
	}

	/** BinderSendSE's report of a frame that could not be sent. */
	public void onDataFail(InetAddress addr) {
		listener.setHostReachable(friend, false, 0);
	}

	public void send(String line) {
		byte[] b = line.getBytes(StandardCharsets.UTF_8);
		sender.execute(new BinderSendSE(this, host, new ByteBuffer(b), sock));
	}

	private void receive() {
		byte[] b = new byte[1500];
		while (true) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				sock.receive(p);
			} catch (IOException e) {
				return;
			}
			String[] f = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(" ");
			Call call = f.length > 1 ? calls.get(f[1]) : null;
			switch (f[0]) {
				case "REGACK":
					registered = true;
					listener.registered(friend, true);
					break;
				case "REGREJ":
					registered = false;
					listener.registered(friend, false);
					break;
				case "UNREGACK":
					listener.registered(friend, false);
					break;
				case "NEW":
					call = new Call(this, f[1], f[2], true);
					if (wantIncoming && ((CallManager) listener).accept(call)) {
						calls.put(call.id, call);
						listener.newCall(call);
						send("RINGING " + call.id);
					} else {
						send("HANGUP " + call.id);
					}
					break;
				case "ACCEPT":
					listener.newCall(call);
					break;
				case "RINGING":
					listener.ringing(call);
					break;
				case "ANSWERED":
					listener.answered(call);
					break;
				case "HANGUP":
					if (calls.remove(f[1]) != null) listener.hungUp(call);
					break;
			}
		}
	}
}
