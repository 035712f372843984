package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Deferred call to updatePlanFormFromInputs. codeInput and current are both EditText, and searchId
 * and quoteId are both int arrays, so swapped arguments compile without complaint. The shared
 * arrays carry state between runs and other callbacks.
 */
public final class NativeGridPlanFormInputsRunnable implements Runnable {
    public final NativeGrid grid;
    public final EditText codeInput;
    public final int[] searchId;
    public final String[] target;
    public final EditText current;
    public final NativeGridWeek quotePage;
    public final TextView searchButton;
    public final LinearLayout selectedTarget;
    public final String scope;
    public final Dialog[] dialog;
    public final boolean[] calcModeChosen;
    public final String[] calcMode;
    public final Runnable[] orderFields;
    public final Runnable[] scheduleCalculate;
    public final boolean[] applyingQuote;
    public final int[] quoteId;
    public final TextView quoteTime;

    public NativeGridPlanFormInputsRunnable(NativeGrid grid, EditText codeInput, int[] searchId,
                                 String[] target,
                                 EditText current,
                                 NativeGridWeek quotePage,
                                 TextView searchButton,
                                 LinearLayout selectedTarget,
                                 String scope,
                                 Dialog[] dialog,
                                 boolean[] calcModeChosen,
                                 String[] calcMode,
                                 Runnable[] orderFields,
                                 Runnable[] scheduleCalculate,
                                 boolean[] applyingQuote,
                                 int[] quoteId,
                                 TextView quoteTime) {
        this.grid = grid;
        this.codeInput = codeInput;
        this.searchId = searchId;
        this.target = target;
        this.current = current;
        this.quotePage = quotePage;
        this.searchButton = searchButton;
        this.selectedTarget = selectedTarget;
        this.scope = scope;
        this.dialog = dialog;
        this.calcModeChosen = calcModeChosen;
        this.calcMode = calcMode;
        this.orderFields = orderFields;
        this.scheduleCalculate = scheduleCalculate;
        this.applyingQuote = applyingQuote;
        this.quoteId = quoteId;
        this.quoteTime = quoteTime;
    }

    @Override
    public void run() {
        // This call puts the inputs first and scope late, unlike the other plan form runnables.
        // Keep the order in step with updatePlanFormFromInputs.
        grid.updatePlanFormFromInputs(codeInput, searchId, target, current, quotePage, searchButton, selectedTarget, scope, dialog, calcModeChosen, calcMode, orderFields, scheduleCalculate, applyingQuote, quoteId, quoteTime);
    }
}
