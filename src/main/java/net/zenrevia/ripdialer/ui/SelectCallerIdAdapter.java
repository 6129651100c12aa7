/*
 * Feeds a ListView with one row per caller id from the given list, showing its name and number and
 * two buttons. A tap on the one-time button reports that row's caller id to the listener with
 * false, and a tap on the always button reports it with true. When the adapter is built to hide
 * the always buttons, that button is set gone and gets no click handler. The listener can be set
 * or replaced at any time, and a tap with no listener set does nothing.
 */
package net.zenrevia.ripdialer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

public class SelectCallerIdAdapter extends BaseAdapter {
    private final List<DialerCallerId> mCallerIds;
    /**
     * Fixed at construction; when true, the always button is hidden in every row this adapter
     * binds.
     */
    private final boolean mHideAlwaysButtons;
    private final LayoutInflater mInflater;

    /**
     * Read when a button is tapped, not when the row is bound, so a listener set after the rows
     * are drawn still receives the taps.
     */
    private CallerIdSelectedListener mListener;

    public SelectCallerIdAdapter(final List<DialerCallerId> callerIds,
                                 final boolean hideAlwaysButtons,
                                 final LayoutInflater inflater) {
        mCallerIds = callerIds;
        mHideAlwaysButtons = hideAlwaysButtons;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mCallerIds.size();
    }

    @Override
    public Object getItem(final int position) {
        return mCallerIds.get(position);
    }

    @Override
    public long getItemId(final int position) {
        final DialerCallerId callerId = mCallerIds.get(position);
        // The id comes from the caller id's hashCode, so equal caller ids at different positions
        // share an id.
        return callerId.hashCode();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View currentView;
        if (convertView == null) {
            currentView = mInflater.inflate(R.layout.list_item_selectable_caller_id, parent, false);
        } else {
            currentView = convertView;
        }
        final DialerCallerId callerId = mCallerIds.get(position);
        final TextView nameText = (TextView) currentView.findViewById(R.id.callerid_name);
        nameText.setText(callerId.getName());
        final TextView numberText = (TextView) currentView.findViewById(R.id.callerid_number);
        numberText.setText(callerId.getNumber());
        final ImageButton oneTimeButton =
                (ImageButton) currentView.findViewById(R.id.one_time_select);
        // Each bind sets a new handler that captures this position's caller id, which replaces the
        // handler a recycled row had.
        oneTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCallerIdSelected(callerId, false);
                }
            }
        });
        final ImageButton alwaysButton = (ImageButton) currentView.findViewById(R.id.always_select);
        // The button is only ever set to GONE here, never back to visible; this works because the
        // flag cannot change during the adapter's life.
        if (!mHideAlwaysButtons) {
            alwaysButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCallerIdSelected(callerId, true);
                    }
                }
            });
        } else {
            alwaysButton.setVisibility(View.GONE);
        }
        return currentView;
    }

    /**
     * Sets the listener that is notified when a caller id is selected via the one-time or always options.
     *
     * @param listener The listener to notify when a caller id has been selected.
     */
    public void setCallerIdSelectedListener(CallerIdSelectedListener listener) {
        mListener = listener;
    }
}
