/*
 * Backs an expandable list whose groups are string titles and whose children are the
 * authorized-browser records stored in the map under each title. Group positions index the title
 * list, and child positions index that title's list in the map. Both structures are the caller's
 * own references and are changed in place. Each child row shows a formatted date, a browser name
 * and a delete icon. On a confirmed delete, the browser is removed through the
 * SmartCredentialManager for the credential given at construction. The local data is then pruned,
 * and the list either switches to its empty view or is resized and refreshed.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.util.AppConstants;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> expandableListTitle;
    private HashMap<String, List<AuthorizeBrowserParams>> expandableListDetail;
    private ExpandableListView expandableListView;
    private SmartCredential identity;
    /**
     * Computed once at construction and never updated; the delete path uses it as the row
     * multiplier when resizing the list.
     */
    private int intialSize;

    public CustomExpandableListAdapter(Context context, ExpandableListView expandableListView, List<String> expandableListTitle,
                                       HashMap<String, List<AuthorizeBrowserParams>> expandableListDetail, SmartCredential smartCredential) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
        this.expandableListView = expandableListView;
        this.identity = smartCredential;
        // Zero for an empty map, otherwise the map's entry count plus the title count; two
        // computers with two titles give 2 + 2 = 4.
        this.intialSize = expandableListDetail.isEmpty() ? 0
			: expandableListDetail.size() + expandableListTitle.size();
    }
    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Relies on every title having a list in the map; the title is looked up first, then the
        // child index within its list.
        return expandableListDetail.get(expandableListTitle.get(listPosition)).get(expandedListPosition);
    }
    
    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids are positions within their group only, so two groups share the same ids.
        return expandedListPosition;
    }
    @Override
    public View getChildView(final int listPosition, final int expandedListPosition,
    		boolean isLastChild, View convertView, ViewGroup parent) {
        final AuthorizeBrowserParams expandedListText = (AuthorizeBrowserParams) getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent and reused when the list recycles a row, so every bind below
            // must reset all row content.
            convertView = layoutInflater.inflate(R.layout.list_item, null);
        }
		final TextView itemText = (TextView) convertView.findViewById(R.id.expandedListItem);
		final TextView browserText = convertView.findViewById(R.id.browserItem);
		ImageView deleteView = convertView.findViewById(R.id.delete);
		// The listener is reattached on each bind and captures this bind's group and child
		// positions, which stay correct because every removal below ends in a rebind or the empty
		// view.
		deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Dialogs.askYesNo(context,
						context.getString(R.string.delete_authorized_browser_alert ,AppConstants.BrowserType.getName(expandedListText.getBrowserType())),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {//YES
									dialogInterface.dismiss();
									// Reads the list again at click time rather than using the
									// bound object, so the removal works on the current map
									// contents.
									List<AuthorizeBrowserParams> list = expandableListDetail.get(expandableListTitle.get(listPosition));
									AuthorizeBrowserParams  params = list.get(expandedListPosition);
									// Removes the browser from the manager first; the local
									// structures are pruned afterwards only to update the display.
									getSmartCredentialManager().removeAuthorizedBrowser(params.getID(),identity);
									// Deleting the only child of the only group clears the map
									// entry and replaces the title list with a new empty one, so
									// the caller's list is no longer shared; the activity's
									// placeholder view is then shown.
									if( (getChildrenCount(listPosition)==1) && (expandableListTitle.size()==1)){
										expandableListDetail.remove(expandableListTitle.get(listPosition));
										expandableListTitle=new ArrayList<>();
										Activity activity = (Activity) context;
										expandableListView.setEmptyView(activity.findViewById(R.id.no_registered_publicKeys));

									}else {
										// Removes by index, not by object.
										list.remove(expandedListPosition);
										if (getChildrenCount(listPosition) == 0) {
											// An emptied group loses its title. Its empty list
											// stays in the map but can no longer be reached,
											// because groups are looked up through titles.
											expandableListTitle.remove(listPosition);
										}
										ViewGroup.LayoutParams layoutParams = expandableListView.getLayoutParams();
										int height = ExpandableListScrollHelper.getHeight(expandableListView);
										// Total header height times (intialSize + 1); for example,
										// headers summing to 120 px with intialSize 4 give 120 × 5
										// = 600 px.
										layoutParams.height = height * (intialSize + 1);
										expandableListView.setLayoutParams(layoutParams);
										notifyDataSetChanged();
									}
								} else {//NO
									dialogInterface.cancel();
								}
							}
						});
			}
		});
        // Twelve-hour clock with an AM/PM marker, in the default locale; a new formatter is built
        // on each bind.
        itemText.setText(new SimpleDateFormat("yyyy-MM-dd h:mm a").format(expandedListText.getDate()));
        browserText.setText(AppConstants.BrowserType.getName(expandedListText.getBrowserType()));
        return convertView;
    }
    @Override
    public int getChildrenCount(int listPosition) {
    	// An empty map yields zero children for any group position, which keeps the cleared state
    	// after the last deletion from indexing into the title list.
    	if(this.expandableListDetail.isEmpty())
			return 0;
		return this.expandableListDetail.get(this.expandableListTitle.get(listPosition))
                .size();
    }
    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListTitle.get(listPosition);
    }
    @Override
    public int getGroupCount() {
        return this.expandableListTitle.size();
    }
    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }
    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_group, null);
        }
        TextView listTitleTextView = (TextView) convertView
                .findViewById(R.id.listTitle);
        // Typeface is passed as null, so only the bold style is applied to the default family.
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        listTitleTextView.setText(listTitle);
        return convertView;
    }
    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
	/**
	 * Looks the manager up from the application singleton on every call instead of caching it.
	 */
	private static SmartCredentialManager getSmartCredentialManager() {
		return ((SmartCredentialApp) SmartCredentialApp.getInstance()).getSmartCredentialManager();
	}
}
