/*
 * Checks the prompts that open when a dialed call is held back: not enough credit, roaming mode,
 * and VoIP mode. Each test sets a preference, then prompt() dials, expects the dial to return
 * null, and launches the activity that was started. dialog() waits for the prompt's dialog
 * fragment, and option() or doNotCall() clicks in it. next() then reads what the prompt started.
 * All steps share the application's queue of started activities and its preferences, and next()
 * takes intents off that queue in order, so each step must read its intents before the next dial
 * adds more.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.receiver.OutgoingCallTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.start.PhoneHost;

/** Jobs 16-18: the prompts a held-back call opens when it cannot go the usual way. */
@RunWith(RobolectricTestRunner.class)
public class CallPromptsTest {
    /**
     * The spaces are kept on purpose: assertGsmCall expects the tel: URI to carry only the digits,
     * "612345678".
     */
    private static final String NUMBER = "612 345 678";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalUserPreferences prefs = new LocalUserPreferences(app);

    @Before
    public void setUp() throws Exception {
        OutgoingCallTest.verifiedPhone("34");
    }

    private Intent next() {
        // Takes the next activity start recorded by Robolectric's shadow application, or null when
        // none is left, which the tests use to assert that nothing started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The user dials; the prompt the interception opens. */
    private Activity prompt() {
        // A null result means the call was held back, and the interception's prompt activity is
        // the next started intent.
        assertNull(OutgoingCallTest.dial(app, NUMBER));
        return PhoneHost.launch(next());
    }

    private static AlertDialog dialog(Activity prompt) {
        // The dialog fragment is added after launch, so this polls until the fragment tagged "tag"
        // exists before reading its dialog.
        PhoneHost.waitFor(() -> ((FragmentActivity) prompt).getSupportFragmentManager().findFragmentByTag("tag") != null);
        return (AlertDialog) ((DialogFragment) ((FragmentActivity) prompt).getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
    }

    /** Taps the prompt's n-th option row. */
    private static void option(Activity prompt, int optionId) {
        // The click goes to the option_ib button inside the row, and idling the main looper runs
        // the posted work (finishing the prompt, starting the next activity) before the caller
        // asserts.
        dialog(prompt).findViewById(optionId).findViewById(R.id.option_ib).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void doNotCall(Activity prompt) {
        // The negative button declines the call, so the prompt must finish and the callers then
        // expect next() to be null.
        dialog(prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isFinishing());
    }

    /** A plain GSM call to the number, which the interception then lets through. */
    private void assertGsmCall() {
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:612345678", call.getDataString());
        // Dialing the same number again returns it unchanged, which means the interception now
        // lets that call through.
        assertEquals(NUMBER, OutgoingCallTest.dial(app, NUMBER));
    }

    @Test
    public void notEnoughCreditTopUpBypassOrDoNotCall() {
        prefs.setRipDialerCanCall("false");
        prefs.setRipDialerTopupUrl("https://api.dialer.example:42089/v13/topup?number=34600000001");

        Activity prompt = prompt();
        // The first message view of the credit prompt carries the text, read after the dialog is
        // up.
        assertEquals("You do not have enough credit for this call.",
                ((TextView) dialog(prompt).findViewById(R.id.dialog_message1)).getText().toString());
        option(prompt, R.id.dialog_option1);
        Intent topUp = next();
        assertEquals(TopUpActivity.class.getName(), topUp.getComponent().getClassName());
        // The top-up address set in the preferences reaches TopUpActivity unchanged through the
        // "topupurl" extra.
        assertEquals("https://api.dialer.example:42089/v13/topup?number=34600000001", topUp.getStringExtra("topupurl"));
        assertTrue(prompt.isFinishing());

        // A fresh prompt is needed for each branch because the previous one has finished.
        option(prompt(), R.id.dialog_option2);
        assertGsmCall();

        doNotCall(prompt());
        assertNull(next());

        // rotated: one dialog, whose options still work
        assertNull(OutgoingCallTest.dial(app, NUMBER));
        // setup() followed by recreate() imitates a rotation of the credit prompt started by this
        // dial.
        ActivityController<NotEnoughCreditActivity> rotated = Robolectric.buildActivity(NotEnoughCreditActivity.class, next()).setup().recreate();
        PhoneHost.settle(50);
        // Only showing dialogs owned by the recreated instance are counted, and distinct() drops
        // repeats in the shadow's list, so 1 means recreation did not stack a second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.getOwnerActivity() == rotated.get()).distinct().count());
        option(rotated.get(), R.id.dialog_option1);
        assertEquals(TopUpActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void roamingNotGreenGsmCallStopVoipOrAlwaysGsm() {
        prefs.setRipDialerRoamingMode(true);

        Activity prompt = prompt();
        option(prompt, R.id.dialog_option1);
        assertGsmCall();
        assertTrue(prompt.isFinishing());

        // stop VoIP and roaming, then the GSM call
        option(prompt(), R.id.dialog_option2);
        assertGsmCall();
        // The GSM call is read first and the stop request second, because that is the order in
        // which the prompt starts them.
        Intent stop = next();
        assertEquals(com.selrorix.riphub.ui.MainActivity.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("stop", false));
        // Choosing this option also turns roaming mode off in the preferences.
        assertFalse(prefs.getRipDialerRoamingMode());

        // always GSM: stored, and the next call in roaming goes out at once
        prefs.setRipDialerRoamingMode(true);
        option(prompt(), R.id.dialog_option3);
        assertTrue(prefs.isBypassRoamingNotGreen());
        assertGsmCall();
        // With the bypass stored, the dial is still held back, but the launched prompt finishes at
        // once and places the GSM call without a dialog.
        assertTrue(prompt().isFinishing());
        assertGsmCall();

        // The bypass is reset so the last prompt shows its dialog again.
        prefs.setBypassRoamingNotGreen(false);
        doNotCall(prompt());
        assertNull(next());
    }

    @Test
    public void noExtensionOkOkForGoodOrDoNotCall() {
        prefs.setRipDialerVoipMode(true);

        Activity prompt = prompt();
        option(prompt, R.id.dialog_option1);
        Intent options = next();
        assertEquals(CallOptionsActivity.class.getName(), options.getComponent().getClassName());
        // The number goes out twice: as dialed, and as digits only.
        assertArrayEquals(new String[] {NUMBER, "612345678"}, options.getStringArrayExtra(CallHelper.PHONENUMBER));
        assertTrue(prompt.isFinishing());

        // don't ask again: stored, and the next call skips the prompt
        option(prompt(), R.id.dialog_option2);
        assertTrue(prefs.isBypassNoExtension());
        assertEquals(CallOptionsActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(prompt().isFinishing());
        assertEquals(CallOptionsActivity.class.getName(), next().getComponent().getClassName());

        // The bypass is cleared so that the decline branch gets a dialog.
        prefs.setBypassNoExtension(false);
        doNotCall(prompt());
        assertNull(next());
    }
}
