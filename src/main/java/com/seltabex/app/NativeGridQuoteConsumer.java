/*
 * Adapts a raw Consumer callback to applyQuote. It stores the grid, the form's views and the
 * shared state arrays, then forwards each accepted object to applyQuote along with all of them.
 */
package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Raw Consumer that hands each accepted object to applyQuote. expectedSearch and expectedQuote are
 * fixed at construction, while searchId, quoteId and applyingQuote are shared arrays.
 */
public final class NativeGridQuoteConsumer implements Consumer {
    public final NativeGrid grid;
    public final String scope;
    public final Dialog[] dialog;
    public final int[] searchId;
    /**
     * Copied once at construction, while the searchId slot beside it can change, so both values
     * reach applyQuote.
     */
    public final int expectedSearch;
    public final int[] quoteId;
    public final int expectedQuote;
    public final boolean[] applyingQuote;
    public final EditText current;
    public final TextView quoteTime;

    public NativeGridQuoteConsumer(NativeGrid grid, String scope, Dialog[] dialog, int[] searchId, int expectedSearch, int[] quoteId,
                                 int expectedQuote,
                                 boolean[] applyingQuote,
                                 EditText current,
                                 TextView quoteTime) {
        this.grid = grid;
        this.scope = scope;
        this.dialog = dialog;
        this.searchId = searchId;
        this.expectedSearch = expectedSearch;
        this.quoteId = quoteId;
        this.expectedQuote = expectedQuote;
        this.applyingQuote = applyingQuote;
        this.current = current;
        this.quoteTime = quoteTime;
    }

    @Override
    public void accept(Object object) {
        // Because the Consumer is raw, the compiler checks nothing: a non-JSONObject argument
        // throws ClassCastException here, and null passes the cast unchanged.
        grid.applyQuote(scope, dialog, searchId, expectedSearch, quoteId, expectedQuote, applyingQuote, current, quoteTime, (JSONObject) object);
    }
}
