/*
 * Shows super anywheres in a list, loaded through requestSuperAnywheres, and sets its own text for
 * an empty list. While the view is attached to a window, happening events from the data manager
 * keep the adapter in step. Its listener handling mirrors MyAnywheresList, but it admits only
 * super entries that have no location.
 */
package com.rentatix.rentatix.anywhereslist;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;

public class SuperListView extends AnywheresListView implements HappeningManagerListener {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the layout set by the base onCreate containing android.R.id.empty; otherwise
        // emptyText is null.
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.rentatix_noSuperAnywheres);
    }

    @Override
    protected Context getDialogContext() {
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister in onDetachedFromWindow, so events are received only while the
        // list is attached.
        AppContext.getAppContext().getDataManager().registerHappeningListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppContext.getAppContext().getDataManager().unregisterHappeningListener(this);
    }

    @Override
    protected DataManagerJob initiateAnywhereRequest(DataManagerCallback callback) {
        DataManager dataManager = AppContext.getAppContext().getDataManager();

        return dataManager.requestSuperAnywheres(callback, "superanywheres");
    }

    public void happeningUpdated(Happening anywhere) {}

    public void happeningAdded(Happening anywhere) {

        @SuppressWarnings("unchecked")
        ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();

        if (anywheresAdapter != null) {
            // The reverse of MyAnywheresList's filter: only super entries with no location are
            // added.
            if (anywhere.getLocation() == null && anywhere.isSuperChannel()) {
                anywheresAdapter.add(anywhere);
                anywheresAdapter.notifyDataSetChanged();
            }
        }
    }

    public void happeningRemoved(Happening anywhere) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();
        if (anywheresAdapter != null) {
            for (int i = 0; i < anywheresAdapter.getCount(); i++) {
                // Entries are matched by UUID; an event with a null UUID removes nothing.
                if (anywhere.getUUID() != null
                        && anywheresAdapter.getItem(i) != null
                        && anywhere.getUUID().equals(anywheresAdapter.getItem(i).getUUID())) {
                    anywheresAdapter.remove(anywheresAdapter.getItem(i));
                }
            }
        }
    }

    /**
     * Clearing the store leaves this list unchanged.
     */
    public void happeningsCleared() {
    }

}
