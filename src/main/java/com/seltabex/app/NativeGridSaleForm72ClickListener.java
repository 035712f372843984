package com.seltabex.app;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Option click handler. It passes the clicked view on, along with the captured label and JSON and
 * the shared names and actions arrays, whose slots are read at click time.
 */
public final class NativeGridSaleForm72ClickListener implements View.OnClickListener {
    public final NativeGrid grid;
    public final String[] names;
    public final TextView label;
    public final JSONObject json;
    public final Runnable[] actions;

    public NativeGridSaleForm72ClickListener(NativeGrid grid, String[] names, TextView label, JSONObject json, Runnable[] actions) {
        this.grid = grid;
        this.names = names;
        this.label = label;
        this.json = json;
        this.actions = actions;
    }

    @Override
    public void onClick(View view) {
        grid.pickSaleDate(names, label, json, actions, view);
    }
}
