/*
 * Reads a three-string call-info array from the launching intent and looks the caller's number up
 * in the phone contacts. It fills one line with the first two strings and another with a quoted
 * name and number. Hide only finishes the activity.
 */
package com.selrorix.riphub.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrorix.riphub.data.PhoneContactsRepository;
import com.selrorix.riphub.helper.BrandingHelper;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.DialerContact;

/**
 * Full-screen incoming-call notice shown over the lock screen; keeps a static reference to the
 * instance while it is open (null once it closes).
 */
public class CallNotificationActivity extends ActionBarActivity {
	
	public static CallNotificationActivity mThis;
	private BrandingHelper brandingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mThis = this;
        // The window flags are set before super.onCreate and setContentView, so the window is full
        // screen, can show over the keyguard and turns the screen on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
        					 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_notification);
        brandingHelper = new BrandingHelper(this);
        
        // The extra must hold at least three strings. A missing or shorter array throws below.
        String[] callInfo = getIntent().getStringArrayExtra("callInfo");
        
        String ddi = String.format("%s: %s", callInfo[0], callInfo[1]);
        
        PhoneContactsRepository pcr = new PhoneContactsRepository(this);
        
        DialerContact dc = pcr.getByNumber(callInfo[2]);
        
        if(dc == null) {
            // Falls back to a stored number that carries a leading '#'.
            dc = pcr.getByNumber("#" + callInfo[2]);
        }
        
        String s = dc == null ? getString(R.string.unknown) : dc.getName();
        // Strip the international prefix only
        String callerNum = callInfo[2].replace("+", "").replaceFirst("^00", "");
        
        // For example, "+441234" and "00441234" both become 441234, giving "<name>" <441234>.
        // replace removes every '+', not just a leading one.
        String cid = String.format("\"%s\" <%s>", s, callerNum);
        
        ((TextView)findViewById(R.id.cn_ddi_text)).setText(ddi);
        ((TextView)findViewById(R.id.cn_cid_text)).setText(cid);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The static is cleared only while it still points to this instance, so a newer instance
    	// that has already replaced it keeps its reference.
    	if (mThis == this) {
    		mThis = null;
    	}
		if (brandingHelper != null)
		{
			brandingHelper.onDestroy();
		}
    }
    
    public void onHideClick(View view) {
		finish();
    }

}
