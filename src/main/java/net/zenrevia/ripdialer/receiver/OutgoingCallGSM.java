package net.zenrevia.ripdialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.PhoneContactsRepository;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.data.model.DialerContact;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;
import net.zenrevia.ripdialer.ui.AutoDialActivity;
import net.zenrevia.ripdialer.ui.CallOptionsActivity;
import net.zenrevia.ripdialer.ui.GSMDestinationActivity;
import net.zenrevia.ripdialer.ui.NotEnoughCreditActivity;
import net.zenrevia.ripdialer.ui.RoamingNotGreenActivity;

/**
 * Outgoing GSM calls. Registered for NEW_OUTGOING_CALL, it lets the app's own calls, every call
 * while the dialer is disabled, and white-listed or grey-group contacts through; any other call
 * is held back and the fitting screen opens with the "phoneNumber" {ORIGINAL, NORMALIZED} extra;
 * a contact with a blue-list caller ID (-1: hide the number) goes to auto dial with that caller ID.
 * Constructed with a destination, it places a plain GSM call that the interception lets through.
 */
public class OutgoingCallGSM extends BroadcastReceiver {

    public OutgoingCallGSM() {
    }

    /**
     * Sets isBypass before starting the call, so the NEW_OUTGOING_CALL broadcast for this call
     * finds the flag, lets the call through and clears it.
     */
    public OutgoingCallGSM(Context context, String[] destination) {
        CallHelper.isBypass = true;
        Intent callIntent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + destination[PhoneNumberHelper.NORMALIZED]));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // the app's own calls: a bypass call (flag reset here) or the access-number call
        if (CallHelper.isBypass) {
            CallHelper.isBypass = false;
            return;
        }
        // The app dials the access number itself, so a call to it must pass untouched.
        if (number.equals(CallHelper.lastAccessNumber)) {
            return;
        }

        // Checked after the bypass flag so that a bypass call still clears the flag while the
        // dialer is disabled. Otherwise the next intercepted call would pass.
        LocalUserPreferences prefs = new LocalUserPreferences(context);
        if (!prefs.getRipDialerEnabled()) {
            return;
        }

        // white list ("always bypass") and contacts of grey-listed groups
        DialerContact contact = new PhoneContactsRepository(context).getByNumber(number);
        CallerIdListsRepository lists = new CallerIdListsRepository(context);
        if (contact != null && lists.contactIsInWhiteList(contact.getKey())) {
            return;
        }
        // Looked up before the call is cancelled, but used only if none of the earlier branches
        // below matches.
        DialerCallerId blueListCallerId = contact == null ? null : lists.getByContactKeyFromBlueList(contact.getKey());

        // hold the call back and let the user choose
        setResultData(null);

        // The order decides the screen. No credit beats everything, then roaming without a green
        // hub, then VoIP mode outside roaming. Only after those come the blue list, auto dial, and
        // the options screen.
        Intent activityIntent;
        if (prefs.getRipDialerCanCall().equals("false")) {
            activityIntent = new Intent(context, NotEnoughCreditActivity.class);
        } else if (prefs.getRipDialerRoamingMode() && !prefs.isRipHubGreen()) {
            activityIntent = new Intent(context, RoamingNotGreenActivity.class);
        } else if (prefs.getRipDialerVoipMode() && !prefs.getRipDialerRoamingMode()) {
            activityIntent = new Intent(context, GSMDestinationActivity.class);
        } else if (blueListCallerId != null) {
            activityIntent = new Intent(context, AutoDialActivity.class);
            activityIntent.putExtra(CallHelper.CALLERID, blueListCallerId.getId());
        } else if (prefs.getRipDialerAutoDial()) {
            activityIntent = new Intent(context, AutoDialActivity.class);
            activityIntent.putExtra(CallHelper.CALLERID, -1);
        } else {
            activityIntent = new Intent(context, CallOptionsActivity.class);
        }
        // Index 0 holds the number as dialed, index 1 its normalized form.
        activityIntent.putExtra(CallHelper.PHONENUMBER, new String[]{number, PhoneNumberHelper.normalize(number)});
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
    }
}
