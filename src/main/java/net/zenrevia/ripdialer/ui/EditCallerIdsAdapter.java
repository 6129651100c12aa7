/*
 * Binds a list of DialerCallerId entries to editable rows, each with a default checkbox, name and
 * number labels, an edit button and a delete button. The adapter only reports what the user does.
 * Edit clicks pass the entry's id and name to the EditCallerIdClickedListener, and delete goes
 * through a ConfirmDialog to the DeleteRequestListener. Checkbox clicks update the entry's default
 * flag and notify the DefaultRequestListener. The owner registers these listeners through the
 * setters and swaps the data with fill.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

public class EditCallerIdsAdapter extends BaseAdapter {

	/**
	 * Replaced as a whole by fill; the adapter reads this list but never adds or removes entries
	 * itself.
	 */
	private List<DialerCallerId> mCallerIds;
    private final LayoutInflater mInflater;
    private EditCallerIdClickedListener mEditCallerIdListener;
    private DeleteRequestListener<DialerCallerId> mDeleteRequestListener;
	private DefaultRequestListener<DialerCallerId> mDefaultRequestListener;

    public EditCallerIdsAdapter(List<DialerCallerId> callerIds, LayoutInflater inflater) {
        mCallerIds = callerIds;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mCallerIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mCallerIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entry's hashCode, so it follows DialerCallerId's own hashCode rather
        // than the list position.
        return mCallerIds.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup container) {
        // Recycled rows keep their old listeners, so every listener below is set again on each
        // call and captures this position's callerId.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.list_item_editable_caller_id, container, false);
        
        final DialerCallerId callerId = mCallerIds.get(position);
        
        CheckBox defaultCheck = (CheckBox)convertView.findViewById(R.id.default_check_box);
        defaultCheck.setChecked(callerId.getDefault());
        defaultCheck.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		final Context mContext = view.getContext();
        		final CheckBox cb = (CheckBox)view;
        		// onClick fires after the checkbox has toggled, so isChecked() returns the new
        		// state the user chose.
        		final boolean checked = cb.isChecked();
        		((Activity) mContext).runOnUiThread(new Runnable() {
        			// Notify user they changed it
        		    @Override
        		    public void run() {
        		    	// Click handlers run on the UI thread, so runOnUiThread executes this
        		    	// Runnable at once; the entry's default flag is therefore updated before
        		    	// onDefaultRequest is called below.
        		    	String text = "";
        		    	if (checked) {
        		    		text = mContext.getString(R.string.default_replicall_added);
        		    	}
        		    	else {
        		    		text = mContext.getString(R.string.default_mobile);
        		    	}
        		    	callerId.setDefault(checked);
        		    	Toast my_toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        		    	my_toast.setGravity(Gravity.BOTTOM, 0, 0);
        		    	my_toast.show();
        		    }
        		  });

        		// Unlike the edit and delete listeners, this one is called without a null check,
        		// so setDefaultRequestListener must be called before any checkbox can be clicked.
        		mDefaultRequestListener.onDefaultRequest(callerId, checked);
        	}
		});
        TextView nameTextView = (TextView) convertView.findViewById(R.id.callerid_name);
        nameTextView.setText(callerId.getName());
        TextView numberTextView = (TextView) convertView.findViewById(R.id.callerid_number);
        numberTextView.setText(callerId.getNumber());
        ImageButton editButton = (ImageButton) convertView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View view) {
        		// If no listener is registered, the click is ignored.
        		if (mEditCallerIdListener != null) {
        			mEditCallerIdListener.onEditCallerId(callerId.getId(), callerId.getName());
        		}
        	}
        });
        
        ImageButton delete = (ImageButton) convertView.findViewById(R.id.delete_button);
        delete.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View view_) {
        		// The delete request is sent only if the user confirms; the dialog takes its
        		// context from the list's container.
        		ConfirmDialog dialog = new ConfirmDialog(container.getContext());
        		dialog.show(R.string.delete, R.string.delete_confirmation, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (mDeleteRequestListener != null) {
							mDeleteRequestListener.onDeleteRequest(callerId);
						}						
					}
				});

           }
        });
        
        return convertView;
    }
    
    public void setEditCallerIdListener(EditCallerIdClickedListener listener) {
    	mEditCallerIdListener = listener;
    }
    
    public void setDeleteRequestListener(DeleteRequestListener<DialerCallerId> listener) {
    	mDeleteRequestListener = listener;
    }
    
    public void setDefaultRequestListener(DefaultRequestListener<DialerCallerId> listener) {
    	mDefaultRequestListener = listener;
    }

    public void fill(List<DialerCallerId> callerIds) {
        mCallerIds = callerIds;
        // This makes the list call getView again, so rows are rebound to the new entries.
        notifyDataSetChanged();
    }
}
