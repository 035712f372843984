package com.seltabex.app;

import android.widget.TextView;

import java.util.List;

/**
 * Deferred primary action for the managed item at index in list. list is a live reference, so
 * changes made to it before run are seen.
 */
public final class NativeGridDrawManageRunnable33 implements Runnable {
    public final NativeGrid grid;
    public final String name;
    public final String kind;
    public final int index;
    public final List list;
    public final TextView label;

    public NativeGridDrawManageRunnable33(NativeGrid grid, String name, String kind, int index, List list, TextView label) {
        this.grid = grid;
        this.name = name;
        this.kind = kind;
        this.index = index;
        this.list = list;
        this.label = label;
    }

    @Override
    public void run() {
        // index was fixed at construction. If list has shifted since, it may point at a different
        // item or past the end.
        grid.onManageItemPrimaryAction(name, kind, index, list, label);
    }
}
