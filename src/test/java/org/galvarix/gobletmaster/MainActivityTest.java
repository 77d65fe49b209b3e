/*
 * Tests drive the main screen through Host, clicking its buttons and moving time on the main
 * looper. They check the drink count, drinks left, seconds to the next drink and the button label,
 * along with TimerService's state, its wake lock and its notifications. Settings are strings
 * written to the default SharedPreferences and committed, either before a Host is built or during
 * a running game. Together the tests show which settings are read at each drink, which only on
 * launch or Reset, and how a cleared value falls back to its default.
 */
package org.galvarix.gobletmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store the app reads its game and notification settings from; commit() writes
     * synchronously, so the next step already sees a change.
     */
    private final SharedPreferences settings =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void assertScreen(Host host, String drinks, String left, String timer, String button) {
        assertEquals(drinks, host.text(R.id.number));
        assertEquals(left, host.text(R.id.left));
        assertEquals(timer, host.text(R.id.timer));
        assertEquals(button, host.text(R.id.start));
    }

    private static boolean locked() {
        // Reads the wake lock created most recently; this throws a NullPointerException if none
        // has been created yet.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A null sound means the notification must carry no sound, and an empty pattern means it must
     * carry no vibration; for example, assertAlert(n, null) expects neither.
     */
    private static void assertAlert(Notification notification, String sound, long... pattern) {
        assertEquals(sound == null ? null : Uri.parse(sound), notification.sound);
        assertArrayEquals(pattern.length == 0 ? null : pattern, notification.vibrate);
    }

    @Test
    public void launchShowsTheDefaultsThenTheSettings() {
        Host host = new Host();
        assertEquals(MainActivity.class.getName(), host.launch.getComponent().getClassName());
        assertScreen(host, "0", "100", "5", "Start");

        // Pausing stops the polling, and resuming with a new service starts it again.
        host.main.pause();
        host.idle(0);
        // ZERO means nothing is left on the main looper's queue, so pausing stopped the screen's
        // polling.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        host.service.destroy();
        host.bind();
        host.main.resume();
        host.idle(100);
        assertScreen(host, "0", "100", "5", "Start");

        settings.edit().putString("number", "12").putString("lead", "3").commit();
        // A new Host builds a new activity, which reads the changed settings when it starts.
        assertScreen(new Host(), "0", "12", "3", "Start");
        // A cleared setting gives its default.
        settings.edit().putString("number", "").putString("lead", "").commit();
        assertScreen(new Host(), "0", "100", "5", "Start");
    }

    @Test
    public void startRunsTheGameAndStopKeepsTheTimeLeft() {
        Host host = new Host();
        TimerService service = host.service.get();
        host.click("Start");
        // The lead is 5000 ms, so 2500 ms remain; the screen shows "3", which means it rounds the
        // remaining seconds up.
        host.idle(2500);
        assertTrue(service.isRunning());
        assertTrue(locked());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("100 left", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, ongoing.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, ongoing.extras.getInt(Notification.EXTRA_PROGRESS));
        assertScreen(host, "0", "100", "3", "Stop");

        host.click("Stop");
        // After Stop the timer still shows 3, so the remaining 2500 ms were kept and not reset.
        host.idle(1000);
        assertFalse(service.isRunning());
        assertFalse(locked());
        assertEquals(0, shadowOf(notifications()).size());
        assertScreen(host, "0", "100", "3", "Start");

        host.click("Start");
        // Restarting resumes from the kept 2500 ms, so no drink falls due at 2499 ms, and one does
        // after 1 ms more.
        host.idle(2499);
        assertEquals(0, service.getDrinks());
        // An interval cleared during the game gives the default of 60 s.
        settings.edit().putString("interval", "").commit();
        host.idle(1);
        assertEquals(1, service.getDrinks());
        // The interval is read when each drink happens, so the setting cleared mid-game gives the
        // default of 60000 ms.
        assertEquals(60000, service.getTTD());
    }

    @Test
    public void drinksComeAfterTheLeadThenEachIntervalFromTheDeadlineUntilDone() {
        settings.edit().putString("number", "2").putString("lead", "2").putString("interval", "3").commit();
        Host host = new Host();
        TimerService service = host.service.get();
        host.click("Start");
        host.idle(1999);
        assertEquals(0, service.getDrinks());

        // A tick half a second late still sets the next drink one interval after its deadline.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        host.idle(100);
        assertEquals(2401, service.getTTD());
        assertScreen(host, "1", "1", "3", "Stop");

        // The clock reaches the 5000 ms deadline, and the second and last drink ends the game: the
        // service stops itself and posts the done notification.
        host.idle(2401);
        assertFalse(service.isRunning());
        assertFalse(locked());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification done = shadowOf(notifications()).getNotification(R.string.notification_done);
        assertEquals("Done!", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The extra 100 ms lets the screen's next poll show the final state.
        host.idle(100);
        assertScreen(host, "2", "0", "0", "Start");

        host.click("Start");
        // With no drinks left, Start does not run the game again.
        assertFalse(service.isRunning());
    }

    @Test
    public void resetStopsTheGameAndReloadsTheSettings() {
        Host host = new Host();
        TimerService service = host.service.get();
        host.click("Start");
        // 5100 ms is past the default 5 s lead, so exactly one drink has happened.
        host.idle(5100);
        assertEquals(1, service.getDrinks());

        settings.edit().putString("number", "20").putString("lead", "7").commit();
        // Reset reads the settings again, so the new number and lead apply at once: 20 left and
        // 7000 ms.
        host.click("Reset");
        assertFalse(service.isRunning());
        assertFalse(locked());
        assertEquals(0, service.getDrinks());
        assertEquals(20, service.getLeft());
        assertEquals(7000, service.getTTD());
        host.idle(100);
        assertScreen(host, "0", "20", "7", "Start");
    }

    @Test
    public void notificationsCarryTheSoundAndVibrationSettings() {
        settings.edit().putString("number", "2").putString("lead", "1").putString("interval", "1").commit();
        Host host = new Host();
        TimerService service = host.service.get();
        host.click("Start");
        // With no sound or pattern stored, the first notification uses the system notification
        // sound and a 0,500 pattern.
        assertAlert(shadowOf(service).getLastForegroundNotification(),
                "content://settings/system/notification_sound", 0, 500);

        // These are changed during the game, so the check below shows they are read again at each
        // drink.
        settings.edit().putString("ringtone", "content://drink").putString("pattern", "0,500,200")
                .putString("done_ringtone", "content://done").putString("done_pattern", "0,100").commit();
        host.idle(1000);
        assertAlert(shadowOf(service).getLastForegroundNotification(), "content://drink", 0, 500, 200);
        // The second drink at 2000 ms is the last one, so its done notification takes the done_
        // sound and pattern.
        host.idle(1000);
        assertAlert(shadowOf(notifications()).getNotification(R.string.notification_done),
                "content://done", 0, 100);

        settings.edit().putBoolean("notify", false).putBoolean("vibrate", false).commit();
        host.click("Reset");
        // Reset lets Start run a new game, whose notification carries neither sound nor vibration
        // once both settings are off.
        host.click("Start");
        assertAlert(shadowOf(service).getLastForegroundNotification(), null);
    }
}
