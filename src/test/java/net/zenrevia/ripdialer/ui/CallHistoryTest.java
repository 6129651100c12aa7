/*
 * Tests the call-history list that MainActivity shows when opened from RipPort's call-list button.
 * setUp writes the app's preferences but does not verify the SIM. The first test verifies it and
 * places calls, so the list loads. The second leaves it unverified, so the list is refused. Every
 * screen built here is kept in screens and closed in tearDown. openFromRipPort always stores
 * RipPort at index 0 and MainActivity at index 1.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorix.riphub.ui.RipPortActivity;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallRequest;
import net.zenrevia.ripdialer.client.DialerApiClient;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 11: the call history, opened from RipPort's call-list button. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private Application app;
    private StubServer server;
    /**
     * The controllers are kept so that tearDown can close them and a test can recreate the
     * MainActivity at index 1.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        LocalUserPreferences prefs = new LocalUserPreferences(app);
        prefs.setCountryCode("34");
        prefs.setOriginalNumber("600000001");
        prefs.setRipDialerCustomBrandingRetrieved(true);
        prefs.setIsMivmo(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
    }

    /** Places a call through the server as the app's dialer does. */
    private void call(String destination) {
        // The arguments are country code "34", country ID "195", the SIM's number, the IMSI, the
        // destination and caller ID 0. They match what setUp stored.
        new DialerApiClient().execute(new CallRequest("34", "195", "600000001", PhoneHost.IMSI, destination, 0));
    }

    /** Presses RipPort's call-list button and starts what it asks for. */
    private MainActivity openFromRipPort() {
        screens.add(Robolectric.buildActivity(RipPortActivity.class).setup());
        // The intent that RipPort's button starts is checked to open MainActivity, then used to
        // build it.
        screens.get(0).get().findViewById(R.id.calllist_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(MainActivity.class, next).setup());
        return (MainActivity) screens.get(1).get();
    }

    /**
     * Depth-first collection of every TextView's text, Buttons included, in child order. Views
     * that are neither a TextView nor a ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void callListShowsTheServersCallsNewestFirstWithADetailDialogEach() {
        server.verifySim(PhoneHost.IMSI, "34", "600000001");
        call("34911111111");
        call("442071111111");
        call("34933333333");

        MainActivity activity = openFromRipPort();
        // Four children are one header row plus the three calls placed above.
        assertTrue(PhoneHost.waitFor(() -> activity.findViewById(R.id.call_list) != null
                && ((ListView) activity.findViewById(R.id.call_list)).getChildCount() == 4));
        ListView list = (ListView) activity.findViewById(R.id.call_list);
        assertEquals(List.of(app.getString(R.string.call_list_start_time), app.getString(R.string.call_list_destination),
                app.getString(R.string.call_list_cost)), texts(list.getChildAt(0)));
        // The list is newest first, so row 1 is the last call placed. Only the first 16 characters
        // of its date are shown.
        assertEquals(List.of(server.calls.get(2).date.substring(0, 16), "34933333333", "0.05"), texts(list.getChildAt(1)));
        assertEquals(List.of(server.calls.get(1).date.substring(0, 16), "442071111111", "0.07"), texts(list.getChildAt(2)));

        for (int row = 1; row <= 3; row++) {
            // Row r shows the call at index 3 - r: row 1 is index 2 and row 3 is index 0.
            StubServer.Call call = server.calls.get(3 - row);
            list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
            PhoneHost.settle(50);
            // The detail dialog is found through its fragment tag "tag".
            CallDetailFragment detail = (CallDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
            List<String> shown = texts(detail.getDialog().getWindow().getDecorView());
            // The dialog shows the full date, a duration of 00:01:00, the destination and the cost
            // at four decimals, so 0.05 is shown as "0.0500".
            assertTrue(shown.toString(), shown.containsAll(List.of(call.date, "00:01:00", call.destination, call.cost.setScale(4).toString())));
            detail.dismiss();
            PhoneHost.settle(50);
        }

        // the open detail dialog survives a rotation
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        PhoneHost.settle(50);
        // After recreate the controller holds a new MainActivity, so the fragment is looked up
        // again on that instance.
        screens.get(1).recreate();
        PhoneHost.settle(50);
        CallDetailFragment detail = (CallDetailFragment) ((MainActivity) screens.get(1).get()).getSupportFragmentManager().findFragmentByTag("tag");
        assertTrue(texts(detail.getDialog().getWindow().getDecorView()).contains("34933333333"));
    }

    @Test
    public void aRefusedCallListIsReportedAndClosesTheScreen() {
        // The SIM was never verified in this test, so the server refuses the list. The screen
        // shows error_calllist and finishes.
        MainActivity activity = openFromRipPort();

        assertTrue(PhoneHost.waitFor(() -> activity.isFinishing()));
        assertEquals(app.getString(R.string.error_calllist), ShadowToast.getTextOfLatestToast());
    }
}
