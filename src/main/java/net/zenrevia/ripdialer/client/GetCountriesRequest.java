/*
 * Immutable holder of the language string that a countries request is made for.
 */
package net.zenrevia.ripdialer.client;

public class GetCountriesRequest {
	private final String mLanguage;
	
	public GetCountriesRequest(String language) {
		mLanguage = language;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
}
