/*
 * Stores notifications in the local "notifications" SQLite table, where each row holds an id, a
 * time, a JSON data string and a read flag. getUnread is the single read path, and getPopup and
 * clearPopups both build on its list, with clearPopups writing back through update. Every write
 * opens the helper's writable database, closes it afterwards, then publishes
 * "notifications_changed" with an empty Bundle so listeners can reload.
 */
package net.zenrevia.ripdialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.model.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsRepository {
    /**
     * Each method gets and closes its own database handle from this helper rather than keeping one
     * open.
     */
    private final DialerDbHelper dialerDbHelper;

    public NotificationsRepository(Context context) {
        dialerDbHelper = new DialerDbHelper(context);
    }

    /**
     * Returns unread rows newest first, then regroups them so urgent or popup notifications come
     * before the rest, with each group keeping its newest-first order.
     */
    public List<Notification> getUnread() {
        String[] projection = {"id", "time", "data", "read"};
        String selection = "read = 0";
        SQLiteDatabase db = dialerDbHelper.getReadableDatabase();

        Cursor cursor = db.query("notifications", projection, selection, null, null, null, "time DESC");

        List<Notification> notifications = new ArrayList<>();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(cursor.isAfterLast()==false){
            int id = cursor.getColumnIndex("id");
            String notifId = cursor.getString(id);

            int time = cursor.getColumnIndex("time");
            long notifTime = cursor.getLong(time);

            int data = cursor.getColumnIndex("data");
            String notifData = cursor.getString(data);

            Notification notification = new Notification(notifId, notifTime, notifData);
            notifications.add(notification);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        // The two-pass split keeps time order inside each group: rows at times 30 (normal), 20
        // (urgent) and 10 (popup "1") come out as 20, 10, 30.
        List<Notification> urgentNotifs = new ArrayList<>();
        List<Notification> normalNotifs = new ArrayList<>();

        for (Notification notification : notifications) {
            // getValue gives an empty string for a missing key or unparsable data, so these equals
            // calls do not throw and such rows fall into the normal group.
            String type = notification.getValue(Notification.TYPE);
            String popup = notification.getValue(Notification.POPUP);

            // Urgent notifications takes precedence
            if (type.equals(Notification.TYPE_URGENT) || popup.equals("1")) {
                urgentNotifs.add(notification);
            }
            else {
                normalNotifs.add(notification);
            }
        }
        List<Notification> orderedNotifs = new ArrayList<>();
        for (Notification notification : urgentNotifs) {
            orderedNotifs.add(notification);
        }
        for (Notification notification : normalNotifs) {
            orderedNotifs.add(notification);
        }

        return orderedNotifs;
    }

    /**
     * Returns the newest unread notification whose popup value is "1", or null if there is none;
     * getUnread puts popup rows in the first group in time order, so the first match is the
     * newest.
     */
    public Notification getPopup() {

        List<Notification> notifications = getUnread();
        Notification popup = null;
        for (Notification notification : notifications) {
            try {
                // Parses the JSON directly, so a row without a popup key throws here, is printed
                // and skipped, and the search goes on.
                JSONObject jsonData = new JSONObject(notification.getData());
                String popupValue = jsonData.getString(Notification.POPUP);
                if (popupValue.equals("1")) {
                    popup = notification;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return popup;
    }

    /**
     * Sets popup to "0" in each unread popup row and stores it; each stored row opens the database
     * and publishes its own change event.
     */
    public void clearPopups() {

        List<Notification> notifications = getUnread();
        for (Notification notification : notifications) {
            String popupValue = notification.getValue(Notification.POPUP);
            if (popupValue.equals("1")) {
                notification.setValue(Notification.POPUP, "0");
                update(notification);
            }
        }
    }

    /**
     * Only the row with a matching id is flagged; an unknown id changes nothing, but the event is
     * still published.
     */
    public void markSingleAsRead(String notifId) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        String selection = "id = ?";
        String[] array = {notifId};

        SQLiteDatabase db = dialerDbHelper.getWritableDatabase();

        db.update("notifications", values, selection, array);
        db.close();

        EventAggregator.getInstance().publish("notifications_changed", this, new Bundle());
    }

    /**
     * With no selection, every row in the table is flagged read, including rows that were already
     * read.
     */
    public void markAllAsRead() {
        ContentValues values = new ContentValues();
        values.put("read", 1);

        SQLiteDatabase db = dialerDbHelper.getWritableDatabase();

        db.update("notifications", values, null, null);
        db.close();

        EventAggregator.getInstance().publish("notifications_changed", this, new Bundle());
    }

    /**
     * New rows always start unread; SQLiteDatabase.insert reports failure by returning -1 rather
     * than throwing, so the event is published either way.
     */
    public void insert(Notification notification) {

        SQLiteDatabase db = dialerDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", notification.getId());
        values.put("time", notification.getTime());
        values.put("data", notification.getData());
        values.put("read", 0);

        db.insert("notifications", null, values);
        db.close();

        EventAggregator.getInstance().publish("notifications_changed", this, new Bundle());
    }

    /**
     * Rewrites all columns of the row with the same id and sets read back to 0, so an updated
     * notification counts as unread again.
     */
    public void update(Notification notification) {

        ContentValues values = new ContentValues();
        values.put("id", notification.getId());
        values.put("time", notification.getTime());
        values.put("data", notification.getData());
        values.put("read", 0);

        String selection = "id = ?";
        String[] array = {notification.getId()};

        SQLiteDatabase db = dialerDbHelper.getWritableDatabase();

        db.update("notifications", values, selection, array);
        db.close();

        EventAggregator.getInstance().publish("notifications_changed", this, new Bundle());
    }
}
