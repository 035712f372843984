package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Runnable that holds the activity, six edit fields, a note, a string, a dialog array and a text
 * view, and passes them unchanged and in this order to the activity's savePlanDiv method.
 */
public final class NativeActivityPlanDivSaveRunnable implements Runnable {
    public final NativeActivity activity;
    public final EditText dps;
    public final EditText buyLow;
    public final EditText buyHigh;
    public final EditText sellLow;
    public final EditText sellHigh;
    public final EditText price;
    public final NativeNote note;
    public final String symbol;
    /**
     * The array itself is captured, so an element set after construction is still seen when run()
     * executes.
     */
    public final Dialog[] dialog;
    public final TextView error;

    public NativeActivityPlanDivSaveRunnable(NativeActivity activity, EditText dps, EditText buyLow, EditText buyHigh, EditText sellLow, EditText sellHigh, EditText price, NativeNote note, String symbol, Dialog[] dialog, TextView error) {
        this.activity = activity;
        this.dps = dps;
        this.buyLow = buyLow;
        this.buyHigh = buyHigh;
        this.sellLow = sellLow;
        this.sellHigh = sellHigh;
        this.price = price;
        this.note = note;
        this.symbol = symbol;
        this.dialog = dialog;
        this.error = error;
    }

    @Override
    public final void run() {
        this.activity.savePlanDiv(this.dps, this.buyLow, this.buyHigh, this.sellLow, this.sellHigh, this.price, this.note, this.symbol, this.dialog, this.error);
    }
}
