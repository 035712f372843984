package com.seltabex.app;

import android.widget.TextView;

import java.util.List;

/**
 * Secondary counterpart of NativeGridDrawManageRunnable33, with the same captured arguments.
 */
public final class NativeGridDrawManageRunnable34 implements Runnable {
    public final NativeGrid grid;
    public final String name;
    public final String kind;
    public final int index;
    public final List list;
    public final TextView label;

    public NativeGridDrawManageRunnable34(NativeGrid grid, String name, String kind, int index, List list, TextView label) {
        this.grid = grid;
        this.name = name;
        this.kind = kind;
        this.index = index;
        this.list = list;
        this.label = label;
    }

    @Override
    public void run() {
        // index was fixed at construction, so it goes stale if list is reordered or shortened
        // before this runs.
        grid.onManageItemSecondaryAction(name, kind, index, list, label);
    }
}
