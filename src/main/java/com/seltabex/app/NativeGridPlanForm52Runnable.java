package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Deferred call to updatePlanFormFromInputs. input and input1 are both EditText, and counts and
 * values are both int arrays, so swapped arguments compile without complaint. The shared arrays
 * carry state between runs and other callbacks.
 */
public final class NativeGridPlanForm52Runnable implements Runnable {
    public final NativeGrid grid;
    public final EditText input;
    public final int[] counts;
    public final String[] names;
    public final EditText input1;
    public final NativeGridWeek week;
    public final TextView label;
    public final LinearLayout container;
    public final String name;
    public final Dialog[] dialogs;
    public final boolean[] flags;
    public final String[] labels;
    public final Runnable[] actions;
    public final Runnable[] secondaryActions;
    public final boolean[] enabled;
    public final int[] values;
    public final TextView status;

    public NativeGridPlanForm52Runnable(NativeGrid grid, EditText input, int[] counts,
                                 String[] names,
                                 EditText input1,
                                 NativeGridWeek week,
                                 TextView label,
                                 LinearLayout container,
                                 String name,
                                 Dialog[] dialogs,
                                 boolean[] flags,
                                 String[] labels,
                                 Runnable[] actions,
                                 Runnable[] secondaryActions,
                                 boolean[] enabled,
                                 int[] values,
                                 TextView status) {
        this.grid = grid;
        this.input = input;
        this.counts = counts;
        this.names = names;
        this.input1 = input1;
        this.week = week;
        this.label = label;
        this.container = container;
        this.name = name;
        this.dialogs = dialogs;
        this.flags = flags;
        this.labels = labels;
        this.actions = actions;
        this.secondaryActions = secondaryActions;
        this.enabled = enabled;
        this.values = values;
        this.status = status;
    }

    @Override
    public void run() {
        // This call puts the inputs first and name late, unlike the other plan form runnables.
        // Keep the order in step with updatePlanFormFromInputs.
        grid.updatePlanFormFromInputs(input, counts, names, input1, week, label, container, name, dialogs, flags, labels, actions, secondaryActions, enabled, values, status);
    }
}
