/*
 * Backs a list whose rows each show three phone contacts side by side. Row i maps to contacts 3i,
 * 3i+1 and 3i+2, and cells past the end are hidden. Photos load in a background task per cell, and
 * a recycled row's tasks are cancelled before it is refilled. Tapping a photo calls the contact,
 * through a chooser when it has several numbers, and long-pressing opens the contact's entry with
 * an ACTION_VIEW intent. tryMakeCall picks an extension call, a roaming call or an ordinary phone
 * call.
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorix.riphub.data.model.PhoneContact;
import com.selrorix.riphub.helper.ExtensionHelper;
import com.selrorix.riphub.helper.PhoneContactHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.task.EnableVoipTask;
import com.selrorix.riphub.task.TaskFinishedListener;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;

public class PhoneContactsListAdapter extends BaseAdapter {
	
	private List<PhoneContact> mContactList;
	private Bitmap mDefaultBitmap;
	/**
	 * Hosting activity, used for inflating, resources, dialogs, toasts and starting activities.
	 */
	private Activity mThis;

	public PhoneContactsListAdapter(List<PhoneContact> contactList, Activity act) {
		mContactList = contactList;
		mThis = act;
		mDefaultBitmap = BitmapFactory.decodeResource(mThis.getResources(), R.drawable.rh_contact_default);	    
	}

	// Each row shows three contacts
	@Override
	public int getCount() {
		// Rounds up so a partial last row still appears: 7 contacts give ceil(7/3.0) = 3 rows, and
		// the last row holds only contact 6.
		return (int) Math.ceil((mContactList.size()/3.0));
	}

	@Override
	public PhoneContact getItem(int i) {
		// Indexed by contact, not by row, unlike getCount; getView asks for indexes i*3 and above.
		return mContactList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertview, ViewGroup parent) {
		ViewHolder vh;

		if (convertview == null) {
			LayoutInflater li = LayoutInflater.from(mThis);
			convertview = li.inflate(R.layout.fragment_contact_list, parent, false);
			// Each inflated row carries its own three-slot set of pending photo tasks in its tag.
			convertview.setTag(new ConvertViewTasks());
		}
		
		ConvertViewTasks tasks = (ConvertViewTasks)convertview.getTag();
		// Cancelled tasks don't run onPostExecute, so a load started for the row's previous
		// contacts can't overwrite the photos set below.
		tasks.cancel();

	    View c0=convertview.findViewById(R.id.ripport_group_contact_left);
	    vh=new ViewHolder();
	    vh.tv = (TextView) c0.findViewById(R.id.call_contact_text);

		// The left cell is always filled, since i < getCount means index i*3 lies within the list.
		PhoneContact phoneContact=getItem(i*3);
	    vh.tv.setText(phoneContact.getName());

	    vh.ib = (ImageButton)c0.findViewById(R.id.call_contact_image);
	    vh.ib.setTag(phoneContact);
	    // The default picture shows until the background load replaces it.
	    vh.ib.setImageBitmap(mDefaultBitmap);
	    vh.position=i*3;
	    vh.ib.setOnClickListener(mContactClickListener);
	    vh.ib.setOnLongClickListener(mContactLongClickListener);
		ViewsHelper.enableIV(vh.ib);
	
		tasks.getTasks()[0] = getContactAsync(vh);
		c0.setVisibility(View.VISIBLE);

	    View c1=convertview.findViewById(R.id.ripport_group_contact_center);
	    
	    // Cells past the end become INVISIBLE rather than GONE, so the remaining cells keep their
	    // places in the row.
	    if ((i*3+1) < mContactList.size()) {

		    vh=new ViewHolder();
		    vh.tv = (TextView) c1.findViewById(R.id.call_contact_text);

			phoneContact=getItem(i*3+1);
		    vh.tv.setText(phoneContact.getName());

		    vh.ib = (ImageButton)c1.findViewById(R.id.call_contact_image);
		    vh.ib.setTag(phoneContact);
		    vh.ib.setImageBitmap(mDefaultBitmap);
		    vh.position=i*3+1;
		    vh.ib.setOnClickListener(mContactClickListener);
		    vh.ib.setOnLongClickListener(mContactLongClickListener);
			ViewsHelper.enableIV(vh.ib);
				 
			tasks.getTasks()[1] = getContactAsync(vh);
			c1.setVisibility(View.VISIBLE);
			
	    } else {
	    	c1.setVisibility(View.INVISIBLE);
	    }

	    View c2=convertview.findViewById(R.id.ripport_group_contact_right);
	    
	    if ((i*3+2) < mContactList.size()) {

		    vh=new ViewHolder();
		    vh.tv = (TextView) c2.findViewById(R.id.call_contact_text);
		    
			phoneContact=getItem(i*3+2);
		    vh.tv.setText(phoneContact.getName());

		    vh.ib = (ImageButton)c2.findViewById(R.id.call_contact_image);
		    vh.ib.setTag(phoneContact);
		    vh.ib.setImageBitmap(mDefaultBitmap);
		    vh.position=i*3+2;
		    vh.ib.setOnClickListener(mContactClickListener);
		    vh.ib.setOnLongClickListener(mContactLongClickListener);
			ViewsHelper.enableIV(vh.ib);
				 
			tasks.getTasks()[2] = getContactAsync(vh);

			c2.setVisibility(View.VISIBLE);

	    } else {
	    	c2.setVisibility(View.INVISIBLE);
	    }    

		return convertview;
	}
	
	/**
	 * Starts loading one cell's photo at once and returns the task so the row can cancel it. A
	 * contact with no image URI, or whose image can't be decoded, gets the default bitmap; a
	 * decoded image is passed through ViewsHelper.getRoundBitmap.
	 */
	private AsyncTask getContactAsync(ViewHolder i) {
		return new AsyncTask<ViewHolder, Void, Bitmap>() {
			private ViewHolder v;
	    	
			@Override
			protected Bitmap doInBackground(ViewHolder... params) {
				// The holder is kept in the task so that onPostExecute, which runs on the UI
				// thread, knows which button to update.
				v=params[0];
				if (getItem(v.position).getImageUri()!=null) {
			    	Bitmap bitmap = PhoneContactHelper.getBitmapFromUri(mThis, getItem(v.position).getImageUri());
					if (bitmap==null)
						bitmap=mDefaultBitmap;
					else
						bitmap=ViewsHelper.getRoundBitmap(bitmap);
					return bitmap;
				} else {
			    	return mDefaultBitmap;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				v.ib.setImageBitmap(result);
			}
		}.execute(i);
	}
	
	private class ConvertViewTasks {
		/**
		 * One slot per cell: left, center, right.
		 */
		AsyncTask tasks[] = new AsyncTask[3];
		
		public ConvertViewTasks() {
			
		}
		
		public AsyncTask[] getTasks() {
			return tasks;
		}
		
		public void cancel() {
			for (AsyncTask task : tasks) {
				if (task!=null)
					task.cancel(true);
			}
		}		
	}
	
	/**
	 * Per-cell data. getView makes a new holder for every cell on every call, and its position is
	 * the contact index, not the row.
	 */
	static class ViewHolder {
		TextView tv;
		ImageButton ib;
		int position;
	}
	
    View.OnClickListener mContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			PhoneContact contact=(PhoneContact)v.getTag();
        	// The button's tag holds the PhoneContact set in getView; its numbers are looked up
        	// anew on each tap.
        	final List<String> nums = PhoneContactHelper.getPhoneNumbers(mThis, contact.getId());
        	
        	if (nums.size()==0) {
    			ToastHelper.showToast(mThis, "Contact has no phone number!");
        	} else if (nums.size()==1) {
        		tryMakeCall(nums.get(0));
        	} else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
            	builder.setTitle(contact.getName());
        		// The dialog lists the numbers in the order returned, so item i maps back to
        		// nums.get(i).
        		builder.setItems(nums.toArray(new CharSequence[nums.size()]), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int i) {
				    	tryMakeCall(nums.get(i));
				    }
				});
				builder.show();
        	}
        }
    };

    View.OnLongClickListener mContactLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	final PhoneContact phoneContact=(PhoneContact)v.getTag();
    		Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
    		// The contact id is appended to the Contacts content URI to name the entry to view.
    		Uri uri = Uri.withAppendedPath(contactUri, phoneContact.getId());
    		intent.setData(uri);
    		mThis.startActivity(intent);
    		return true;
        }
    };    
    
    
    /**
     * Accepts a string that is either an extension or a valid phone number; anything else only
     * shows a toast. Extensions go through ExtensionHelper, after offering to turn on VoIP mode if
     * it is off. Other numbers go through ExtensionHelper in roaming mode, or otherwise as an
     * ordinary phone call.
     */
    private void tryMakeCall(final String dest) {
		if (!PhoneNumberHelper.isAnExtension(dest) && !PhoneNumberHelper.isValid(dest)) {			
    		ToastHelper.showToast(mThis, mThis.getString(R.string.invalid_extension_to_call));
    	} else {
			// Pairs the dialled text with its normalized form for ExtensionHelper.callExtension.
			final String number[]={dest, PhoneNumberHelper.normalize(dest)};
			if (PhoneNumberHelper.isAnExtension(dest)) {		
		        if (!(new LocalUserPreferences(mThis)).getRipDialerVoipMode()) {
					new AlertDialog.Builder(mThis).setTitle(mThis.getString(R.string.app_name)).setMessage(mThis.getString(R.string.enable_voip_mode))
			        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	(new EnableVoipTask(mThis)).execute(new TaskFinishedListener() {
					    		@Override
					    		public void onTaskFinished(Object result) {
					    			// The call is placed only once EnableVoipTask reports it has
					    			// finished, whatever result it passes; choosing "no" places no
					    			// call.
					    			ExtensionHelper.callExtension(mThis, number);
					    		}
							});
					    }
					})
					.setNegativeButton(R.string.no, null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(false)
					.show();					 
				} else {
					ExtensionHelper.callExtension(mThis, number);
				}
			} else {
		        if ((new LocalUserPreferences(mThis)).getRipDialerRoamingMode()) {
					ExtensionHelper.callExtension(mThis, number);
					
				} else {
					// Regular phone call
		    		Intent i=new Intent(Intent.ACTION_CALL);
						// ACTION_CALL dials at once, with no confirming screen, and needs the
						// CALL_PHONE permission.
						i.setData(Uri.parse("tel:"+dest));
						mThis.startActivity(i);
				}
			}
    	}			
    }
}
