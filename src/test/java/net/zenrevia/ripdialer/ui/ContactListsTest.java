/*
 * Checks three list screens reached from MainActivity's settings: the white list of contacts, the
 * group list of contact groups, and the per-caller-ID blue list. setUp adds the contacts Ana
 * (Family), Bob and Cid (Work) to the stubbed contacts provider, caches the caller IDs 7 "Office"
 * and 8 "Shop", and starts the activity. Tests open a screen with open(), add contacts by
 * answering its picker with pick(), find rows by their shown text through rows(), row() and
 * check(), and confirm what was stored by reading the dialer's SQLite tables directly. pick()
 * takes the next activity started for a result, so it must follow the click that started the
 * picker.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.DialerDbHelper;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.phone.ContactsProviderStub;
import stub.server.StubServer;
import stub.start.PhoneHost;

/** Jobs 8-10: the white list, the group grey list and the blue list screens of the dialer settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every row of the lists
public class ContactListsTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * These hold the lookup keys returned by addContact; both pick() and the stored contact_key
     * values use them.
     */
    private String ana, bob, cid;

    @Before
    public void setUp() throws Exception {
        StubServer server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        LocalUserPreferences prefs = PhoneHost.verifiedNumber(server, "600000001");
        prefs.setRipDialerCustomBrandingRetrieved(true);
        prefs.setRipDialerBizMode(true);
        ana = ContactsProviderStub.addContact(app, "Ana", "611000001", Phone.TYPE_MOBILE, "Family");
        bob = ContactsProviderStub.addContact(app, "Bob", "611000002", Phone.TYPE_MOBILE, "Work");
        cid = ContactsProviderStub.addContact(app, "Cid", "611000003", Phone.TYPE_MOBILE, "Work");
        cacheCallerIds();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        PhoneHost.settle(100);
    }

    @After
    public void tearDown() {
        controller.close();
    }

    private void cacheCallerIds() {
        // The ids 7 and 8 are what the blue_list table stores in id_caller_id for Office and Shop.
        new CallerIdCacheRepository(app).replaceAll(new ArrayList<>(Arrays.asList(
                new DialerCallerId(7, "Office", "34911000007", false),
                new DialerCallerId(8, "Shop", "34911000008", false))));
    }

    /** Clicks a settings row and waits for the screen it opens. */
    private ViewGroup open(int row, int list) {
        activity.findViewById(row).performClick();
        assertTrue(PhoneHost.waitFor(() -> activity.findViewById(list) != null));
        return (ViewGroup) activity.findViewById(list);
    }

    /** Answers the contact picker that the screen started, as the phone's picker would. */
    private void pick(String lookupKey) {
        // The screen must have started a standard contact pick on Contacts.CONTENT_URI. The reply
        // is the contact URI resolved from the lookup key, which is what the phone's picker
        // returns.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        Uri contact = ContactsContract.Contacts.lookupContact(app.getContentResolver(),
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
        // Delivering the result runs the screen's activity-result handling, and the settle lets
        // its storage and refresh finish.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        PhoneHost.settle(50);
    }

    /**
     * Row kinds differ in which text view they hold: a white-list check box, a group check box, a
     * blue-list contact name, or a caller-ID heading. The first id found wins.
     */
    private static final int[] ROW_TEXTS = {R.id.contact_check_box, R.id.grey_group_check_box, R.id.contact_name, R.id.template_box_title};

    /** A row's text view: its check box, or the name of its contact or caller ID. */
    private static TextView text(View row) {
        for (int id : ROW_TEXTS) {
            if (row.findViewById(id) != null) {
                return (TextView) row.findViewById(id);
            }
        }
        // A row holding none of these gives null, and rows() would then fail on it.
        return null;
    }

    /** The texts of the list's rows as shown. */
    private static List<String> rows(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, which is why the tall screen qualifier on the class
        // keeps every row present.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static View row(ViewGroup list, String text) {
        // An unknown text gives index -1, and getChildAt returns null for it.
        return list.getChildAt(rows(list).indexOf(text));
    }

    private static CheckBox check(ViewGroup list, String text) {
        // In the white list and group list the check box itself carries the row's text.
        return (CheckBox) text(row(list, text));
    }

    private void confirm() {
        // The latest alert is the delete confirmation that the caller just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.settle(50);
    }

    /** The column's values in the dialer's table, sorted. */
    private List<String> table(String table, String column) {
        SQLiteDatabase db = new DialerDbHelper(app).getReadableDatabase();
        // Ordering by the column makes the result follow key order rather than insert order, so
        // comparisons are stable.
        Cursor c = db.query(table, new String[] {column}, null, null, null, null, column);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        db.close();
        return values;
    }

    private List<String> blueList() {
        SQLiteDatabase db = new DialerDbHelper(app).getReadableDatabase();
        Cursor c = db.query("blue_list", new String[] {"contact_key", "id_caller_id"}, null, null, null, null, "contact_key");
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            // Each entry reads as "key>caller id", sorted by key. For example, Bob under "Hide
            // your number" gives bob + ">-1".
            values.add(c.getString(0) + ">" + c.getInt(1));
        }
        c.close();
        db.close();
        return values;
    }

    @Test
    public void whiteListAddsPickedContactsAndDeletesTheCheckedOnes() {
        // The greylist_layout row opens the screen whose list is whitelist_list and whose adds go
        // to the white_list table.
        ViewGroup list = open(R.id.greylist_layout, R.id.whitelist_list);

        activity.findViewById(R.id.add_contact_button).performClick();
        pick(ana);
        activity.findViewById(R.id.add_contact_button).performClick();
        pick(bob);
        assertTrue(PhoneHost.waitFor(() -> rows(list).equals(Arrays.asList("Ana", "Bob"))));
        assertEquals(Arrays.asList(ana, bob), table("white_list", "contact_key"));

        // Ana is now the only checked box.
        check(list, "Ana").performClick();
        // From a mix, the first toggle clears every box, and the second toggle checks them all.
        activity.findViewById(R.id.toggle_button).performClick();
        PhoneHost.settle(50);
        assertEquals(false, check(list, "Ana").isChecked());
        assertEquals(false, check(list, "Bob").isChecked());
        activity.findViewById(R.id.toggle_button).performClick();
        PhoneHost.settle(50);
        assertEquals(true, check(list, "Ana").isChecked());
        assertEquals(true, check(list, "Bob").isChecked());

        // With all boxes checked, clicking Bob unchecks him, so the delete removes only Ana and
        // keeps Bob.
        check(list, "Bob").performClick();
        activity.findViewById(R.id.delete_contact_button).performClick();
        confirm();
        assertTrue(PhoneHost.waitFor(() -> rows(list).equals(Arrays.asList("Bob"))));
        assertEquals(Arrays.asList(bob), table("white_list", "contact_key"));
    }

    @Test
    public void groupGreyListStoresTheCheckedGroups() {
        String family = groupId("Family");
        ViewGroup list = open(R.id.group_grey_list_layout, R.id.grey_list_groups_list);
        assertTrue(PhoneHost.waitFor(() -> rows(list).equals(Arrays.asList("Family", "Work"))));

        // Checking a group stores its id at once, with no save step, and Ana, a Family member,
        // then counts as white-listed.
        check(list, "Family").performClick();
        assertEquals(Arrays.asList(family), table("group_grey_list", "group_id"));
        assertTrue(new CallerIdListsRepository(app).contactIsInWhiteList(ana));
        check(list, "Work").performClick();
        // Checking and then unchecking Work leaves only Family stored, so Bob, who is in Work, is
        // not white-listed.
        check(list, "Work").performClick();
        assertEquals(Arrays.asList(family), table("group_grey_list", "group_id"));
        assertEquals(false, new CallerIdListsRepository(app).contactIsInWhiteList(bob));

        activity.onBackPressed();
        PhoneHost.settle(50);
        // Reopening the screen rebuilds the check states from storage.
        ViewGroup again = open(R.id.group_grey_list_layout, R.id.grey_list_groups_list);
        assertTrue(PhoneHost.waitFor(() -> again.getChildCount() == 2));
        assertEquals(true, check(again, "Family").isChecked());
        assertEquals(false, check(again, "Work").isChecked());
    }

    private String groupId(String title) {
        Cursor c = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {"_id"}, "title=?", new String[] {title}, null);
        // The title must exist, since the first row is read without checking.
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    /** Clicks the add button of the caller ID's group and picks the contact. */
    private void addToBlueList(ViewGroup list, String callerId, String lookupKey) {
        // Each caller-ID heading row has its own add button, which starts the picker for that
        // caller ID.
        row(list, callerId).findViewById(R.id.template_box_button).performClick();
        pick(lookupKey);
    }

    @Test
    public void blueListAddsAndDeletesTheContactsOfEachCallerId() {
        // the row shows only when there is a caller ID besides the SIM's own number
        new CallerIdCacheRepository(app).replaceAll(new ArrayList<>());
        // Visibility follows cache changes while the activity keeps running: the row hides with an
        // empty cache and shows again once the cache is refilled.
        assertEquals(View.GONE, activity.findViewById(R.id.bluelist_layout).getVisibility());
        cacheCallerIds();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluelist_layout).getVisibility());
        ViewGroup list = open(R.id.bluelist_layout, R.id.bluelist_list);
        // Two fixed headings come first, followed by the cached caller IDs in cache order.
        assertTrue(PhoneHost.waitFor(() -> rows(list).equals(Arrays.asList("Mobile number", "Hide your number", "Office", "Shop"))));

        addToBlueList(list, "Office", ana);
        // A picked contact is listed under the heading of its caller ID.
        assertTrue(PhoneHost.waitFor(() -> rows(list).equals(Arrays.asList("Mobile number", "Hide your number", "Office", "Ana", "Shop"))));
        addToBlueList(list, "Hide your number", bob);
        assertTrue(PhoneHost.waitFor(() -> rows(list).equals(Arrays.asList("Mobile number", "Hide your number", "Bob", "Office", "Ana", "Shop"))));
        // Ana is stored under Office's id 7, and Bob under "Hide your number" as -1.
        assertEquals(Arrays.asList(ana + ">7", bob + ">-1"), blueList());

        // Deleting goes through the contact row's own button and then a confirmation.
        row(list, "Ana").findViewById(R.id.delete_button).performClick();
        confirm();
        assertTrue(PhoneHost.waitFor(() -> !rows(list).contains("Ana")));
        assertEquals(Arrays.asList(bob + ">-1"), blueList());

        // the caller IDs change while the picker is open: the contact goes to the one chosen
        row(list, "Shop").findViewById(R.id.template_box_button).performClick();
        // Home (id 5) now sits before Office and Shop, yet Cid is still stored with 8, the Shop
        // heading that was clicked.
        new CallerIdCacheRepository(app).replaceAll(new ArrayList<>(Arrays.asList(new DialerCallerId(5, "Home", "34911000005", false),
                new DialerCallerId(7, "Office", "34911000007", false), new DialerCallerId(8, "Shop", "34911000008", false))));
        pick(cid);
        assertEquals(Arrays.asList(bob + ">-1", cid + ">8"), blueList());
    }

    @Test
    public void aContactKeepsOneCallerIdAndLeavesTheOtherLists() {
        CallerIdListsRepository lists = new CallerIdListsRepository(app);
        // Ana starts out white-listed, while Bob and Cid start out blue-listed under Office.
        lists.insertInOrUpdateWhiteList(ana);
        lists.insertInOrUpdateBlueList(7, bob);
        lists.insertInOrUpdateBlueList(7, cid);
        // The listeners are counted before any list screen opens, for the final check.
        int listening = PhoneHost.subscribers("blue_list_changed") + PhoneHost.subscribers("white_list_changed");
        ViewGroup list = open(R.id.bluelist_layout, R.id.bluelist_list);
        assertTrue(PhoneHost.waitFor(() -> list.getChildCount() == 4));

        addToBlueList(list, "Shop", ana);
        // Each contact keeps a single caller ID: Bob moves from 7 to 8, Cid stays on 7, and Ana
        // also leaves the white list.
        addToBlueList(list, "Shop", bob);
        assertEquals(Arrays.asList(ana + ">8", bob + ">8", cid + ">7"), blueList());
        assertEquals(new ArrayList<String>(), table("white_list", "contact_key"));

        // a cancelled pick changes nothing; a white-listed contact leaves the blue list
        activity.onBackPressed();
        PhoneHost.settle(50);
        ViewGroup white = open(R.id.greylist_layout, R.id.whitelist_list);
        activity.findViewById(R.id.add_contact_button).performClick();
        // A cancelled pick comes back with no data and must add nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.add_contact_button).performClick();
        pick(ana);
        assertTrue(PhoneHost.waitFor(() -> rows(white).equals(Arrays.asList("Ana"))));
        // White-listing Ana takes her off the blue list, while Bob and Cid keep their ids.
        assertEquals(Arrays.asList(bob + ">8", cid + ">7"), blueList());

        // checking a grey-list group takes its contacts off the blue list
        activity.onBackPressed();
        PhoneHost.settle(50);
        ViewGroup groups = open(R.id.group_grey_list_layout, R.id.grey_list_groups_list);
        assertTrue(PhoneHost.waitFor(() -> groups.getChildCount() == 2));
        // Bob and Cid are both in Work, so checking that group empties the blue list.
        check(groups, "Work").performClick();
        assertEquals(new ArrayList<String>(), blueList());
        // the screens left stopped listening
        assertEquals(listening, PhoneHost.subscribers("blue_list_changed") + PhoneHost.subscribers("white_list_changed"));
    }

    @Test
    public void listsMatchWholeLookupKeysAndLeaveOutDeletedContacts() {
        // "_" in a lookup key is a character, not a wildcard
        CallerIdListsRepository lists = new CallerIdListsRepository(app);
        // Deleting "1i_1" leaves "1ia1" stored under 8, and white-listing "1i_2" does not make
        // "1ib2" count.
        lists.insertInOrUpdateBlueList(7, "1i_1");
        lists.insertInOrUpdateBlueList(8, "1ia1");
        lists.deleteFromBlueList("1i_1");
        assertEquals(Arrays.asList("1ia1>8"), blueList());
        lists.insertInOrUpdateWhiteList("1i_2");
        assertFalse(lists.contactIsInWhiteList("1ib2"));

        // contacts deleted from the phone are left out of both screens
        lists.insertInOrUpdateWhiteList(ana);
        lists.insertInOrUpdateBlueList(7, bob);
        // The phone's contacts are removed while the list tables still hold Ana's and Bob's keys.
        ContactsProviderStub.clear(app);
        ViewGroup white = open(R.id.greylist_layout, R.id.whitelist_list);
        // An empty list cannot be told apart from one that has not loaded yet, so a fixed settle
        // comes before the check.
        PhoneHost.settle(100);
        assertEquals(new ArrayList<String>(), rows(white));
        activity.onBackPressed();
        PhoneHost.settle(50);
        ViewGroup blue = open(R.id.bluelist_layout, R.id.bluelist_list);
        // Only the fixed headings and the caller IDs remain, and Bob's row under Office is gone.
        assertTrue(PhoneHost.waitFor(() -> rows(blue).equals(Arrays.asList("Mobile number", "Hide your number", "Office", "Shop"))));
    }
}
