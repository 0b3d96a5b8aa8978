/*
 * Removes every whitespace character (spaces, tabs, line breaks and the like) from text as it is
 * typed or pasted.
 */
package com.brareno.ui.internal;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops white space from what is typed.
 */
public class NonSpaceInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String typed = source.subSequence(start, end).toString();
        String kept = typed.replaceAll("\\s", "");
        // Returning null keeps the inserted text unchanged, per InputFilter's contract; otherwise
        // the stripped copy is inserted instead.
        return kept.equals(typed) ? null : kept;
    }
}
