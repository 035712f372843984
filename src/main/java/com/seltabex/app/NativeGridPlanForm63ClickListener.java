package com.seltabex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirm handler for the plan form. The Callable is passed through without being called, so when
 * or whether it runs is decided by savePlan.
 */
public final class NativeGridPlanForm63ClickListener implements View.OnClickListener {
    public final NativeGrid grid;
    public final String name;
    public final String[] names;
    public final Callable callable;
    public final JSONObject json;
    public final String tag;
    public final JSONArray array;
    public final Dialog[] dialogs;
    public final TextView label;
    public final TextView label1;

    public NativeGridPlanForm63ClickListener(NativeGrid grid, String name, String[] names, Callable callable, JSONObject json,
                                      String tag,
                                      JSONArray array,
                                      Dialog[] dialogs,
                                      TextView label,
                                      TextView label1) {
        this.grid = grid;
        this.name = name;
        this.names = names;
        this.callable = callable;
        this.json = json;
        this.tag = tag;
        this.array = array;
        this.dialogs = dialogs;
        this.label = label;
        this.label1 = label1;
    }

    @Override
    public void onClick(View view) {
        // label and label1 are both TextViews and keep their constructor order here. Only the
        // dialogs slot as it stands at click time is seen.
        grid.savePlan(name, names, callable, json, tag, array, dialogs, label, label1, view);
    }
}
