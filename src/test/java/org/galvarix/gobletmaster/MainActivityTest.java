package org.galvarix.gobletmaster;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static void assertScreen(Host host, String drinks, String left, String timer, String button) {
        assertEquals(drinks, host.text(R.id.number));
        assertEquals(left, host.text(R.id.left));
        assertEquals(timer, host.text(R.id.timer));
        assertEquals(button, host.text(R.id.start));
    }

    @Test
    public void launchShowsTheDefaultsThenTheSettings() {
        assertScreen(new Host(), "0", "100", "5", "Start");

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("number", "12").putString("lead", "3").commit();
        assertScreen(new Host(), "0", "12", "3", "Start");
    }
}
