/*
 * A context-service source that turns the JSON options of a subscription into alarm or wake-lock
 * requests. activateContext reads IDENTIFIER (the client name), OPERATION and a time, looks up or
 * creates the named AlarmClient and records the request under the dataset identifier.
 * deactivateContext finds the client holding that identifier and releases the matching slot. init
 * must run first, since it sets the context used to build the registry, and it registers a
 * receiver that releases every client when the service disconnects; onDestroy unregisters it.
 */
package com.intel.aware.alarm_source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSource extends SourceAccessService {

    private Context mContext;
    private AlarmClients mClients;
    private BroadcastReceiver mCACDeadReceiver;

    /**
     * Returns null when the options are not valid JSON or lack IDENTIFIER.
     */
    private String getClientName(String options) {
        String ret = null;
        try {
            JSONObject json = new JSONObject(options);
            ret = json.getString("IDENTIFIER");
        } catch (JSONException e) {
            Log.e("AlarmSource", "getClientName failed " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Maps OP_SET_ALARM to 1 and OP_HOLD_WAKE_LOCK to 2; any other name, a missing key or invalid
     * JSON gives -1.
     */
    private int getOperation(String options) {
        int ret = -1;
        try {
            JSONObject json = new JSONObject(options);
            String name = json.getString("OPERATION");
            if ("OP_SET_ALARM".equals(name)) {
                ret = 1;
            } else if ("OP_HOLD_WAKE_LOCK".equals(name)) {
                ret = 2;
            }
        } catch (JSONException e) {
            Log.e("AlarmSource", "getOperation failed " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns -1 when the key is missing or the JSON is invalid, and activateContext rejects that
     * as a non-positive time.
     */
    private int getAlarmTime(String options) {
        int ret = -1;
        try {
            JSONObject json = new JSONObject(options);
            ret = json.getInt("OPTION_ALARMTIME");
        } catch (JSONException e) {
            Log.e("AlarmSource", "getAlarmTime failed " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns -1 on failure, which activateContext rejects as negative.
     */
    private int getWakeLockTime(String options) {
        int ret = -1;
        try {
            JSONObject json = new JSONObject(options);
            ret = json.getInt("OPTION_WAKELOCK_TIMEOUT");
        } catch (JSONException e) {
            Log.e("AlarmSource", "get wakelock timeout failed " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean activateContext(SubscriptionTuplet subscriptionTuplet,
            DataSetIdent datasetIdentifier, SourcePublisher publisher) throws CFException {
        Log.e("AlarmSource", "activeContextsource");
        synchronized (this) {
            String options = subscriptionTuplet.options;
            AlarmClient client;
            int op;
            int time;

            // For example, {"IDENTIFIER":"app","OPERATION":"OP_SET_ALARM","OPTION_ALARMTIME":5000}
            // gives client "app", operation 1 and an alarm about five seconds out.
            String identifier = getClientName(options);
            op = getOperation(options);
            Log.i("AlarmSource", "identifier is " + identifier + " operation is " + op);

            if (identifier == null) {
                Log.e("AlarmSource", "activateContext failed due to invalid identifier");
                return false;
            }

            // The registry is fetched lazily on the first activation, after init has set mContext.
            if (mClients == null) {
                mClients = AlarmClients.getInstance(mContext);
            }

            client = mClients.getAlarmClient(identifier);
            if (client == null) {
                Log.e("AlarmSource", "failed to get client? WTF");
                return false;
            }
            
            // The publisher is set before the alarm is scheduled so that a fired alarm has a
            // publisher to call.
            client.setPublisher(publisher);

            // 1: set alarm, 2: hold wake lock
            if (op == 1) {
                time = getAlarmTime(options);
                // Alarm times must be positive; 0 and the -1 parse-failure value are both
                // rejected.
                if (time <= 0) {
                    Log.e("AlarmSource", "activeContext failed due to invalid alarm time");
                    return false;
                } else if (client.setAlarm(datasetIdentifier, time) == false) {
                    Log.e("AlarmSource", "set Alarm failed");
                    return false;
                }

                Log.i("AlarmSource", "set Alarm succeeded");
            } else if (op == 2) {
                time = getWakeLockTime(options);
                // Unlike alarm times, 0 is accepted here and means the wake lock is held until
                // deactivation.
                if (time < 0) {
                    Log.e("AlarmSource", "activateContext failed due to invalid wake lock time");
                    return false;
                } else if (client.holdWakeLock(datasetIdentifier, time) == false) {
                    Log.e("AlarmSource", "hold wake lock failed");
                    return false;
                }

                Log.i("AlarmSource", "hold Wake lock succeeded");
            } else {
                Log.e("AlarmSource", "activateContext failed due to invalid operation");
                return false;
            }

            return true;
        }
    }

    @Override
    public boolean deactivateContext(DataSetIdent datasetIdentifier) throws CFException {
        Log.i("AlarmSource", "deactiveContext source");
        synchronized (this) {
            // Stays null until the first activation has created the registry, so deactivating then
            // reports failure.
            AlarmClient client = mClients == null ? null : mClients.getAlarmClient(datasetIdentifier);
            if (client == null) {
                Log.e("AlarmSource", "The datasetIdent never registered before!");
                return false;
            }

            // The codes come from AlarmClient.contains: 1 means the identifier is in the alarm
            // slot and 2 means the wake-lock slot.
            if (client.contains(datasetIdentifier) == 1) {
                if (client.releaseAlarm(datasetIdentifier) == true) {
                    Log.i("AlarmSource", "release alarm succeeded");
                    return true;
                } else {
                    Log.e("AlarmSource", "release alarm failed");
                }
            } else if (client.contains(datasetIdentifier) == 2) {
                if (client.releaseWakeLock(datasetIdentifier) == true) {
                    Log.i("AlarmSource", "release wake lock succeeded");
                    return true;
                } else {
                    Log.e("AlarmSource", "release wake lock failed");
                }
            } else {
                Log.e("AlarmSource", "never goes here!");
            }

            // Every path that did not release something falls through to false.
            return false;
        }
    }

    @Override
    public void init(SourceEngineAccess sourceEngineAccess) {
        synchronized (this) {
            // The application context is used so the receivers outlive any single component
            // context.
            mContext = getApplicationContext();
            // The null check keeps repeated init calls from registering a second receiver.
            if (mCACDeadReceiver == null) {
                mCACDeadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i("AlarmSource", "CAC Dead!!!!!!");
                        if ("com.intel.context.service.SERVICE_DICONNECTED".equals(intent.getAction())) {
                            if (mClients != null) {
                                mClients.releaseAllClients();
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.intel.context.service.SERVICE_DICONNECTED");
                Log.i("AlarmSource", "Register CAC Dead Broadcast Receiver");
                // The permission argument means only senders holding that permission can deliver
                // the disconnect broadcast; the null handler runs onReceive on the main thread.
                mContext.registerReceiver(mCACDeadReceiver, filter,
                        "com.intel.aware.alarm_source.permission.SERVICE_DISCONNECTED", null);
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (mCACDeadReceiver != null) {
                mContext.unregisterReceiver(mCACDeadReceiver);
                // Set to null so that a later init registers the receiver again.
                mCACDeadReceiver = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Nothing to poll: alarm events are pushed from AlarmClient.onReceive.
     */
    @Override
    public void updateContext() {
    }
}
