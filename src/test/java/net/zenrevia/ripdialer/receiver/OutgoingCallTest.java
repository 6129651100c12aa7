/*
 * Tests how the app's NEW_OUTGOING_CALL receiver decides whether a dialled number goes out
 * unchanged or is held back for one of the app's screens. verifiedPhone prepares a server account
 * with a verified SIM, matching preferences and cleared CallHelper statics. dial sends the ordered
 * broadcast with the number as its initial result data and reads back what remains once every
 * receiver has run. opened pops the next started activity, so each held-back call is checked
 * against the one screen it opened. AutoDialTest and CallOptionsTest reuse verifiedPhone and dial.
 */
package net.zenrevia.ripdialer.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Collections;

import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.ui.AutoDialActivity;
import net.zenrevia.ripdialer.ui.CallOptionsActivity;
import net.zenrevia.ripdialer.ui.GSMDestinationActivity;
import net.zenrevia.ripdialer.ui.NotEnoughCreditActivity;
import net.zenrevia.ripdialer.ui.RoamingNotGreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.phone.ContactsProviderStub;
import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 12: the phone's dialer places a call and the app's NEW_OUTGOING_CALL receiver routes it. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private Application app;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // verifiedPhone looks up the application itself, so it can run before the app field is
        // set.
        verifiedPhone("34");
        app = RuntimeEnvironment.getApplication();
        prefs = new LocalUserPreferences(app);
    }

    /** The phone with a SIM verified on the server for +{countryCode} 600000001, and the app's matching settings. */
    public static StubServer verifiedPhone(String countryCode) throws Exception {
        // The server is created first so that the SIM can be verified on it before the matching
        // preferences are written.
        StubServer server = PhoneHost.setUp();
        server.verifySim(PhoneHost.IMSI, countryCode, "600000001");
        LocalUserPreferences prefs = new LocalUserPreferences(RuntimeEnvironment.getApplication());
        prefs.setDoneEnforcedReset(true);
        prefs.setCountryCode(countryCode);
        // Country code "34" stores country ID "195" and any other code stores "73", so
        // verifiedPhone("33") stores "73".
        prefs.setCountryID(countryCode.equals("34") ? "195" : "73");
        prefs.setOriginalNumber("600000001");
        // These CallHelper fields are static and keep their values from one call to the next.
        // Clearing them here stops an earlier bypass flag or access number from letting a call
        // through.
        CallHelper.isBypass = false;
        CallHelper.lastAccessNumber = null;
        return server;
    }

    /** Sends the ordered broadcast as the phone does; returns the number the phone then dials (null: held back). */
    public static String dial(Application app, String number) {
        // The sentinel is neither a number nor null, so a final receiver that never ran does not
        // look like a call that was held back.
        final String[] dialled = {"not delivered"};
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The arguments are: no receiver permission, this receiver as the final result receiver,
        // the default scheduler, RESULT_OK as the initial code and the number as the initial
        // result data. The final receiver runs after the app's receiver. If the app's receiver
        // cleared the result data, it reads null.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // getResultData is the number the phone would go on to dial, as left by the
                // earlier receivers.
                dialled[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // The broadcast is only delivered when the main looper runs. Without this idle step the
        // method would return the sentinel.
        shadowOf(Looper.getMainLooper()).idle();
        return dialled[0];
    }

    /** The screen the app opened for a held-back call, or "" when it opened none. */
    private String opened() {
        // getNextStartedActivity removes the intent it returns. Each call therefore checks exactly
        // one started screen, and an empty queue gives "".
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? "" : next.getComponent().getClassName();
    }

    @Test
    public void dialledNumberIsHeldBackAndCallOptionsOpen() {
        assertNull(dial(app, "612 345 678"));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CallOptionsActivity.class.getName(), next.getComponent().getClassName());
        // The screen receives the number twice: as dialled, and with the spaces removed ("612 345
        // 678" becomes "612345678").
        assertArrayEquals(new String[] {"612 345 678", "612345678"}, next.getStringArrayExtra(CallHelper.PHONENUMBER));
    }

    @Test
    public void routingBranches() {
        CallerIdListsRepository lists = new CallerIdListsRepository(app);
        // addContact returns the new contact's key, and that key is what goes onto the white list.
        lists.insertInOrUpdateWhiteList(ContactsProviderStub.addContact(app, "Ann White", "611111111", Phone.TYPE_MOBILE));
        String family = ContactsProviderStub.addGroup(app, "Family");
        ContactsProviderStub.addContact(app, "Bob Grey", "622222222", Phone.TYPE_MOBILE, "Family");
        // Bob is not listed himself. His number passes only because his Family group is on the
        // group grey list.
        lists.insertInOrUpdateGroupGreyList(family);

        // let through: white list, grey group, the app's own bypass call (once), its access-number call
        assertEquals("611111111", dial(app, "611111111"));
        assertEquals("622222222", dial(app, "622222222"));
        // Neither of the two let-through calls above started a screen.
        assertEquals("", opened());
        CallHelper.isBypass = true;
        // With the bypass flag set, the first call goes out unchanged. Dialling the same number
        // again is held back and opens call options, so the flag covers only one call.
        assertEquals("633333333", dial(app, "633333333"));
        assertNull(dial(app, "633333333"));
        assertEquals(CallOptionsActivity.class.getName(), opened());
        // A number equal to CallHelper.lastAccessNumber is passed through unchanged.
        CallHelper.lastAccessNumber = "34910000100";
        assertEquals("34910000100", dial(app, "34910000100"));
        assertEquals("", opened());
        // With the dialer disabled, an unlisted number goes out untouched. The dialer is turned
        // back on before the held-back cases.
        prefs.setRipDialerEnabled(false);
        assertEquals("644444444", dial(app, "644444444"));
        assertEquals("", opened());
        prefs.setRipDialerEnabled(true);

        // held back: the fitting screen, in the receiver's order of precedence
        new CallerIdCacheRepository(app).replaceAll(Collections.singletonList(new DialerCallerId(7, "Office", "34910000777", false)));
        // Cid is put on the blue list under caller ID 7, which the cache line above created as
        // "Office". Dan is put under -1.
        lists.insertInOrUpdateBlueList(7, ContactsProviderStub.addContact(app, "Cid Blue", "655555555", Phone.TYPE_MOBILE));
        lists.insertInOrUpdateBlueList(-1, ContactsProviderStub.addContact(app, "Dan Hidden", "666666666", Phone.TYPE_MOBILE));
        assertNull(dial(app, "655555555"));
        Intent blue = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoDialActivity.class.getName(), blue.getComponent().getClassName());
        // A blue-listed contact goes to AutoDialActivity carrying the caller ID stored for it in
        // the blue list.
        assertEquals(7, blue.getIntExtra(CallHelper.CALLERID, 0));
        assertNull(dial(app, "666666666"));
        assertEquals(-1, shadowOf(app).getNextStartedActivity().getIntExtra(CallHelper.CALLERID, 0));
        // The preferences set from here on accumulate. Each later case therefore shows which
        // setting wins over those already set.
        prefs.setRipDialerAutoDial(true);
        assertNull(dial(app, "644444444"));
        Intent auto = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoDialActivity.class.getName(), auto.getComponent().getClassName());
        // With auto dial on, an unlisted number also goes to AutoDialActivity, using caller ID -1.
        assertEquals(-1, auto.getIntExtra(CallHelper.CALLERID, 0));
        prefs.setRipDialerVoipMode(true);
        assertNull(dial(app, "644444444"));
        // VoIP mode wins over auto dial and opens GSMDestinationActivity.
        assertEquals(GSMDestinationActivity.class.getName(), opened());
        assertNull(dial(app, "655555555"));
        // VoIP mode also wins over a blue-list entry.
        assertEquals(GSMDestinationActivity.class.getName(), opened());
        prefs.setRipDialerRoamingMode(true);
        assertNull(dial(app, "644444444"));
        // Roaming mode, while RIPHub is not green, wins over VoIP mode.
        assertEquals(RoamingNotGreenActivity.class.getName(), opened());
        prefs.setRipHubGreen(true);
        assertNull(dial(app, "644444444"));
        // Once RIPHub is green, the same roaming call goes to AutoDialActivity.
        assertEquals(AutoDialActivity.class.getName(), opened());
        // The can-call setting is stored as a string. "false" wins over every setting tested above
        // and opens NotEnoughCreditActivity.
        prefs.setRipDialerCanCall("false");
        assertNull(dial(app, "644444444"));
        assertEquals(NotEnoughCreditActivity.class.getName(), opened());
    }
}
