package com.seltabex.app;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Click handler for the sale form's date. It passes the clicked view on, along with the captured
 * date view and existing record and the shared saleDate and refresh arrays, whose slots are read
 * at click time.
 */
public final class NativeGridSaleDateListener implements View.OnClickListener {
    public final NativeGrid grid;
    public final String[] saleDate;
    public final TextView date;
    public final JSONObject existing;
    public final Runnable[] refresh;

    public NativeGridSaleDateListener(NativeGrid grid, String[] saleDate, TextView date, JSONObject existing, Runnable[] refresh) {
        this.grid = grid;
        this.saleDate = saleDate;
        this.date = date;
        this.existing = existing;
        this.refresh = refresh;
    }

    @Override
    public void onClick(View view) {
        grid.pickSaleDate(saleDate, date, existing, refresh, view);
    }
}
