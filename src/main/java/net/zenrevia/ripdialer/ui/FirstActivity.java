/*
 * Decides at each start where the app goes and never stays on screen itself, since every branch of
 * onStart calls finish. A pending enforced reset wipes preferences and every table but the
 * greylist, then opens the setup wizard with a "reset" extra. An unverified number opens the
 * wizard plainly. Otherwise an unsynced token is posted in the background, and one of two hub
 * activities is chosen from the stored vertical template. The analytics session opened in onStart
 * is closed in onStop.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.selrorix.riphub.ui.RipPortActivity;
import com.selrorix.riphub.ui.VerticalActivity;
import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.PostTokenRequest;
import net.zenrevia.ripdialer.data.DialerDbHelper;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.PackageHelper;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.PostTokenTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class FirstActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);

        final LocalUserPreferences lup = new LocalUserPreferences(this);
        // Reset is checked before verification, so a pending reset wins even for a user whose
        // number is already verified.
        if (!lup.getDoneEnforcedReset()) {
            doReset(lup);
            finish();

        } else if (!lup.getNumberVerified()) {
            startActivity(new Intent(this, SetupWizardActivity.class));
            finish();

        } else {
            if (!lup.getTokenSynced()) {
                String appInfo = "Android,"+getApplicationInfo().loadLabel(getPackageManager()) + ",5.6-160927";
                PostTokenRequest req = new PostTokenRequest(new SimHelper(this).getImsi(), lup.getCountryCode(), lup.getOriginalNumber(), lup.getToken(), appInfo);
                // The listener captures lup. A null result leaves the synced flag unchanged, so
                // the post is tried again on a later start.
                PostTokenTask task = new PostTokenTask(this, new TaskFinishedListener<Boolean>() {
                    @Override
                    public void onTaskFinished(Boolean result) {
                        if (result != null) {
                            lup.setTokenSynced(result);
                        }
                    }
                });
                task.execute(req);
                Log.d("notifications", "Token synced");
            }

            String template = new LocalUserPreferences(this).getVerticalTemplate();
            Intent activityIntentIncall;

            // Switching on a String needs a non-null template. "7", "10" and "14" go to
            // VerticalActivity, and any other value, an empty string included, goes to
            // RipPortActivity.
            switch (template) {
                case "7":
                case "10":
                case "14":
                    activityIntentIncall = new Intent(this, VerticalActivity.class);
                    break;
                default:
                    activityIntentIncall = new Intent(this, RipPortActivity.class);
                    break;
            }
            // The target is started in a new task, so this activity can finish right after without
            // taking the hub with it.
            activityIntentIncall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
            startActivity(activityIntentIncall);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here: preferences are cleared and tables dropped before the wizard starts, so
     * the wizard sees empty state. The database handle is closed once the delete is done. The hub
     * package's background processes are killed only when appInstalled reports that package
     * present.
     */
    private void doReset(LocalUserPreferences mLocalUserPreferences) {

        mLocalUserPreferences.clear();
        DialerDbHelper dbHelper = new DialerDbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbHelper.deleteTablesExceptGreylist(db);
        db.close();

        Intent newIntent = new Intent(this, SetupWizardActivity.class);
        newIntent.putExtra("reset", true);
        startActivity(newIntent);

        PackageHelper packageHelper = new PackageHelper(this);

        if (packageHelper.appInstalled("com.selrorix.riphub")) {
            Log.d(getString(R.string.app_name), "AppSettingsFragment: stop RIPHub since reset");
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.selrorix.riphub");
        }
    }
}
