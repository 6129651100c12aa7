package net.zenrevia.ripdialer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.Notification;

/**
 * Displays a list of notifications, each one represented as a single tile
 *
 */
public class NewsAdapter extends BaseAdapter {
    /** Inflater used by this adapter to display list items */
    private final LayoutInflater inflater;
    /** Notifications to be displayed */
    private List<Notification> notifications;
    
    /**
     * New instance
     * 
     * @param inflater
     *            Inflater used to create the tiles to display
     * @param notifications
     *            List of notifications to display
     */
    public NewsAdapter(LayoutInflater inflater, List<Notification> notifications) {
        this.inflater = inflater;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int index) {
        // An empty list gives null instead of an out-of-range exception; a non-empty list still
        // throws for a bad index.
        return notifications.isEmpty() ? null : notifications.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the position, so it is not stable when the list is replaced.
        return index;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // if the view can't be re-used, inflate a new one
        if(convertView == null) {
            // Rows are recycled by the ListView, so every field below is set on each call,
            // including hiding the urgent marker, to avoid leftover state from a previous item.
            convertView = inflater.inflate(R.layout.list_item_news, parent, false);
        }
        
        Notification notification = notifications.get(position);
        
        // work out a date for display
        String date = new SimpleDateFormat("dd/MM HH:mm").format(new Date(notification.getTime()));
        
        TextView dateText = (TextView)convertView.findViewById(R.id.news_date);
        dateText.setText(date);
        
        TextView titleText = (TextView)convertView.findViewById(R.id.news_title);
        titleText.setText(notification.getValue("title"));
        // The title row shows "title - body" on one line, e.g. "Offer - Cheap calls".
        titleText.setText(titleText.getText() + " - " + notification.getValue("body"));
        
        // urgent or pop-up notifications get the urgent marker
        View urgentText = convertView.findViewById(R.id.news_urgent);
        // Both values are compared exactly; "urgent" in lower case or a popup value of "true" does
        // not show the marker.
        if(notification.getValue("type").equals("URGENT") || notification.getValue("popup").equals("1")) {
            urgentText.setVisibility(View.VISIBLE);
        } else {
            urgentText.setVisibility(View.GONE);
        }
        
        return convertView;
    }
}
