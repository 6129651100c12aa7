package com.selrorix.voipclient;

/**
 * A VoIP account and its single active call, as the app's screens and services drive them.
 */
public interface VoipService {
	/**
	 * Registers the account on host:port with the given user and password.
	 */
	void register(String host, int port, String user, String pass);

	void unregister();

	void call(String destination);

	void answer();

	void hangup();

	/**
	 * Takes one digit, so a string of digits needs one call per character.
	 */
	void sendDTMF(char digit);

	void toggleHold();

	void toggleMute();

	void toggleSpeakerphone();

	void transfer(String dest);

	boolean isRegistered();

	boolean isCallInProgress();

	boolean isInCall();

	boolean isOnHold();

	boolean isOnMute();

	boolean isOnSpeakerphone();

	String getCallerNumber();

	long getCallStartTimestamp();

	int getCallDurationSecs();
}
