/*
 * Runs a two-page setup wizard in a ViewPager: a welcome page that loads the licence terms, then a
 * number verification page. The next button stays disabled until the welcome page reports that the
 * terms have loaded, and a tap then moves to verification. When verification reports it is
 * finished, the activity sends a caller id synchronise broadcast, returns RESULT_FINISHED, starts
 * FirstActivity and finishes. LocalUserPreferences records whether the terms were shown, so a
 * later start opens on verification. Every page change goes through moveCurrentItem.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.receiver.CallerIdAlarmReceiver;

public class SetupWizardActivity extends FragmentActivity {
    /**
     * Result codes for the caller. RESULT_FINISHED is also the value the next button passes to
     * moveCurrentItem, where 1 selects the verification page.
     */
    public static final int RESULT_FINISHED = 1;
    public static final int RESULT_CANCELED = 2;

    private ViewPager mPager;
    private ImageButton mNextButton;
    private SetupWizardPagerAdapter mPagerAdapter;
    private WelcomeFragment mWelcomeFragment;
    private LocalUserPreferences mPreferences;
    private AlertDialog mAlertDialog;

    /**
     * Enables the next button once the welcome page has finished loading the terms.
     */
    private final EulaDownloadedListener mEulaDownloadedListener = new EulaDownloadedListener() {
        @Override
        public void onEulaDownloaded() {
            Log.d(getString(R.string.app_name), "SetupWizardActivity: EulaDownloadedListener");
            mNextButton.setEnabled(true);
        }
    };

    /**
     * Called by the verification page. The value 5 is neither 0 nor 1, so moveCurrentItem takes
     * its finish branch.
     */
    private final VerificationFinishedListener mVerificationFinishedListener = new VerificationFinishedListener() {
        @Override
        public void onVerificationFinished() {
            Log.d(getString(R.string.app_name), "SetupWizardActivity: VerificationFinishedListener");
            mNextButton.setEnabled(true);
            moveCurrentItem(5);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getString(R.string.app_name), "SetupWizardActivity: onCreate");
        // The pages are built afresh on every creation, a recreation included: neither the saved
        // fragments nor the pager's state are restored, so the listeners and the load request
        // below reach the fragments the pager shows.
        super.onCreate(null);
        setContentView(R.layout.activity_setup_wizard);
        mPager = (ViewPager) findViewById(R.id.setup_wizard_pager);
        mPager.setSaveEnabled(false);
        mPagerAdapter = new SetupWizardPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mNextButton = (ImageButton) findViewById(R.id.setup_wizard_next_button);
        // An ImageButton does not take android:enabled from its layout, so it is disabled here
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveCurrentItem(SetupWizardActivity.RESULT_FINISHED);
            }
        });
        // loadEula only sets a flag; the fragment acts on it when it creates its view.
        mWelcomeFragment = (WelcomeFragment) mPagerAdapter.getItem(0);
        mWelcomeFragment.setEulaDownloadedListener(mEulaDownloadedListener);
        mPreferences = new LocalUserPreferences(this);
        // Once the terms have been shown, the wizard opens on verification and does not load the
        // terms again.
        if (mPreferences.getShownTerms()) {
            moveCurrentItem(1);
        } else {
            mWelcomeFragment.loadEula();
        }
        // Additional dialog for first time call
        if (mPreferences.getRipDialerFirstCall()) {
            mAlertDialog = (new AlertDialog.Builder(this))
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.rip_dialer_explanation_line_1)
                            + "\n\n" + getString(R.string.rip_dialer_explanation_line_2))
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPreferences.setRipDialerFirstCall(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).show();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(getString(R.string.app_name), "SetupWizardActivity: onBackPressed");
        // The dialog is dismissed first, and the same back press still acts on the pager below it.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        // Going back from a later page rebuilds the adapter and the verification listener through
        // moveCurrentItem(1), the same way the other paths reach that page.
        if (mPager.getCurrentItem() == 0) {
            // On the first step, cancel the wizard.
            setResult(SetupWizardActivity.RESULT_CANCELED);
            finish();
        } else {
            // Otherwise, reset to the verification step.
            moveCurrentItem(1);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(getString(R.string.app_name), "SetupWizardActivity: onUserLeaveHint");
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        Log.d(getString(R.string.app_name), "SetupWizardActivity: onStart");
        super.onStart();
        // Each onStart opens an analytics session, and the matching onStop closes it.
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        Log.d(getString(R.string.app_name), "SetupWizardActivity: onStop");
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * For example, 0 disables next and shows the welcome page, and 1 marks the terms as shown and
     * shows verification. Any other value, such as 2 or 5, finishes the wizard and returns before
     * setCurrentItem is reached.
     */
    public void moveCurrentItem(int selected) {
        Log.d(getString(R.string.app_name), "SetupWizardActivity: moveCurrentItem");
        switch (selected) {
            case 0:
                mNextButton.setEnabled(false);
                break;
            case 1:
                mWelcomeFragment.hideEula();
                // From here on the next button is gone, and the verification page moves on through
                // its listener instead.
                mNextButton.setVisibility(View.GONE);
                mPreferences.setShownTerms(true);
                // A fresh adapter holds fresh fragments. The verification listener is attached
                // before setAdapter, so the fragment the pager adds already carries it.
                mPagerAdapter = new SetupWizardPagerAdapter(getSupportFragmentManager());
                ((NumberVerificationFragment) mPagerAdapter.getItem(1)).setVerificationFinishedListener(
                        mVerificationFinishedListener);
                mPager.setAdapter(mPagerAdapter);
                break;
            default:
                // trigger caller id synchronisation, start main activity and finish
                Intent intent = new Intent(this, CallerIdAlarmReceiver.class);
                intent.setAction("com.selrorix.comtelcommunications.CALLER_ID_SYNCHRONISE");
                sendBroadcast(intent);
                // The result is set before finish so that the caller receives RESULT_FINISHED.
                setResult(SetupWizardActivity.RESULT_FINISHED);
                // now start main activity
                Intent intentMain = new Intent(this, FirstActivity.class);
                startActivity(intentMain);
                finish();
                return;
        }
        mPager.setCurrentItem(selected);
    }
}
