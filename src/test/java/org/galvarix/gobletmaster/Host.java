/*
 * Tests use Host to play the Android system around MainActivity and TimerService under
 * Robolectric. The constructor binds a fresh service before building the activity, so the
 * activity's own bind during setup reaches that service's binder. The service field is state
 * shared with the tests: after a test destroys the service, it must call bind() before the
 * activity binds again. idle() first turns each start the app queued into an onStartCommand on the
 * current service, then moves the main looper's clock on. click() and the constructor end with
 * idle(0), so the effects of a step have happened before the next assertion.
 */
package org.galvarix.gobletmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: binds the real TimerService, hands it
 * each start the app asks for, and moves time on the main looper.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<TimerService> service;
    /** The manifest's launcher intent, which starts the main screen. */
    final Intent launch;
    final ActivityController<MainActivity> main;

    Host() {
        // Unbinding then does not report the connection as lost to the activity, as on a real
        // device where an unbind gives no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bind();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Delivers any start the activity asked for during setup and runs the tasks due now,
        // without moving the clock.
        idle(0);
    }

    /** A new service for the next bind, as Android makes one after a bound-only one is gone. */
    void bind() {
        service = Robolectric.buildService(TimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), service.get().onBind(null));
    }

    void idle(long millis) {
        // Each call pops one queued start intent, so the loop ends once the queue is empty; every
        // start reaches the service with flags 0 and start id 1.
        while (shadowOf(app).getNextStartedService() != null) {
            service.startCommand(0, 1);
        }
        // idleFor moves the clock on by millis and runs each task that falls due on the way; with
        // 0 it only runs tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the view that shows the label, as a person would. */
    void click(String label) {
        ArrayList<View> views = new ArrayList<>();
        main.get().getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view that shows the label; if none does, get(0) throws
        // IndexOutOfBoundsException.
        views.get(0).performClick();
        idle(0);
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }
}
