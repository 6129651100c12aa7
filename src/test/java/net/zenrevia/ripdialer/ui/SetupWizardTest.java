/*
 * Drives the app's first-run flow under Robolectric against the stub server that PhoneHost.setUp
 * returns. The flow covers the terms page, country and number entry, verification by SMS code,
 * call-me and promo code, and the later push-token sync of an already verified number. Assertions
 * read results back from two places: the server's recorded SMS codes and accounts, and the
 * LocalUserPreferences the app wrote. The helpers openVerification, enterNumber and
 * lastProgressMessage hold the start-up, number-entry and dialog-wait steps the tests share.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrorix.riphub.ui.RipPortActivity;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.receiver.CallerIdAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 3: the setup wizard; job 2: the push-token sync of a verified number. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private static final String NUMBER = "600000001";
    /**
     * The number as the server records and reports it, Spain's prefix and the national number:
     * "34600000001".
     */
    private static final String FULL = "34" + NUMBER;
    private StubServer server;
    private Application app;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub server, so code lists and accounts start empty.
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = new LocalUserPreferences(app);
    }

    @Test
    public void termsThenNumberVerifiedBySmsCodeAndCallMe() {
        // On a fresh install FirstActivity hands over to the setup wizard; follow yields the
        // activity it started, checked on the next line.
        Activity wizard = PhoneHost.follow(PhoneHost.launch(new Intent(app, FirstActivity.class)));
        assertTrue(wizard instanceof SetupWizardActivity);

        // The terms page: next is enabled once the page reports it has loaded
        View next = wizard.findViewById(R.id.setup_wizard_next_button);
        WebView web = (WebView) wizard.findViewById(R.id.web_view);
        // Only the base and the EULA query up to "v=Android," are fixed; the rest of the URL is
        // not checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://legal.example:42089/v14/legal/index.php?t=eula&v=Android,"));
        assertFalse(next.isEnabled());
        // A partial load (50) leaves next disabled; only progress 100 enables it, as the next two
        // checks show.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertFalse(next.isEnabled());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(next.isEnabled());
        next.performClick();
        // Leaving the terms page stores this flag; openVerification sets it directly to start past
        // the terms.
        assertTrue(prefs.getShownTerms());

        View page = enterNumber(wizard);
        // Sending the number switches the page to the SMS-code layout and shows the toast checked
        // next.
        assertTrue(PhoneHost.waitFor(() -> page.findViewById(R.id.page4_smscode_layout).isShown()));
        assertEquals("A text message with your verification code is on its way", ShadowToast.getTextOfLatestToast());
        List<String> codes = server.smsCodes(FULL);
        // Exactly one code has gone to the full number at this point.
        assertEquals(1, codes.size());

        // "Call me with the code" is offered after a wait and tells the same code again
        View callMe = page.findViewById(R.id.request_call_button);
        assertFalse(callMe.isEnabled());
        // The button is enabled only after about 15 s, so a second waitFor gives more time if the
        // first wait runs out.
        assertTrue(PhoneHost.waitFor(callMe::isEnabled) || PhoneHost.waitFor(callMe::isEnabled)); // 15 s
        callMe.performClick();
        assertTrue(PhoneHost.waitFor(() -> server.smsCodes(FULL).size() == 2));
        // The call repeats the first code, not a new one: the server's second entry equals the
        // first.
        assertEquals(codes.get(0), server.smsCodes(FULL).get(1));

        ((EditText) page.findViewById(R.id.verification_code_text)).setText(codes.get(0));
        page.findViewById(R.id.setup_wizard_next_button).performClick();
        // A correct code finishes the wizard; the account and preferences below are written by
        // then.
        assertTrue(PhoneHost.waitFor(wizard::isFinishing));

        // The server files the account under the SIM's IMSI and keeps the full number.
        assertEquals(FULL, server.account(PhoneHost.IMSI).full());
        assertTrue(prefs.getNumberVerified());
        // The number is stored split: the country code apart from the national number.
        assertEquals("34", prefs.getCountryCode());
        assertEquals(NUMBER, prefs.getOriginalNumber());
        assertEquals("195", prefs.getCountryID());
        // Spain has an access number, so the dialer (not VoIP) mode is stored
        assertTrue(prefs.hasAccessNumber());
        assertFalse(prefs.getEnableVoIPModeFlag());
        // The last broadcast is the caller-ID sync aimed explicitly at CallerIdAlarmReceiver.
        Intent sync = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.selrorix.comtelcommunications.CALLER_ID_SYNCHRONISE", sync.getAction());
        assertEquals(CallerIdAlarmReceiver.class.getName(), sync.getComponent().getClassName());

        // FirstActivity runs again and now routes the verified number on
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        PhoneHost.launch(first);
        assertEquals(RipPortActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRotatedWizardStillLoadsTheTermsAndEndsOnVerification() {
        // setup().recreate() rebuilds the wizard right after its first creation, as a rotation
        // would; settle lets queued work run on the new instance.
        ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class).setup().recreate();
        PhoneHost.settle(100);
        WebView web = (WebView) controller.get().findViewById(R.id.web_view);
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("https://legal.example:42089/v14/legal/index.php"));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        View next = controller.get().findViewById(R.id.setup_wizard_next_button);
        // The new instance must still enable next once its own web view reports a full load.
        assertTrue(next.isEnabled());
        next.performClick();

        // A second recreation after the terms page must reopen the wizard on number entry, not on
        // the terms.
        controller.recreate();
        PhoneHost.settle(100);
        Activity wizard = controller.get();
        View page = enterNumber(wizard);
        assertTrue(PhoneHost.waitFor(() -> page.findViewById(R.id.page4_smscode_layout).isShown()));
        ((EditText) page.findViewById(R.id.verification_code_text)).setText(server.smsCodes(FULL).get(0));
        page.findViewById(R.id.setup_wizard_next_button).performClick();
        assertTrue(PhoneHost.waitFor(wizard::isFinishing));
        assertTrue(prefs.getNumberVerified());
    }

    @Test
    public void wrongCodeAndUnknownNumberAreReported() {
        Activity wizard = openVerification();
        View page = enterNumber(wizard);
        assertTrue(PhoneHost.waitFor(() -> page.findViewById(R.id.page4_smscode_layout).isShown()));
        View next = page.findViewById(R.id.setup_wizard_next_button);
        EditText code = (EditText) page.findViewById(R.id.verification_code_text);

        // A code that is not five digits is refused on the phone; a wrong one by the server
        code.setText("1234");
        // A four-digit code is refused on the phone with a toast, before any request.
        next.performClick();
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        // Picks a five-digit code that surely differs from the sent one: "54321" when the real
        // code is "12345", else "12345".
        code.setText(server.smsCodes(FULL).get(0).equals("12345") ? "54321" : "12345");
        next.performClick();
        // A server refusal shows up as the final message of the progress dialog.
        assertEquals("Invalid code", lastProgressMessage());
        assertFalse(prefs.getNumberVerified());
        // No account is made for the IMSI after a refused code.
        assertNull(server.account(PhoneHost.IMSI));
        assertFalse(wizard.isFinishing());

        // A phone without a readable SIM: the server refuses the code request for the number
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a subscriber ID the server refuses the code request, and the wizard falls back
        // to the promo-code page.
        shadowOf(tm).setSubscriberId(null);
        wizard = openVerification();
        View promoPage = enterNumber(wizard);
        assertTrue(PhoneHost.waitFor(() -> promoPage.findViewById(R.id.page3_mivmocode_layout).isShown()));
        assertEquals("This number does not exist", lastProgressMessage());
        next = promoPage.findViewById(R.id.setup_wizard_next_button);
        // Gives the wizard time to finish the failed request before the promo page is used.
        PhoneHost.settle(500);

        // The promo (trial) code is refused, typed or the default one offered for an empty field
        ((EditText) promoPage.findViewById(R.id.mivmo_code_text)).setText("WELCOME");
        next.performClick();
        assertEquals("Invalid code", lastProgressMessage());
        ((EditText) promoPage.findViewById(R.id.mivmo_code_text)).setText("");
        // An empty field opens a dialog offering a default trial code; its positive button sends
        // that code, which the server also refuses.
        next.performClick();
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid code", lastProgressMessage());
        assertTrue(promoPage.findViewById(R.id.page3_mivmocode_layout).isShown());
        assertFalse(prefs.getNumberVerified());
        assertNull(server.account(""));
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void verifiedNumberSyncsThePushTokenUntilTheServerTakesIt() {
        // Presets a finished reset and a stored number so FirstActivity treats the number as
        // verified and goes to the token sync.
        prefs.setDoneEnforcedReset(true);
        prefs.setCountryCode("34");
        prefs.setOriginalNumber(NUMBER);

        // The server does not know the SIM yet: refused, so the next start posts again
        PhoneHost.launch(new Intent(app, FirstActivity.class));
        // The key appearing in the preferences file shows the sync attempt has finished even
        // though it failed, so the false read next is final.
        assertTrue(PhoneHost.waitFor(() -> app.getSharedPreferences("com.selrorix.comtelcommunications.data.LocalUserPreferences",
                Context.MODE_PRIVATE).contains("ripdialer_token_synced")));
        assertFalse(prefs.getTokenSynced());

        // Once the server knows the SIM, the next start posts again and the server accepts it.
        server.verifySim(PhoneHost.IMSI, "34", NUMBER);
        PhoneHost.launch(new Intent(app, FirstActivity.class));
        assertTrue(PhoneHost.waitFor(prefs::getTokenSynced));
        // The token the app stored is the one the server now holds for the IMSI.
        assertEquals(prefs.getToken(), server.account(PhoneHost.IMSI).token);
    }

    /** The wizard of a number not yet verified whose terms were shown before: it opens on the verification page. */
    private Activity openVerification() {
        // With the reset done and the terms marked shown, FirstActivity opens the wizard straight
        // on the verification page.
        prefs.setDoneEnforcedReset(true);
        prefs.setShownTerms(true);
        return PhoneHost.follow(PhoneHost.launch(new Intent(app, FirstActivity.class)));
    }

    /** Picks Spain (the first country) and sends the number; returns the verification page. */
    private View enterNumber(Activity wizard) {
        // The parent of the country layout holds the later pages too, so the returned view serves
        // for the code and promo fields.
        View page = (View) wizard.findViewById(R.id.page1_country_layout).getParent();
        Spinner countries = (Spinner) page.findViewById(R.id.country_spinner);
        TextView prefix = (TextView) page.findViewById(R.id.country_code_text);
        // Waits for the six countries to load and the preselected first one, Spain, to show prefix
        // "34".
        assertTrue(PhoneHost.waitFor(() -> countries.getCount() == 6 && prefix.getText().toString().equals("34")));
        // The first click leaves the country page; the second, after the number is typed, sends
        // it.
        page.findViewById(R.id.setup_wizard_next_button).performClick();
        ((EditText) page.findViewById(R.id.phone_number_text)).setText(NUMBER);
        page.findViewById(R.id.setup_wizard_next_button).performClick();
        return page;
    }

    /** Waits until the progress dialog of the last request has closed and returns its last message. */
    private static String lastProgressMessage() {
        // Reads the latest dialog after it closes; String.valueOf turns a null message into
        // "null", so the assertion fails instead of throwing.
        assertTrue(PhoneHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return String.valueOf(shadowOf((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
