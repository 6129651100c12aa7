/*
 * Stand-in for the IAX2 library's call manager (the library is not in the tree): asked, before
 * newCall, whether an incoming call is taken; a refused call is hung up.
 */
package com.welsalia.corraleta.protocol;

public interface CallManager {
	boolean accept(Call call);
}
