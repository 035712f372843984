/*
 * Holds everything showPlanFormItems needs and makes that call each time it is run. The int
 * currentSearch and the strings are fixed values, while the arrays, views and the JSONArray are
 * shared references, so a run sees whatever other callbacks have stored in them since
 * construction. Running it does nothing else: no checks, no copies, no state of its own.
 */
package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

public final class NativeGridPlanFormItemsRunnable implements Runnable {
    public final NativeGrid grid;
    public final String scope;
    public final Dialog[] dialog;
    /**
     * A plain int copied at construction, unlike the searchId array, whose slot other callbacks
     * can change before run; both are passed on side by side.
     */
    public final int currentSearch;
    public final int[] searchId;
    public final TextView searchButton;
    public final LinearLayout selectedTarget;
    /**
     * Kept as the same reference that was passed in, so anything added to or removed from that
     * array before run is what showPlanFormItems receives.
     */
    public final JSONArray result;
    public final String[] target;
    public final boolean[] calcModeChosen;
    public final String[] calcMode;
    /**
     * orderFields and scheduleCalculate hold Runnables by reference, so whatever sits in their
     * slots when run is called is what gets passed on.
     */
    public final Runnable[] orderFields;
    public final Runnable[] scheduleCalculate;
    public final boolean[] applyingQuote;
    /**
     * codeInput and current are both EditText, so a swap here or in the call compiles without
     * complaint.
     */
    public final EditText codeInput;
    public final EditText current;
    public final int[] quoteId;
    public final TextView quoteTime;
    public final NativeGridWeek quotePage;

    /**
     * Parameters follow the run call's order with grid added first, which makes a mismatch between
     * the two easy to spot.
     */
    public NativeGridPlanFormItemsRunnable(NativeGrid grid, String scope,
                                 Dialog[] dialog,
                                 int currentSearch,
                                 int[] searchId,
                                 TextView searchButton,
                                 LinearLayout selectedTarget,
                                 JSONArray result,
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
        this.scope = scope;
        this.dialog = dialog;
        this.currentSearch = currentSearch;
        this.searchId = searchId;
        this.searchButton = searchButton;
        this.selectedTarget = selectedTarget;
        this.result = result;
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
        // scope and currentSearch are fixed at construction. Each run repeats the same call with
        // whatever the arrays and views hold at that moment.
        grid.showPlanFormItems(scope, dialog, currentSearch, searchId, searchButton, selectedTarget, result, target, calcModeChosen, calcMode, orderFields, scheduleCalculate, applyingQuote, codeInput, current, quoteId, quoteTime, quotePage);
    }
}
