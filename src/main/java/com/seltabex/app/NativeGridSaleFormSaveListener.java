package com.seltabex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handler for the sale form confirm button. It captures the form state and forwards it, with
 * the clicked view, to saveSale.
 */
public final class NativeGridSaleFormSaveListener implements View.OnClickListener {
    public final NativeGrid grid;
    public final String scope;
    public final JSONObject plan;
    public final JSONObject existing;
    public final EditText count;
    public final GridModel[] previewModel;
    public final String target;
    public final String[] saleDate;
    public final String version;
    /**
     * unitCents is a primitive copied at construction, so later changes elsewhere never reach this
     * handler. The arrays and JSON objects are shared references and are read as they stand at
     * click time.
     */
    public final long unitCents;
    public final String[] revision;
    public final Dialog[] dialog;
    public final TextView save;
    public final TextView error;
    public final String saleId;
    public final JSONArray parents;

    public NativeGridSaleFormSaveListener(NativeGrid grid, String scope, JSONObject plan,
                                      JSONObject existing,
                                      EditText count,
                                      GridModel[] previewModel,
                                      String target,
                                      String[] saleDate,
                                      String version,
                                      long unitCents,
                                      String[] revision,
                                      Dialog[] dialog,
                                      TextView save,
                                      TextView error,
                                      String saleId,
                                      JSONArray parents) {
        this.grid = grid;
        this.scope = scope;
        this.plan = plan;
        this.existing = existing;
        this.count = count;
        this.previewModel = previewModel;
        this.target = target;
        this.saleDate = saleDate;
        this.version = version;
        this.unitCents = unitCents;
        this.revision = revision;
        this.dialog = dialog;
        this.save = save;
        this.error = error;
        this.saleId = saleId;
        this.parents = parents;
    }

    @Override
    public void onClick(View view) {
        // Every click is forwarded, repeated ones included. plan and existing are both JSONObjects,
        // so swapping them still compiles.
        grid.saveSale(scope, plan, existing, count, previewModel, target, saleDate, version, unitCents, revision, dialog, save, error, saleId, parents, view);
    }
}
