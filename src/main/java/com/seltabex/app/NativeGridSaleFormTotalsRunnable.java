package com.seltabex.app;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Deferred call to updateSaleFormTotals that can be run any number of times against the same
 * captured form. unitCents and version are fixed at construction. The previewModel, saleDate and
 * revision arrays are shared, so each run uses their current slots.
 */
public final class NativeGridSaleFormTotalsRunnable implements Runnable {
    public final NativeGrid grid;
    public final EditText count;
    public final JSONObject existing;
    public final GridModel[] previewModel;
    public final String targetId;
    public final String[] saleDate;
    public final String version;
    public final long unitCents;
    public final String[] revision;
    public final TextView dailyNote;
    public final TextView save;
    public final TextView dailyIncome;

    public NativeGridSaleFormTotalsRunnable(NativeGrid grid, EditText count, JSONObject existing,
                                 GridModel[] previewModel,
                                 String targetId,
                                 String[] saleDate,
                                 String version,
                                 long unitCents,
                                 String[] revision,
                                 TextView dailyNote,
                                 TextView save,
                                 TextView dailyIncome) {
        this.grid = grid;
        this.count = count;
        this.existing = existing;
        this.previewModel = previewModel;
        this.targetId = targetId;
        this.saleDate = saleDate;
        this.version = version;
        this.unitCents = unitCents;
        this.revision = revision;
        this.dailyNote = dailyNote;
        this.save = save;
        this.dailyIncome = dailyIncome;
    }

    @Override
    public void run() {
        // The three TextViews go through in constructor order: dailyNote, save, dailyIncome.
        // Swapped arguments compile silently and route to the wrong views.
        grid.updateSaleFormTotals(count, existing, previewModel, targetId, saleDate, version, unitCents, revision, dailyNote, save, dailyIncome);
    }
}
