package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Deferred call to refreshPlanFormOptions. tag and key are fixed at construction. flags, choices,
 * actions, secondaryActions, enabled, indices, indices1 and dialogs are shared arrays, so a
 * refresh sees whatever other callbacks last stored in them.
 */
public final class NativeGridPlanForm48Runnable implements Runnable {
    public final NativeGrid grid;
    public final String[] names;
    public final JSONObject json;
    public final String tag;
    public final boolean[] flags;
    public final String[] choices;
    public final Runnable[] actions;
    public final Runnable[] secondaryActions;
    public final boolean[] enabled;
    public final EditText input;
    public final LinearLayout container;
    public final EditText input1;
    public final int[] indices;
    public final int[] indices1;
    public final TextView label;
    public final NativeGridWeek week;
    public final String key;
    public final Dialog[] dialogs;

    public NativeGridPlanForm48Runnable(NativeGrid grid, String[] names, JSONObject json,
                                 String tag,
                                 boolean[] flags,
                                 String[] choices,
                                 Runnable[] actions,
                                 Runnable[] secondaryActions,
                                 boolean[] enabled,
                                 EditText input,
                                 LinearLayout container,
                                 EditText input1,
                                 int[] indices,
                                 int[] indices1,
                                 TextView label,
                                 NativeGridWeek week,
                                 String key,
                                 Dialog[] dialogs) {
        this.grid = grid;
        this.names = names;
        this.json = json;
        this.tag = tag;
        this.flags = flags;
        this.choices = choices;
        this.actions = actions;
        this.secondaryActions = secondaryActions;
        this.enabled = enabled;
        this.input = input;
        this.container = container;
        this.input1 = input1;
        this.indices = indices;
        this.indices1 = indices1;
        this.label = label;
        this.week = week;
        this.key = key;
        this.dialogs = dialogs;
    }

    @Override
    public void run() {
        // Argument order matches the constructor with grid dropped. indices and indices1 are both
        // int arrays, and input and input1 are both EditText, so a swap would not be caught by the
        // compiler.
        grid.refreshPlanFormOptions(names, json, tag, flags, choices, actions, secondaryActions, enabled, input, container, input1, indices, indices1, label, week, key, dialogs);
    }
}
