/*
 * Stand-in for the IAX2 library's byte buffer (the library is not in the tree): one frame's bytes,
 * with position() at the end of the data, as BinderSendSE reads it.
 */
package com.welsalia.corraleta.util;

public class ByteBuffer {
	private final byte[] array;

	public ByteBuffer(byte[] array) {
		this.array = array;
	}

	public byte[] array() {
		return array;
	}

	public int position() {
		return array.length;
	}
}
