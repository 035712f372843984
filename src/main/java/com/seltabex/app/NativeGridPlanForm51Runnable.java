package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Deferred call to showPlanFormNamedItems. It has the same shape as NativeGridPlanForm49Runnable,
 * but adds a title string and has no JSONArray of items. name, title and index are fixed at
 * construction, while the arrays are shared and read at run time.
 */
public final class NativeGridPlanForm51Runnable implements Runnable {
    public final NativeGrid grid;
    public final String name;
    public final String title;
    public final Dialog[] dialogs;
    public final int index;
    public final int[] counts;
    public final TextView label;
    public final LinearLayout container;
    public final String[] names;
    public final boolean[] flags;
    public final String[] labels;
    public final Runnable[] actions;
    public final Runnable[] secondaryActions;
    public final boolean[] enabled;
    public final EditText input;
    public final EditText input1;
    public final int[] values;
    public final TextView status;
    public final NativeGridWeek week;

    public NativeGridPlanForm51Runnable(NativeGrid grid, String name, String title,
                                 Dialog[] dialogs,
                                 int index,
                                 int[] counts,
                                 TextView label,
                                 LinearLayout container,
                                 String[] names,
                                 boolean[] flags,
                                 String[] labels,
                                 Runnable[] actions,
                                 Runnable[] secondaryActions,
                                 boolean[] enabled,
                                 EditText input,
                                 EditText input1,
                                 int[] values,
                                 TextView status,
                                 NativeGridWeek week) {
        this.grid = grid;
        this.name = name;
        this.title = title;
        this.dialogs = dialogs;
        this.index = index;
        this.counts = counts;
        this.label = label;
        this.container = container;
        this.names = names;
        this.flags = flags;
        this.labels = labels;
        this.actions = actions;
        this.secondaryActions = secondaryActions;
        this.enabled = enabled;
        this.input = input;
        this.input1 = input1;
        this.values = values;
        this.status = status;
        this.week = week;
    }

    @Override
    public void run() {
        // name and title are adjacent Strings, so swapping them compiles but passes the wrong
        // text. Running again repeats the call with the current array contents.
        grid.showPlanFormNamedItems(name, title, dialogs, index, counts, label, container, names, flags, labels, actions, secondaryActions, enabled, input, input1, values, status, week);
    }
}
