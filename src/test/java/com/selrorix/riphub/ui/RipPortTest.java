/*
 * Robolectric tests for the RipPort screen, plus static helpers that QuickContactsTest also uses.
 * openRipPort runs the branding activity, follows the launcher it starts on to RipPortActivity,
 * and builds that activity from the captured intent. Robolectric only queues started activities
 * and services, so clearStarted drains the queued activity starts and waitStartingServices creates
 * each queued service while it polls. The tests click views and check the intents, toasts and
 * dialogs that follow. tearDown drains AsyncTask's serial executor and then the main looper, so
 * work left by one test does not run during the next.
 */
package com.selrorix.riphub.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.ui.RetrieveCustomBrandingActivity;
import net.zenrevia.ripdialer.ui.TopUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.phone.ContactsProviderStub;
import stub.server.StubServer;
import stub.start.PhoneHost;

/** Jobs 23 and 24: RipPort's contacts, keypad, credit, menu, DND and voicemail. */
@RunWith(RobolectricTestRunner.class)
public class RipPortTest {
    private Application app;
    private LocalUserPreferences prefs;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PhoneHost.verified(server, "600000001");
    }

    /**
     * The VoIP menu toggle asks /pbxdata twice; the second answer is let in here, so it does not
     * start a service from this test's screen while the next test is set up.
     */
    @After
    public void tearDown() {
        CountDownLatch drained = new CountDownLatch(1);
        // A task on SERIAL_EXECUTOR runs only after all tasks queued before it, so the latch
        // reaching zero shows they are done; idling the main looper then runs what they posted
        // back.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        PhoneHost.waitFor(() -> drained.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Retrieves the branding, then starts the launcher and the RipPort screen it opens. */
    static ActivityController<RipPortActivity> openRipPort(Application app, LocalUserPreferences prefs) {
        // Only the branding flag this activity sets in prefs is awaited; its controller is not
        // kept.
        Robolectric.buildActivity(RetrieveCustomBrandingActivity.class).setup();
        assertTrue(PhoneHost.waitFor(prefs::getRipDialerCustomBrandingRetrieved));
        // The first queued activity is the launcher; launching it queues RipPortActivity, which is
        // checked next.
        PhoneHost.launch(shadowOf(app).getNextStartedActivity());
        Intent ripPort = shadowOf(app).getNextStartedActivity();
        assertEquals(RipPortActivity.class.getName(), ripPort.getComponent().getClassName());
        // Built from the captured intent, so the screen gets the extras the launcher gave it.
        ActivityController<RipPortActivity> controller = Robolectric.buildActivity(RipPortActivity.class, ripPort).setup();
        // Drains the starts queued during setup, so the tests see only activities started by their
        // own clicks.
        clearStarted(app);
        return controller;
    }

    /** Waits for the condition, starting the services the app asks for as the system would. */
    static boolean waitStartingServices(Application app, BooleanSupplier condition) {
        return PhoneHost.waitFor(() -> {
            // Starts at most one queued service per poll, so several queued starts are handled
            // over several rounds.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                PhoneHost.startService(service);
            }
            return condition.getAsBoolean();
        });
    }

    static void clearStarted(Application app) {
        // getNextStartedActivity removes the intent it returns, so the empty loop ends once the
        // queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    static String texts(android.app.Activity activity) {
        // The 50 ms idle lets posted list updates reach the views before their texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return PhoneHost.visibleTexts(activity);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose whole text equals text, or null when none does.
     */
    static TextView withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.settle(100);
    }

    /**
     * Opens the keypad dialog, types the number and confirms; the result is the next started
     * activity, or null when the number was refused.
     */
    private Intent keypad(RipPortActivity ripPort, String typed) {
        ripPort.findViewById(R.id.keypad).performClick();
        PhoneHost.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.call_extension_text)).setText(typed);
        clickYes();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void contactsOfTheChosenGroupAreSearchedAndCalled() {
        ContactsProviderStub.addContact(app, "Ann Work", "611111111", Phone.TYPE_MOBILE, "Work");
        ContactsProviderStub.addContact(app, "Bob Home", "622222222", Phone.TYPE_MOBILE, "Family");
        String joanne = ContactsProviderStub.addContact(app, "Joanne", "633333333", Phone.TYPE_MOBILE, "Work");
        // The third contact is in Work with a mobile number and then a work number, so item 1 of
        // the choice list below is 933333333.
        ContactsProviderStub.addNumber(app, joanne, "933333333", Phone.TYPE_WORK);

        ActivityController<RipPortActivity> controller = openRipPort(app, prefs);
        RipPortActivity ripPort = controller.get();
        String texts = texts(ripPort);
        // The list starts with the group heading, "All contacts" at first, then the names in
        // order.
        assertTrue(texts, texts.contains("All contacts\nAnn Work\nBob Home\nJoanne"));

        ripPort.findViewById(R.id.information_name_text).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        PickContactGroupActivity picker = (PickContactGroupActivity) PhoneHost.launch(pick);
        assertTrue(texts(picker).contains("All contacts\nFamily\nWork"));
        withText(picker.getWindow().getDecorView(), "Work").performClick();
        assertTrue(picker.isFinishing());
        // The pause and resume stand in for returning from the picker; after it the screen must
        // show the Work group and no contact from Family.
        controller.pause().resume();
        clearStarted(app);
        texts = texts(ripPort);
        assertTrue(texts, texts.contains("Work\nAnn Work\nJoanne") && !texts.contains("Bob"));

        ((EditText) ripPort.findViewById(R.id.contact_search_box)).setText("JO");
        texts = texts(ripPort);
        assertTrue(texts, texts.contains("Joanne") && !texts.contains("Ann Work"));

        // Two numbers: the user picks one.
        View slot = (View) withText(ripPort.findViewById(R.id.phone_contact_list), "Joanne").getParent();
        slot.findViewById(R.id.call_contact_image).performClick();
        // Item 1 is the second number, and the pick is dialled at once with ACTION_CALL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:933333333", call.getDataString());
    }

    @Test
    public void keypadCreditWidgetAndMenu() {
        RipPortActivity ripPort = openRipPort(app, prefs).get();
        TextView credit = ripPort.findViewById(R.id.credit_text);
        // Awaited because the credit shows only after the stub server answers.
        assertTrue(PhoneHost.waitFor(() -> credit.getText().toString().equals("Credit: EUR 5.00")));

        Intent call = keypad(ripPort, "612345678");
        // A nine-digit number is dialled as a tel: URI, while "123" starts no activity and shows
        // the invalid-extension toast.
        assertEquals("tel:612345678", call.getDataString());
        assertNull(keypad(ripPort, "123"));
        assertEquals(app.getString(R.string.invalid_extension_to_call), ShadowToast.getTextOfLatestToast());

        ripPort.findViewById(R.id.account_button).performClick();
        Intent topUp = shadowOf(app).getNextStartedActivity();
        assertEquals(TopUpActivity.class.getName(), topUp.getComponent().getClassName());
        // The top-up link carries the verified number with its 34 prefix.
        assertEquals("https://api.dialer.example:42089/v13/topup?number=34600000001", topUp.getStringExtra("topupurl"));
        ripPort.findViewById(R.id.calllist_button).performClick();
        Intent calls = shadowOf(app).getNextStartedActivity();
        assertEquals(net.zenrevia.ripdialer.ui.MainActivity.class.getName(), calls.getComponent().getClassName());
        // The call list opens ripdialer's MainActivity with the call list layout's id in its
        // "fragment" extra.
        assertEquals(R.layout.fragment_call_list, calls.getIntExtra("fragment", 0));

        shadowOf(ripPort).clickMenuItem(R.id.action_settings);
        assertEquals(net.zenrevia.ripdialer.ui.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(ripPort).clickMenuItem(R.id.action_toggle_voip);
        // The first toggle stores credentials, turns VoIP on and queues RoamingRegisterService.
        assertTrue(PhoneHost.waitFor(() -> !prefs.getRipDialerRoamingHost().isEmpty()));
        assertTrue(prefs.getRipDialerVoipMode());
        assertEquals(RoamingRegisterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(ripPort).clickMenuItem(R.id.action_toggle_voip);
        // The second toggle is checked with no wait, so turning VoIP off needs no server answer.
        assertFalse(prefs.getRipDialerVoipMode());
    }

    @Test
    public void disabledDialerSendsRipPortToTheSettings() {
        ActivityController<RipPortActivity> controller = openRipPort(app, prefs);
        // The flag changes after the screen has opened; the pause and resume make the screen check
        // it again, finish and open the settings.
        prefs.setRipDialerEnabled(false);
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals(net.zenrevia.ripdialer.ui.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once destroyed, the screen no longer refreshes its news icon on news events.
        controller.pause().stop().destroy();
        EventAggregator.getInstance().publish("notifications_changed", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // No drawable on the news button shows that the destroyed screen ignored the
        // notifications_changed event.
        assertNull(((ImageButton) controller.get().findViewById(R.id.news)).getDrawable());
    }

    @Test
    public void voicemailDialsStar97OverVoipAndDndIsPostedForTheOwnExtension() {
        ActivityController<RipPortActivity> controller = openRipPort(app, prefs);
        RipPortActivity ripPort = controller.get();
        // VoIP is off: it is turned on for the voicemail call, and off again on the way back.
        ripPort.findViewById(R.id.vm).performClick();
        // The voicemail password toast comes once VoIP is on and the services are started, so the
        // wait starts each queued service.
        assertTrue(waitStartingServices(app, () -> ("Voicemail Password: " + server.account(PhoneHost.IMSI).vmPassword)
                .equals(ShadowToast.getTextOfLatestToast())));
        Intent voicemail = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), voicemail.getComponent().getClassName());
        // Voicemail dials *97 through riphub's MainActivity, with the number twice in the array as
        // for the quick contacts.
        assertArrayEquals(new String[] {"*97", "*97"}, voicemail.getStringArrayExtra("phoneNumber"));
        controller.pause().stop();
        // The stop and restart stand in for coming back from the call; VoIP mode must then be off
        // again.
        controller.restart().start().resume();
        assertFalse(prefs.getRipDialerVoipMode());

        ImageButton dnd = ripPort.findViewById(R.id.toggle_dnd);
        // The click posts DND for the user's own extension; the test checks only the icon that
        // follows.
        dnd.performClick();
        // The icon follows the server's status, read by the 7-second presence poll.
        assertTrue(PhoneHost.waitFor(() -> shadowOf(dnd.getDrawable()).getCreatedFromResId() == R.drawable.dnd_on));
    }
}
