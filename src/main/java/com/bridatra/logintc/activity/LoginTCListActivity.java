/*
 * Gives subclasses list helpers: the ListView with id android.R.id.list is looked up once after
 * the content view is set, then reused for setting adapters.
 */
package com.bridatra.logintc.activity;

import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class LoginTCListActivity extends LoginTCActivity {

	private ListView listView;

	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
		}
		return listView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

}
