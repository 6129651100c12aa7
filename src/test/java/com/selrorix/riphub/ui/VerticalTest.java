/*
 * Checks the hotel-room screen that follows branding retrieval for a verified number. setUp runs
 * the branding activity until its preference flag is set, launches what it started, then builds
 * the activity after that and waits for the room line. Each test then drives the screen by clicks
 * and reads the intents those clicks start from the shadow application's queue of started
 * activities. Each getNextStartedActivity call takes one intent, in the order they were started.
 * One test covers the header dial buttons and the banner link. The other covers the options
 * dialog's disable, enable and reset paths against the stored preferences.
 */
package com.selrorix.riphub.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.ui.RetrieveCustomBrandingActivity;
import net.zenrevia.ripdialer.ui.SetupWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.start.PhoneHost;

/** Job 26: the hotel-room (vertical) screen of a template-7 account. */
@RunWith(RobolectricTestRunner.class)
public class VerticalTest {
    private Application app;
    private LocalUserPreferences prefs;
    private VerticalActivity vertical;
    /**
     * The room line of the header, polled by waitForRegistration both in setUp and after
     * re-enabling.
     */
    private TextView room;

    @Before
    public void setUp() throws Exception {
        // The verified number 600000007 is the one the banner link later carries as 34600000007.
        prefs = PhoneHost.verified(PhoneHost.setUp(), "600000007");
        app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(RetrieveCustomBrandingActivity.class).setup();
        // Asserting the wait makes a branding retrieval that never finishes fail here, not later
        // on a null intent.
        assertTrue(PhoneHost.waitFor(prefs::getRipDialerCustomBrandingRetrieved));
        // The first started activity must be launched before the next queued intent is the
        // vertical screen, so these two reads depend on their order.
        PhoneHost.launch(shadowOf(app).getNextStartedActivity());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VerticalActivity.class.getName(), next.getComponent().getClassName());
        vertical = Robolectric.buildActivity(VerticalActivity.class, next).setup().get();
        room = vertical.findViewById(R.id.vertical_head_box_text3);
        // The screen turns VoIP on and waits for the registration before it builds itself.
        waitForRegistration("Room 201 (3)");
        RipPortTest.clearStarted(app);
    }

    /** Waits, while VoIP registers, until the room line reads as given. */
    private void waitForRegistration(String roomLine) {
        // Fails the test if the room line never reaches the given text, rather than leaving a
        // half-built screen to later assertions.
        assertTrue(RipPortTest.waitStartingServices(app, () -> room.getText().toString().equals(roomLine)));
    }

    /**
     * Clicks a dial button and returns the phoneNumber extra of the MainActivity intent it starts.
     * For the reception button this is {"101", "77101"}: the extension, and the extension with 77
     * in front.
     */
    private String[] dialled(View button) {
        button.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
        return call.getStringArrayExtra("phoneNumber");
    }

    @Test
    public void roomHeaderButtonsOwnExtensionAndEventBanner() {
        assertEquals("Welcome to Hotel Miramar", ((TextView) vertical.findViewById(R.id.vertical_head_box_text2)).getText().toString());
        View template = vertical.findViewById(R.id.vertical_t07);
        View reception = template.findViewById(R.id.vertical_button11_layout);
        assertEquals("Reception", ((TextView) reception.findViewById(R.id.vertical_extension_tv)).getText().toString());
        assertArrayEquals(new String[] {"101", "77101"}, dialled(reception.findViewById(R.id.vertical_extension_ib)));

        View own = template.findViewById(R.id.vertical_custom_extension_layout);
        EditText field = own.findViewById(R.id.vertical_extension_tv);
        // A typed extension dials the same way, giving 205 and 77205, and the field is emptied
        // after the call.
        field.setText("205");
        assertArrayEquals(new String[] {"205", "77205"}, dialled(own.findViewById(R.id.vertical_extension_ib)));
        assertEquals("", field.getText().toString());

        ImageView banner = vertical.findViewById(R.id.vertical_banner_iv);
        // The banner drawable arrives after the screen is built. Each poll idles the main looper
        // for 250 ms so posted work can run, until a drawable is set.
        assertTrue(PhoneHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return banner.getDrawable() != null;
        }));
        banner.performClick();
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, event.getAction());
        // The event link carries the country code 34 in front of the verified number 600000007.
        assertEquals("https://api.example:42089/v13/event?number=34600000007", event.getDataString());
    }

    @Test
    public void optionsDialogDisablesEnablesAndResets() {
        // Tapping the welcome line opens the options dialog, which shows the stored room
        // extension.
        vertical.findViewById(R.id.vertical_head_box_text2).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Room extension: 2013", ((TextView) options.findViewById(R.id.hotel_options_text)).getText().toString());
        // With no roaming user stored, the dialog still opens and says so.
        String user = prefs.getRipDialerRoamingUser();
        prefs.setRipDialerRoamingUser("");
        // Toggling while enabled clears both the enabled and VoIP-mode flags and shows the
        // disabled texts in the header. It also starts an intent whose stop extra is true.
        options.findViewById(R.id.hotel_options_toggle_enabled).performClick();
        assertFalse(prefs.getRipDialerEnabled());
        assertFalse(prefs.getRipDialerVoipMode());
        assertEquals(vertical.getString(R.string.app_disabled), ((TextView) vertical.findViewById(R.id.vertical_head_box_text2)).getText().toString());
        assertEquals(vertical.getString(R.string.tap_for_options), room.getText().toString());
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertTrue(stop.getBooleanExtra("stop", false));

        vertical.findViewById(R.id.vertical_head_box_text2).performClick();
        options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Room extension: Not set", ((TextView) options.findViewById(R.id.hotel_options_text)).getText().toString());
        // The user is restored before toggling back on, so that registration can finish and the
        // room line returns to "Room 201 (3)".
        prefs.setRipDialerRoamingUser(user);
        options.findViewById(R.id.hotel_options_toggle_enabled).performClick();
        waitForRegistration("Room 201 (3)");
        assertTrue(prefs.getRipDialerEnabled());

        vertical.findViewById(R.id.vertical_head_box_text2).performClick();
        // After the reset is confirmed, the original number is empty, the wizard is started with
        // reset=true, and the vertical screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hotel_options_reset).performClick();
        RipPortTest.clickYes();
        assertEquals("", prefs.getOriginalNumber());
        Intent wizard = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("reset", false));
        assertTrue(vertical.isFinishing());
    }
}
