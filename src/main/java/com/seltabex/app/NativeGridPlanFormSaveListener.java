package com.seltabex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirm handler for the plan form. The Callable is passed through without being called, so when
 * or whether it runs is decided by savePlan.
 */
public final class NativeGridPlanFormSaveListener implements View.OnClickListener {
    public final NativeGrid grid;
    public final String scope;
    public final String[] target;
    public final Callable build;
    public final JSONObject original;
    public final String id;
    public final JSONArray parents;
    public final Dialog[] dialog;
    public final TextView save;
    public final TextView error;

    public NativeGridPlanFormSaveListener(NativeGrid grid, String scope, String[] target, Callable build, JSONObject original,
                                      String id,
                                      JSONArray parents,
                                      Dialog[] dialog,
                                      TextView save,
                                      TextView error) {
        this.grid = grid;
        this.scope = scope;
        this.target = target;
        this.build = build;
        this.original = original;
        this.id = id;
        this.parents = parents;
        this.dialog = dialog;
        this.save = save;
        this.error = error;
    }

    @Override
    public void onClick(View view) {
        // save and error are both TextViews and keep their constructor order here. Only the
        // dialog slot as it stands at click time is seen.
        grid.savePlan(scope, target, build, original, id, parents, dialog, save, error, view);
    }
}
