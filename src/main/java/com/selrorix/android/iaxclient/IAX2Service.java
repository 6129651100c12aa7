/*
 * Connects a VoIP client interface to an IAX2 binder on Android. register() builds a fresh audio
 * interface and binder and passes this object as the protocol listener, so registered(),
 * newCall(), answered(), hungUp() and setHostReachable() report back here. The call-control
 * methods act on the single current call. Each registration or call state change goes out as a
 * local broadcast carrying a state extra. A partial wake lock is held while registered.
 */
package com.selrorix.android.iaxclient;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selrorix.voipclient.VoipService;
import com.welsalia.corraleta.protocol.Call;
import com.welsalia.corraleta.protocol.CallManager;
import com.welsalia.corraleta.protocol.Friend;
import com.welsalia.corraleta.protocol.ProtocolEventListener;
import com.welsalia.corraleta.protocol.netse.BinderSE;

public class IAX2Service implements ProtocolEventListener, CallManager, VoipService {
	/**
	 * Each constructor overwrites this, so getInstance() returns the most recently built service,
	 * or null before any exists.
	 */
	private static VoipService instance;
	private final Context context;
	private BinderSE iaxBinder;
	private Friend friend;
	/**
	 * Set by call() and newCall(), and cleared only in hungUp(). Because accept() refuses calls
	 * while it is non-null, at most one call is tracked.
	 */
	private Call activeCall;
	private AndroidAudioInterface audioInterface;
	private PowerManager.WakeLock wakeLock;
	private String user;
	private String pass;
	private boolean onSpeakerphone;
	private boolean onMute, onHold;
	private boolean callInProgress;

	public IAX2Service(Context context) {
		this.context = context;
		IAX2Service.instance = this;
	}

	@Override
	public void register(String host, int port, String user, String pass) {
		// The wake lock is taken before any network work; it is released by unregister() and when
		// the registration fails or the host is lost, and taken again when a registration succeeds.
		acquireLock();
		
		this.user = user;
		this.pass = pass;

		try {
			broadcast("REGISTRATION_STATE_CHANGED", "IN_PROGRESS");
			// Any earlier binder is stopped before a new one, with a new audio interface, replaces
			// it.
			if (iaxBinder != null) iaxBinder.stop();
			this.audioInterface = new AndroidAudioInterface();
			this.audioInterface.setContext(context);
			this.iaxBinder = new BinderSE(host, port, audioInterface);
			this.iaxBinder.register(this.user, this.pass, this, true);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure releases the lock taken above and broadcasts UNREGISTRATION_OK.
			setToUnregistered();
		}
	}

	@Override
	public void unregister() {
		try {
			// The unregistration broadcast is sent only when registered, but the lock is released
			// either way.
			if (iaxBinder.isRegistered()) {
				broadcast("REGISTRATION_STATE_CHANGED", "UNREGISTRATION_IN_PROGRESS");
				this.iaxBinder.unregister(this);
			}
			releaseLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void call(String destination) {
		if (this.friend != null) {
			// A Friend exists only after a successful registration. Without one, the call request
			// is ignored.
			activeCall = friend.newCall(user, pass, destination, "", "");
		}
	}

	@Override
	public void answer() {
		if (activeCall != null)
			activeCall.answer();
	}

	@Override
	public void hangup() {
		if (activeCall != null)
			activeCall.hangup();
	}

	@Override
	public void sendDTMF(char digit) {
		if (activeCall != null)
			activeCall.sendDTMF(digit);
	}

	@Override
	public void toggleHold() {
		if (activeCall == null) return;
		this.onHold = !onHold;
		// Holding also mutes the speaker, so no far-end audio plays while held. hungUp() undoes
		// this.
		this.audioInterface.toggleSpeakerMute();
		if (onHold)
			activeCall.hold();
		else
			activeCall.unhold();
	}

	@Override
	public void toggleMute() {
		this.onMute = !this.onMute;
		// These flags flip even with no call. Both need the audioInterface created by register().
		this.audioInterface.toggleMute();
	}

	@Override
	public void toggleSpeakerphone() {
		this.onSpeakerphone = !onSpeakerphone;
		this.audioInterface.toggleSpeakerphone();
	}

	@Override
	public void transfer(String dest) {
		if (activeCall != null)
			activeCall.transfer(dest);
	}

	@Override
	public boolean isRegistered() {
		return (iaxBinder != null) ? iaxBinder.isRegistered() : false;
	}

	@Override
	public boolean isCallInProgress() {
		return callInProgress;
	}

	@Override
	public boolean isInCall() {
		return (activeCall != null);
	}

	@Override
	public boolean isOnHold() {
		return onHold;
	}

	@Override
	public boolean isOnMute() {
		return onMute;
	}

	@Override
	public boolean isOnSpeakerphone() {
		return onSpeakerphone;
	}

	@Override
	public String getCallerNumber() {
		return (activeCall == null) ? "" : activeCall.getFarNo();
	}

	@Override
	public long getCallStartTimestamp() {
		return (activeCall == null) ? 0 : activeCall.getStartTimestamp();
	}

	@Override
	public int getCallDurationSecs() {
		// Integer division truncates, so a timestamp of 65999 yields 65 seconds.
		return (activeCall == null) ? 0 : (activeCall.getTimestamp() / 1000);
	}

	public static VoipService getInstance() {
		return instance;
	}

	@Override
	public void newCall(Call call) {
		this.activeCall = call;
		onHold = false;
		callInProgress = true;
		// The call direction picks the broadcast state, INCOMING or OUTGOING.
		if (activeCall.getIsInbound())
			broadcast("CALL_STATE_CHANGED", "INCOMING");
		else
			broadcast("CALL_STATE_CHANGED", "OUTGOING");
	}

	@Override
	public void registered(Friend friend, boolean success) {
		if (success) {
			acquireLock();
			this.friend = friend;
			// While a call is active, a renewed registration keeps the lock and friend but sends
			// no OK broadcast.
			if (activeCall == null) broadcast("REGISTRATION_STATE_CHANGED", "OK");
		} else {
			setToUnregistered();
		}
	}

	@Override
	public void hungUp(Call call) {
		// The call is matched by reference, so a hangup for any other call changes nothing.
		if (activeCall != null && activeCall == call) {
			activeCall = null;
			callInProgress = false;
			// A call hung up on hold gives the speaker back, so the next call starts off hold.
			if (onHold) {
				onHold = false;
				audioInterface.toggleSpeakerMute();
			}
			broadcast("CALL_STATE_CHANGED", "HUNGUP");
		}
	}

	@Override
	public void ringing(Call call) {

	}

	@Override
	public void answered(Call call) {
		// callInProgress means set up but not yet answered; it goes true in newCall() and false
		// here or when the call is hung up.
		this.callInProgress = false;
		broadcast("CALL_STATE_CHANGED", "CONNECTED");
	}

	@Override
	public void setHostReachable(Friend friend, boolean reachable, int value) {
		// Only an unreachable host acts here; the value argument is ignored.
		if (!reachable) {
			setToUnregistered();
		}
	}

	@Override
	public boolean accept(Call call) {
		return activeCall == null;
	}

	private synchronized void acquireLock() {
		// A held lock is reused, so calling register() twice does not stack a second acquire. Both
		// this and releaseLock() are synchronized: the binder's thread releases it too.
		if (wakeLock == null || !wakeLock.isHeld()) {
			// A partial wake lock keeps the CPU running while the screen may be off.
			int levelAndFlags = (PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE);
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(levelAndFlags, "Android IAX Client");
			wakeLock.acquire();
		}
	}

	private synchronized void releaseLock() {
		// The lock is released only if held, so repeated releases do nothing.
		if (wakeLock.isHeld()) wakeLock.release();
	}

	private void broadcast(String type, String state) {
		Intent intent = new Intent();
		intent.setAction(type);
		// Receivers filter on the action and read the state from this extra.
		intent.putExtra("androidiaxclient.intent.extra.STATE", state);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void setToUnregistered() {
		if (friend != null) {
			// The Friend is stopped and cleared, so call() does nothing until the next successful
			// registration.
			friend.stop();
			friend = null;
		}
		releaseLock();
		broadcast("REGISTRATION_STATE_CHANGED", "UNREGISTRATION_OK");
	}
}
