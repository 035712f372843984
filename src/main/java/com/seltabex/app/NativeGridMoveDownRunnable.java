package com.seltabex.app;

import android.widget.TextView;

import java.util.List;

/**
 * 下移 (move down) counterpart of NativeGridMoveUpRunnable, with the same captured arguments.
 */
public final class NativeGridMoveDownRunnable implements Runnable {
    public final NativeGrid grid;
    public final String scope;
    public final String planId;
    public final int localIndex;
    public final List<String> visible;
    public final TextView status;

    public NativeGridMoveDownRunnable(NativeGrid grid, String scope, String planId, int localIndex, List<String> visible, TextView status) {
        this.grid = grid;
        this.scope = scope;
        this.planId = planId;
        this.localIndex = localIndex;
        this.visible = visible;
        this.status = status;
    }

    @Override
    public void run() {
        // localIndex was fixed at construction, so it goes stale if visible is reordered or
        // shortened before this runs.
        grid.moveDown(scope, planId, localIndex, visible, status);
    }
}
