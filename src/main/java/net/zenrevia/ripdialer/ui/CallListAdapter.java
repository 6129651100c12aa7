/*
 * Feeds a list of calls to a ListView with one extra header row. Position 0 shows the column
 * labels, and each position p from 1 onward shows call p-1. Each row reuses or inflates
 * list_item_call_list and fills its start time, destination and cost views.
 */
package net.zenrevia.ripdialer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.Call;

public class CallListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<Call> mCallList;

    public CallListAdapter(List<Call> callList, LayoutInflater layoutInflater) {
        mCallList = callList;
        mInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        // For example, three calls give four rows, and an empty list still gives the label row
        // alone.
        return mCallList.size() + 1; // +1 to account for titles
    }

    @Override
    public Object getItem(int i) {
        return mCallList.isEmpty() ? null : mCallList.size()-1 < i+1 ? mCallList.get(i) : mCallList.get(i+1);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the position plus one, so the label row has id 1.
        return i+1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without attaching, since the ListView adds the returned view itself.
            convertView = mInflater.inflate(R.layout.list_item_call_list, parent, false);
        }

        TextView startTimeView = (TextView)convertView.findViewById(R.id.call_list_starttime);
        TextView destinationView = (TextView)convertView.findViewById(R.id.call_list_destination);
        TextView costView = (TextView)convertView.findViewById(R.id.call_list_cost);

        if(position == 0) { // display labels
            startTimeView.setText(parent.getContext().getString(R.string.call_list_start_time));
            destinationView.setText(parent.getContext().getString(R.string.call_list_destination));
            costView.setText(parent.getContext().getString(R.string.call_list_cost));
        } else {
            // Drops the last three characters of the start time and the last two of the cost; a
            // string shorter than that throws StringIndexOutOfBoundsException.
            String aStartTime = mCallList.get(position - 1).getStartTime();
            startTimeView.setText(aStartTime.substring(0, aStartTime.length()-3));
            destinationView.setText(mCallList.get(position - 1).getDestination());
            String aCost = mCallList.get(position - 1).getCost();
            costView.setText(aCost.substring(0, aCost.length()-2));
        }
        return convertView;
    }
}
