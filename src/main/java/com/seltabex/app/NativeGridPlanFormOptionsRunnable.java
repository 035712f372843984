package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Deferred call to refreshPlanFormOptions. symbol and scope are fixed at construction.
 * calcModeChosen, calcMode, orderFields, scheduleCalculate, applyingQuote, searchId, quoteId and
 * dialog are shared arrays, so a refresh sees whatever other callbacks last stored in them.
 */
public final class NativeGridPlanFormOptionsRunnable implements Runnable {
    public final NativeGrid grid;
    public final String[] target;
    public final JSONObject item;
    public final String symbol;
    public final boolean[] calcModeChosen;
    public final String[] calcMode;
    public final Runnable[] orderFields;
    public final Runnable[] scheduleCalculate;
    public final boolean[] applyingQuote;
    public final EditText codeInput;
    public final LinearLayout selectedTarget;
    public final EditText current;
    public final int[] searchId;
    public final int[] quoteId;
    public final TextView quoteTime;
    public final NativeGridWeek quotePage;
    public final String scope;
    public final Dialog[] dialog;

    public NativeGridPlanFormOptionsRunnable(NativeGrid grid, String[] target, JSONObject item,
                                 String symbol,
                                 boolean[] calcModeChosen,
                                 String[] calcMode,
                                 Runnable[] orderFields,
                                 Runnable[] scheduleCalculate,
                                 boolean[] applyingQuote,
                                 EditText codeInput,
                                 LinearLayout selectedTarget,
                                 EditText current,
                                 int[] searchId,
                                 int[] quoteId,
                                 TextView quoteTime,
                                 NativeGridWeek quotePage,
                                 String scope,
                                 Dialog[] dialog) {
        this.grid = grid;
        this.target = target;
        this.item = item;
        this.symbol = symbol;
        this.calcModeChosen = calcModeChosen;
        this.calcMode = calcMode;
        this.orderFields = orderFields;
        this.scheduleCalculate = scheduleCalculate;
        this.applyingQuote = applyingQuote;
        this.codeInput = codeInput;
        this.selectedTarget = selectedTarget;
        this.current = current;
        this.searchId = searchId;
        this.quoteId = quoteId;
        this.quoteTime = quoteTime;
        this.quotePage = quotePage;
        this.scope = scope;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Argument order matches the constructor with grid dropped. searchId and quoteId are both
        // int arrays, and codeInput and current are both EditText, so a swap would not be caught by
        // the compiler.
        grid.refreshPlanFormOptions(target, item, symbol, calcModeChosen, calcMode, orderFields, scheduleCalculate, applyingQuote, codeInput, selectedTarget, current, searchId, quoteId, quoteTime, quotePage, scope, dialog);
    }
}
