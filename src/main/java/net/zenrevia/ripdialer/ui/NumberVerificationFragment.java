/*
 * Drives a multi-page phone-number verification wizard: the user picks a country, enters a number,
 * and the server either accepts the number at once, sends an SMS code, or asks for a mivmo code
 * first. One shared next button moves through the pages, and each page swaps in a new click
 * listener, so what a tap does depends on the page shown. Network work runs in background tasks
 * whose finished listeners pick the next page, so control moves from listener to listener rather
 * than down one method. The chain runs VerifySimTask, then RequestSimCodeTask or the mivmo path,
 * and ends in VerifySimCodeTask. On success the number is saved to LocalUserPreferences and the
 * registered VerificationFinishedListener is told.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCountriesRequest;
import net.zenrevia.ripdialer.client.PostSimRequest;
import net.zenrevia.ripdialer.client.RequestSimCallRequest;
import net.zenrevia.ripdialer.client.RequestSimCodeRequest;
import net.zenrevia.ripdialer.client.VerifyMivmoCodeRequest;
import net.zenrevia.ripdialer.client.VerifySimCodeRequest;
import net.zenrevia.ripdialer.client.VerifySimRequest;
import net.zenrevia.ripdialer.client.VerifySimResult;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.Country;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetCountriesTask;
import net.zenrevia.ripdialer.task.PostSimTask;
import net.zenrevia.ripdialer.task.RequestSimCallTask;
import net.zenrevia.ripdialer.task.RequestSimCodeTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.task.VerifyMivmoCodeTask;
import net.zenrevia.ripdialer.task.VerifySimCodeTask;
import net.zenrevia.ripdialer.task.VerifySimTask;

public class NumberVerificationFragment extends Fragment {
	private Context mContext;
	private Spinner mSpinner;
	private TextView mCountryCodeTextView;
	private EditText mNumberText;
	private EditText mMivmoCodeText;
	private EditText mSmsCodeText;
	private ImageButton mNextButton;
	private VerificationFinishedListener mListener;
	private LocalUserPreferences mLocalUserPreferences;
	private Button mRequestCallButton;
	/**
	 * Static, so it is shared by every instance; it is multiplied by 1000 for Thread.sleep before
	 * the request-call button is enabled.
	 */
	private static int mCallRequestWait = 15; // seconds
	/**
	 * Copied from the selected country's active flag on each spinner selection and read when
	 * leaving the country page; it stays false until a selection is made.
	 */
	private boolean mActive;
	private String mImsi;
	
	/**
	 * One layout per wizard page; hideLayouts hides all four before exactly one is made visible
	 * again.
	 */
	public LinearLayout mCountryLayout;
	public LinearLayout mPhonenumberLayout;
	public LinearLayout mVerifyMivmoCodeLayout;
	public LinearLayout mVerifySmsCodeLayout;
	
	/**
	 * Sent as the mivmo code when the user confirms the trial dialog with an empty code field.
	 */
	private static final String DEFAULT_PROMO_CODE = "20662";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d(getString(R.string.app_name), "NumberVerificationFragment: onCreateView");
		View fragmentView = inflater.inflate(R.layout.fragment_number_verification, container, false);
		// The context is later cast to Activity to post work to the UI thread, so it must belong
		// to an Activity.
		mContext = container.getContext();
		// Read once here and reused in every SIM request the wizard sends.
		mImsi = new SimHelper(mContext).getImsi();
		
		mSpinner = (Spinner) fragmentView.findViewById(R.id.country_spinner);
		mCountryCodeTextView = (TextView) fragmentView.findViewById(R.id.country_code_text);
		mNumberText = (EditText) fragmentView.findViewById(R.id.phone_number_text);
		mMivmoCodeText = (EditText) fragmentView.findViewById(R.id.mivmo_code_text);
		mSmsCodeText = (EditText) fragmentView.findViewById(R.id.verification_code_text);
		mRequestCallButton = (Button) fragmentView.findViewById(R.id.request_call_button);
		
		mCountryLayout = (LinearLayout) fragmentView.findViewById(R.id.page1_country_layout);
		mPhonenumberLayout = (LinearLayout) fragmentView.findViewById(R.id.page2_phonenumber_layout);
		mVerifyMivmoCodeLayout = (LinearLayout) fragmentView.findViewById(R.id.page3_mivmocode_layout);
		mVerifySmsCodeLayout = (LinearLayout) fragmentView.findViewById(R.id.page4_smscode_layout);
		mLocalUserPreferences = new LocalUserPreferences(mContext);
		mNextButton = (ImageButton) fragmentView.findViewById(R.id.setup_wizard_next_button);
		mActive = false;
		
		// Every page starts hidden; the country page is shown only after the next button has been
		// wired.
		hideLayouts();
		
		mNumberText.setFilters(new InputFilter[] { InputFilterFactory.createNumberFilter() });
		
		// The first tap leaves the country page and replaces this listener, so later taps on the
		// number page submit the number instead.
		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideLayouts();
				
				mPhonenumberLayout.setVisibility(View.VISIBLE);
				mNextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityHelper.hideKeyboardIfVisible(getActivity());
						
						String number = getNumber();
						// An empty entry does nothing; so does "0" alone, because getNumber strips
						// one leading zero and leaves "".
						if (!number.equals("")) {
							VerifySimTask task = new VerifySimTask(mContext, mVerifySimFinishedListener);
							task.execute(new VerifySimRequest(mImsi, getSelectedCountryCode(), number));
						}
					}
				});
				
				// An inactive country only shows a notice; the wizard still moves to the number
				// page.
				if (!mActive) {
					NoAccessNumberForCountryDialog dialog = new NoAccessNumberForCountryDialog();
					dialog.show(getActivity().getSupportFragmentManager(), "tag");
				}
				
				// The access-number flag mirrors the country's active state and VoIP mode is set
				// to its opposite, e.g. active false gives access number false and VoIP true.
				mLocalUserPreferences.setAccessNumber(mActive);
				mLocalUserPreferences.setEnableVoIPModeFlag(!mActive);
				
				touchField(mNumberText);
			}
		});
		
		mCountryLayout.setVisibility(View.VISIBLE);
		
		// The country list is requested in the device language; the spinner is filled when
		// mGetCountriesFinishedListener receives the result.
		GetCountriesTask task = new GetCountriesTask(mContext, mGetCountriesFinishedListener);
		Locale current = getResources().getConfiguration().locale;
		// A null locale falls back to "en".
		String language = current == null ? "en" : current.getLanguage();
		task.execute(new GetCountriesRequest(language));
		
		return fragmentView;
	}
	
	private static boolean isNumeric(String str) {
		// Accepts an optional minus sign, digits, and an optional decimal part: "12345" and "-1.5"
		// match, "12a45" and "" do not.
		return str.matches("-?\\d+(\\.\\d+)?");
	}
	
	private void hideLayouts() {
		Log.d(getString(R.string.app_name), "NumberVerificationFragment: hideLayouts");
		mCountryLayout.setVisibility(View.GONE);
		mPhonenumberLayout.setVisibility(View.GONE);
		mVerifyMivmoCodeLayout.setVisibility(View.GONE);
		mVerifySmsCodeLayout.setVisibility(View.GONE);
	}
	
	private String getSelectedCountryCode() {
		// Returns null while nothing is selected, for example before the country list arrives, and
		// callers pass that null into their requests unchanged.
		return (mSpinner.getSelectedItem() == null)?  null:  ((Country) mSpinner.getSelectedItem()).getPrefix();
	}
	
	private String getNumber() {
		// Only one leading zero is removed: "0612" becomes "612", but "00612" becomes "0612".
		String number = mNumberText.getText().toString();
		if (number.startsWith("0")) {
			number = number.substring(1);
		}
		return number;
	} 
	
	private boolean isActive() {
		return  (mSpinner.getSelectedItem() == null)? false:  ((Country) mSpinner.getSelectedItem()).isActive();
	}
	
	private String getCountryID(){
		return  (mSpinner.getSelectedItem() == null)? null:  ((Country) mSpinner.getSelectedItem()).getId();
	}
	
	/**
	 * Stores the number without its leading zero, as returned by getNumber, alongside the selected
	 * country's prefix and id.
	 */
	private void saveVerifiedNumber() {
		mLocalUserPreferences.setCountryCode(getSelectedCountryCode());
		mLocalUserPreferences.setOriginalNumber(getNumber());
		mLocalUserPreferences.setCountryID(getCountryID());
	}
	
	private void notifyThatNoAccessNumber() {
		new AlertDialog.Builder(mContext)
		.setTitle(mContext.getString(R.string.service_availability))
		.setMessage(mContext.getString(R.string.service_unavailable_in_country) + "\n\n" + mContext.getString(R.string.notified_of_interest))
		.setPositiveButton(android.R.string.ok, null)
		.setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
		// The logged number uses the raw field text, so it keeps any leading zero that getNumber
		// would strip.
		Map<String, String> unavailParams = new HashMap<String, String>();
		unavailParams.put("number", "+" + mCountryCodeTextView.getText() + " " + mNumberText.getText().toString());
		FlurryAgent.logEvent("Service_Currently_Unavailable", unavailParams);
	}
	
	/**
	 * Reached when the SMS code request returns false; the next button is rebound to submit the
	 * mivmo code, and an empty field opens the trial dialog instead.
	 */
	private void askToCreateMivmoAccount() {
		Log.d(getString(R.string.app_name), "NumberVerificationFragment: askToCreateMivmoAccount");
		
		hideLayouts();
		
		mVerifyMivmoCodeLayout.setVisibility(View.VISIBLE);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mivmoCode = mMivmoCodeText.getText().toString();
				
				if (mivmoCode.equals("")) showTrialDialog();
				else {
					VerifyMivmoCodeTask task = new VerifyMivmoCodeTask(mContext, mVerifyMivmoCodeFinishedListener);
					task.execute(new VerifyMivmoCodeRequest(mivmoCode));
				}
			}
		});
		
		touchField(mMivmoCodeText);
	}
	
	private void showTrialDialog(){
		TextView trialTv = new TextView(mContext);
		trialTv.setText(R.string.promo_code_not_entered);
		trialTv.setGravity(Gravity.CENTER_HORIZONTAL);
		trialTv.setPadding(5,5,5,5);
		
		new AlertDialog.Builder(mContext)
		.setView(trialTv)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The field is also filled with the default code, so the submitted code is visible
				// to the user.
				VerifyMivmoCodeTask task = new VerifyMivmoCodeTask(mContext, mVerifyMivmoCodeFinishedListener);
				mMivmoCodeText.setText(DEFAULT_PROMO_CODE);
				task.execute(new VerifyMivmoCodeRequest(DEFAULT_PROMO_CODE));
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	public void setVerificationFinishedListener(VerificationFinishedListener listener) {
		mListener = listener;
	}
	
	private void onFinished() {
		// Does nothing when no listener has been registered.
		if (mListener != null) { mListener.onVerificationFinished();}
	}
	
	private void showInvalidCode(){
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast my_toast = Toast.makeText(mContext, getString(R.string.invalid_code), Toast.LENGTH_SHORT);
				my_toast.setGravity(Gravity.CENTER, 0, 0);
				my_toast.show();
			}
		});
	}
	
	private void touchField(final EditText et) {
		// Waits 200 ms on a background thread, then on the UI thread sends a synthetic down and up
		// touch at (0,0) to focus the field and brings up the soft keyboard.
		new Thread(){
			public void run () {
				try {Thread.sleep(200);}
				catch (Exception e) {}
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run () {
						MotionEvent motionEvent1 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
						MotionEvent motionEvent2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
						et.dispatchTouchEvent(motionEvent1);
						et.dispatchTouchEvent(motionEvent2);
						// The mivmo field is cleared on every focus, so a rejected code must be
						// typed again; other fields keep their text with the cursor at the end.
						if (et == mMivmoCodeText) {
							et.setText("");
							et.setSelection(0, et.getText().toString().length());
						} else {
							et.setSelection(et.getText().toString().length());
						}
						getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				});
			}
		}.start();
	}
	
	/**
	 * After PostSimTask succeeds, the same number is sent to VerifySimTask again, which returns
	 * the flow to mVerifySimFinishedListener; a false result leaves the page unchanged.
	 */
	private TaskFinishedListener<Boolean> mPostSimFinishedListener = new TaskFinishedListener<Boolean>() {
		public void onTaskFinished(Boolean result) {
			Log.d(getString(R.string.app_name), "NumberVerificationFragment: TaskFinishedListener mPostSimFinishedListener");
			if (result) {
				String number = getNumber();
				if (!number.equals("")) {
					VerifySimTask task = new VerifySimTask(mContext, mVerifySimFinishedListener);
					task.execute(new VerifySimRequest(mImsi, getSelectedCountryCode(), number));
				}
			}
		}
	};
	
	private TaskFinishedListener<List<Country>> mGetCountriesFinishedListener = new TaskFinishedListener<List<Country>>() 
	{
		public void onTaskFinished(List<Country> result) {
			Log.d("RIPDialer", "NumberVerificationFragment: TaskFinishedListener mGetCountriesFinishedListener");
			// A null list leaves the spinner empty, so the selected country code stays null and
			// mActive stays false.
			if (result != null) {
				ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(mContext, android.R.layout.simple_spinner_item, result);
				mSpinner.setAdapter(adapter);
				// Each selection refreshes the prefix label and mActive from the chosen Country.
				mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						mCountryCodeTextView.setText(getSelectedCountryCode());
						mActive = isActive();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {}
				});
			}
		}
	};
	
	private TaskFinishedListener<VerifySimResult> mVerifySimFinishedListener = new TaskFinishedListener<VerifySimResult>() {
		public void onTaskFinished(VerifySimResult result) {
			Log.d(getString(R.string.app_name), "NumberVerificationFragment: TaskFinishedListener mVerifySimFinishedListener");
			if (result != null) {
				// The access-number check comes first, so a result without an access number shows
				// the unavailable dialog even if it is verified.
				if (!result.haveAccessNumber()){
					notifyThatNoAccessNumber();
				} else if (result.isVerified()) {
					saveVerifiedNumber();
					onFinished();
				} else {
					// Neither unavailable nor verified, so an SMS code is requested for the same
					// IMSI, prefix and number.
					RequestSimCodeTask task = new RequestSimCodeTask(mContext, mRequestCodeFinishedListener);
					task.execute(new RequestSimCodeRequest(mImsi, getSelectedCountryCode(), getNumber()));
				}
			}
		}
	};
	
	private TaskFinishedListener<Boolean> mRequestCodeFinishedListener = new TaskFinishedListener<Boolean>() {
		public void onTaskFinished(Boolean result) {
			Log.d(getString(R.string.app_name), "NumberVerificationFragment: TaskFinishedListener mRequestCodeFinishedListener");
			if (result != null) {
				// True switches to the SMS-code page; false falls through to the mivmo-code page.
				if (result) {
					hideLayouts();
					
					mVerifySmsCodeLayout.setVisibility(View.VISIBLE);
					Bundle params = new Bundle();
					params.putString("operation_desc", mContext.getString(R.string.incoming_sms));
					// Publishes the "operation_feedback" event with a description of the incoming
					// SMS step for subscribers of the EventAggregator.
					EventAggregator.getInstance().publish("operation_feedback", this, params);
					
					mNextButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActivityHelper.hideKeyboardIfVisible(getActivity());
							String smsCode = mSmsCodeText.getText().toString();
							String countryPrefix = getSelectedCountryCode();
							// The raw field text is sent here, keeping any leading zero, while the
							// SIM requests use getNumber.
							String localNumber = mNumberText.getText().toString();
							
							// The code must be five characters and match isNumeric: "12345" is
							// sent, while "1234" or "12a45" shows the invalid-code toast and
							// refocuses the field.
							if ((smsCode.length() == 5) && (isNumeric(smsCode))) {
								VerifySimCodeTask task = new VerifySimCodeTask(mContext, mVerifyCodeFinishedListener);
								task.execute(new VerifySimCodeRequest(smsCode, countryPrefix, localNumber, mImsi));
							} else {
								showInvalidCode();
								touchField(mSmsCodeText);
							}
						}
					});
					
					mRequestCallButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// A null listener is passed, so the outcome of the call request is not
							// handled here.
							RequestSimCallTask task = new RequestSimCallTask(mContext, null);
							task.execute(new RequestSimCallRequest(getSelectedCountryCode(), getNumber()));
						}
					});
					// After mCallRequestWait seconds the call button is enabled, but only if it is
					// shown at that moment; any exception, including an interrupted sleep, is
					// swallowed.
					Thread thread = new Thread() {
						public void run() {
							try {
								Thread.sleep(mCallRequestWait*1000);
								((Activity)mContext).runOnUiThread(
									new Runnable() {
										public void run() {
											if (mRequestCallButton != null) {
												if (mRequestCallButton.isShown()) {mRequestCallButton.setEnabled(true);}
											}
										}
									}
								);
							} catch (Exception e) { }
						}
					};
					thread.start();
					
					touchField(mSmsCodeText);
				} else if (DEFAULT_PROMO_CODE.equals("-1")) {
					Toast my_toast = Toast.makeText(mContext, getString(R.string.unable_to_verify_contact_provider), Toast.LENGTH_LONG);
					my_toast.setGravity(Gravity.CENTER, 0, 0);
					my_toast.show();
				}
				else {
					askToCreateMivmoAccount();
				}
			}
		}
	};
	
	private TaskFinishedListener<Boolean> mVerifyCodeFinishedListener = new TaskFinishedListener<Boolean>() {
		public void onTaskFinished(Boolean result) {
			Log.d(getString(R.string.app_name), "NumberVerificationFragment: TaskFinishedListener mRequestCodeFinishedListener");
			// A null or false result keeps the user on the SMS page and refocuses the code field
			// for another try.
			if (result != null && result) {
				saveVerifiedNumber();
				onFinished();
			} else {
				touchField(mSmsCodeText);
			}
		}
	};
	
	private TaskFinishedListener<Integer> mVerifyMivmoCodeFinishedListener = new TaskFinishedListener<Integer>() {
		public void onTaskFinished(Integer result) {
			Log.d(getString(R.string.app_name), "NumberVerificationFragment: TaskFinishedListener mVerifyMivmoCodeFinishedListener");
			if (result != null) {
				// A positive result counts as success, and its decimal string goes into
				// PostSimRequest as the third argument; zero or a negative value refocuses and
				// clears the mivmo field.
				if (result > 0) {
					String countryPrefix = getSelectedCountryCode();
					// The raw field text is sent, so a leading zero is kept here too.
					String localNumber = mNumberText.getText().toString();
					
					PostSimTask task = new PostSimTask(mContext, mPostSimFinishedListener);
					task.execute(new PostSimRequest(countryPrefix, localNumber, result.toString()));
				} else {
					touchField(mMivmoCodeText);
				}
			}
		}
	};
	
}
