/*
 * TextWatcher that stores an index fixed at construction and passes it as an extra argument to
 * each of its three abstract callbacks, so one subclass can serve several fields and tell which
 * one changed.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class PositionTextWatcher implements TextWatcher {
    /**
     * Set once; every callback from this watcher reports the same value.
     */
    private final int position;

    public PositionTextWatcher(int position) {
        this.position = position;
    }

    public abstract void beforeChanged(CharSequence s, int start, int count, int after, int position);

    public abstract void onChanged(CharSequence s, int start, int before, int count, int position);

    public abstract void afterChanged(Editable s, int position);


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        beforeChanged(s, start, count, after, position);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onChanged(s, start, before, count, position);
    }

    @Override
    public void afterTextChanged(Editable s) {
        afterChanged(s, position);
    }
}
