package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Deferred call to showPlanFormNamedItems. It has the same shape as NativeGridPlanFormItemsRunnable,
 * but adds the query string and has no JSONArray of results. query, scope and currentSearch are
 * fixed at construction, while the arrays are shared and read at run time.
 */
public final class NativeGridPlanFormNamedItemsRunnable implements Runnable {
    public final NativeGrid grid;
    public final String query;
    public final String scope;
    public final Dialog[] dialog;
    public final int currentSearch;
    public final int[] searchId;
    public final TextView searchButton;
    public final LinearLayout selectedTarget;
    public final String[] target;
    public final boolean[] calcModeChosen;
    public final String[] calcMode;
    public final Runnable[] orderFields;
    public final Runnable[] scheduleCalculate;
    public final boolean[] applyingQuote;
    public final EditText codeInput;
    public final EditText current;
    public final int[] quoteId;
    public final TextView quoteTime;
    public final NativeGridWeek quotePage;

    public NativeGridPlanFormNamedItemsRunnable(NativeGrid grid, String query, String scope,
                                 Dialog[] dialog,
                                 int currentSearch,
                                 int[] searchId,
                                 TextView searchButton,
                                 LinearLayout selectedTarget,
                                 String[] target,
                                 boolean[] calcModeChosen,
                                 String[] calcMode,
                                 Runnable[] orderFields,
                                 Runnable[] scheduleCalculate,
                                 boolean[] applyingQuote,
                                 EditText codeInput,
                                 EditText current,
                                 int[] quoteId,
                                 TextView quoteTime,
                                 NativeGridWeek quotePage) {
        this.grid = grid;
        this.query = query;
        this.scope = scope;
        this.dialog = dialog;
        this.currentSearch = currentSearch;
        this.searchId = searchId;
        this.searchButton = searchButton;
        this.selectedTarget = selectedTarget;
        this.target = target;
        this.calcModeChosen = calcModeChosen;
        this.calcMode = calcMode;
        this.orderFields = orderFields;
        this.scheduleCalculate = scheduleCalculate;
        this.applyingQuote = applyingQuote;
        this.codeInput = codeInput;
        this.current = current;
        this.quoteId = quoteId;
        this.quoteTime = quoteTime;
        this.quotePage = quotePage;
    }

    @Override
    public void run() {
        // query and scope are adjacent Strings, so swapping them compiles but passes the wrong
        // text. Running again repeats the call with the current array contents.
        grid.showPlanFormNamedItems(query, scope, dialog, currentSearch, searchId, searchButton, selectedTarget, target, calcModeChosen, calcMode, orderFields, scheduleCalculate, applyingQuote, codeInput, current, quoteId, quoteTime, quotePage);
    }
}
