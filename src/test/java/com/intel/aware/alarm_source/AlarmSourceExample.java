/*
 * Drives AlarmSource under Robolectric the way the context framework would, printing results
 * instead of asserting them. It creates and initialises the service, then activates one
 * subscription for each line of the file named by the "subscriptions" system property. Next it
 * fires every alarm that was scheduled, waits until each one has published, and finally
 * deactivates every line and releases all clients. Each subscription gets its own ident object,
 * and the publisher looks that object up in the idents list to report which line an update belongs
 * to.
 */
package com.intel.aware.alarm_source;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays the context framework's part for AlarmSource: run it with
 * mvn test -Dtest=AlarmSourceExample -Dsubscriptions=FILE, one options JSON a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSourceExample {

    @Test
    public void run() throws Exception {
        AlarmSource source = Robolectric.buildService(AlarmSource.class).create().get();
        source.init(null);

        // If the property is unset, System.getProperty returns null and Paths.get throws. Blank
        // lines are kept and sent on as empty options strings.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("subscriptions")),
                StandardCharsets.UTF_8);
        final List<DataSetIdent> idents = new ArrayList<DataSetIdent>();
        // The semaphore starts with no permits and each publication releases one, so the wait
        // below needs exactly one update per fired alarm.
        final Semaphore updates = new Semaphore(0);
        SourcePublisher publisher = new SourcePublisher() {
            @Override
            public void publishContextUpdate(DataSetIdent datasetIdentifier, Item item) {
                System.out.println("published " + item.value + " for line "
                        + (idents.indexOf(datasetIdentifier) + 1));
                updates.release();
            }
        };

        for (int i = 0; i < lines.size(); i++) {
            DataSetIdent ident = new DataSetIdent();
            ident.value = new byte[] {(byte) (i + 1)};
            idents.add(ident);
            SubscriptionTuplet tuplet = new SubscriptionTuplet();
            tuplet.options = lines.get(i);
            System.out.println("line " + (i + 1) + " " + lines.get(i) + " -> "
                    + source.activateContext(tuplet, ident, publisher));
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) source.getSystemService(Context.ALARM_SERVICE));
        // Only alarms appear here, not wake locks, so the expected update count is the number of
        // scheduled alarms rather than the number of lines.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarms.fireAlarm(alarm);
        }
        // Runs the work that the fired alarms queued on the main looper, so it is handled before
        // the wait.
        shadowOf(Looper.getMainLooper()).idle();
        // Acquires all permits at once within 10 s. When no alarm was scheduled, the count is 0
        // and the call succeeds at once.
        if (!updates.tryAcquire(scheduled.size(), 10, TimeUnit.SECONDS)) {
            System.out.println("not every alarm published within 10 s");
        }

        for (int i = 0; i < idents.size(); i++) {
            System.out.println("deactivate line " + (i + 1) + " -> "
                    + source.deactivateContext(idents.get(i)));
        }
        // Empties the shared AlarmClients instance so that a later run in the same JVM does not
        // find these names still registered.
        AlarmClients.getInstance(null).releaseAllClients();
    }
}
