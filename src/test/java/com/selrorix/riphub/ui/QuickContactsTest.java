/*
 * Robolectric tests for RipPort's five quick-contact slots and its conference button, run on a
 * RipPortActivity that RipPortTest.openRipPort opens. A slot is chosen by its index into SLOTS,
 * and its label and image button are found inside that slot's view. edit() changes a slot through
 * a long click and an edit dialog; when VoIP mode is off it first accepts the prompt to turn it on
 * and starts the services that this asks for. dialled() clicks a button and returns the numbers
 * carried by the MainActivity intent that follows.
 */
package com.selrorix.riphub.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import com.welsalia.corraleta.protocol.ProtocolEventListener;
import com.welsalia.corraleta.protocol.netse.BinderSE;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 25: RipPort's five quick-contact slots and the conference button. */
@RunWith(RobolectricTestRunner.class)
public class QuickContactsTest {
    /**
     * Indexes 0 to 4 follow this order, which text(), button() and the array from
     * getRipHubContacts share.
     */
    private static final int[] SLOTS = {R.id.roaming_call_contact1, R.id.roaming_call_contact2, R.id.roaming_call_contact3,
            R.id.roaming_call_contact4, R.id.roaming_call_contact5};

    private Application app;
    private LocalUserPreferences prefs;
    private StubServer server;
    private RipPortActivity ripPort;

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PhoneHost.verified(server, "600000001");
        // Only the activity is kept; it stays resumed for the whole test.
        ripPort = RipPortTest.openRipPort(app, prefs).get();
    }

    private String text(int slot) {
        return ((TextView) ripPort.findViewById(SLOTS[slot]).findViewById(R.id.call_contact_text)).getText().toString();
    }

    private ImageButton button(int slot) {
        return ripPort.findViewById(SLOTS[slot]).findViewById(R.id.call_contact_image);
    }

    /** Types into the edit dialog that a long click opens (after turning VoIP on, when asked), and presses OK. */
    private void edit(View button, String name, String ext) {
        // Read before the long click, because accepting the prompt below turns VoIP on and the
        // branch needs the state from before.
        boolean voip = prefs.getRipDialerVoipMode();
        assertTrue(button.performLongClick());
        PhoneHost.settle(100);
        if (!voip) {
            assertEquals(app.getString(R.string.enable_voip_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            RipPortTest.clickYes();
            // The edit dialog appears only after the VoIP request finishes, so the wait starts
            // each queued service and looks for the extension field.
            assertTrue(RipPortTest.waitStartingServices(app, () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contact_extension) != null));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null name leaves the name field untouched; the conference edit passes null.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.contact_name)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.contact_extension)).setText(ext);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.settle(100);
    }

    private String[] dialled(View button) {
        button.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
        // The tests expect the extension twice in this array, as in {"102", "102"}.
        return call.getStringArrayExtra("phoneNumber");
    }

    @Test
    public void slotsFromTheServerAndTheUserCallTheirExtensions() {
        // The first three slots come filled from the server; slots 3 and 4 start as "Not set".
        assertEquals("Reception", text(0));
        assertEquals("Restaurant", text(1));
        assertEquals("Room service", text(2));
        assertEquals("Not set", text(3));
        assertEquals("Not set", text(4));

        edit(button(3), "Desk", "102");
        // A saved slot shows "extension - name", and the stored contact holds the extension as the
        // int 102.
        assertTrue(PhoneHost.waitFor(() -> text(3).equals("102 - Desk")));
        assertEquals(app.getString(R.string.update_contact_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(102, prefs.getRipHubContacts()[3].getExt());
        assertArrayEquals(new String[] {"102", "102"}, dialled(button(3)));
        assertArrayEquals(new String[] {"101", "101"}, dialled(button(0)));

        View conference = ripPort.findViewById(R.id.roaming_call_conference_button);
        // The conference button is edited through the same dialog flow; VoIP is already on, so no
        // prompt appears.
        edit(conference, null, "77101");
        assertEquals(77101, prefs.getRipHubConference());
        assertArrayEquals(new String[] {"77101", "77101"}, dialled(conference));
    }

    @Test
    public void unknownExtensionIsRefusedServerSlotsAreFixedAndPresenceIsPolled() throws Exception {
        // Extension 555 has no account at the PBX, so the update fails: a failure toast, the label
        // stays "Not set" and the stored extension stays 0.
        edit(button(4), "Nobody", "555");
        assertTrue(PhoneHost.waitFor(() -> app.getString(R.string.update_contact_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Not set", text(4));
        assertEquals(0, prefs.getRipHubContacts()[4].getExt());
        // A false return means the server-filled slot takes no long click, so it cannot be edited.
        assertFalse(button(0).performLongClick());

        // A user's slot shows whether its extension is registered at the PBX.
        server.pbx.addAccount("102", "pw");
        // A second client registers extension 102 with the PBX; its listener is a dynamic proxy
        // that returns null for every callback, since none of its events matter here.
        BinderSE desk = new BinderSE("127.0.0.1", BinderSE.IAX2SOC, null);
        ProtocolEventListener ignoring = (ProtocolEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProtocolEventListener.class}, (proxy, method, args) -> null);
        desk.register("102", "pw", ignoring, false);
        edit(button(3), "Desk", "102");
        // The icon turns to rh_contact_available once the presence poll sees 102 registered.
        assertTrue(PhoneHost.waitFor(() -> shadowOf(button(3).getDrawable()).getCreatedFromResId() == R.drawable.rh_contact_available));
        // Stopping the second client ends its registration with the PBX.
        desk.stop();
    }
}
