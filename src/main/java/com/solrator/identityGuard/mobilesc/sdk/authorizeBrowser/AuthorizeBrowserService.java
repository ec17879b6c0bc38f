package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that relays browser authorization requests to registered listeners. Only the most
 * recently created instance is reachable through getService() and the binder.
 */
public class AuthorizeBrowserService extends Service {
    private static String TAG = AuthorizeBrowserService.class.getSimpleName();

    private final Object lock = new Object();
    /**
     * Set in onCreate and not cleared in onDestroy; getService() returns null before the first
     * onCreate.
     */
    private static volatile AuthorizeBrowserService instance;
    private volatile IBinder binder = new LocalBinder();
    private volatile Thread processingThread = null;

    // used for receives authorize status.
    private List<AuthorizeBrowserServiceListener> listenerList = new CopyOnWriteArrayList<>();

    /**
     * Returns a previously created singleton of {@link AuthorizeBrowserService} to be used when accessing resources
     * available to a running Android service.
     */
    public static AuthorizeBrowserService getService() { return instance; }

    /**
     * Used to notify the application of the events or updates received from the AuthorizeBrowserService.
     */
    void notifyListeners(AuthorizeBrowserParams data){
        // Listeners run synchronously on the caller's thread, in registration order.
        if(listenerList != null && !listenerList.isEmpty()){
            for(AuthorizeBrowserServiceListener listener : listenerList){
                ThreadLogger.logInfoArgs(TAG, "Notifying listener status: data: {}", data);
                listener.receiveUpdate(data);
            }
        }else{
            ThreadLogger.logInfoArgs(TAG, "Event occurred with no listeners: data: {}", data);
        }
    }

   /**
    *   Method used to register an application to the authorize Browser service.
    */
    void registerListener(AuthorizeBrowserServiceListener listener) {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        synchronized (lock) {
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    void unregisterListener(AuthorizeBrowserServiceListener listener) {
        // Removing a listener that isn't registered does nothing.
        listenerList.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate(){
        ThreadLogger.logInfo(TAG, "onCreate:browser manager service has been started");
        instance = this;
    }

    @Override
    public void onDestroy(){
        if(this.processingThread != null){
            this.processingThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        ThreadLogger.logInfo(TAG, "onStartCommand:browser manager service has been started");
        // START_NOT_STICKY: if the system kills the process, the service isn't recreated until it
        // is started or bound again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Passes an incoming authorization request on to the registered listeners.
     */
    public void setIncomingAuthorization(AuthorizeBrowserParams data){
        ThreadLogger.logDebug(TAG, "init apdu processor called");
        notifyListeners(data);
    }

    /**
     * Used to return ServiceBinder for when the client binds to the service.
     */
    public static class LocalBinder extends Binder implements AuthorizeBrowserApi {
        @Override
        public void addListener(AuthorizeBrowserServiceListener listener) {
           // Goes through the static instance, so the service must have been created before a
           // client adds or removes listeners.
           instance.registerListener(listener);
        }
        @Override
        public void removeListener(AuthorizeBrowserServiceListener listener) {
            instance.unregisterListener(listener);
        }
    }
}
