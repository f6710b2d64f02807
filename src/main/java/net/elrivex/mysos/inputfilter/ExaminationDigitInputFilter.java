package net.elrivex.mysos.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * <pre>
 * 数値入力用のフィルタ.
 * <p>
 * 正規表現に一致しない入力を除外する。
 * </pre>
 */
public class ExaminationDigitInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The resulting field value is checked, not only the inserted text.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.matches("^(0\\.[0-9]*|[1-9][0-9]*\\.?[0-9]*|0?)$")) {
            return source;
        }
        // An empty result drops the whole insertion, so a paste containing one rejected character
        // is discarded entirely.
        return "";
    }
}
