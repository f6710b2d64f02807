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
        // Only the inserted text is checked, not the resulting field value.
        if (source.toString().matches("^[0.[0-9]*|[1-9][0-9]*.?[0-9]*|0?]+$")) {
            return source;
        }
        // An empty result drops the whole insertion, so a paste containing one rejected character
        // is discarded entirely.
        return "";
    }
}
