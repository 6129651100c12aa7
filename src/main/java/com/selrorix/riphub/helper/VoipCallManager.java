/*
 * Implements CallManager on top of the IAX2Service singleton, passing most state queries and call
 * controls straight to it. The caller number comes from CallReceiver when it holds a non-empty
 * value, otherwise from the service. Answering a call sends the DTMF digit 1 two seconds later,
 * and DTMF digits are played one at a time on a background pool thread.
 */
package com.selrorix.riphub.helper;

import android.os.AsyncTask;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.receiver.CallReceiver;
import com.selrorix.voipclient.VoipService;

public class VoipCallManager extends CallManager{

	private VoipService voipService = IAX2Service.getInstance();
	
	public VoipCallManager() {
		setTransfersEnabled(true);
	}
	
	@Override
	public boolean isOnMute() {
		return voipService.isOnMute();
	}

	@Override
	public boolean isOnSpeakerphone() {
		return voipService.isOnSpeakerphone();
	}

	@Override
	public boolean isOnHold() {
		return voipService.isOnHold();
	}

	@Override
	public boolean isCallInProgress() {
		return voipService.isCallInProgress();
	}

	@Override
	public boolean isInCall() {
		return voipService.isInCall();
	}

	@Override
	public String getCallerNumber() {
		// CallReceiver's number wins when it is neither null nor empty; otherwise the service's
		// own number is used.
		if((CallReceiver.getCallerNumber()!= null) && (!CallReceiver.getCallerNumber().equals("")))
		{
			return CallReceiver.getCallerNumber();
		}
		else
		{
			return voipService.getCallerNumber();
		}
	}

	@Override
	public int getCallDurationSecs() {
		return voipService.getCallDurationSecs();
	}

	@Override
	public void accept() {
		voipService.answer();
		// send "1" after a short delay once the call is answered
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try 
				{
					// Waits 2000 ms after answer() before sending the digit; sendDTMF then starts
					// its own task.
					Thread.sleep(2000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				sendDTMF("1");
				return null;
			}
		};		
		// The thread pool executor keeps these sleeps from holding up AsyncTasks queued on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}

	@Override
	public void reject() {
		// Hangs up only during a call; otherwise the call does nothing.
		if (voipService.isInCall())
		{
			voipService.hangup();
		}
	}

	@Override
	public void transfer(String dest) {
		voipService.transfer(dest);
	}

	@Override
	public void toggleMute() {
		voipService.toggleMute();
	}

	@Override
	public void toggleSpeakerphone() {
		voipService.toggleSpeakerphone();
	}

	@Override
	public void toggleHold() {
		voipService.toggleHold();
	}

	@Override
	public void sendDTMF(final String digits) {
	
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				for(int i=0; i<digits.length();i++)
				{
					voipService.sendDTMF(digits.charAt(i));
					try {
						// A 750 ms pause follows every digit, the last one included, so "123"
						// takes about 2250 ms; an empty string sends nothing.
						Thread.sleep(750);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		};		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
