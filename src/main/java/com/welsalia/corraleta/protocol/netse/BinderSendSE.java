/*
 * Runnable that sends the bytes written into a buffer as one UDP datagram to a named host, and
 * tells the binder when the send fails.
 */
package com.welsalia.corraleta.protocol.netse;

import com.welsalia.corraleta.util.ByteBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BinderSendSE implements Runnable{
	private BinderSE binder;
	private String host;
	private ByteBuffer buffer;
	private DatagramSocket sock;

	public BinderSendSE(BinderSE binder, String host, ByteBuffer b, DatagramSocket sock) {
		this.binder = binder;
		this.host = host;
		buffer = b;
		this.sock = sock;
	}
	public void run(){
		InetAddress iaddr = null;

		try {
			// If the name lookup throws, iaddr stays null, and the catch passes null to
			// binder.onDataFail.
			iaddr = InetAddress.getByName(host);
			// Only bytes 0 up to position() of the backing array are sent, so the data must start
			// at index 0 and the buffer must not be flipped before run.
			DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.position(), iaddr, BinderSE.IAX2SOC);
			sock.send(packet);
		} catch (Exception e) { e.printStackTrace(); binder.onDataFail(iaddr); return; }
	}
}
