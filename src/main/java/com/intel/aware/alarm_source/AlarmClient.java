/*
 * Keeps, per client name, at most one wake-up alarm and one partial wake lock, each tagged with
 * the DataSetIdent that requested it, and publishes an event to the context service when the alarm
 * fires. setAlarm registers the object itself as a receiver for an action string unique to the
 * identifier and schedules a one-shot RTC_WAKEUP broadcast. onReceive then takes a short timeout
 * wake lock and publishes from a new thread. contains tells callers which slot an identifier
 * occupies. Every piece of mutable state is guarded by the object's own monitor, and setPublisher
 * must have been called before the alarm fires, because publishing goes through that publisher.
 */
package com.intel.aware.alarm_source;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class AlarmClient extends BroadcastReceiver {
    /**
     * Base action string; setAlarm appends the identifier's hex form so that each alarm gets its
     * own action and its own PendingIntent.
     */
    private static final String ACTION = AlarmClient.class.getName();
    private AlarmManager mAlarmManager;

    private PendingIntent mSender;
    private final Context mContext;
    /**
     * Acquired for at most 10 seconds in onReceive so the device stays awake while the publishing
     * thread runs; it has its own tag, the client name plus a suffix.
     */
    private final PowerManager.WakeLock mTimeoutWakelock;
    /**
     * The wake lock held on a caller's behalf through holdWakeLock and released through
     * releaseWakeLock.
     */
    private final PowerManager.WakeLock mWakeLock;
    /* Identifier is a string representing the app that registered the alarm
       or holds the wake lock. */
    private final String mName; 
    /**
     * Non-null exactly while an alarm is recorded; it is also the ident the fired event is
     * published under.
     */
    private DataSetIdent mAlarmIdent;
    /**
     * Non-null while a wake-lock request is recorded; compared by byte content against release
     * requests.
     */
    private DataSetIdent mWakeLockIdent;
    private SourcePublisher mPublisher;

    /**
     * Both wake locks are created here but not acquired.
     */
    public AlarmClient(Context context, String name) {
        mContext = context;
        mName = name;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
        mTimeoutWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName + "AlarmClient");
    }

    /**
     * timeOut is a millisecond offset added to the current wall-clock time, so 5000 fires about
     * five seconds later and wakes the device. It returns false if an alarm is already recorded.
     */
    public boolean setAlarm(DataSetIdent identifier, int timeOut) {
        synchronized (this) {
            if (mAlarmIdent != null) {
                Log.e("AlarmClient", "Alarm already set, release it first");
                return false;
            }

            Calendar calendar = Calendar.getInstance();
            // For example, identifier bytes {0x0A, 0xFF} give the action ACTION + ".0AFF".
            String action = ACTION + "." + byteArray2hexStringLocked(identifier.value);
            Log.i("AlarmClient", "set Alarm time " + timeOut + ", enable - " + action);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            // The receiver is registered only for this alarm's action; releaseAlarm unregisters it
            // when it cancels.
            mContext.registerReceiver(this, intentFilter);
            Intent intent = new Intent(action);
            // Request code 0 and flags 0; different actions still give distinct PendingIntents, so
            // each identifier can be cancelled on its own.
            mSender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + timeOut,
                    mSender);
            mAlarmIdent = identifier;
            return true;
        }
    }

    /**
     * It releases only when the given identifier has the same bytes as the recorded one; a
     * different object with equal bytes still matches.
     */
    public boolean releaseAlarm(DataSetIdent identifier) {
        synchronized (this) {
            if (mAlarmIdent == null) {
                Log.e("AlarmClient", "release alarm that not set before, WTF?");
                return false;
            }

            if (Arrays.equals(mAlarmIdent.value, identifier.value) == false) {
                Log.e("AlarmClient", "try to release alarm that does not belong to you, WTF?");
                return false;
            }

            Log.d("AlarmClient", "Release Alarm, disable - "
                    + byteArray2hexStringLocked(mAlarmIdent.value));
            // This is guarded because the no-argument releaseAlarm may already have cancelled and
            // unregistered, and unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            if (mSender != null) {
                mAlarmManager.cancel(mSender);
                mContext.unregisterReceiver(this);
                mSender = null;
            }
            mAlarmIdent = null;
            return true;
        }
    }

    /**
     * Cancels the pending alarm and unregisters the receiver without checking any identifier;
     * AlarmClients.releaseAllClients uses it. It only touches mSender and the registration.
     */
    public void releaseAlarm() {
        synchronized (this) {
            if (mSender != null) {
                mAlarmManager.cancel(mSender);
                mContext.unregisterReceiver(this);
                mSender = null;
            }
        }
    }

    @SuppressLint("Wakelock")
    public boolean holdWakeLock(DataSetIdent identifier, int timeOut) {
        synchronized (this) {
            if (mWakeLockIdent != null) {
                Log.e("AlarmClient", "Wake lock already hold, release first");
                return false;
            }

            if (timeOut > 0) {
                mWakeLock.acquire(timeOut);
            } else if (timeOut == 0) {
                // infinity
                mWakeLock.acquire();
            }

            // Drops the publish-time wake lock if an onReceive is still inside its 10-second
            // window.
            if (mTimeoutWakelock.isHeld()) {
                mTimeoutWakelock.release();
            }

            mWakeLockIdent = identifier;
            return true;
        }
    }

    /**
     * isHeld is checked because a timed acquire may already have expired, and releasing a wake
     * lock that is not held throws a RuntimeException.
     */
    public boolean releaseWakeLock(DataSetIdent identifier) {
        synchronized (this) {
            if (mWakeLockIdent == null) {
                Log.e("AlarmClient", "release wake lock that not hold before, WTF?");
                return false;
            }

            if (Arrays.equals(mWakeLockIdent.value, identifier.value) == false) {
                Log.e("AlarmClient", "try to release wake lock that does not belong to you, WTF?");
                return false;
            }

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            mWakeLockIdent = null;
            return true;
        }
    }

    /**
     * Releases the lock if it is held, whatever identifier owns it; used during releaseAllClients.
     */
    public void releaseWakeLock() {
        synchronized (this) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    // Returns 1 for an alarm, 2 for a wake lock, -1 if neither is held
    public int contains(DataSetIdent identifier) {
        // The alarm slot is checked first, so an identifier recorded in both slots reports 1.
        synchronized (this) {
            if (mAlarmIdent != null && Arrays.equals(mAlarmIdent.value, identifier.value)) {
                return 1;
            }

            if (mWakeLockIdent != null && Arrays.equals(mWakeLockIdent.value, identifier.value)) {
                return 2;
            }

            return -1;
        }
    }

    /**
     * A later call replaces the publisher, so the most recent activation's publisher receives
     * alarm events.
     */
    public void setPublisher(SourcePublisher publisher) {
        synchronized (this) {
            mPublisher = publisher;
        }
    }

    /**
     * Each byte is masked with 0xff so that negative bytes are not sign-extended; for example,
     * byte -1 becomes "ff" and then "FF" after upper-casing.
     */
    private String byteArray2hexStringLocked(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0;i < data.length;i++)    {
            sb.append(String.format(Locale.US, "%02x", data[i] & 0xff));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * onReceive runs on the main thread, so publishing is handed to a new thread; the published
     * item's value is the client name.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Keep the device awake while the alarm event is being published
        mTimeoutWakelock.acquire(10 * 1000);
        new Thread() {
            @Override
            public void run() {
                Item item = new Item();
                item.value = mName;
                publishAlarmEvent(item);
            }
        }.start();
    }

    /**
     * Runs on the publishing thread under the client's monitor. If the alarm was released before
     * the thread got here, nothing is published.
     */
    private void publishAlarmEvent(Item item) {
        synchronized (this) {
            if (mAlarmIdent != null) {
                Log.d("AlarmClient", "Publish - " + item.value);
                mPublisher.publishContextUpdate(mAlarmIdent, item);
            } else {
                Log.e("AlarmClient", "Weird, alarm identifier is invalid while publishing");
            }
        }
    }
    
}
