/*
 * Builds the settings screen from four template boxes that ViewsHelper wires to click actions: a
 * confirmed full reset, a refresh of caller IDs and branding, a reset of two dialog-bypass
 * preferences, and a callback-mode toggle. onCreateView fills the shared fields (host activity,
 * SIM IMSI, preferences, root view) before any box is set up, and the click handlers read them
 * later. Caller IDs fetched by the update task reach the cache through the finished listener, not
 * through the click handler.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selrorix.riphub.helper.ViewsHelper;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallerIdsRequest;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.DialerDbHelper;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.helper.PackageHelper;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetCallerIdsTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class AppSettingsFragment extends ActionBarFragment {
    private LocalUserPreferences mLocalUserPreferences;
    private String mImsi;
    private View mView;
    /**
     * Host activity captured in onCreateView; it is the Context for every handler and is finished
     * after a reset.
     */
    private Activity mThis;

    /**
     * Receives the result of GetCallerIdsTask. A null list leaves the cached caller IDs untouched;
     * any other list replaces the whole cache.
     */
    private final TaskFinishedListener<List<DialerCallerId>> mGetCidsTaskFinishedListener
            = new TaskFinishedListener<List<DialerCallerId>>() {
        @Override
        public void onTaskFinished(List<DialerCallerId> callerIds) {
            if (callerIds != null) {
                CallerIdCacheRepository repo = new CallerIdCacheRepository(mThis);
                repo.replaceAll(callerIds);
                repo.getAll().remove(0);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.getActionBar().setTitle(R.string.settings);
        // mThis must be set first, because the IMSI lookup, the preferences and every click
        // handler below use it.
        mThis = getActivity();
        mImsi = new SimHelper(mThis).getImsi();
        mLocalUserPreferences = new LocalUserPreferences(mThis);

        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_app_settings, container, false);
        ViewsHelper.setupTemplateBoxAndButton(mView.findViewById(R.id.reset_layout),
                getString(R.string.reset), getString(R.string.reset_and_verify),
                getResources().getDrawable(R.drawable.icon_reset),
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        new AlertDialog.Builder(mThis)
                                .setTitle(getString(R.string.reset_and_verify))
                                .setMessage(getString(R.string.confirm_reset))
                                .setPositiveButton(getString(R.string.continue_term), new DialogInterface.OnClickListener() {
                                    // Order matters here: preferences and all tables except the
                                    // greylist are wiped and the database is closed before the
                                    // setup wizard is started.
                                    public void onClick(DialogInterface dialog, int which) {
                                        // perform the Continue action
                                        mLocalUserPreferences.clear();
                                        DialerDbHelper dbHelper = new DialerDbHelper(mThis);
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        dbHelper.deleteTablesExceptGreylist(db);
                                        db.close();
                                        Intent intent = new Intent(mThis, SetupWizardActivity.class);
                                        intent.putExtra("reset", true);
                                        startActivity(intent);

                                        // Kills the RIPHub package's background processes only
                                        // when that package is installed; killBackgroundProcesses
                                        // requires the KILL_BACKGROUND_PROCESSES permission.
                                        if (new PackageHelper(mThis).appInstalled("com.selrorix.riphub")) {
                                            Log.d(getString(R.string.app_name), "AppSettingsFragment: stop RIPHub since reset");
                                            ActivityManager activityManager = (ActivityManager) mThis.getSystemService(Context.ACTIVITY_SERVICE);
                                            activityManager.killBackgroundProcesses("com.selrorix.riphub");
                                        }
                                        // Finishing the host takes the settings screen off the
                                        // back stack, so the wizard stays in front.
                                        mThis.finish();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

        ViewsHelper.setupTemplateBoxAndButton(mView.findViewById(R.id.update_layout),
                getString(R.string.update_replicall_numbers),
                getString(R.string.update_replicall_and_branding_description),
                getResources().getDrawable(R.drawable.icon_update),
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The request is built from the IMSI read in onCreateView, and its result
                        // is delivered to mGetCidsTaskFinishedListener rather than handled here.
                        GetCallerIdsTask getCallerIdsTask = new GetCallerIdsTask(false, mThis, mGetCidsTaskFinishedListener);
                        getCallerIdsTask.execute(new CallerIdsRequest(mImsi));

                        // The branding-retrieved flag is cleared before MainActivity's static
                        // instance is asked to fetch branding again, so MainActivity.mThis must be
                        // non-null when this runs.
                        mLocalUserPreferences.setRipDialerCustomBrandingRetrieved(false);
                        MainActivity.mThis.retrieveCustomBranding();
                    }
                });

        ViewsHelper.setupTemplateBoxAndButton(mView.findViewById(R.id.dialog_layout),
                getString(R.string.rh_reset_dialog_button),
                getString(R.string.rh_reset_dialog_text),
                getResources().getDrawable(R.drawable.icon_dialog),
                new View.OnClickListener() {
                    @Override public void onClick(View view) {

                        // Both bypass preferences go back to false, and a centred long toast
                        // confirms the change.
                        mLocalUserPreferences.setBypassNoExtension(false);
                        mLocalUserPreferences.setBypassRoamingNotGreen(false);

                        Toast my_toast = Toast.makeText(mThis, mThis.getString(R.string.rh_reset_dialog_message), Toast.LENGTH_LONG);
                        my_toast.setGravity(Gravity.CENTER, 0, 0);
                        my_toast.show();
                    }
                });

        setupCallbacklayout();

        return mView;
    }

    /**
     * Binds the callback box with an icon for the current mode. A click flips the stored mode and
     * calls this method again to rebind the icon: with the mode off the box shows
     * icon_unavailable_bw, and one tap stores true and redraws it with icon_available_bw.
     */
    private void setupCallbacklayout() {
        View callbacklayout = mView.findViewById(R.id.callback_layout);
        int callback_status_image;
        if (mLocalUserPreferences.getCallbackMode()) {
            callback_status_image = R.drawable.icon_available_bw;
        } else {
            callback_status_image = R.drawable.icon_unavailable_bw;
        }
        ViewsHelper.setupTemplateBoxAndButton(callbacklayout,
                getString(R.string.callback_mode_title),
                getString(R.string.callback_mode_description),
                getResources().getDrawable(callback_status_image),
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        mLocalUserPreferences.setCallbackMode(!mLocalUserPreferences.getCallbackMode());
                        setupCallbacklayout();
                    }
                });
    }
}
