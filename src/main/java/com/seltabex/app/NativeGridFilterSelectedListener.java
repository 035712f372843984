/*
 * Handles a filter spinner by looking up the selected position in the id list. When that id
 * differs from the grid's current filter, it stores the id on the grid and redraws.
 */
package com.seltabex.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

class NativeGridFilterSelectedListener implements AdapterView.OnItemSelectedListener {
    final NativeGrid grid;
    final List<String> ids;

    NativeGridFilterSelectedListener(NativeGrid grid, List<String> ids) {
        this.grid = grid;
        this.ids = ids;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Picking the filter already in use changes nothing and causes no redraw. The id list
        // needs an entry for every spinner position.
        if (!this.grid.filter.equals(this.ids.get(position))) {
            this.grid.filter = this.ids.get(position);
            // A new filter resets the ledger size before redrawing.
            this.grid.ledgerLimit = 50;
            this.grid.draw();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
