/*
 * Immutable result of a config query: user ID, note, template, button labels, the Mivmo flag,
 * heading, and event image and link strings.
 */
package net.zenrevia.ripdialer.client;

// Returned from GetConfig
public class GetConfigResult {
	private final String mUserId;
	private final String mNote;
	private final String mTemplate;
	/**
	 * The caller's array is stored and returned by reference, not copied, so any change to its
	 * elements shows up in every later getButtonArray call.
	 */
	private final String[] mButtonArray;
	private final boolean isMivmo;
	private final String heading;
	private final String eventImage;
	private final String eventLink;

	public GetConfigResult(String userId, String note, String template, String[] buttonArray, boolean mivmo, String heading, String eventImage, String eventLink) {
		mUserId = userId;
		mNote = note;
		mTemplate = template;
		mButtonArray = buttonArray;
		isMivmo = mivmo;
		this.heading = heading;
		this.eventImage = eventImage;
		this.eventLink = eventLink;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getNote() {
		return mNote;
	}
	
	public String getTemplate() {
		return mTemplate;
	}
	
	public String[] getButtonArray() {
		return mButtonArray;
	}

	public boolean getIsMivmo() {
		return isMivmo;
	}

	public String getHeading() {
		return heading;
	}

	public String getEventImage() {
		return eventImage;
	}

	public String getEventLink() {
		return eventLink;
	}
}
