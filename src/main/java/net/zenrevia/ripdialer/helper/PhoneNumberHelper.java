/*
 * Classifies, cleans and country-prefixes phone numbers, using the country code read once from
 * LocalUserPreferences at construction. The static methods remove formatting: normalize drops
 * whitespace and '#', and getStrippedNumber then keeps only digits and dots and removes a leading
 * "00". The instance methods compare numbers with the stored code to decide whether they are
 * domestic and to rewrite them so the country code comes first.
 */
package net.zenrevia.ripdialer.helper;

import android.content.Context;

import net.zenrevia.ripdialer.data.LocalUserPreferences;

public class PhoneNumberHelper {

    /**
     * Indices into two-entry destination arrays such as the one in CallbackHelper.
     */
    public static int ORIGINAL = 0;
    public static int NORMALIZED = 1;
    private final String mCountryCode;

    public PhoneNumberHelper(Context context) {
        LocalUserPreferences preferences = new LocalUserPreferences(context);
        mCountryCode = preferences.getCountryCode();
    }

    /**
     * A number without "+" or "00" counts as local. An international number is local only if the
     * country code follows the prefix: with "33", "+33612" is local and "+44612" is not.
     */
    public boolean isLocal(String phoneNumber) {
        boolean local = false;

        if (phoneNumber.startsWith("+") || phoneNumber.startsWith("00")) {
            if (phoneNumber.startsWith("+" + mCountryCode) || phoneNumber.startsWith("00" + mCountryCode)) {
                return true;
            }

        } else {
            return true;
        }

        return local;
    }

    /**
     * Five characters or fewer is too short, except numbers starting with '#', which isAnExtension
     * treats as extensions.
     */
    public boolean isTooShort(String phoneNumber) {
        return phoneNumber.length() <= 5 &&  !phoneNumber.startsWith("#");
    }

    /**
     * With "33", "0612" becomes "612" and then "33612". "33612" loses its "33" and gets it back,
     * and "0033612" is stripped straight to "33612".
     */
    public String prefixLocalNumber(String phoneNumber) {

        if (phoneNumber.startsWith("+" + mCountryCode) || phoneNumber.startsWith("00" + mCountryCode)) {
            return getStrippedNumber(phoneNumber);
        }

        if (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1);
        }

        if (phoneNumber.startsWith(mCountryCode)) {
            phoneNumber = phoneNumber.substring(mCountryCode.length());
        }

        return mCountryCode + phoneNumber;
    }

    /**
     * A leading '*' is kept only when the digits that remain do not start with "00". For example,
     * "+33 6-12" gives "33612", "0044 20" gives "4420" and "*21#" gives "*21".
     */
    public static String getStrippedNumber(String phoneNumber) {
        String asterisk = "";
        if (phoneNumber.startsWith("*")) {
            asterisk = "*";
        }

        phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");

        if (phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.substring(2);
        } else {
            phoneNumber = asterisk + phoneNumber;
        }
        return phoneNumber;
    }

    public static boolean isAnExtension(String phoneNumber) {
        return phoneNumber.startsWith("#");
    }

    public static String removeSpaces(String phoneNumber) {
        return phoneNumber.replaceAll("\\s+","");
    }

    public static String removeHash(String phoneNumber) {
        return phoneNumber.replace("#","");
    }

    public static String normalize(String phoneNumber) {
        String cleaned = removeSpaces(phoneNumber);
        String number =  removeHash(cleaned);
        return getStrippedNumber(number);
    }

    public static boolean isInternational(String phoneNumber) {
        return phoneNumber.startsWith("+") || phoneNumber.startsWith("00");
    }

    /**
     * Null or empty input is invalid. The normalized form must be six or more digits, or a star
     * followed by at most five digits, so "*21#" passes and "12345" fails.
     */
    public static boolean isValid(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }

        String number = normalize(phoneNumber);
        String regexInt = "^[+]?[0-9]{6,}$";
        String regexFeatures = "^[*]+[0-9]{0,5}$";

        return number.matches(regexInt) || number.matches(regexFeatures);
    }

}
