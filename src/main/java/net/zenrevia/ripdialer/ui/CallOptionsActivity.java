/*
 * Lets the user choose how to place an outgoing call to the number passed in the "phoneNumber"
 * string-array extra before any call is started. The options are a direct bypass call, a
 * white-list entry plus bypass, a hidden-number or chosen caller-ID call through AutoDialActivity,
 * a call through DialActivity whose result drives CallHelper, or a VoIP call through the RiPHub
 * main screen. onCreate resolves the contact, then runs showScreen and then setCallerIds, and the
 * second can hide or rewire what the first set up. Flags in LocalUserPreferences decide which
 * buttons are shown, disabled or wired, and mDialActivityRunning links the DialActivity launch to
 * onActivityResult and onUserLeaveHint. Almost every path that starts a call also finishes this
 * activity.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.task.EnableVoipTask;
import com.flurry.android.FlurryAgent;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCreditResult;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.PhoneContactsRepository;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.data.model.DialerContact;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

/**
 * Implements CallerIdSelectedListener so the caller-ID list adapter built in setCallerIds reports
 * the user's pick back through onCallerIdSelected.
 */
public class CallOptionsActivity extends BrandedActivityBase implements CallerIdSelectedListener {

	private CallerIdListsRepository mCallerIdListsRepo;
	private DialerContact mContact;
	private LocalUserPreferences mPreferences;
	/**
	 * Read from the intent in onCreate; the ORIGINAL index is used for display and contact lookup,
	 * and the whole array is handed unchanged to every call path.
	 */
	private String[] mDestination;
	private String mTopupUrl;
	/**
	 * Holds the activity so anonymous listeners can pass it where `this` would mean the listener
	 * itself.
	 */
	private CallOptionsActivity mThis;
	/**
	 * True from the moment DialActivity is launched until its result arrives; while it is set,
	 * onUserLeaveHint does nothing, so switching to DialActivity does not close this screen.
	 */
	private boolean mDialActivityRunning;
	/**
	 * Replaced on each call path; onUserLeaveHint uses it to cancel a pending call-details task if
	 * one was created.
	 */
	private CallHelper mCallHelper;
	
	/**
	 * On a non-null result it stores credit, top-up URL, can-call flag and rates URL, then shows
	 * the credit read back from preferences; a null result leaves both the preferences and the
	 * screen unchanged.
	 */
	private TaskFinishedListener<GetCreditResult> mGetCreditFinishedListener = new TaskFinishedListener<GetCreditResult>(){
		@Override
		public void onTaskFinished(final GetCreditResult leResult) {
			Log.d(getString(R.string.app_name), "CallOptionsActivity: TaskFinishedListener");
			if(leResult != null) {
				mPreferences.setRipDialerCredit(leResult.getCredit());
				mPreferences.setRipDialerTopupUrl(leResult.getTopupUrl());
				mPreferences.setRipDialerCanCall(leResult.getCanCall());
				mPreferences.setRipDialerRatesUrl(leResult.getRatesUrl());
	
				TextView creditText = (TextView) findViewById(R.id.credit_text);
				creditText.setText(mPreferences.getRipDialerCredit());
				
				mTopupUrl = mPreferences.getRipDialerTopupUrl();
			}
		}
	};

	// turns the help off for good and shows the normal screen
	View.OnClickListener mHelpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new preferences object is built with mThis because inside the listener `this` is
			// the click listener, not a Context.
			new LocalUserPreferences(mThis).setCallOptionsShowHelp(false);
			showScreen();
		}
	};
	
    @Override
    protected void onCreate(final Bundle leSavedInstanceState) {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onCreate");
        super.onCreate(leSavedInstanceState);
        setContentView(R.layout.activity_call_options);

        mThis = this;
        mPreferences = new LocalUserPreferences(this);
        mCallerIdListsRepo = new CallerIdListsRepository(this);
        
        PhoneContactsRepository leContactsRepo = new PhoneContactsRepository(this);
        mDestination = getIntent().getExtras().getStringArray("phoneNumber");
        
        // The lookup can yield null; a null contact hides the name and both "always" buttons, and
        // it is passed to the caller-ID adapter as a flag.
        mContact = leContactsRepo.getByNumber(mDestination[PhoneNumberHelper.ORIGINAL]);
        
        // showScreen must run before setCallerIds, because setCallerIds reads mContact and may
        // hide layouts or replace the dial button listener that the screen setup depends on.
        showScreen();
	        
        CallerIdCacheRepository leCallerIdCacheRepo = new CallerIdCacheRepository(this);
        // Caller IDs come from the local cache, so the list reflects whatever was last stored
        // rather than a fresh fetch.
        List<DialerCallerId> loList = leCallerIdCacheRepo.getAll();  
        this.setCallerIds(loList);
        
    }
    
	void showHelp() {
	}
	/**
	 * Leaves fullscreen and shows the action bar, then sets up each option row according to
	 * whether a contact was found and which preference modes are on.
	 */
	void showScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().show();

		setTitleAndIcon();

    	TextView leNameText = (TextView) findViewById(R.id.name_text);
    	
    	// Without a contact only the name line is hidden; the number is always shown.
    	if (mContact == null) {
    		leNameText.setVisibility(View.GONE);
    	} else {
    	leNameText.setText(mContact.getName());
    	}
    	
    	TextView leNumberText = (TextView) findViewById(R.id.number_text);
    	leNumberText.setText(mDestination[PhoneNumberHelper.ORIGINAL]);
        
		ImageButton leBypassButton = (ImageButton) findViewById(R.id.bypass_button);

        // The bypass is confirmed through a dialog that cannot be cancelled by back or outside
        // taps; on confirm a CallHelper starts the bypass call and the activity closes.
        leBypassButton.setOnClickListener(new OnClickListener() {
	        @Override
			public void onClick(View v) {
        		new AlertDialog.Builder(CallOptionsActivity.this)
                .setTitle(R.string.bypass_rip_dialer)
                .setMessage(R.string.bypass_rip_dialer_confirmation)
                .setPositiveButton(getString(R.string.continue_term),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                   	 mCallHelper = new CallHelper(CallOptionsActivity.this, 0, mDestination, "");
                       	mCallHelper.startBypassCall();
                       	
                       	finish();
                    }})
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
			};
        });
        
        ImageButton leAlwaysButton = (ImageButton) findViewById(R.id.whitelist_always_select);
        
        // The white-list option needs a contact key, so it is only offered when the number matched
        // a contact.
        if (mContact == null) {
	        
        	leAlwaysButton.setVisibility(View.GONE);

        } else {
        	leAlwaysButton.setOnClickListener(new OnClickListener() {
    	        @Override
    			public void onClick(View v) {
            		new AlertDialog.Builder(CallOptionsActivity.this)
                    .setTitle(R.string.bypass_rip_dialer)
                    .setMessage(R.string.bypass_rip_dialer_confirmation)
                    .setPositiveButton(getString(R.string.continue_term),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// The contact key is stored on the white list first, then an
                        	// "operation_feedback" event carries the description to subscribers,
                        	// and only then the bypass call starts.
                        	mCallerIdListsRepo.insertInOrUpdateWhiteList(mContact.getKey());

                            Bundle leResultBundle = new Bundle();
                            leResultBundle.putString("operation_desc", getString(R.string.contact_added_to_white_list));
                            EventAggregator.getInstance().publish("operation_feedback", this, leResultBundle);
                            
                        	mCallHelper = new CallHelper(CallOptionsActivity.this, 0, mDestination, "");
                        	mCallHelper.startBypassCall();
                        	
                        	finish();
                        }})
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
    			};
            });
        }

        ImageButton leHideButton = (ImageButton) findViewById(R.id.hide_number_button);
        
        // The hidden-number row works when there is an access number, or when callback mode is on
        // without one; both branches launch AutoDialActivity the same way, and otherwise the whole
        // row is disabled.
        if (mPreferences.hasAccessNumber() ) {

	        leHideButton.setOnClickListener(new OnClickListener() {
		        @Override
				public void onClick(View v) {
		      	 	Intent leCallIntent = new Intent(CallOptionsActivity.this, AutoDialActivity.class);
		        	
		        	// NEW_TASK and FROM_BACKGROUND are distinct single-bit flags, so adding them
		        	// gives the same value as OR-ing them.
		        	leCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_FROM_BACKGROUND);
		        	leCallIntent.putExtra("phoneNumber", mDestination);
		        	// -1 is the caller-ID value used on every hide path, the same value the
		        	// hide-always option stores in the blue list.
		        	leCallIntent.putExtra("callerId", -1);
		        	startActivity(leCallIntent);
		        	 
		        	finish();
				};
	        });
        }  else if (mPreferences.getCallbackMode()) {
	        leHideButton.setOnClickListener(new OnClickListener() {
		        @Override
				public void onClick(View v) {
		      	 	Intent leCallIntent = new Intent(CallOptionsActivity.this, AutoDialActivity.class);
		        	
		        	leCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_FROM_BACKGROUND);
		        	leCallIntent.putExtra("phoneNumber", mDestination);
		        	leCallIntent.putExtra("callerId", -1);
		        	startActivity(leCallIntent);
		        	 
		        	finish();
				};
	        });        	
        	
        } else {
	        ViewGroup leHideNumbersLayout =  (ViewGroup) findViewById(R.id.hidenumber_layout);
	        ViewsHelper.disableViewsRecursively(leHideNumbersLayout);
        }
        
        // Hide-always stores -1 in the blue list for the contact and publishes feedback; then it
        // shows a toast in callback-only mode or launches AutoDialActivity, and it finishes in
        // both cases.
        ImageButton leHideAlwaysButton = (ImageButton) findViewById(R.id.hide_number_always_select);
         
        if (mContact == null) {
        	leHideAlwaysButton.setVisibility(View.GONE);
        	
        } else {
	        leHideAlwaysButton.setOnClickListener(new OnClickListener() { 
		        @Override
				public void onClick(View v) {
		        	mCallerIdListsRepo.insertInOrUpdateBlueList(-1, mContact.getKey());

	                Bundle leResultBundle = new Bundle();
	                leResultBundle.putString("operation_desc", getString(R.string.contact_added_to_blue_list));
	                EventAggregator.getInstance().publish("operation_feedback", this, leResultBundle);
		        	
		        	if (!mPreferences.hasAccessNumber() && mPreferences.getCallbackMode()) {
			            Toast leToast = Toast.makeText(mThis,
				                "TODO: request callback with hide #" , 
				                Toast.LENGTH_LONG);
				        leToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
				        leToast.show(); 	
		        	} else {
			        	Intent leCallIntent = new Intent(CallOptionsActivity.this, AutoDialActivity.class);
			        	leCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_FROM_BACKGROUND);
			        	leCallIntent.putExtra("phoneNumber", mDestination);
			        	leCallIntent.putExtra("callerId", -1);
			        	startActivity(leCallIntent);
		        	}
		            finish();
				};
	        });
        }

        // In roaming mode the separate VoIP row is hidden and the main dialer row is relabelled
        // with the VoIP text and icon; otherwise the VoIP row gets that text and icon and its own
        // click handler.
        View leRiPHubButton = findViewById(R.id.dial_using_voip_layout);
               
        if (mPreferences.getRipDialerRoamingMode() ) {
        	leRiPHubButton.setVisibility(View.GONE);
        	
        	if (mPreferences.getRipDialerRoamingMode() ) {
        		View leRipDialerButton = findViewById(R.id.dial_using_rip_dialer_layout);
	
	        	TextView leRibTextView = (TextView) leRipDialerButton.findViewById(R.id.dial_using_rip_dialer_text);
	        	leRibTextView.setText(getString(R.string.rh_dial_using_voip));
	        	
	        	ImageView leRhCallImage = (ImageView) leRipDialerButton.findViewById(R.id.dial_using_rip_dialer_iv);
	            Drawable leRhDrawable = getResources().getDrawable(R.drawable.round_call_wifi_button);
	            leRhCallImage.setImageDrawable(leRhDrawable);
        	}
        } else {
	        TextView leRibTextView = (TextView) leRiPHubButton.findViewById(R.id.dial_using_rip_dialer_text);
        	leRibTextView.setText(getString(R.string.rh_dial_using_voip));
        	
        	ImageView leRhCallImage = (ImageView) leRiPHubButton.findViewById(R.id.dial_using_rip_dialer_iv);
            Drawable leRhDrawable = getResources().getDrawable(R.drawable.round_call_wifi_button);
            leRhCallImage.setImageDrawable(leRhDrawable);
	        
	        // With VoIP mode on, a click calls at once; otherwise EnableVoipTask runs first and
	        // the call goes ahead only if RiPHub reports green afterwards, so a failed enable
	        // leaves the user on this screen.
	        if (mPreferences.getRipDialerVoipMode()) {               
	        	leRiPHubButton.findViewById(R.id.dial_using_rip_dialer_button).setOnClickListener(new OnClickListener() {
	        		@Override   	
	        		public void onClick(View v) {
	        			callUsingVoip();
	        		}
	        	});
	        } else {
	        	leRiPHubButton.findViewById(R.id.dial_using_rip_dialer_button).setOnClickListener(new OnClickListener() {
	        		@Override   	
	        		public void onClick(View v) {
	        			new EnableVoipTask(mThis).execute(new com.selrorix.riphub.task.TaskFinishedListener<String>(){
	        	    		@Override 
				        	public void onTaskFinished(final String result) {	     			
	        					if (mPreferences.isRipHubGreen()) {
	  	                          	callUsingVoip();
	        					}
	        	    		}
	        	        });
	        		}
	        	});
	        }
        }
    }

	/**
	 * Picks one of three setups. In business mode with any count other than one, for example three
	 * cached IDs or none, the dial row is hidden and the list is shown. With exactly one ID, or
	 * outside business mode, the access-number and callback checks decide.
	 */
	public void setCallerIds(List<DialerCallerId> loList) {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: setCallerIds");
		
        ImageButton leCallButton = (ImageButton) findViewById(R.id.dial_using_rip_dialer_button);
	    LocalUserPreferences lePrefs = new LocalUserPreferences(this);
	    if (loList.size() != 1 && lePrefs.getRipDialerBizMode()) {
			 View leDialUsingLayout = findViewById(R.id.dial_using_rip_dialer_layout);
			 leDialUsingLayout.setVisibility(View.GONE);
	        
	        // The second argument is true exactly when no contact was found for the number.
	        SelectCallerIdAdapter leAdapter = new SelectCallerIdAdapter(loList, (mContact == null), this.getLayoutInflater());
	        
	        leAdapter.setCallerIdSelectedListener(this);
	        
	        ListView leCallerIdList = (ListView) findViewById(R.id.caller_id_list);
	        leCallerIdList.setAdapter(leAdapter);
	    } else if (!mPreferences.hasAccessNumber()) {
	    	 // no access numbers
    		if (mPreferences.getCallbackMode()) {
	    		 LinearLayout leCallerIdLayout = (LinearLayout) findViewById(R.id.caller_id_layout);
	    		 leCallerIdLayout.setVisibility(View.GONE);
	    		    		 
	    		 TextView tv = (TextView)findViewById(R.id.dial_using_rip_dialer_text);
	    		 tv.setText(getString(R.string.call_via_callback));
	    		    		 
	    		 leCallButton.setOnClickListener(new OnClickListener() {
	    	        	@Override   	
	    	        	public void onClick(View v) {
	    		            Toast leToast = Toast.makeText(mThis,
	    		            			                "TODO: request callback with mobile #" , 
	    		            			                Toast.LENGTH_LONG);
	    		            leToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	    		            leToast.show(); 
	    		            
	    		            finish(); 
	    	        	}
	    	        });
    		} else {
    			// With neither an access number nor callback mode there is no way to dial through
    			// the service, so the dial row is disabled.
    			ViewsHelper.disableViewsRecursively((ViewGroup) findViewById(R.id.dial_using_rip_dialer_layout));
    		}
	    } else {
  	        // With an access number the button opens DialActivity for a result with caller ID 0,
  	        // and onActivityResult finishes the call.
  	        leCallButton.setOnClickListener(new OnClickListener() {
  	        	@Override   	
  	        	public void onClick(View v) {
  		        	Intent	leIntent = new Intent(mThis, DialActivity.class);
  		        	
  		        	leIntent.putExtra("phoneNumber", mDestination);
  		        	
				    leIntent.putExtra("callerId", 0);
						
  					// Set before starting DialActivity, because leaving this screen triggers
  					// onUserLeaveHint, which would otherwise finish the activity.
  					mDialActivityRunning = true;	    	        			
  		        	startActivityForResult(leIntent, DialActivity.CALL_REQUEST_RESULT);
  	        	}
  	        });
  	        
    		
    		((LinearLayout) findViewById(R.id.caller_id_layout)).setVisibility(View.GONE);
	    }

	}
	
	@Override
	public void onCallerIdSelected(final DialerCallerId loCallerId, final boolean blueList) {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onCallerIdSelected");
		if (blueList) {
			mCallerIdListsRepo.insertInOrUpdateBlueList(loCallerId.getId(), mContact.getKey());

            Bundle leResultBundle = new Bundle();
            leResultBundle.putString("operation_desc", getString(R.string.contact_added_to_blue_list));
            EventAggregator.getInstance().publish("operation_feedback", this, leResultBundle);
		}

		if (!mPreferences.hasAccessNumber() && mPreferences.getCallbackMode()) {
	        Toast leToast = Toast.makeText(mThis,
	                "TODO: request callback with callerid" , 
	                Toast.LENGTH_LONG);
	        leToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	        leToast.show(); 	
		}
		else {
	      	 	Intent leCallIntent = new Intent(this, AutoDialActivity.class);
	        	
	        	leCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_FROM_BACKGROUND);
	        	leCallIntent.putExtra("phoneNumber", mDestination);
	        	leCallIntent.putExtra("callerId", loCallerId.getId());
	        	startActivity(leCallIntent);
		} 
        finish();   
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onActivityResult");
		   super.onActivityResult(requestCode, resultCode, data);
		   switch(requestCode) { 
	       		case (DialActivity.CALL_REQUEST_RESULT) : { 
	       			if(data == null || resultCode == RESULT_CANCELED){
	       				finish();
	       			} else {
	      	    		mCallHelper = new CallHelper(this, 0, mDestination, data.getStringExtra("com.selrorix.comtelcommunications.call_request_access_number"));
	      	    		
	      	    		// Cleared here so that later leave hints close the screen again.
	      	    		mDialActivityRunning = false;
	        			
	        			if(data.getBooleanExtra("com.selrorix.comtelcommunications.call_request_accepted", false)) {
	        				mCallHelper.startAccessNumberCall(data.getStringExtra("com.selrorix.comtelcommunications.call_request_rip_ext"));
	        			} else {
		                	mCallHelper.startInternalBypassCall();
	        			}
	            		finish();
	        		} 
	       		}
		   	}
    }
	
	@Override 
	protected void onUserLeaveHint() {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onUserLeaveHint");
		if (!mDialActivityRunning) {
			super.onUserLeaveHint(); 
			if(mCallHelper != null) {
				mCallHelper.cancelCallDetailsTask();
			}
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onStart");
		super.onStart();
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onStop");
		FlurryAgent.onEndSession(this);
	    super.onStop();
	}
	
	@Override
	protected void onPause() {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onResume");
	  	// The credit widget is refreshed on every resume from stored preferences, but only when
	  	// getIsMivmo is true.
	  	super.onResume();

      	if(mPreferences.getIsMivmo()) {
        		showCredit();
    	}
	}

	  /**
    	* shows the stored credit widget and hides the account and call list buttons
    	*/
   	 private void showCredit() {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: showCredit");

   		findViewById(R.id.layout_credit_widget).setVisibility(View.VISIBLE);
   		
   		TextView leCreditTextView = (TextView)findViewById(R.id.credit_text);
   		// setPadding takes pixels, so this bottom gap does not scale with screen density.
   		leCreditTextView.setPadding(5,5,5,20);
   		leCreditTextView.setText(mPreferences.getRipDialerCredit());
   		
   		mTopupUrl = mPreferences.getRipDialerTopupUrl();
   		
   		View	leAccountButton = findViewById(R.id.account_button);
   		leAccountButton.setVisibility(View.GONE);
   		
   		View	leCallListButton = findViewById(R.id.calllist_button);
   		leCallListButton.setVisibility(View.GONE);
   	}
	
   	/**
   	 * Hands the destination array to the RiPHub main screen and closes this activity, so back does
   	 * not return to the options.
   	 */
   	private void callUsingVoip() {
    	Log.d(getString(R.string.app_name), "CallOptionsActivity: call using RIPHub");
      	Intent LaunchIntent = new Intent(this, com.selrorix.riphub.ui.MainActivity.class);
      	LaunchIntent.putExtra("phoneNumber", mDestination);
        startActivity(LaunchIntent);
        finish();
   	}
       
  	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.call_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(getString(R.string.app_name), "CallOptionsActivity: onOptionsItemSelected");

		boolean result;
		
		switch (item.getItemId()) {
		case R.id.action_help:
        	showHelp();
        	result = true;
        	break;
        default: 
        	result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

}
