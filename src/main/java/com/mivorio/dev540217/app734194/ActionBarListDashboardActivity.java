/*
 * Abstract DashboardActivity base; concrete subclasses must implement onItemClick for list item
 * clicks.
 */
package com.mivorio.dev540217.app734194;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
        extends DashboardActivity
        implements AdapterView.OnItemClickListener {}
