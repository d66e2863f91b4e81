/*
 * Unit tests for AlarmSource under Robolectric. Each test starts from a freshly created and
 * initialised service and ends by releasing every AlarmClient, so clients held in that shared
 * instance do not leak between tests. Helpers build subscription JSON for the two operations, and
 * the shadow alarm manager lets tests inspect and fire scheduled alarms. Wake-lock state is read
 * by reflection from the client registered under a name. Together the tests cover publishing when
 * an alarm goes off, wake-lock lifetime, cancellation, the permission-gated disconnect broadcast
 * and the rejection of bad or duplicate requests.
 */
package com.intel.aware.alarm_source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmSourceTest {
    private AlarmSource mSource;
    private ShadowAlarmManager mAlarms;
    /**
     * Discards every update, for tests that check only scheduling or locks.
     */
    private final SourcePublisher mNoPublisher = new SourcePublisher() {
        @Override
        public void publishContextUpdate(DataSetIdent datasetIdentifier, Item item) {
        }
    };

    @Before
    public void setUp() {
        mSource = Robolectric.buildService(AlarmSource.class).create().get();
        mSource.init(null);
        mAlarms = shadowOf((AlarmManager) mSource.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // Without this, a "clock" client left over from one test would make the next "clock"
        // activation fail, since a second activation of the same name is refused (see
        // refusesInvalidRequests).
        AlarmClients.getInstance(null).releaseAllClients();
    }

    private static DataSetIdent ident(int b) {
        DataSetIdent ident = new DataSetIdent();
        // The first byte varies per call and the second is fixed, so idents built from different
        // numbers hold different values.
        ident.value = new byte[] {(byte) b, 0x2a};
        return ident;
    }

    private boolean activate(String options, DataSetIdent ident, SourcePublisher publisher)
            throws Exception {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.options = options;
        return mSource.activateContext(tuplet, ident, publisher);
    }

    /**
     * Values go in unquoted and unescaped; for example, setAlarm("clock", 60000) gives
     * {"IDENTIFIER":"clock","OPERATION":"OP_SET_ALARM","OPTION_ALARMTIME":60000}.
     */
    private static String setAlarm(String name, int time) {
        return "{\"IDENTIFIER\":\"" + name + "\",\"OPERATION\":\"OP_SET_ALARM\","
                + "\"OPTION_ALARMTIME\":" + time + "}";
    }

    private static String holdWakeLock(String name, int timeout) {
        return "{\"IDENTIFIER\":\"" + name + "\",\"OPERATION\":\"OP_HOLD_WAKE_LOCK\","
                + "\"OPTION_WAKELOCK_TIMEOUT\":" + timeout + "}";
    }

    /**
     * Depends on AlarmClient keeping a field named mWakeLock; if that name changes,
     * getDeclaredField throws NoSuchFieldException.
     */
    private static PowerManager.WakeLock wakeLockOf(String name) throws Exception {
        Field field = AlarmClient.class.getDeclaredField("mWakeLock");
        field.setAccessible(true);
        return (PowerManager.WakeLock) field.get(AlarmClients.getInstance(null).getAlarmClient(name));
    }

    @Test
    public void setAlarmPublishesItsIdentifierWhenItGoesOff() throws Exception {
        final CountDownLatch published = new CountDownLatch(1);
        // The anonymous publisher can only write through a captured final reference, so slot 0
        // holds the ident and slot 1 holds the item value.
        final Object[] update = new Object[2];
        SourcePublisher publisher = new SourcePublisher() {
            @Override
            public void publishContextUpdate(DataSetIdent datasetIdentifier, Item item) {
                update[0] = datasetIdentifier;
                update[1] = item.value;
                published.countDown();
            }
        };
        DataSetIdent ident = ident(1);
        // Bracketing the activation bounds the trigger time: with before=1000 and after=1003, it
        // must fall in 61000..61003. This shows OPTION_ALARMTIME is a delay in milliseconds added
        // to the wall clock.
        long before = System.currentTimeMillis();
        assertTrue(activate(setAlarm("clock", 60000), ident, publisher));
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);

        mAlarms.fireAlarm(alarm);
        // The fired alarm is handled on the main looper, and the latch then waits for the
        // publication even if it happens on another thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(published.await(5, TimeUnit.SECONDS));
        assertSame(ident, update[0]);
        // The published value is the subscription's IDENTIFIER, not the alarm time.
        assertEquals("clock", update[1]);
    }

    @Test
    public void holdWakeLockHoldsItUntilDeactivated() throws Exception {
        DataSetIdent ident = ident(2);
        // A timeout of 0 is accepted (unlike -1 below), and the lock stays held until the
        // subscription is deactivated.
        assertTrue(activate(holdWakeLock("radio", 0), ident, mNoPublisher));
        PowerManager.WakeLock lock = wakeLockOf("radio");
        assertTrue(lock.isHeld());

        assertTrue(mSource.deactivateContext(ident));
        assertFalse(lock.isHeld());
    }

    @Test
    public void deactivateCancelsTheAlarmOnce() throws Exception {
        DataSetIdent ident = ident(3);
        assertTrue(activate(setAlarm("clock", 60000), ident, mNoPublisher));

        assertTrue(mSource.deactivateContext(ident));
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        // The first call already removed the ident, so a repeat deactivation reports false.
        assertFalse(mSource.deactivateContext(ident));
    }

    @Test
    public void disconnectBroadcastReleasesEveryClient() throws Exception {
        assertTrue(activate(setAlarm("clock", 60000), ident(4), mNoPublisher));
        assertTrue(activate(holdWakeLock("radio", 0), ident(5), mNoPublisher));
        PowerManager.WakeLock lock = wakeLockOf("radio");
        Intent disconnected = new Intent("com.intel.context.service.SERVICE_DICONNECTED");

        // Without the permission the broadcast changes nothing: the alarm stays scheduled and the
        // lock stays held.
        mSource.sendBroadcast(disconnected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertTrue(lock.isHeld());

        // Once the application holds this permission, the same broadcast gets through.
        shadowOf(mSource.getApplication()).grantPermissions(
                "com.intel.aware.alarm_source.permission.SERVICE_DISCONNECTED");
        mSource.sendBroadcast(disconnected);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        assertFalse(lock.isHeld());
        // After the disconnect the ident is no longer known, so deactivation returns false.
        assertFalse(mSource.deactivateContext(ident(4)));
    }

    @Test
    public void refusesInvalidRequests() throws Exception {
        // The cases are refused in order: no IDENTIFIER, an unknown operation, alarm time 0 and
        // wake-lock timeout -1.
        assertFalse(activate("{\"OPERATION\":\"OP_SET_ALARM\",\"OPTION_ALARMTIME\":1000}",
                ident(6), mNoPublisher));
        assertFalse(activate("{\"IDENTIFIER\":\"clock\",\"OPERATION\":\"OP_SNOOZE\"}",
                ident(6), mNoPublisher));
        assertFalse(activate(setAlarm("clock", 0), ident(6), mNoPublisher));
        assertFalse(activate(holdWakeLock("radio", -1), ident(6), mNoPublisher));
        // No refused activation left anything behind to deactivate.
        assertFalse(mSource.deactivateContext(ident(6)));

        assertTrue(activate(setAlarm("clock", 1000), ident(7), mNoPublisher));
        // A second subscription reusing the IDENTIFIER of an active one is refused even with a
        // different ident, so only one alarm stays scheduled.
        assertFalse(activate(setAlarm("clock", 1000), ident(8), mNoPublisher));
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }
}
