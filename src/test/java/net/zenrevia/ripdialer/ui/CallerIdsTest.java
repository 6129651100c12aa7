/*
 * Drives the caller-ID screen of MainActivity against the stub server. setUp verifies a number,
 * sets two preferences, starts the activity and opens the screen by clicking its settings row.
 * Each test works the screen's views and then polls with PhoneHost.waitFor until three things
 * agree: the server account's callerIds, the ListView and its adapter, and the local
 * CallerIdCacheRepository. addCallerId carries out the two-step add: it submits a number, reads
 * the SMS code from the server's log, and verifies that code. The server, the account and the list
 * are shared across the helpers and refreshed in each setUp.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 7: the caller-ID screen (list, add by code, rename, default, delete) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdsTest {
    private Application app;
    private StubServer server;
    private StubServer.Account account;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This is taken once in setUp, and every row lookup goes through it.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        LocalUserPreferences prefs = PhoneHost.verifiedNumber(server, "600000001");
        // This is the stub server's record for the phone's IMSI; its callerIds list is what the
        // tests compare against.
        account = server.account(PhoneHost.IMSI);
        // Both flags are stored before the activity is built.
        prefs.setRipDialerCustomBrandingRetrieved(true);
        prefs.setRipDialerBizMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The wait lets the activity's start-up work run before the first click.
        PhoneHost.settle(100);
        activity.findViewById(R.id.replicall_layout).performClick();
        // The screen opens after the click and not at once, so the test polls until its list
        // exists.
        PhoneHost.waitFor(() -> activity.findViewById(R.id.edit_callerid_list) != null);
        list = (ListView) activity.findViewById(R.id.edit_callerid_list);
    }

    @After
    public void tearDown() {
        controller.close();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Requests a code for 34 + number and checks it with the code from the server's log. */
    private void addCallerId(String number) {
        type(R.id.caller_id_country_code_text, "34");
        type(R.id.caller_id_number_text, number);
        activity.findViewById(R.id.submit_button).performClick();
        // The SMS step appears only when the code request went through, so the test waits for it
        // before reading the server's log.
        assertTrue(PhoneHost.waitFor(() -> activity.findViewById(R.id.page4_smscode_layout).getVisibility() == View.VISIBLE));
        // The server logs codes by the number with "34" in front; the first one sent is used.
        type(R.id.verification_code_text, server.smsCodes("34" + number).get(0));
        // The row count is taken before verifying, so the wait can expect exactly one more. Child
        // views are checked as well as the adapter, because row(i) needs the new row laid out.
        int rows = list.getAdapter().getCount();
        activity.findViewById(R.id.verify_button).performClick();
        assertTrue(PhoneHost.waitFor(() -> list.getAdapter().getCount() == rows + 1 && list.getChildCount() == rows + 1));
    }

    private View row(int i) {
        // getChildAt gives a laid-out child, so i matches the adapter position only while the list
        // is unscrolled and all rows are on screen.
        return list.getChildAt(i);
    }

    private String rowName(int i) {
        return ((TextView) row(i).findViewById(R.id.callerid_name)).getText().toString();
    }

    private void confirm() {
        // The latest alert is the delete confirmation that the caller just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText, or null when there is
     * none, so the rename field can be found without an id.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addRenameSetDefaultAndDeleteACallerId() {
        assertEquals(0, list.getAdapter().getCount());

        addCallerId("611111111");
        assertEquals("+34611111111", rowName(0));
        // The name shows a leading "+", but the number row shows the digits without it.
        assertEquals("34611111111", ((TextView) row(0).findViewById(R.id.callerid_number)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.page4_smscode_layout).getVisibility());
        assertEquals(1, account.callerIds.size());
        // The cache holds one entry more than the server's list: 2 here with one caller ID, and 1
        // after the delete below.
        assertEquals(2, new CallerIdCacheRepository(app).getAll().size());

        row(0).findViewById(R.id.edit_button).performClick();
        PhoneHost.settle(50);
        EditCallerIdDialogFragment edit = (EditCallerIdDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_caller_id_fragment");
        AlertDialog editDialog = (AlertDialog) edit.getDialog();
        // The first EditText in the dialog's window is the rename field.
        findEdit(editDialog.getWindow().getDecorView()).setText("Office");
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PhoneHost.waitFor(() -> "Office".equals(account.callerIds.get(0).name) && rowName(0).equals("Office")));

        row(0).findViewById(R.id.default_check_box).performClick();
        assertTrue(PhoneHost.waitFor(() -> account.callerIds.get(0).isDefault));
        // Index 1 is the added caller ID, because index 0 is the cached entry that stays after the
        // delete.
        assertTrue(PhoneHost.waitFor(() -> new CallerIdCacheRepository(app).getAll().get(1).getDefault()));

        row(0).findViewById(R.id.delete_button).performClick();
        confirm();
        assertTrue(PhoneHost.waitFor(() -> account.callerIds.isEmpty() && list.getAdapter().getCount() == 0));
        assertEquals(1, new CallerIdCacheRepository(app).getAll().size());
    }

    @Test
    public void badInputAndAWrongCodeAddNothing() {
        // With only "6" and no country code typed, the app shows the invalid-input alert and never
        // reaches the SMS step.
        type(R.id.caller_id_number_text, "6");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(app.getString(R.string.invalid_country_code_and_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.page4_smscode_layout).getVisibility());

        // A full number this time, so the code request goes through and the SMS step shows.
        type(R.id.caller_id_number_text, "622222222");
        activity.findViewById(R.id.submit_button).performClick();
        assertTrue(PhoneHost.waitFor(() -> activity.findViewById(R.id.page4_smscode_layout).getVisibility() == View.VISIBLE));
        String code = server.smsCodes("34622222222").get(0);
        // Picks "10001" when the logged code is "10000", otherwise "10000", so the typed code
        // always differs from the real one.
        type(R.id.verification_code_text, code.equals("10000") ? "10001" : "10000");
        activity.findViewById(R.id.verify_button).performClick();
        // the check's progress dialog, then the list refresh's one
        Dialog check = ShadowDialog.getLatestDialog();
        // The test waits until a dialog newer than the check's progress dialog has shown and
        // closed, so the refresh is over before anything is asserted.
        assertTrue(PhoneHost.waitFor(() -> ShadowDialog.getLatestDialog() != check && !ShadowDialog.getLatestDialog().isShowing()));
        // After a wrong code the SMS step stays open for another try.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page4_smscode_layout).getVisibility());
        assertTrue(account.callerIds.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void uncheckingTheDefaultClearsItOnTheServer() {
        addCallerId("633333333");
        addCallerId("644444444");
        // Row 1 is the second caller ID added, matching account.callerIds index 1.
        row(1).findViewById(R.id.default_check_box).performClick();
        // Making the second one the default leaves the first without it on the server.
        assertTrue(PhoneHost.waitFor(() -> account.callerIds.get(1).isDefault && !account.callerIds.get(0).isDefault));

        row(1).findViewById(R.id.default_check_box).performClick();
        assertTrue(PhoneHost.waitFor(() -> !account.callerIds.get(1).isDefault));
        // In the cache the second added ID sits at index 2, behind the entry that is always there
        // and the first added one.
        assertTrue(PhoneHost.waitFor(() -> !new CallerIdCacheRepository(app).getAll().get(2).getDefault()));
    }

    @Test
    public void aScreenLeftStopsListeningForCallerIdChanges() {
        // The test counts the listeners while the screen is open, then leaves and reopens the
        // screen. An equal count afterwards means the screen that was left stopped listening,
        // instead of adding a second listener.
        int listening = PhoneHost.subscribers("caller_ids_changed");
        activity.onBackPressed();
        PhoneHost.settle(50);
        activity.findViewById(R.id.replicall_layout).performClick();
        assertTrue(PhoneHost.waitFor(() -> activity.findViewById(R.id.edit_callerid_list) != null));
        assertEquals(listening, PhoneHost.subscribers("caller_ids_changed"));
    }
}
