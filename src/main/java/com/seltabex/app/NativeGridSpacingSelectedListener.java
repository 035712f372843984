/*
 * Reruns the planning chooser whenever a spacing spinner item is selected, but only while the
 * planning mode is "spacing".
 */
package com.seltabex.app;

import android.view.View;
import android.widget.AdapterView;

class NativeGridSpacingSelectedListener implements AdapterView.OnItemSelectedListener {
    final NativeGrid grid;
    final String[] planning;
    final Runnable[] choosePlanning;

    NativeGridSpacingSelectedListener(NativeGrid grid, String[] planning, Runnable[] choosePlanning) {
        this.grid = grid;
        this.planning = planning;
        this.choosePlanning = choosePlanning;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Element 0 of each array is read on every selection, so later writes to those arrays take
        // effect here. The selected position itself is not used.
        if (planning[0].equals("spacing")) {
            choosePlanning[0].run();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
