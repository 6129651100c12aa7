/*
 * Tests the app settings page and the about page that MainActivity opens from its settings
 * buttons. Each test starts from a verified phone whose custom-branding flag is already set, so
 * that clearing it can be observed. The update row refetches caller IDs, clears the branding flag
 * and starts the branding screen for a result. Other rows reset the bypass flags or toggle
 * callback mode. A confirmed reset clears the preferences and most list tables, finishes
 * MainActivity and starts the setup wizard with a "reset" extra.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.DialerDbHelper;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.start.PhoneHost;

/** Jobs 6 and 32: the app settings page and the about page, both reached from the dialer settings. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Application app;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // PhoneHost.verified hands back the preferences used for the rest of each test.
        prefs = PhoneHost.verified(PhoneHost.setUp(), "600000001");
        app = RuntimeEnvironment.getApplication();
        prefs.setRipDialerCustomBrandingRetrieved(true);
    }

    /** The dialer settings, then the page behind the given button. */
    private MainActivity open(int button) {
        // The two pauses let the dialer settings come up and then the chosen page replace them
        // before the caller inspects the container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhoneHost.settle(100);
        main.findViewById(button).performClick();
        PhoneHost.settle(100);
        return main;
    }

    @Test
    public void updateRefetchesCallerIdsAndBrandingAndTheOtherBoxesStoreAtOnce() {
        // The cache is seeded with a stale entry (ID 5, "Old"), so the refetch below has something
        // to replace.
        new CallerIdCacheRepository(app).replaceAll(Collections.singletonList(new DialerCallerId(5, "Old", "34911111111", false)));
        // Both bypass flags start as true, so the reset on dialog_layout has something to clear.
        prefs.setBypassNoExtension(true);
        prefs.setBypassRoamingNotGreen(true);
        MainActivity main = open(R.id.reset_ib);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppSettingsFragment);
        assertEquals("Settings", main.getActionBar().getTitle());

        // This click does three things checked below: the caller-ID cache is refilled from the
        // server, the branding flag is cleared, and RetrieveCustomBrandingActivity is started for
        // a result.
        main.findViewById(R.id.update_layout).performClick();
        // The server has no caller IDs for this account: only the SIM's own number is left.
        assertTrue(PhoneHost.waitFor(() -> new CallerIdCacheRepository(app).getAll().size() == 1));
        assertFalse(prefs.getRipDialerCustomBrandingRetrieved());
        ShadowActivity.IntentForResult branding = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RetrieveCustomBrandingActivity.class.getName(), branding.intent.getComponent().getClassName());

        // One click clears both bypass flags and shows rh_reset_dialog_message as a toast.
        main.findViewById(R.id.dialog_layout).performClick();
        assertFalse(prefs.isBypassNoExtension());
        assertFalse(prefs.isBypassRoamingNotGreen());
        assertEquals(app.getString(R.string.rh_reset_dialog_message), ShadowToast.getTextOfLatestToast());

        // Each click flips callback mode, so two clicks bring it back to false.
        main.findViewById(R.id.callback_layout).performClick();
        assertTrue(prefs.getCallbackMode());
        main.findViewById(R.id.callback_layout).performClick();
        assertFalse(prefs.getCallbackMode());
    }

    @Test
    public void resetClearsPrefsAndTablesButTheGreyListsAndRerunsSetup() {
        // Each list table gets one row, written directly with its column names, so the counts
        // after the reset show which tables were emptied.
        SQLiteDatabase db = new DialerDbHelper(app).getWritableDatabase();
        ContentValues white = new ContentValues();
        white.put("contact_key", "white-key");
        db.insert("white_list", null, white);
        ContentValues grey = new ContentValues();
        grey.put("group_id", "7");
        db.insert("group_grey_list", null, grey);
        ContentValues blue = new ContentValues();
        blue.put("id_caller_id", 3);
        blue.put("contact_key", "blue-key");
        db.insert("blue_list", null, blue);
        db.close();
        MainActivity main = open(R.id.reset_ib);

        // The reset only runs after the positive button of the confirmation dialog, which is
        // labelled continue_term.
        main.findViewById(R.id.reset_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.continue_term), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset finishes MainActivity. The checks below wait for that.
        assertTrue(PhoneHost.waitFor(main::isFinishing));

        // After the reset the original number is empty and the branding flag is false, while the
        // enforced-reset flag reads true.
        assertEquals("", prefs.getOriginalNumber());
        assertFalse(prefs.getRipDialerCustomBrandingRetrieved());
        assertTrue(prefs.getDoneEnforcedReset());
        db = new DialerDbHelper(app).getReadableDatabase();
        // white_list and group_grey_list still hold their one row each, while blue_list is
        // emptied.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "white_list"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "group_grey_list"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "blue_list"));
        db.close();
        Intent wizard = shadowOf(app).getNextStartedActivity();
        // Other screens may be started before the wizard, so their intents are skipped. If no
        // wizard is found, getNextStartedActivity returns null and the loop fails with an
        // exception.
        while (!wizard.getComponent().getClassName().equals(SetupWizardActivity.class.getName())) {
            wizard = shadowOf(app).getNextStartedActivity();
        }
        // The wizard is told it runs after a reset through its boolean "reset" extra.
        assertTrue(wizard.getBooleanExtra("reset", false));
    }

    @Test
    public void aboutButtonShowsTheAppNameAndVersion() {
        MainActivity main = open(R.id.about_ib);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
        assertEquals("About", main.getActionBar().getTitle());
        String texts = PhoneHost.visibleTexts(main);
        // The app name and the version must appear as consecutive lines in the visible text. The
        // message shows the full text if they do not.
        assertTrue(texts, texts.contains("RIP Dialer\n5.6\n"));
    }
}
