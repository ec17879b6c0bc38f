/*
 * Measures expandable list heights in two ways. getExpandableListViewSize measures every visible
 * flattened row through the view's plain list adapter, adds the dividers, writes the result into
 * the layout params and returns it. getHeight only sums group header heights at the view's current
 * width and leaves the layout unchanged; CustomExpandableListAdapter multiplies that sum to size
 * itself after a deletion.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import org.tinylog.Logger;

public class ExpandableListScrollHelper {

	public ExpandableListScrollHelper() {}

	//This method is to show all the items in expandable listview
	public static int getExpandableListViewSize(ExpandableListView myListView) {
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
				return 0;
		} else {
			int totalHeight = 0;
			for (int size = 0; size < myListAdapter.getCount(); size++) {
				View listItem = myListAdapter.getView(size, null, myListView);
				// A measure spec of 0 is UNSPECIFIED in both dimensions, so each row reports its
				// natural size.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = myListView.getLayoutParams();
			CustomExpandableListAdapter adapter = (CustomExpandableListAdapter) myListView.getExpandableListAdapter();

			// Dividers sit between rows only, so there are count - 1 of them; three 50 px rows
			// with a 2 px divider give 150 + 4 = 154.
			params.height = totalHeight
							+ (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));

			myListView.setLayoutParams(params);
			Logger.info("height of listItem: {}", String.valueOf(totalHeight));

			return params.height;
		}
	}

	public static int getHeight(ExpandableListView myListView) {
		// The cast requires the view's adapter to be a CustomExpandableListAdapter.
		CustomExpandableListAdapter adapter = (CustomExpandableListAdapter) myListView.getExpandableListAdapter();
		int totalHeight=0;
		// Sum the measured heights of the group items
		for (Integer i = 0; i < adapter.getGroupCount(); i++) {
			View groupItem = adapter.getGroupView(i, false, null, myListView);
			// Width is forced to exactly the view's current width, while height is UNSPECIFIED
			// (0), so text wraps as it would on screen.
			groupItem.measure(View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.EXACTLY), 0);
			totalHeight += groupItem.getMeasuredHeight();

		}
		return totalHeight;
	}
}
