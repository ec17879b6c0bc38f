/*
 * Groups a credential's authorized browsers by computer name into a new map, with each list in the
 * order the manager returns them. When the manager reports a count of zero, the browsers are not
 * fetched and an empty map is returned. A fresh map is built on each call, so callers such as
 * CustomExpandableListAdapter can change it freely.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListDataPump {

    public static HashMap<String, List<AuthorizeBrowserParams>> getData(SmartCredential smartCredential) {
		HashMap<String, List<AuthorizeBrowserParams>> expandableListDetail = new HashMap<String, List<AuthorizeBrowserParams>>();
		// The count check skips fetching the browser collection entirely when there are none.
		if(getSmartCredentialManager().getAuthorizedBrowserCount(smartCredential)>0){
			for (AuthorizeBrowserParams authorizeBrowserParams : getSmartCredentialManager().getAuthorizedBrowsers(smartCredential)) {
				// Browsers with the same computer name land in one list; three entries for two
				// computers give two keys, one holding two items.
				if(expandableListDetail.containsKey(authorizeBrowserParams.getComputerName())) {
					expandableListDetail.get(authorizeBrowserParams.getComputerName()).add(authorizeBrowserParams);
				}
				else{
					List<AuthorizeBrowserParams> authorizeBrowserParamsList = new ArrayList<AuthorizeBrowserParams>();
					authorizeBrowserParamsList.add(authorizeBrowserParams);
					expandableListDetail.put(authorizeBrowserParams.getComputerName(), authorizeBrowserParamsList);
				}
			}
		}
        return expandableListDetail;
    }
	private static SmartCredentialManager getSmartCredentialManager() {
		return ((SmartCredentialApp) SmartCredentialApp.getInstance()).getSmartCredentialManager();
	}

}
