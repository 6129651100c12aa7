package com.selrorix.riphub.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorix.riphub.data.PhoneContactsRepository;
import com.selrorix.riphub.helper.CallManager;
import com.selrorix.riphub.helper.CallManagerFactory;
import com.selrorix.riphub.helper.RightContactsHelper;
import com.selrorix.riphub.helper.ViewsHelper;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerContact;

/**
 * Base of the outgoing, incoming and in-call screens: shows the caller, binds the call controls
 * to the call manager and the quick contacts. Every control starts disabled; each screen enables
 * the ones it offers.
 */
public abstract class RoamingCallScreen extends ActionBarActivity {

	/**
	 * The call screen last created and not yet destroyed; null when no call screen is open.
	 */
	private static RoamingCallScreen mCurrentScreen;

	/**
	 * Null when the call type is unknown.
	 */
	public CallManager mCallManager;
	protected RightContactsHelper mRightContactsHelper;
	protected LocalUserPreferences mLocalUserPreferences;

	protected View mInformationView;
	protected TextView mCallerNameView;
	protected View mAcceptView;
	protected View mDeclineView;
	protected View mEndView;
	protected View mTransferView;
	protected ImageButton mKeypadButton;
	protected ImageButton mMuteButton;
	protected ImageButton mSpeakerButton;
	protected ImageButton mHoldButton;
	protected EditText mKeypadText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roaming_call_screen);
		// Set early, so the static endCall() and isInCall() see this screen from its creation.
		mCurrentScreen = this;
		mLocalUserPreferences = new LocalUserPreferences(this);
		// May be null for an unknown call type; the number lookup below allows for that.
		mCallManager = CallManagerFactory.create(this);

		mInformationView = findViewById(R.id.information_view);
		mCallerNameView = (TextView) findViewById(R.id.caller_name_text);
		mAcceptView = findViewById(R.id.accept_layout);
		mDeclineView = findViewById(R.id.decline_layout);
		mEndView = findViewById(R.id.end_layout);
		mTransferView = findViewById(R.id.transfer_layout);
		mKeypadButton = (ImageButton) findViewById(R.id.keypad_button);
		mMuteButton = (ImageButton) findViewById(R.id.mute_button);
		mSpeakerButton = (ImageButton) findViewById(R.id.speaker_button);
		mHoldButton = (ImageButton) findViewById(R.id.hold_button);
		mKeypadText = (EditText) findViewById(R.id.keypad_text);

		mRightContactsHelper = new RightContactsHelper(this);
		// Runs after the views are found. Disabled views get no clicks until a subclass enables
		// them.
		ViewsHelper.disableViewsRecursively((ViewGroup) findViewById(android.R.id.content));

		// The name comes from the phone's contacts; the number line holds the caller number.
		String number = mCallManager == null ? "" : mCallManager.getCallerNumber();
		DialerContact contact = null;
		// A null or empty number skips the contacts lookup and shows the unknown label.
		if (number != null && !number.isEmpty()) {
			contact = new PhoneContactsRepository(this).getByNumber(number);
		}
		mCallerNameView.setText(contact == null ? getString(R.string.unknown) : contact.getName());
		((TextView) mInformationView.findViewById(R.id.information_number_text)).setText(number);

		ViewsHelper.addOnclickListenerRecursively((ViewGroup) mAcceptView, new View.OnClickListener() {
			public void onClick(View v) {
				mCallManager.accept();
			}
		});
		ViewsHelper.addOnclickListenerRecursively((ViewGroup) mDeclineView, new View.OnClickListener() {
			public void onClick(View v) {
				mCallManager.reject();
				// Declining closes this screen right away.
				finish();
			}
		});
		ViewsHelper.addOnclickListenerRecursively((ViewGroup) mEndView, new View.OnClickListener() {
			public void onClick(View v) {
				// endCall() acts on mCurrentScreen, the call screen created last.
				endCall();
			}
		});
		ViewsHelper.addOnclickListenerRecursively((ViewGroup) mTransferView, new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap flips transfer mode.
				transferMode(!mRightContactsHelper.mTransfer);
			}
		});
		mMuteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCallManager.toggleMute();
				// The selected state is read back from the manager, not assumed from the toggle.
				mMuteButton.setSelected(mCallManager.isOnMute());
			}
		});
		mSpeakerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCallManager.toggleSpeakerphone();
				mSpeakerButton.setSelected(mCallManager.isOnSpeakerphone());
			}
		});
		mHoldButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCallManager.toggleHold();
				mHoldButton.setSelected(mCallManager.isOnHold());
			}
		});
		// The keypad button shows or hides the keypad field; each digit typed there is sent as
		// DTMF.
		mKeypadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Anything not VISIBLE, including the first tap, counts as hidden.
				boolean show = mKeypadText.getVisibility() != View.VISIBLE;
				mKeypadText.setVisibility(show ? View.VISIBLE : View.GONE);
				// Enabled here because the disabling in onCreate also covered the keypad field.
				mKeypadText.setEnabled(show);
				if (show) {
					mKeypadText.requestFocus();
				}
			}
		});
		mKeypadText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of inserted characters, so deletions (count 0) send nothing.
				// Pasting "12" sends "12" as one string.
				if (count > 0) {
					mCallManager.sendDTMF(s.subSequence(start, start + count).toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Ends the call of the open call screen and closes that screen; does nothing when no call
	 * screen is open.
	 */
	public static void endCall() {
		// Copied to a local so the checks and calls below act on the same screen.
		RoamingCallScreen screen = mCurrentScreen;
		if (screen != null) {
			if (screen.mCallManager != null) {
				// Ending a call goes through reject(), the same call used to decline.
				screen.mCallManager.reject();
			}
			screen.finish();
		}
	}

	/**
	 * True while a call screen is open.
	 */
	public static boolean isInCall() {
		return mCurrentScreen != null;
	}

	/**
	 * In transfer mode a tap on a quick contact transfers the call to it.
	 */
	public void transferMode(boolean mode) {
		mRightContactsHelper.mTransfer = mode;
		mTransferView.setSelected(mode);
	}

	/**
	 * Enables the controls that the screen offers.
	 */
	protected void showButtons() {
	}

	/**
	 * Called with true when the screen goes to the background and false when it comes back.
	 */
	public void backgroundMode(boolean mode) {
	}

	/**
	 * Same signature as SensorEventListener's callback; it does nothing here.
	 */
	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on first show, so backgroundMode(false) arrives at start as well.
		backgroundMode(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while closing, so finishing does not count as going to the background.
		if (!isFinishing()) {
			backgroundMode(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the helper's update thread so it does not outlive the screen.
		mRightContactsHelper.stopUpdateThread();
		// Cleared only if no newer call screen has taken over, since a new screen's onCreate can
		// run before an old one's onDestroy.
		if (mCurrentScreen == this) {
			mCurrentScreen = null;
		}
		super.onDestroy();
	}
}
