/*
 * Stand-in for the IAX2 library's event listener (the library is not in the tree). Every callback
 * arrives on one of the library's own threads.
 */
package com.welsalia.corraleta.protocol;

public interface ProtocolEventListener {
	void newCall(Call call);

	void registered(Friend friend, boolean success);

	void hungUp(Call call);

	void ringing(Call call);

	void answered(Call call);

	void setHostReachable(Friend friend, boolean reachable, int value);
}
