/*
 * Activity that runs the settings and runtime permission requests through UCPermissions. It
 * reports the outcome in a "permission" extra, the key FPhiUserControlAndroid.onActivityResult
 * reads. A failure while starting the write-settings check ends it with a canceled UCResult
 * instead.
 */
package com.zaldedor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.zaldedor.sdk.library.UCPermissions;
import com.zaldedor.sdk.library.UCPermissions.PermissionResultType;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.library.UserControlException;

public class FPhiUserControlPermission extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 try {
			UCPermissions.CheckWriteSettings(this);
		} catch (UserControlException e) {
			Intent returnIntent = new Intent();
            returnIntent.putExtra("result",new UCResult(e));
            setResult(RESULT_CANCELED,returnIntent);
            finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		
		// Request code 2000 is routed to UCPermissions; whatever the code, the activity then
		// reports Granted and finishes.
		if(requestCode != 2000)
		{
			 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			UCPermissions.onRequestPermissionsResultMod(this, requestCode, permissions, grantResults);
		}
		Intent returnIntent = new Intent();
        returnIntent.putExtra("permission",PermissionResultType.Granted);
        setResult(RESULT_OK,returnIntent);
        finish();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Settings.System.canWrite needs API 23. When this check passes, the runtime permissions
		 // are requested next; otherwise the result is Settings_Denied.
		 if (requestCode != RESULT_OK && Settings.System.canWrite(this)) {
			UCPermissions.CheckPermissions(this);
		 }
		 else
		 {
			PermissionResultType err = PermissionResultType.Settings_Denied;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("permission",err);
	        setResult(RESULT_CANCELED,returnIntent);
	        finish();
			
		 }
	}
}
