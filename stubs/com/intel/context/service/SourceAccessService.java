/*
 * Stand-in for the context framework's SourceAccessService, which cannot be had here.
 * The framework binds a source service, calls init, then activateContext and
 * deactivateContext on it; only the members that this plug-in uses are given.
 */
package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SourceAccessService extends Service {

    public abstract void init(SourceEngineAccess sourceEngineAccess);

    public abstract boolean activateContext(SubscriptionTuplet subscriptionTuplet,
            DataSetIdent datasetIdentifier, SourcePublisher publisher) throws CFException;

    public abstract boolean deactivateContext(DataSetIdent datasetIdentifier) throws CFException;

    public abstract void updateContext();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
