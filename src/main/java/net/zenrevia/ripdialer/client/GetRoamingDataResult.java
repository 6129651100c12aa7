/*
 * Immutable holder of the roaming host, port, user, password and voicemail password; the port
 * stays a String, so callers must parse it.
 */
package net.zenrevia.ripdialer.client;

// Returned from GetRoamingData
public class GetRoamingDataResult {
	private final String mHost;
	private final String mPort;
	private final String mUser;
	private final String mPassword;
	private final String mVmPassword;

	public GetRoamingDataResult(String host, String port, String user, String password, String vmpassword) {
		mHost = host;
		mPort = port;
		mUser = user;
		mPassword = password;
		mVmPassword = vmpassword;
	}

	public String getHost() {
		return mHost;
	}
	
	public String getPort() {
		return mPort;
	}

	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}
	
	public String getVmPassword() {
		return mVmPassword;
	}
	
}
