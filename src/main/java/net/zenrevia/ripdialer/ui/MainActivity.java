/*
 * Hosts the settings screens in a single container and routes between them by layout id. onResume
 * sends an unverified user to the setup wizard for a result, and a cancel there finishes this
 * activity. Otherwise it fetches custom branding once, shows the settings root, and opens the
 * screen named by the "fragment" extra if there is one. goToFragment keys each screen by
 * mCurrentFragment, which Back and Up reset to 0 so a screen just left can be opened again. The
 * back stack drives the Up arrow and the title.
 */
package net.zenrevia.ripdialer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.ui.RipPortActivity;
import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

public class MainActivity extends BrandedActivityBase {

	//-----------------------------------------------------
	//PROPERTIES
	//-----------------------------------------------------

	public static MainActivity mThis;

	/**
	 * Request code matched in onActivityResult to recognise the wizard's result.
	 */
	private static final int SETUP_WIZARD_REQUEST = 1;

	/**
	 * Layout id of the screen last opened by goToFragment, or 0 when none is recorded;
	 * goToFragment ignores a request equal to it.
	 */
	private int mCurrentFragment;
	private LocalUserPreferences mLocalUserPreferences;

	//-----------------------------------------------------
	//CALLBACKS
	//-----------------------------------------------------

	View.OnClickListener mHelpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The help flag is turned off before showScreen leaves fullscreen and shows the
			// settings root.
			mLocalUserPreferences.setMainShowHelp(false);
			showScreen();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(getString(R.string.app_name), "MainActivity: onCreate");

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mThis = this;

		mCurrentFragment = 0;

		mLocalUserPreferences = new LocalUserPreferences(mThis);
    }

	void showHelp() {
		Log.d(getString(R.string.app_name), "MainActivity: showHelp");

		getSupportActionBar().hide();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Keeps the Up arrow and the title in step with the back stack after every push or pop.
	 */
	private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener =
			new FragmentManager.OnBackStackChangedListener() {
				public void onBackStackChanged() {
					setActionBarState();
				}
			};

	/**
	 * Leaves fullscreen and shows the settings root without a back-stack entry. The back-stack
	 * listener is removed before it is added, so it stays registered once.
	 */
	void showScreen() {
		Log.d(getString(R.string.app_name), "MainActivity: showScreen");

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getSupportActionBar().show();

		getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
		getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

		goToFragment(R.layout.fragment_rip_dialer_settings, false);
	}

	@Override
	protected void onResume() {
		Log.d(getString(R.string.app_name), "MainActivity: onResume");

		super.onResume();

		// Checked on every resume, not only the first; onActivityResult finishes this activity
		// when the wizard reports a cancel.
		if (!mLocalUserPreferences.getNumberVerified()) {
			startActivityForResult(new Intent(this, SetupWizardActivity.class), SETUP_WIZARD_REQUEST);
		} else if (mCurrentFragment == 0) {
			if (!mLocalUserPreferences.getRipDialerCustomBrandingRetrieved()) {
				// Once branding arrives, brandingReceived continues with chooseToShowHelp and the
				// "fragment" extra.
				retrieveCustomBranding();
			} else {
				// Branding is already stored, so the title and icon are set directly and the root
				// shows without a fetch.
				setTitleAndIcon();
				chooseToShowHelp();

				// start the fragment passed in the intent, if any
				int fragment = getIntent().getIntExtra("fragment", -1);
				// The extra's screen is opened on top of the root with a back-stack entry, so Up
				// returns to the root.
				if (fragment != -1) {
					goToFragment(fragment);
					mCurrentFragment = fragment;
				}
			}
		} else {
			goToFragment(mCurrentFragment);
		}
	}

	private void chooseToShowHelp()
	{
		showScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(getString(R.string.app_name), "MainActivity: onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == SETUP_WIZARD_REQUEST) {
			// RESULT_CANCELED is the constant inherited from Activity.
			if (resultCode == SetupWizardActivity.RESULT_CANCELED) {
				finish();
			}
		}
	}

	@Override
	protected void brandingReceived() {
		// Continues onResume's first-show path after retrieveCustomBranding: the root screen
		// first, then the screen named by the "fragment" extra.
		chooseToShowHelp();
		int fragment = getIntent().getIntExtra("fragment", -1);
		if (fragment != -1) {
			goToFragment(fragment);
		}
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(getString(R.string.app_name), "MainActivity: onCreateOptionsMenu");

		// Inflate the menu with stuff
        getMenuInflater().inflate(R.menu.main_ripdialer, menu);

		// eliminate Rates menu if not MIVMO
		if (!mLocalUserPreferences.getIsMivmo()) {
			menu.removeItem(R.id.action_rates);
		}

		// Only the listed templates keep the item; an empty or any other value removes it.
		if (mLocalUserPreferences.getVerticalTemplate().isEmpty() || !new PreferencesHelper(this).isVerticalTemplate() ) {
			menu.removeItem(R.id.action_ripport);
		}

        return true; // Display the menu
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(getString(R.string.app_name), "MainActivity: onOptionsItemSelected");

		// Handle item selection
        boolean retVal;

        switch (item.getItemId()) {

			// Help is consumed here without opening anything.
			case R.id.action_help:
				retVal = true;
				break;

			case R.id.action_rates:
				// launch Rates Activity
				Intent intent = new Intent(this, RatesActivity.class);
				// The rates URL from preferences travels in the "url" extra.
				intent.putExtra("url", mLocalUserPreferences.getRipDialerRatesUrl());
				startActivity(intent);
                retVal = true;
                break;

			case R.id.action_ripport:
				// launch RIPPort MainActivity
				Intent LaunchIntent = new Intent(this, com.selrorix.riphub.ui.MainActivity.class);
                startActivity(LaunchIntent);
                retVal = true;
                break;

			default:
				retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

	@Override
	public boolean onSupportNavigateUp() {
		Log.d(getString(R.string.app_name), "MainActivity: onSupportNavigateUp");

		// As Back does, so the row just left can be opened again.
		unsetCurrentFragment();
		getSupportFragmentManager().popBackStack();
		return true;
	}

	@Override
	protected void onStart() {
		Log.d(getString(R.string.app_name), "MainActivity: onStart");

		super.onStart();

		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		Log.d(getString(R.string.app_name), "MainActivity: onStop");

		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * Public entry point, also used by the settings root's navigation listener; it always adds a
	 * back-stack entry.
	 */
	public void goToFragment(int fragmentId) {
		goToFragment(fragmentId, true);
	}

	/**
	 * Does nothing when fragmentId equals mCurrentFragment, so tapping the same row twice does not
	 * stack two copies. Only the listed layout ids map to a fragment. showScreen passes false, so
	 * the root replaces whatever is shown without adding an entry.
	 */
	protected void goToFragment(int fragmentId, boolean addToBackStack) {
        // changes fragment but leaves the main activity

		if (fragmentId != mCurrentFragment) {
			Log.d(getString(R.string.app_name), "MainActivity: goToFragment");

			Fragment nextFragment = null;

			switch (fragmentId) {
				case R.layout.fragment_call_list:
					nextFragment = new CallListFragment();
					break;

				case R.layout.fragment_white_list:
					nextFragment = new WhiteListFragment();
					break;

				case R.layout.fragment_blue_list:
					nextFragment = new BlueListFragment();
					break;

				case R.layout.fragment_edit_caller_ids:
					nextFragment = new EditCallerIdsFragment();
					break;

				case R.layout.fragment_app_settings:
					nextFragment = new AppSettingsFragment();
					break;

				case R.layout.fragment_about:
					nextFragment = new AboutFragment();
					break;

				case R.layout.fragment_help:
					nextFragment = new HelpFragment();
					break;

				case R.layout.fragment_rip_dialer_settings:
					RipDialerSettingsFragment dialerSettingsFragment = new RipDialerSettingsFragment();
					// The root's rows navigate through this listener, which always uses the
					// back-stack variant.
					dialerSettingsFragment.setNavigationListener(new NavigationListener() {
						@Override
						public void onNavigationRequest(int fragmentId) {
							goToFragment(fragmentId);
						}
					});

					nextFragment = dialerSettingsFragment;
					break;

				case R.layout.fragment_group_grey_list:
					nextFragment = new GroupGreyListFragment();
					break;

			}

			// The id is recorded before the commit. commitAllowingStateLoss is used so that calls
			// arriving after the state is saved, such as from the branding callback, do not throw.
			mCurrentFragment = fragmentId;

			FragmentManager fragmentManager = getSupportFragmentManager();

			if (addToBackStack) {
				fragmentManager.beginTransaction()
						.replace(R.id.container, nextFragment)
						.addToBackStack(null)
						.commitAllowingStateLoss();
			} else {
				fragmentManager.beginTransaction()
						.replace(R.id.container, nextFragment)
						.commitAllowingStateLoss();
			}
		}
	}

	private void setActionBarState() {
		Log.d(getString(R.string.app_name), "MainActivity: setActionBarState");

		// Enable the Up button where necessary
		boolean back = getSupportFragmentManager().getBackStackEntryCount() > 0;
		getSupportActionBar().setDisplayHomeAsUpEnabled(back);

		if (!back) {
			// in case it follows an Up Arrow,
			// restore the title to the branded name
			getSupportActionBar().setTitle(getBrandedTitle());
		}
	}

	/**
	 * Three cases in order. A "fragment" extra finishes the activity at once, whatever screen is
	 * showing. The settings root finishes and opens RipPortActivity. Anything else clears
	 * mCurrentFragment and pops the back stack.
	 */
	@Override
	public void onBackPressed() {
		Log.d(getString(R.string.app_name), "MainActivity: onBackPressed");

		// if activity was called to start us off to a particular fragment, then finish()
		int fragment = getIntent().getIntExtra("fragment", -1);
		if (fragment != -1) {
			finish();
		} // or if this is the main fragment, then finish(); after Back or Up from a child screen
		// the id is 0 while the settings root shows again
		else if (mCurrentFragment == R.layout.fragment_rip_dialer_settings
				|| getSupportFragmentManager().findFragmentById(R.id.container) instanceof RipDialerSettingsFragment) {
			finish();
			startActivity(new Intent(this, RipPortActivity.class));
		} else { // or just go back as normal
			// The superclass call is wrapped, so an exception from it is printed rather than
			// propagated.
			try {
				unsetCurrentFragment();
				super.onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), "MainActivity: onDestroy");

		// remove those drawables
		ViewsHelper.removeDrawablesRecursively((ViewGroup)getWindow().getDecorView());
		// System.gc only requests a collection, and the runtime may ignore the request.
		System.gc();

		super.onDestroy();
	}

	/**
	 * Resetting to 0 lets goToFragment accept any id next. On the white list, Up sets 0, so
	 * choosing the white list again opens it instead of being ignored as the current screen.
	 */
	public void unsetCurrentFragment() {
		Log.d(getString(R.string.app_name), "MainActivity: unsetCurrentFragment");

		mCurrentFragment = 0;
	}

}
