/*
 * Immutable holder of credit-query results, all kept as Strings; getCredit builds a display label
 * from the credit and the remaining package seconds.
 */
package net.zenrevia.ripdialer.client;

public class GetCreditResult {
	private final String mCredit;
	private final String mTopupUrl;
	private final String mCanCall;
	private final String mRatesUrl;
	private final String packageName;
	private final String secsLeft;

	public GetCreditResult(String credit, String topupUrl, String canCall, String ratesUrl, String pkgName, String secs) {
		mCredit = credit;
		mTopupUrl = topupUrl;
		mCanCall = canCall;
		mRatesUrl = ratesUrl;
		packageName = pkgName;
		secsLeft = secs;
	}

	/**
	 * With no seconds (null or the literal text "null"), it returns "Credit: " plus the credit.
	 * Otherwise secsLeft is divided by 60 with integer division: credit "5.00" and secsLeft "150"
	 * give "5.00 (2 pack. mins)". A non-numeric secsLeft throws NumberFormatException.
	 */
	public String getCredit() {
		if (secsLeft == null || secsLeft.equals("null"))
			return "Credit: " + mCredit;
		else
			return String.format("%s (%d pack. mins)", mCredit, Integer.valueOf(secsLeft) / 60);
	}

	public String getTopupUrl() {
		return mTopupUrl;
	}

	public String getCanCall() {
		return mCanCall;
	}

	public String getRatesUrl() {
		return mRatesUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSecsLeft() {
		return secsLeft;
	}
}
