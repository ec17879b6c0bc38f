package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;
import com.scottyab.rootbeer.RootBeer;

/**
 * Check Device rooted status using RootBeer lib
 */
public class RootBeerChecker {

    private static RootBeerChecker instance=null;


    /**
     * Lazily created and not synchronized.
     */
    public static RootBeerChecker getInstance(){
        if (instance==null){
            instance=new RootBeerChecker();
        }
        return instance;
    }

    /**
     * check if device is rooted using the RootBeer lib
     *
     * @return dev rooted true if device is rooted, false otherwise
     */
    public  boolean isRooted(Context context){
        final String LOG_TAG="a";
        boolean devRooted = false;
        RootBeer rootBeer = new RootBeer(context);
        if (rootBeer.isRooted()) {
            ThreadLogger.logError(LOG_TAG, "Device identified as rooted when checking RootBeer lib status");
            devRooted = true;
        } else {
            devRooted = false;
        }

        return devRooted;
    }

}
