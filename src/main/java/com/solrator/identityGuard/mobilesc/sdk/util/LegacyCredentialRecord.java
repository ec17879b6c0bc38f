package com.solrator.identityGuard.mobilesc.sdk.util;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.io.Serializable;

/**
 * A credential record as an older SDK stored it by Java serialization. Loading the store turns
 * each one into a current SmartCredential.
 */
public interface LegacyCredentialRecord extends Serializable {

    /**
     * Returns the record with the changes it holds as pending applied.
     */
    SmartCredential applyPendingChanges(Context context);

    /**
     * Upgrading a record applies its pending changes.
     */
    default SmartCredential upgrade(Context context) throws IdentityGuardSCException {
        return applyPendingChanges(context);
    }
}
