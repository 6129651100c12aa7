/*
 * Builds one page of up to fifteen contact tiles from a parcelable list passed in the arguments
 * under "list". Each slot shows a contact's name and photo, or a default image. Each slot is also
 * tagged with its contact so the shared click listener can read it back. Slots with no contact, or
 * whose setup fails, are made invisible. A tap either calls through the extension helper in
 * roaming mode or starts a system call intent.
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorix.riphub.data.model.PhoneContact;
import com.selrorix.riphub.helper.ExtensionHelper;
import com.selrorix.riphub.helper.PhoneContactHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.selrorix.riphub.helper.ViewsHelper;

import java.util.ArrayList;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

public class ContactsPagerFragment extends Fragment {

    /**
     * Must stay equal to the fifteen tile ids listed in onCreateView, five rows of three. A
     * smaller value makes the fill of intArray run past its end.
     */
    public static int PAGE_ITEMS = 15;
    private Activity mThis;

    View.OnClickListener mContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View contactView) {
            PhoneContact pc = (PhoneContact)contactView.getTag();
            PhoneContactHelper.getPhoneNumbers(mThis, pc.getId());

            String dest = "";

            // Destinations shorter than four characters are rejected with a toast before any call
            // is placed.
            if(dest.length() < 4)
                ToastHelper.showToast(mThis, mThis.getString(R.string.invalid_extension_to_call));
            else {
            	// The extension helper receives the same number twice as a two-element array.
            	String[] destination = new String[]{dest, dest};
            	if(new LocalUserPreferences(mThis).getRipDialerRoamingMode()) {
            		ExtensionHelper.callExtension(mThis, destination);
            	}
            	else {
        	        // Outside roaming mode, the number is dialled as a tel: URI through the system
        	        // call action.
        	        Intent callIntent = new Intent(Intent.ACTION_CALL);
        	        callIntent.setData(Uri.parse("tel:" + dest));
        	        mThis.startActivity(callIntent);
            	}
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mThis = getActivity();

        final int[] intArray = new int[PAGE_ITEMS];
        int i = 0;
        intArray[i++] = R.id.ripport_contact_11;
        intArray[i++] = R.id.ripport_contact_12;
        intArray[i++] = R.id.ripport_contact_13;

        intArray[i++] = R.id.ripport_contact_21;
        intArray[i++] = R.id.ripport_contact_22;
        intArray[i++] = R.id.ripport_contact_23;

        intArray[i++] = R.id.ripport_contact_31;
        intArray[i++] = R.id.ripport_contact_32;
        intArray[i++] = R.id.ripport_contact_33;

        intArray[i++] = R.id.ripport_contact_41;
        intArray[i++] = R.id.ripport_contact_42;
        intArray[i++] = R.id.ripport_contact_43;

        intArray[i++] = R.id.ripport_contact_51;
        intArray[i++] = R.id.ripport_contact_52;
        intArray[i++] = R.id.ripport_contact_53;

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_contacts_page, container, false);

        // A list shorter than PAGE_ITEMS makes get(i) throw for the remaining slots, and the catch
        // hides them. With seven contacts, slots eight to fifteen become invisible; a missing list
        // hides every slot.
        ArrayList<PhoneContact> array = getArguments().getParcelableArrayList("list");
        for(i = 0; i< PAGE_ITEMS; i++) {
            try {
            	View contact = rootView.findViewById(intArray[i]);
            	setupContactThreaded(contact, array.get(i));
            } catch (Exception e) {
            	rootView.findViewById(intArray[i]).setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

	private void setupContactThreaded(final View contact, final PhoneContact pc) {
		new Thread() {
			public void run() {
				try {
					final TextView contactText = (TextView) contact.findViewById(R.id.call_contact_text);
					final ImageButton contactButton = (ImageButton) contact.findViewById(R.id.call_contact_image);
		
					BitmapDrawable bitmapDrawable;
					// A contact with an image URI gets its bitmap passed through
					// ViewsHelper.getRoundBitmap. Otherwise the default contact drawable is used.
					if(pc.getImageUri() != null) {
						bitmapDrawable = new BitmapDrawable(mThis.getResources(), 
								ViewsHelper.getRoundBitmap(PhoneContactHelper.getBitmapFromUri(mThis, pc.getImageUri())));
						contactButton.setImageDrawable(bitmapDrawable);
					} else {
						bitmapDrawable = (BitmapDrawable) mThis.getResources().getDrawable(R.drawable.rh_contact_default);
					}

					final BitmapDrawable finalBMD = bitmapDrawable;
					
					// mContactClickListener casts this tag back to a PhoneContact on tap.
					contactButton.setTag(pc);
					contactButton.setOnClickListener(mContactClickListener);
					
					// The text, image and visibility changes are posted through runOnUiThread.
					mThis.runOnUiThread(new Runnable() {
						public void run() {
							contactText.setText(pc.getName());
							ViewsHelper.enableIV(contactButton);
							contactButton.setImageDrawable(finalBMD);
							contact.setVisibility(View.VISIBLE);
						}
					});
				} catch (Exception e) {
					// Make sure invalid/non-existent contacts are not shown.
					mThis.runOnUiThread(new Runnable() {
						public void run() {
							contact.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}.run();
	}
	}
