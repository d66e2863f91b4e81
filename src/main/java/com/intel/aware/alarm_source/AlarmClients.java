/*
 * A process-wide registry that maps client names to AlarmClient instances and creates each one the
 * first time it is asked for. A lookup by DataSetIdent scans every client through contains.
 * releaseAllClients cancels every alarm and wake lock, empties the map and drops the singleton, so
 * the next getInstance builds a new registry.
 */
package com.intel.aware.alarm_source;

import android.content.Context;

import com.intel.context.service.DataSetIdent;

import java.util.HashMap;

public final class AlarmClients {
    private Context mContext;
    private HashMap<String, AlarmClient> mClients;
    private static AlarmClients sInstance = null;

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public static AlarmClients getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlarmClients(context);
        }
        return sInstance;
    }

    private AlarmClients(Context context) {
        mContext = context;
        mClients = new HashMap<String, AlarmClient>();
    }

    /**
     * Creates the client on first request, so this lookup always returns a client.
     */
    public AlarmClient getAlarmClient(String clientName) {
        synchronized (this) {
            if (mClients.containsKey(clientName) == false) {
                mClients.put(clientName, new AlarmClient(mContext, clientName));
            }

            return mClients.get(clientName);
        }
    }
    
    /**
     * This is a linear scan; the first client in HashMap iteration order that holds the identifier
     * in either slot wins, and null means no client holds it.
     */
    public AlarmClient getAlarmClient(DataSetIdent identifier) {
        synchronized (this) {
            for (AlarmClient ac : mClients.values()) {
                if (ac.contains(identifier) != -1) {
                    return ac;
                }
            }
            return null;
        }
    }

    public void releaseAllClients() {
        synchronized (this) {
            for (AlarmClient ac : mClients.values()) {
                ac.releaseAlarm();
                ac.releaseWakeLock();
            }
            mClients.clear();
            // Clearing the static reference makes the next getInstance call build a new, empty
            // registry.
            sInstance = null;
        }
    }
}
