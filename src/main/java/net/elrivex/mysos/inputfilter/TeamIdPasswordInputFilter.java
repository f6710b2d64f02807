package net.elrivex.mysos.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * <pre>
 * チームIDパスワード入力用のフィルタ.
 * <p>
 * Only visible ASCII characters (letters, digits and symbols, no spaces) are inserted; other
 * characters are dropped.
 * </pre>
 */
public class TeamIdPasswordInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String kept = source.subSequence(start, end).toString().replaceAll("[^!-~]", "");
        // null accepts the insertion unchanged; otherwise only its allowed characters are
        // inserted, so a paste keeps its valid part.
        return kept.length() == end - start ? null : kept;
    }
}
