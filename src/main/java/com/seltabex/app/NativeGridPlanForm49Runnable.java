package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Holds everything showPlanFormItems needs so the call can be deferred as a Runnable. The arrays
 * are shared references, so the call sees their contents when it runs, not when this object was
 * built. Slots written by other callbacks in the meantime are therefore visible.
 */
public final class NativeGridPlanForm49Runnable implements Runnable {
    public final NativeGrid grid;
    public final String name;
    public final Dialog[] dialogs;
    public final int index;
    public final int[] counts;
    public final TextView label;
    public final LinearLayout container;
    public final JSONArray items;
    public final String[] names;
    public final boolean[] flags;
    public final String[] labels;
    public final Runnable[] actions;
    public final Runnable[] secondaryActions;
    public final boolean[] enabled;
    public final EditText nameInput;
    public final EditText valueInput;
    public final int[] values;
    public final TextView status;
    public final NativeGridWeek week;

    public NativeGridPlanForm49Runnable(NativeGrid grid, String name,
                                 Dialog[] dialogs,
                                 int index,
                                 int[] counts,
                                 TextView label,
                                 LinearLayout container,
                                 JSONArray items,
                                 String[] names,
                                 boolean[] flags,
                                 String[] labels,
                                 Runnable[] actions,
                                 Runnable[] secondaryActions,
                                 boolean[] enabled,
                                 EditText nameInput,
                                 EditText valueInput,
                                 int[] values,
                                 TextView status,
                                 NativeGridWeek week) {
        this.grid = grid;
        this.name = name;
        this.dialogs = dialogs;
        this.index = index;
        this.counts = counts;
        this.label = label;
        this.container = container;
        this.items = items;
        this.names = names;
        this.flags = flags;
        this.labels = labels;
        this.actions = actions;
        this.secondaryActions = secondaryActions;
        this.enabled = enabled;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
        this.values = values;
        this.status = status;
        this.week = week;
    }

    @Override
    public void run() {
        // name and index are fixed at construction. Each run repeats the same call with whatever
        // the arrays and views hold at that moment.
        grid.showPlanFormItems(name, dialogs, index, counts, label, container, items, names, flags, labels, actions, secondaryActions, enabled, nameInput, valueInput, values, status, week);
    }
}
