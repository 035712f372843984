package com.seltabex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handler for the sale form confirm button. It captures the form state and forwards it, with
 * the clicked view, to saveSale.
 */
public final class NativeGridSaleForm78ClickListener implements View.OnClickListener {
    public final NativeGrid grid;
    public final String name;
    public final JSONObject first;
    public final JSONObject second;
    public final EditText input;
    public final GridModel[] models;
    public final String type;
    public final String[] names;
    public final String code;
    /**
     * amount is a primitive copied at construction, so later changes elsewhere never reach this
     * handler. The arrays and JSON objects are shared references and are read as they stand at
     * click time.
     */
    public final long amount;
    public final String[] ids;
    public final Dialog[] dialogs;
    public final TextView total;
    public final TextView status;
    public final String tag;
    public final JSONArray items;

    public NativeGridSaleForm78ClickListener(NativeGrid grid, String name, JSONObject first,
                                      JSONObject second,
                                      EditText input,
                                      GridModel[] models,
                                      String type,
                                      String[] names,
                                      String code,
                                      long amount,
                                      String[] ids,
                                      Dialog[] dialogs,
                                      TextView total,
                                      TextView status,
                                      String tag,
                                      JSONArray items) {
        this.grid = grid;
        this.name = name;
        this.first = first;
        this.second = second;
        this.input = input;
        this.models = models;
        this.type = type;
        this.names = names;
        this.code = code;
        this.amount = amount;
        this.ids = ids;
        this.dialogs = dialogs;
        this.total = total;
        this.status = status;
        this.tag = tag;
        this.items = items;
    }

    @Override
    public void onClick(View view) {
        // Every click is forwarded, repeated ones included. first and second are both JSONObjects,
        // so swapping them still compiles.
        grid.saveSale(name, first, second, input, models, type, names, code, amount, ids, dialogs, total, status, tag, items, view);
    }
}
