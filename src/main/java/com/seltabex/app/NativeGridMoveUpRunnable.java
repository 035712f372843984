package com.seltabex.app;

import android.widget.TextView;

import java.util.List;

/**
 * Deferred 上移 (move up) for the managed item at localIndex in visible. visible is a live
 * reference, so changes made to it before run are seen.
 */
public final class NativeGridMoveUpRunnable implements Runnable {
    public final NativeGrid grid;
    public final String scope;
    public final String planId;
    public final int localIndex;
    public final List<String> visible;
    public final TextView status;

    public NativeGridMoveUpRunnable(NativeGrid grid, String scope, String planId, int localIndex, List<String> visible, TextView status) {
        this.grid = grid;
        this.scope = scope;
        this.planId = planId;
        this.localIndex = localIndex;
        this.visible = visible;
        this.status = status;
    }

    @Override
    public void run() {
        // localIndex was fixed at construction. If visible has shifted since, it may point at a
        // different item or past the end.
        grid.moveUp(scope, planId, localIndex, visible, status);
    }
}
