package net.elrivex.mysos.view;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets in only a decimal number with at most intDigits digits before the point and decimals
 * after it (3 and 2: 36.55, 100.1); an edit that would break this is refused.
 */
public class DecimalDigitLimitFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitLimitFilter(int intDigits, int decimals) {
        pattern = Pattern.compile("[0-9]{0," + intDigits + "}(\\.[0-9]{0," + decimals + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return pattern.matcher(result).matches() ? null : "";
    }
}
