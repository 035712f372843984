package com.seltabex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Raw Consumer that hands each accepted object to applyQuote. index and index1 are fixed
 * at construction, while counts, values and flags are shared arrays.
 */
public final class NativeGridPlanForm46Consumer implements Consumer {
    public final NativeGrid grid;
    public final String name;
    public final Dialog[] dialogs;
    public final int[] counts;
    public final int index;
    public final int[] values;
    public final int index1;
    public final boolean[] flags;
    public final EditText input;
    public final TextView label;

    public NativeGridPlanForm46Consumer(NativeGrid grid, String name, Dialog[] dialogs, int[] counts, int index, int[] values,
                                 int index1,
                                 boolean[] flags,
                                 EditText input,
                                 TextView label) {
        this.grid = grid;
        this.name = name;
        this.dialogs = dialogs;
        this.counts = counts;
        this.index = index;
        this.values = values;
        this.index1 = index1;
        this.flags = flags;
        this.input = input;
        this.label = label;
    }

    @Override
    public void accept(Object object) {
        // The raw Consumer accepts any Object. Anything other than a JSONObject or null fails here
        // with ClassCastException.
        grid.applyQuote(name, dialogs, counts, index, values, index1, flags, input, label, (JSONObject) object);
    }
}
