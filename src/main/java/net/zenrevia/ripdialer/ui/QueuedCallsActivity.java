/*
 * Lists the calls held in the shared static list QueuedCallsReceiver.queuedCalls and opens a
 * detail dialog when a row is tapped. From the dialog the user can dial the caller, toggle the
 * call's reserved flag, or mark it handled. Toggling and marking handled each send a server
 * request through a background task; when the task finishes, the activity publishes
 * "queued_calls_changed", which its own subscriber answers by building a fresh adapter. The
 * subscription is made in onCreate and dropped in onDestroy. Dialing goes through tryMakeCall,
 * which chooses between calling an extension, first asking to enable VoIP mode, and the system
 * dialer.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorix.riphub.helper.ExtensionHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.selrorix.riphub.task.EnableVoipTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallHandledRequest;
import net.zenrevia.ripdialer.client.CallReservedRequest;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.QueuedCall;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.receiver.QueuedCallsReceiver;
import net.zenrevia.ripdialer.task.CallHandledTask;
import net.zenrevia.ripdialer.task.CallReservedTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class QueuedCallsActivity extends Activity {
    /**
     * Replaced by a new instance on every change event, so item clicks always read from whichever
     * adapter is currently attached.
     */
    private QueuedCallsAdapter mAdapter;
    /**
     * Kept so onDestroy can unsubscribe the exact instance that was registered.
     */
    private EventSubscriber mSubscriber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queued_calls);

        // The adapter keeps a reference to the shared list rather than a copy, so it shows the
        // list's contents at the time the ListView reads them.
        mAdapter = new QueuedCallsAdapter(
                QueuedCallsReceiver.queuedCalls, LayoutInflater.from(this));
        ListView listView = (ListView) findViewById(R.id.queued_call_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the index into the shared list.
                QueuedCall call = (QueuedCall) mAdapter.getItem(position);
                showDialog(call);
            }
        });

        // Any publisher of "queued_calls_changed" triggers a full adapter swap, including this
        // activity's own reserve and handled actions. It is unsubscribed in onDestroy.
        EventAggregator.getInstance().subscribe("queued_calls_changed", mSubscriber = new EventSubscriber() {

            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                // Attaching a new adapter makes the ListView read the shared list again, which
                // picks up removals and changed reserved flags.
                mAdapter = new QueuedCallsAdapter(QueuedCallsReceiver.queuedCalls, LayoutInflater.from(QueuedCallsActivity.this));
                ListView listView = (ListView) findViewById(R.id.queued_call_list);
                listView.setAdapter(mAdapter);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventAggregator.getInstance().unsubscribe("queued_calls_changed", mSubscriber);
    }

    private void showDialog(final QueuedCall call) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.queued_call_dialog, null);
        dialogBuilder.setView(dialogView);

        // The timestamp is taken as milliseconds and formatted in the device's time zone, for
        // example 5 March at 14:07 gives "05/03 14:07".
        String date = new SimpleDateFormat("dd/MM HH:mm").format(new Date(call.getTimestamp()));
        String from;
        // A null or empty name falls back to the bare number; otherwise name "Sales" and number
        // "100" give "\"Sales\" <100>".
        if (call.getFromName() == null || call.getFromName().isEmpty()) {
            from = call.getFromNumber();
        } else {
            from = String.format("\"%s\" <%s>", call.getFromName(), call.getFromNumber());
        }
        String to;
        if (call.getToName() == null || call.getToName().isEmpty()) {
            to = call.getToNumber();
        } else {
            to = String.format("\"%s\" <%s>", call.getToName(), call.getToNumber());
        }
        // Reserved calls show a lock glyph; all others show empty text.
        String reservedText = call.isReserved() ? "🔒" : "";

        TextView dateText = (TextView) dialogView.findViewById(R.id.queued_call_dialog_date);
        dateText.setText(date);
        TextView fromText = (TextView) dialogView.findViewById(R.id.queued_call_dialog_from);
        fromText.setText(from);
        TextView toText = (TextView) dialogView.findViewById(R.id.queued_call_dialog_to);
        toText.setText(to);
        TextView resText = (TextView) dialogView.findViewById(R.id.queued_call_dialog_reserved);
        resText.setText(reservedText);

        Button callButton = (Button) dialogView.findViewById(R.id.queued_call_dialog_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths dial the caller's number, not the destination; a reserved call only
                // adds a confirmation step first.
                if (call.isReserved()) {
                    confirmThenCall(call.getFromNumber());
                } else {
                    tryMakeCall(call.getFromNumber());
                }
            }
        });

        final AlertDialog alertDialog = dialogBuilder.create();

        // The IMSI and the own number (country code followed by the original number) are read once
        // when the dialog opens and shared by both server requests.
        final String imsi = new SimHelper(this).getImsi();
        final LocalUserPreferences prefs = new LocalUserPreferences(this);
        final String number = prefs.getCountryCode() + prefs.getOriginalNumber();

        Button togButton = (Button) dialogView.findViewById(R.id.queued_call_dialog_toggle);
        togButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local reserved flag is flipped only when the task finishes and the server
                // took the change, so the UI changes only after the request succeeds.
                CallReservedTask task = new CallReservedTask(
                        QueuedCallsActivity.this,
                        new TaskFinishedListener<Boolean>() {

                            public void onTaskFinished(Boolean result) {
                                if (result) {
                                    call.setReserved(!call.isReserved());
                                }
                                EventAggregator.getInstance().publish(
                                        "queued_calls_changed",
                                        QueuedCallsActivity.this,
                                        null);
                                alertDialog.dismiss();
                            }

                        });
                // The request carries the desired new state, the negation of the current flag; for
                // example, an unreserved call sends true and flips to reserved on success. On
                // failure the flag stays as it was, but the event still fires and the dialog
                // closes.
                task.execute(new CallReservedRequest(
                        imsi,
                        number,
                        call.getId(),
                        !call.isReserved()));
            }});

        Button handButton = (Button) dialogView.findViewById(R.id.queued_call_dialog_handled);
        handButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallHandledTask task = new CallHandledTask(
                        QueuedCallsActivity.this,
                        new TaskFinishedListener<Boolean>() {

                            // Once the server marked it handled, the call is removed from the
                            // shared list by object equality; the list is refreshed either way. An
                            // exception here is only printed, and the dialog stays open.
                            public void onTaskFinished(Boolean result) {
                                try {
                                    if (result) {
                                        // Removal uses QueuedCall's equals, so it finds the same
                                        // entry the dialog was opened for only if equality matches
                                        // it.
                                        QueuedCallsReceiver.queuedCalls.remove(call);
                                    }
                                    EventAggregator.getInstance().publish(
                                            "queued_calls_changed",
                                            QueuedCallsActivity.this,
                                            null);
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                // The handled value is always true; this dialog offers no way to undo it.
                task.execute(new CallHandledRequest(
                        imsi,
                        number,
                        call.getId(),
                        true));
            }});

        alertDialog.show();
    }

    /**
     * Only the positive button goes on to dial; Cancel and dismissing the dialog do nothing.
     */
    private void confirmThenCall(final String dest) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage("This call is reserved")
                .setPositiveButton("Call anyway", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tryMakeCall(dest);
                    }})
                .setNegativeButton("Cancel", null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .show();
    }

    /**
     * Rejects a destination that is neither an extension nor a valid number with a toast and
     * places no call.
     */
    private void tryMakeCall(final String dest) {
        if (!PhoneNumberHelper.isAnExtension(dest) && !PhoneNumberHelper.isValid(dest)) {
            ToastHelper.showToast(this, getString(R.string.invalid_extension_to_call));
            return;
        }

        // Pairs the number as given with its normalized form, the pair ExtensionHelper receives.
        final String[] destination = {dest, PhoneNumberHelper.normalize(dest)};

        if(PhoneNumberHelper.isAnExtension(dest)) {
            // Extensions are called directly only in VoIP mode; otherwise the user is asked, and
            // on yes EnableVoipTask runs and its completion callback places the extension call.
            if(new LocalUserPreferences(this).getRipDialerVoipMode()) {
                ExtensionHelper.callExtension(this, destination);
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.enable_voip_mode))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new EnableVoipTask(QueuedCallsActivity.this)
                                    .execute(new com.selrorix.riphub.task.TaskFinishedListener() {
                                        @Override
                                        public void onTaskFinished(Object results) {
                                            ExtensionHelper.callExtension(QueuedCallsActivity.this, destination);
                                        }
                                    });
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
                    .show();
        } else {
            // In roaming mode plain numbers also go through ExtensionHelper; otherwise the system
            // dialer places a tel: call, which on Android needs the CALL_PHONE permission.
            if(new LocalUserPreferences(this).getRipDialerRoamingMode()) {
                ExtensionHelper.callExtension(this, destination);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + dest));
                startActivity(intent);
            }
        }
    }
}
