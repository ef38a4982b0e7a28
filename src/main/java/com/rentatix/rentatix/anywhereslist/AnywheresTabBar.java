/*
 * Builds a two-tab screen in which each tab hosts its own list activity, one for the user's own
 * items and one for the super list, and opens on the first tab.
 */
package com.rentatix.rentatix.anywhereslist;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.rentatix.rentatix.R;

/**
 * Class responsible for creating the My Anywheres and Super Anywheres tabs, extend TabActivitiy.
 */
public class AnywheresTabBar extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rentatix_tab);
		setupTabs();
	}

	private void setupTabs() {
		// The rentatix_tab layout must contain a TabHost with the android.R.id.tabhost id for this
		// lookup to work.
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        
        TabHost.TabSpec meTab = tabHost.newTabSpec("myAny");
        TabHost.TabSpec superTab = tabHost.newTabSpec("supAny");
        
        meTab.setIndicator("My Anywheres", getResources().getDrawable(R.anim.rentatix_myany_icon));
        superTab.setIndicator("Super Anywheres", getResources().getDrawable(R.anim.rentatix_super_icon));
        
        Intent meIntent = new Intent(this, MyAnywheresList.class);
        meTab.setContent(meIntent);
        
        Intent superIntent = new Intent(this, SuperListView.class);
        superTab.setContent(superIntent);
        
        // Tabs are indexed in the order they are added, so index 0, selected below, is the My
        // Anywheres tab.
        tabHost.addTab(meTab);
        tabHost.addTab(superTab);
        
        tabHost.getTabWidget().setCurrentTab(0);
	}
}
