package com.seltabex.app;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Deferred call to updateSaleFormTotals that can be run any number of times against the same
 * captured form. amount and code are fixed at construction. The models, names and ids arrays are
 * shared, so each run uses their current slots.
 */
public final class NativeGridSaleForm74Runnable implements Runnable {
    public final NativeGrid grid;
    public final EditText input;
    public final JSONObject json;
    public final GridModel[] models;
    public final String type;
    public final String[] names;
    public final String code;
    public final long amount;
    public final String[] ids;
    public final TextView label;
    public final TextView label1;
    public final TextView label2;

    public NativeGridSaleForm74Runnable(NativeGrid grid, EditText input, JSONObject json,
                                 GridModel[] models,
                                 String type,
                                 String[] names,
                                 String code,
                                 long amount,
                                 String[] ids,
                                 TextView label,
                                 TextView label1,
                                 TextView label2) {
        this.grid = grid;
        this.input = input;
        this.json = json;
        this.models = models;
        this.type = type;
        this.names = names;
        this.code = code;
        this.amount = amount;
        this.ids = ids;
        this.label = label;
        this.label1 = label1;
        this.label2 = label2;
    }

    @Override
    public void run() {
        // The three TextViews go through in constructor order: label, label1, label2. Swapped
        // arguments compile silently and route to the wrong views.
        grid.updateSaleFormTotals(input, json, models, type, names, code, amount, ids, label, label1, label2);
    }
}
