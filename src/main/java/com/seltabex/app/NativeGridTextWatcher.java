/*
 * Runs the supplied callback on every text change and does nothing for the before and after
 * notifications.
 */
package com.seltabex.app;

import android.text.Editable;
import android.text.TextWatcher;

class NativeGridTextWatcher implements TextWatcher {
    final NativeGrid grid;
    final Runnable runnable;

    NativeGridTextWatcher(NativeGrid grid, Runnable runnable) {
        this.grid = grid;
        this.runnable = runnable;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // The callback runs for any change regardless of its position, length or content, so
        // typing a word triggers it once per character.
        this.runnable.run();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }
}
