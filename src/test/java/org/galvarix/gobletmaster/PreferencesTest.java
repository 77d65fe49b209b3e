/*
 * Tests cover the settings screen: opening it from the main screen's menu, editing values through
 * its dialogs, keeping the presets list in step with number and interval, and its layout and About
 * dialogs. The helpers act as a person would. They click a row in the list, type into the dialog's
 * text field and confirm with the positive button. Each helper then idles the main looper so that
 * posted work, such as showing a dialog or storing a value, is done before the test checks the
 * settings.
 */
package org.galvarix.gobletmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final SharedPreferences settings =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Clicks the preference's row in the settings list, as a person would. */
    private static void click(Preferences screen, Preference preference) {
        // Rows are matched by identity over every row the list shows; a preference that is not in
        // the list gets no click.
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.getListView().performItemClick(null, i, i);
            }
        }
        // Runs the posted work, so the dialog that the click opens is showing before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void close(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void edit(Preferences screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        click(screen, preference);
        // The text goes into the open dialog's field, and an EditTextPreference stores it only
        // when the positive button confirms.
        preference.getEditText().setText(text);
        close((AlertDialog) preference.getDialog());
    }

    @Test
    public void settingsMenuOpensPreferencesAndComingBackReloadsTheDefaults() {
        Host host = new Host();
        MainActivity main = host.main.get();
        // The null anchor is enough here, since the popup serves only as a source of an empty Menu
        // for the activity to inflate into.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.settings)));
        // The activity starts the settings screen for a result; the same intent is then used to
        // build that screen.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

        // Android's part: the activity unbinds, its bound-only service is destroyed, and the
        // next bind makes a new one.
        host.main.pause();
        host.service.destroy();
        host.bind();
        ActivityController<Preferences> preferences = Robolectric.buildActivity(Preferences.class, intent).setup();
        edit(preferences.get(), "number", "30");
        edit(preferences.get(), "lead", "8");
        // The settings screen is fully torn down before its result is delivered, as it would be
        // when a person goes back.
        preferences.pause().stop().destroy();
        // Going back gives RESULT_CANCELED, yet the screen reloads the settings anyway, as the
        // checks below show.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        host.main.resume();
        // The 100 ms lets the resumed activity reach the new service and poll it, so the screen
        // shows the edited values.
        host.idle(100);

        assertEquals("0", host.text(R.id.number));
        assertEquals("30", host.text(R.id.left));
        assertEquals("8", host.text(R.id.timer));
    }

    @Test
    public void presetsFillNumberAndIntervalAndEditsRebuildThePreset() {
        Preferences screen = Robolectric.setupActivity(Preferences.class);
        ListPreference presets = (ListPreference) screen.findPreference("presets");
        click(screen, presets);
        // Picking the second preset sets both number and interval to "60", in the stored settings
        // and in the edit fields alike.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60", settings.getString("number", null));
        assertEquals("60", settings.getString("interval", null));
        assertEquals("60", ((EditTextPreference) screen.findPreference("number")).getText());
        assertEquals("60", ((EditTextPreference) screen.findPreference("interval")).getText());

        edit(screen, "number", "50");
        // The preset value is stored as number:interval and rebuilt from each edit; the number 50
        // with the interval 60 gives "50:60".
        assertEquals("50:60", settings.getString("presets", null));
        edit(screen, "interval", "30");
        assertEquals("50:30", settings.getString("presets", null));
        assertEquals("50:30", presets.getValue());
    }

    @Test
    public void screenHoldsTheNotificationSettingsAndTheAboutDialogs() {
        Preferences screen = Robolectric.setupActivity(Preferences.class);
        PreferenceScreen root = screen.getPreferenceScreen();
        assertEquals("Game", root.getPreference(0).getTitle());
        PreferenceCategory notification = (PreferenceCategory) root.getPreference(1);
        assertEquals("Notifications", notification.getTitle());
        // The notification settings must appear in this order, and each must have a title.
        String[] keys = {"vibrate", "pattern", "done_pattern", "notify", "ringtone", "done_ringtone"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], notification.getPreference(i).getKey());
            assertNotNull(notification.getPreference(i).getTitle());
        }

        PreferenceCategory about = (PreferenceCategory) root.getPreference(2);
        assertEquals("About", about.getTitle());
        assertEquals("About the game", about.getPreference(0).getTitle());
        AboutPreference changelog = (AboutPreference) about.getPreference(1);
        // Settings are taken before the changelog opens and compared after it closes, which shows
        // the About dialog stores nothing.
        Map<String, ?> stored = settings.getAll();
        click(screen, changelog);
        AlertDialog dialog = (AlertDialog) changelog.getDialog();
        assertEquals("Changelog", shadowOf(dialog).getTitle());
        assertEquals("1.0: first version.", shadowOf(dialog).getMessage());
        // The changelog dialog shows only a positive button; its negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        close(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(stored, settings.getAll());
    }
}
