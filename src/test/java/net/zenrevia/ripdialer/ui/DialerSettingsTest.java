/*
 * Robolectric tests of the dialer settings screen, which is MainActivity hosting
 * RipDialerSettingsFragment in R.id.container. setUp verifies the number and writes the
 * preferences left after branding retrieval, so MainActivity shows the settings. Tests click views
 * by id and read LocalUserPreferences back. They follow the fragment in the container as rows and
 * back are used, and check the intents that menu items and the final back start.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ToggleButton;

import com.selrorix.riphub.ui.RipPortActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stub.start.PhoneHost;

/** Job 5: the dialer settings screen (ui.MainActivity + RipDialerSettingsFragment). */
@RunWith(RobolectricTestRunner.class)
public class DialerSettingsTest {
    private Application app;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // PhoneHost.verified returns the preferences of a number verified on the freshly set up
        // stub server.
        prefs = PhoneHost.verified(PhoneHost.setUp(), "600000001");
        app = RuntimeEnvironment.getApplication();
        // As after the branding retrieval for the default profile.
        prefs.setRipDialerCustomBrandingRetrieved(true);
        // Mivmo true and template "ripport" are what make both the rates and RipPort menu items
        // appear.
        prefs.setIsMivmo(true);
        prefs.setVerticalTemplate("ripport");
    }

    private MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settle lets queued main-thread work finish before views are clicked.
        PhoneHost.settle(100);
        return main;
    }

    private static Object shown(MainActivity main) {
        // The settle before reading applies any pending fragment transaction, so the container
        // shows the current screen.
        PhoneHost.settle(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Drains the started-activity queue until an intent for cls appears, or returns null once the
     * queue is empty; every intent met must have a component.
     */
    private static Intent started(Class<?> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(cls.getName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void togglesAreStoredRowsOpenSubScreensAndTheMenuOpensRatesAndRipPort() {
        MainActivity main = openSettings();
        assertTrue(shown(main) instanceof RipDialerSettingsFragment);

        // Per the assertions, these four clicks turn on auto-dial, biz mode, voip and roaming, and
        // turn the incoming screen off.
        click(main, R.id.auto_dial);
        click(main, R.id.biz_mode);
        click(main, R.id.call_info);
        click(main, R.id.roaming_mode);
        assertTrue(prefs.getRipDialerAutoDial());
        assertTrue(prefs.getRipDialerBizMode());
        assertFalse(prefs.getIncomingScreen());
        assertTrue(prefs.getRipDialerVoipMode());
        assertTrue(prefs.getRipDialerRoamingMode());
        assertTrue(((ToggleButton) main.findViewById(R.id.roaming_mode)).isChecked());
        // The replicall row is visible after these toggles and is later clicked to open
        // EditCallerIdsFragment.
        assertEquals(View.VISIBLE, main.findViewById(R.id.replicall_layout).getVisibility());
        // Enabled is clicked twice to show it switches off and back on.
        click(main, R.id.enabled);
        assertFalse(prefs.getRipDialerEnabled());
        click(main, R.id.enabled);
        assertTrue(prefs.getRipDialerEnabled());

        click(main, R.id.group_grey_list_layout);
        assertTrue(shown(main) instanceof GroupGreyListFragment);
        // The home (up) item leaves the child screen the same way back does.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        assertTrue(shown(main) instanceof RipDialerSettingsFragment);
        click(main, R.id.group_grey_list_layout);
        assertTrue(shown(main) instanceof GroupGreyListFragment);
        main.onBackPressed();
        click(main, R.id.greylist_layout);
        assertTrue(shown(main) instanceof WhiteListFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof RipDialerSettingsFragment);
        click(main, R.id.replicall_layout);
        assertTrue(shown(main) instanceof EditCallerIdsFragment);
        main.onBackPressed();

        // The rates address is stored just before the click; the rates item passes the stored
        // value as the "url" extra.
        prefs.setRipDialerRatesUrl("https://api.dialer.example:42089/v13/rates?number=34600000001");
        shadowOf(main).clickMenuItem(R.id.action_rates);
        assertEquals("https://api.dialer.example:42089/v13/rates?number=34600000001",
                started(RatesActivity.class).getStringExtra("url"));
        shadowOf(main).clickMenuItem(R.id.action_ripport);
        // Fully qualified because this package has its own MainActivity.
        assertNotNull(started(com.selrorix.riphub.ui.MainActivity.class));

        // Back on the settings root that a child screen went back to
        main.onBackPressed();
        // Back on the root finishes settings and starts RipPortActivity; a fresh screen is then
        // checked for the same behaviour.
        assertTrue(main.isFinishing());
        assertNotNull(started(RipPortActivity.class));

        main = openSettings();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNotNull(started(RipPortActivity.class));
    }

    @Test
    public void menuShowsRatesOnlyForMivmoAndRipPortOnlyForItsTemplates() {
        MainActivity main = openSettings();
        // A fresh RoboMenu for each pass keeps items from the first pass out of the second.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_rates));
        assertNotNull(menu.findItem(R.id.action_ripport));

        // Not Mivmo and template "9": both items are left out.
        prefs.setIsMivmo(false);
        prefs.setVerticalTemplate("9");
        menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(null, menu.findItem(R.id.action_rates));
        assertEquals(null, menu.findItem(R.id.action_ripport));
    }

    @Test
    public void roamingNeedsTheDialerEnabledAndTurningItOffStopsVoip() {
        prefs.setRipDialerVoipMode(true);
        prefs.setRipDialerRoamingMode(true);
        MainActivity main = openSettings();

        // Turning the dialer off also clears the voip and roaming modes that were set before the
        // screen opened.
        click(main, R.id.enabled);
        assertFalse(prefs.getRipDialerEnabled());
        assertFalse(prefs.getRipDialerVoipMode());
        assertFalse(prefs.getRipDialerRoamingMode());

        // While the dialer is off, roaming is refused with the not_enabled toast and the toggle is
        // put back unchecked.
        click(main, R.id.roaming_mode);
        assertEquals(app.getString(R.string.not_enabled), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getRipDialerRoamingMode());
        assertFalse(((ToggleButton) main.findViewById(R.id.roaming_mode)).isChecked());
    }
}
