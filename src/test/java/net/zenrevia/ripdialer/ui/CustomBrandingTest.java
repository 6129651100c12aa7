/*
 * Robolectric tests of how custom branding is fetched, stored and reported back. Each test starts
 * from the stub server and the preferences made in setUp. It decides whether the SIM is verified
 * on the server, then launches FirstActivity or MainActivity and follows the started intents to
 * RetrieveCustomBrandingActivity. It then checks the stored preferences and repository entry, the
 * result code, and what the launching screen shows or does next. The cases are a successful first
 * start, a refused request answered with Cancel and then Retry, back pressed mid-fetch, and an
 * account that has no branding.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrorix.riphub.ui.RipPortActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CustomBrandingRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.CustomBranding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 4: custom branding fetched from the server, stored and shown; Retry/Cancel on no answer. */
@RunWith(RobolectricTestRunner.class)
public class CustomBrandingTest {
    /**
     * Stub server from PhoneHost.setUp; a test calls verifySim on it when the branding request
     * should succeed.
     */
    private StubServer server;
    private Application app;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // PhoneHost.setUp comes first so the application and stub server exist before preferences
        // are built on that application.
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = new LocalUserPreferences(app);
        // Country code 34 is what the logo URL expectation later prefixes to the number, giving
        // 34600000001.
        prefs.setDoneEnforcedReset(true);
        prefs.setTokenSynced(true);
        prefs.setCountryCode("34");
    }

    /**
     * Drains the application's started-activity queue until an intent for cls turns up. Intents
     * passed over, including those without a component, are consumed and cannot be seen by a later
     * call. Returns null once the queue is empty.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Background of the first child of the content frame, that is, the root of the activity's
     * layout; the content frame must have at least one child.
     */
    private static Drawable background(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground();
    }

    /** Waits for the Retry/Cancel dialog that follows the given one. */
    private static AlertDialog noAnswerDialog(AlertDialog previous) {
        // Skipping the previous dialog and any ProgressDialog keeps the spinner shown during the
        // fetch, or the dialog from an earlier round, from being taken for the new Retry/Cancel
        // dialog; with previous null, any showing alert that is not a progress dialog qualifies.
        assertTrue(PhoneHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && !(d instanceof ProgressDialog) && d.isShowing();
        }));
        // The latest dialog is read again once the condition has held, so the returned dialog is
        // the one that matched.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstStartOnRipPortFetchesStoresAndShowsTheBranding() {
        // Verifying IMSI, country 34 and number 600000001 on the stub lets the branding request
        // succeed on the first try.
        server.verifySim(PhoneHost.IMSI, "34", "600000001");
        prefs.setOriginalNumber("600000001");
        // Setting up FirstActivity starts RipPortActivity, and launching that one starts
        // RetrieveCustomBrandingActivity; both are found by draining the queue.
        Robolectric.buildActivity(FirstActivity.class).setup();
        Activity ripPort = PhoneHost.launch(nextStarted(RipPortActivity.class));

        Activity retrieve = PhoneHost.launch(nextStarted(RetrieveCustomBrandingActivity.class));
        assertTrue(PhoneHost.waitFor(retrieve::isFinishing));

        assertTrue(prefs.getRipDialerCustomBrandingRetrieved());
        assertTrue(prefs.getIsMivmo());
        assertEquals("ripport", prefs.getVerticalTemplate());
        // The logo address carries the IMSI and the full number, "34" + "600000001" = 34600000001.
        assertEquals("https://api.example:42089/v13/customverticallogo?imsi=" + PhoneHost.IMSI + "&number=34600000001",
                prefs.getVerticalLogo());
        CustomBranding stored = new CustomBrandingRepository(app).getSingle();
        assertEquals("Harbour Calls", stored.getAppName());
        // The three bitmap widths (96, 180, 240) tell the stored icon, background and logo apart.
        assertEquals(96, stored.getAppIcon().getWidth());
        assertEquals(180, stored.getAppBackground().getWidth());
        assertEquals(240, stored.getVerticalLogo().getWidth());
        assertEquals("Harbour Calls", ripPort.getActionBar().getTitle());
        // light title text on the black bar that a custom background brings
        TextView title = ripPort.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        assertEquals("Harbour Calls", title.getText().toString());
        // A luminance above 0.5 means the title color is light, not dark.
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5f);
        assertEquals(180, ((BitmapDrawable) background(ripPort)).getBitmap().getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(retrieve).getResultCode());
        // After RESULT_OK, FirstActivity is started again, so the app restarts with the new
        // branding.
        assertTrue(nextStarted(FirstActivity.class) != null);
    }

    @Test
    public void noAnswerOffersCancelWhichClosesTheScreenAndRetryWhichCompletes() {
        // The SIM is not known to the server yet: /customconfig is refused.
        prefs.setOriginalNumber("600000001");
        // With branding not yet retrieved, setting up MainActivity starts the retrieval for a
        // result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RetrieveCustomBrandingActivity.RETRIEVE_CUSTOM_BRANDING_RESULT, request.requestCode);
        Activity retrieve = PhoneHost.launch(request.intent);
        // The first round passes null, so any showing non-progress alert counts.
        AlertDialog dialog = noAnswerDialog(null);
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Negative is Cancel; it ends the retrieval without storing anything.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(PhoneHost.waitFor(retrieve::isFinishing));
        // The retrieval's result code is handed to main by hand, as the two activities were built
        // separately.
        shadowOf(main).receiveResult(request.intent, shadowOf(retrieve).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertFalse(prefs.getRipDialerCustomBrandingRetrieved());
        assertNull(new CustomBrandingRepository(app).getSingle());

        // Second round with a fresh MainActivity; the dismissed dialog is passed in so it is not
        // returned again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        retrieve = PhoneHost.launch(shadowOf(main).getNextStartedActivityForResult().intent);
        dialog = noAnswerDialog(dialog);
        // The SIM is verified only after the dialog is up, so the request sent by the Retry click
        // is the one that succeeds.
        server.verifySim(PhoneHost.IMSI, "34", "600000001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PhoneHost.waitFor(retrieve::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(retrieve).getResultCode());
        assertTrue(prefs.getRipDialerCustomBrandingRetrieved());
        assertEquals("Harbour Calls", new CustomBrandingRepository(app).getSingle().getAppName());
        // The settings screen is closed and the app starts again with the branding.
        assertTrue(main.isFinishing());
        assertTrue(nextStarted(FirstActivity.class) != null);
    }

    @Test
    public void backWhileTheConfigIsFetchedStopsTheRetrieval() {
        server.verifySim(PhoneHost.IMSI, "34", "600000001");
        prefs.setOriginalNumber("600000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back right after the config request went out, before its answer is handed over
        Activity retrieve = Robolectric.buildActivity(RetrieveCustomBrandingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).create().get();
        // The activity was only created, so back is pressed before the config answer is handled.
        retrieve.onBackPressed();
        // The settle gives any late answer time to arrive, so the checks below show that nothing
        // was stored and nothing restarted.
        PhoneHost.settle(2000);

        assertFalse(prefs.getRipDialerCustomBrandingRetrieved());
        assertNull(new CustomBrandingRepository(app).getSingle());
        assertNull(nextStarted(FirstActivity.class));
    }

    @Test
    public void accountWithoutBrandingKeepsTheDefaultLook() {
        // The test relies on the stub answering number 600000009 without branding.
        server.verifySim(PhoneHost.IMSI, "34", "600000009");
        prefs.setOriginalNumber("600000009");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity retrieve = PhoneHost.launch(request.intent);
        assertTrue(PhoneHost.waitFor(retrieve::isFinishing));

        assertEquals(Activity.RESULT_OK, shadowOf(retrieve).getResultCode());
        assertTrue(prefs.getRipDialerCustomBrandingRetrieved());
        // Retrieval is marked as done even though the repository holds no branding.
        assertNull(new CustomBrandingRepository(app).getSingle());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        PhoneHost.settle(200);
        // Unlike the branded case, main stays open with the default title, default background
        // resource and settings fragment.
        assertFalse(main.isFinishing());
        assertEquals("RIP Dialer", main.getActionBar().getTitle());
        assertEquals(R.drawable.background, shadowOf(background(main)).getCreatedFromResId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof RipDialerSettingsFragment);
    }
}
