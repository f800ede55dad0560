/*
 * Shows the page titles from one string array and starts the activity whose class name sits at the
 * same index in a second array. The two arrays must match index by index, and the class array must
 * be at least as long as the title array. As the root page it declares no parents and no Up, and
 * reports itself as "Home" for analytics.
 */
package com.mivorio.dev704511.app851866;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The page the app starts on: it lists the pages of R.array.home_page_classes by the titles of
 * R.array.home_page_titles and opens the one tapped. It is the parent the pages go Up to.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

	@Override
	protected boolean isParentReachable() {
		// With false, the base class neither shows the Up arrow nor handles the Home item.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The toolbar is already the action bar here, because super.onCreate ran the
		// setContentView hook.
		setToolbarTitle(R.string.app_name);
		ListView list = findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_page_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the class array directly, so a shorter class array throws
		// ArrayIndexOutOfBoundsException; setClassName with this context resolves the class in
		// this app's package.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_page_classes)[position]));
	}
}
