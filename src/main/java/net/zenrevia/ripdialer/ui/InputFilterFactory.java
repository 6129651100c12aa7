/*
 * Builds input filters for text fields.
 */
package net.zenrevia.ripdialer.ui;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterFactory {

    /**
     * Accepts digits only; any other typed or pasted character is dropped.
     */
    public static InputFilter createNumberFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder digits = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (Character.isDigit(source.charAt(i))) {
                        digits.append(source.charAt(i));
                    }
                }
                // Returning null keeps the input as it is. This includes deletions, where the
                // source is empty and both lengths are 0. Otherwise only the digits are inserted:
                // pasting "12a3" inserts "123".
                return digits.length() == end - start ? null : digits.toString();
            }
        };
    }
}
