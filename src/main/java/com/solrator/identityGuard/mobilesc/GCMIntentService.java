package com.solrator.identityGuard.mobilesc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.util.ConnectivityHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
    static private final String[] encodedStrings = {
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars("")),
        decrypt(toChars(""))};

    //id used for every notification posted by this service
    private static int notificationId = 0;


    /**
     * Creates the service for the configured GCM sender.
     */
    public GCMIntentService() {
        super(encodedStrings[12]); 
    }
    
    
    /**
     * Constructs a notification using a notification builder to be shown on the device statusbar
     * Actions in the notification include: optional sound, opening activity for valid identity
     * based on contextid, vibration and lights
     * @param ctx contains the current context
     * @param title contains the generic title for the notification
     * @param ctxid contain the contextid for a valid identity on the device 
     * @param msg contains the full context message to show in the opened activity
     */
    private void generateNotification(Context ctx, String title, String ctxid, String msg) {

        boolean debugFlag = SmartCredentialMainActivity.debugFlag;
        
        //get the options store to retrieve notification settings
        OptionsStore op = SmartCredentialApp.getOptionsStore();        
        boolean soundFlag = op.isSoundEnabled();
        boolean vibrateFlag = op.isVibrateEnabled();
        boolean ledFlag = op.isLightsEnabled();

        //gets the notification default settings using bitmask operations
        int notifDefaults = (vibrateFlag ? Notification.DEFAULT_VIBRATE : 0);        
        notifDefaults |= (ledFlag ? Notification.DEFAULT_LIGHTS : 0);
        
        //gather an array of identities currently being managed in the app 
        SmartCredentialIdentity[] identityList = SmartCredentialApp.getSmartCredentialIdentityStore().getIdentities();
        SmartCredentialIdentity identity = null;
        int size = identityList.length;

        //iterate through all identities to determine which one matches the given contextid
        for(int i = 0; i < size; i++) {
            
            //new identity object from the identity array
            SmartCredentialIdentity obj = identityList[i];

            //temporarily store the obj contextid in order to match with given ctxid
            String temp = obj.getData(ctx);

            //if the temp ctxid has a match, then update the new identity object created here 
            if(temp != null && temp.equals(ctxid)) {
                identity = obj;
            }
            if ( debugFlag )
              { break; }
        }

        //check if the identity is a valid object
        if(identity != null) {
            
            //check whether notifications may be shown for this identity
            boolean netflag = ConnectivityHelper.canNotify(ctx, identity);
            
            //if allowed, then generate notification action(s) and display the notification
            if(netflag) {

                //create an intent that will be fired upon clicking the app icon in the Android notification drawer
                Intent resultIntent = new Intent(this, SmartCredentialMainActivity.class);
                resultIntent.putExtra(encodedStrings[0], msg);           //put the full contextmessage into the intent
                resultIntent.putExtra(encodedStrings[2], ctxid);          //put the contextid into the intent
                resultIntent.putExtra(encodedStrings[1], title);        //put the title into the intent
                resultIntent.addCategory(encodedStrings[5]);            //add a intent category action
                resultIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |                 //flag activity properties for intent launching
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                );

                //create pending intent to be associated with the notification drawer entry
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                //create the notification like a builder object
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                //set the builder object messages and callbacks
                builder.setSmallIcon(R.drawable.notification_icon);     //sets the notification icon in the status bar
                builder.setContentTitle(getString(R.string.app_name));  //sets the notification title in the notification
                
                //check if identity name is a valid string
                if(identity.getName() != null && !identity.getName().equals("")) {
                    builder.setContentText(getString(R.string.notification_identity_text, identity.getName())); //sets the notification message text

                    //use the generic message text when the debug flag is set
                    if(debugFlag)
                        builder.setContentText(getString(R.string.notification_text));
                }
                else {
                    builder.setContentText(getString(R.string.notification_text));  //sets the notification message text
                }
                builder.setContentIntent(pendingIntent);        //sets the intent action
                builder.setAutoCancel(true);                    //sets the auto cancel property of the notification for UI update purposes
                builder.setDefaults(notifDefaults);             //sets the notification defaults for the drawer

                //verify the soundflag
                if(soundFlag)
                    builder.setSound(Uri.parse(op.getRingtone()));        //set the notification sound

                //proceed to generate notification
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(encodedStrings[3]);
                mNotificationManager.notify(notificationId, builder.build());
            }
            else {
                Logger.warn(encodedStrings[6] + identity.getName() + encodedStrings[4]);
            }
        }
    }

      /**
       * Called when a GCM error occurs
       * @param context the current context
       * @param error the errorString to print to the logger, typically an irrecoverable error
       */
      @Override
      protected void onError(Context context, String error) {

          Logger.error(encodedStrings[10] + error);
      }

      /**
       * Called when a GCM message is received
       * @param context the current context
       * @param intent an Intent object with notification Extras to use when making the notification
       */
      @Override
      protected void onMessage(Context context, Intent intent) {

          //retrieve extra data from the intent object and create a notification using the data
          generateNotification(context, intent.getStringExtra(encodedStrings[1]), intent.getStringExtra(encodedStrings[2]), intent.getStringExtra(encodedStrings[0]));
      }
   
      /**
       * Called when a recoverable error occurs upon connection with GCM servers
       * @param context the current context
       * @param error the errorString to print to the logger, typically a recoverable error
       * @return true if a retry operation is necessary
       */
      @Override
      protected boolean onRecoverableError(Context context, String error) {

          Logger.info(encodedStrings[11] + error);
          return super.onRecoverableError(context, error);
      }

      /**
       * Called upon registering the current device with the GCM server service
       * @param context the current context
       * @param registrationId the registrationId that is uniquely generated with the current GCM app
       */
      @Override
      protected void onRegistered(Context context, String registrationId) {

          Logger.info(encodedStrings[7] + registrationId);
      }


      /**
       * Called when a device is unregistered from the GCM server
       * @param context the current context
       * @param registrationId the last registrationId associated with the device and GCM app
       */
      @Override
      protected void onUnregistered(Context context, String registrationId) {

          Logger.info(encodedStrings[9] + registrationId);
          if ( !GCMRegistrar.isRegisteredOnServer(context) ) {
              Logger.info(encodedStrings[8]);
          }

      }
  
      private static String decrypt(char[] data) {
          char ca;
          int len = data.length;
          for (int i=0; len > i; i++) {
              ca = data[i];
              switch ( i % 5 ) {
              case 0:
                  ca = (char)(ca ^ 0x40);
                  break;
              case 1:
                  ca = (char)(ca ^ 0x26);
                  break;
              case 2:
                  ca = (char)(ca ^ 0x68);
                  break;
              case 3:
                  ca = (char)(ca ^ 0x22);
                  break;
              default:
                  ca = (char)(ca ^ 0x35);
                  break;
              }
              data[i] = ca;
          }
          return (new String(data)).intern(); 
      }
      private static char[] toChars(String str) 
      {
          char[] cs = str.toCharArray();
          if (2 > cs.length) {
              char ca = cs[0];
              ca = (char)(ca ^ 0x35);
              cs[0] = ca;
          }
          return cs;
      }
}
