/*
 * Lists white-list contacts as checkboxes and keeps each contact's selected flag in step with its
 * box. Taps write straight into the contact objects, while toggleAll and refill change the data
 * and redraw. getSelectedKeys collects the keys of the contacts that are selected at the time of
 * the call.
 */
package net.zenrevia.ripdialer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.DialerContact;

public class WhiteListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<DialerContact> mWhiteList;

    public WhiteListAdapter(final List<DialerContact> whiteList, LayoutInflater inflater) {
        mWhiteList = whiteList;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mWhiteList.size();
    }

    @Override
    public Object getItem(int position) {
        return mWhiteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView;
        if (convertView == null) {
            currentView = mInflater.inflate(R.layout.list_item_white_list, parent, false);
        } else {
            currentView = convertView;
        }

        final CheckBox checkBox = (CheckBox) currentView.findViewById(R.id.contact_check_box);
        final DialerContact dialerContact = mWhiteList.get(position);
        checkBox.setText(dialerContact.getName());
        checkBox.setChecked(dialerContact.getSelected());
        // The contact is stored on the view as a tag, so the click handler reads the contact the
        // row is bound to now, even after the row is recycled.
        checkBox.setTag(dialerContact);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialerContact dialerContact = (DialerContact)view.getTag();
                dialerContact.setSelected(((CheckBox)view).isChecked());
            }
        });
        return currentView;
    }

    public void toggleAll() {
        // If any contact is selected, all are cleared; otherwise all are selected. With three
        // contacts and one ticked, all three end unticked; with none ticked, or with an empty
        // list, selected stays true.
        boolean selected = true;
        for (DialerContact dialerContact : mWhiteList) {
            if (dialerContact.getSelected()) {
                selected = false;
                break;
            }
        }
        for (DialerContact dialerContact : mWhiteList) {
            dialerContact.setSelected(selected);
        }
        notifyDataSetChanged();
    }

    public List<String> getSelectedKeys() {
        List<String> keys = new ArrayList<>();
        for (DialerContact dialerContact : mWhiteList) {
            if (dialerContact.getSelected()) {
                // Keys come out in list order.
                keys.add(dialerContact.getKey());
            }
        }
        return keys;
    }

    public void refill(final List<DialerContact> whiteList) {
        mWhiteList = whiteList;
        notifyDataSetChanged();
    }
}
