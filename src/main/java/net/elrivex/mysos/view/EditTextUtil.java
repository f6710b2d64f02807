package net.elrivex.mysos.view;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.Arrays;

/**
 * EditText helpers.
 */
public class EditTextUtil {

    /** Limits the text to maxLength characters, keeping the filters the field already has. */
    public static void lengthFilter(EditText editText, int maxLength) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] added = Arrays.copyOf(filters, filters.length + 1);
        added[filters.length] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(added);
    }
}
