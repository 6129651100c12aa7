/*
 * Shows the unread notifications from NotificationsRepository as a list, opens a detail dialog
 * when one is tapped, and lets the user mark one item or all items as read after confirming. In
 * onCreate it subscribes to the "notifications_changed" event on the shared EventAggregator. Each
 * event re-reads the unread items on the UI thread and either finishes the activity when none
 * remain or swaps in a fresh adapter. The subscriber is kept in a field so that onDestroy can
 * unsubscribe that same object. onResume also finishes the activity whenever nothing is unread.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.NotificationsRepository;
import net.zenrevia.ripdialer.data.model.Notification;

/**
 * Activity representing the news feed
 * 
 */
public class NewsActivity extends Activity {
    /** Individual news items displayed */
    private NewsAdapter adapter;
    /** Reference to currently displayed dialog */
    private AlertDialog alertDialog;
    /** Data reading/writing access */
    private NotificationsRepository repository;
    /** Listens for notification changes until the activity is destroyed */
    private EventSubscriber subscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_news);
        
        repository = new NotificationsRepository(this);
        
        // The adapter wraps a snapshot of the unread list taken now; it is replaced rather than
        // updated when the change event arrives.
        adapter = new NewsAdapter(LayoutInflater.from(this), repository.getUnread());
        
        Button markButton = (Button)findViewById(R.id.mark_all_read);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog = new ConfirmDialog(NewsActivity.this);
                // The confirm handler only writes to the repository; the list on screen changes
                // only when a "notifications_changed" event reaches the subscriber below.
                dialog.show(R.string.mark_all_as_read, R.string.mark_all_items_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        repository.markAllAsRead();
                    }
                });

            }
        });
        
        final ListView listView = (ListView)findViewById(R.id.news_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter field is read at click time, so after a refresh the position indexes
                // into the newest adapter's list, which is the one the ListView shows.
                Notification notification = (Notification)adapter.getItem(position);
                showDialog(notification);
            }
        });
        
        // Assigning the subscriber inside the call keeps the exact instance, so onDestroy can pass
        // that same object to unsubscribe.
        EventAggregator.getInstance().subscribe("notifications_changed", subscriber = new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                // The handler posts to the UI thread because finish and setAdapter touch views,
                // and the callback is not assumed to arrive on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Notification> unread = repository.getUnread();
                        
                        // An empty list means there is nothing left to show, so the activity
                        // closes instead of showing an empty list.
                        if(unread.isEmpty()) {
                            finish();
                        } else {
                            // Both the field and the ListView get the new adapter, so item clicks
                            // keep reading from the list that is displayed.
                            adapter = new NewsAdapter(LayoutInflater.from(NewsActivity.this), unread);
                            listView.setAdapter(adapter);
                        }
                    }
                });
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventAggregator.getInstance().unsubscribe("notifications_changed", subscriber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if there are no unread items, there's no need to do anything, so close the activity
        if(repository.getUnread().isEmpty()) { 
            // This check also covers returning to the activity after items were read while it was
            // in the background.
            finish(); 
        }
    }
    
    /**
     * Shows a full detail pop-up dialog for the displayed notification. Also
     * allows mark the notification as read. Dismisses itself on close.
     * 
     * @param notification
     *            Notification to render
     */
    private void showDialog(final Notification notification) {
        // Dismissing first keeps at most one detail dialog open and keeps alertDialog pointing at
        // the visible one.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        
        View dialogView = getLayoutInflater().inflate(R.layout.news_item_dialog, null);
        dialogBuilder.setView(dialogView);
        
        // work out a date for display
        String date = new SimpleDateFormat("dd/MM HH:mm").format(new Date(notification.getTime()));
        
        TextView dateText = (TextView)dialogView.findViewById(R.id.news_item_dialog_date);
        dateText.setText(date);
        
        TextView titleText = (TextView)dialogView.findViewById(R.id.news_item_dialog_title);
        titleText.setText(notification.getValue("title"));
        
        TextView bodyText = (TextView)dialogView.findViewById(R.id.news_item_dialog_body);
        bodyText.setText(notification.getValue("body"));
        
        ImageView imageView = (ImageView)dialogView.findViewById(R.id.news_item_dialog_image);
        
        // isEmpty is called on each getValue result directly, so this code depends on getValue
        // returning a non-null string.
        final String image = notification.getValue("image");
        
        // if there is no image URL, remove the image from the display
        if(!image.isEmpty()) {
            final String imageLink = notification.getValue("image_link");
            // The image only becomes clickable when a link accompanies it; otherwise tapping it
            // does nothing.
            if(!imageLink.isEmpty()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The BROWSABLE category limits the handlers to ones that can safely open
                        // a link from a browser context.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // open the image link in a browser
                        intent.setData(Uri.parse(imageLink));
                        startActivity(intent);
                    }
                });
            }
            
            // Picasso loads the image asynchronously, so the dialog may appear before the picture
            // fills in.
            Picasso.with(dialogView.getContext()).load(image).into(imageView);
        } else {
            // if there's no photo, remove it
            imageView.setVisibility(View.GONE);
        }
        
        // The dialog is created before the buttons are wired, so the field already refers to this
        // dialog when their listeners fire.
        alertDialog = dialogBuilder.create();
        
        Button markButton = (Button)dialogView.findViewById(R.id.news_item_dialog_mark);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfirmDialog dialog = new ConfirmDialog(NewsActivity.this);
                
                dialog.show(R.string.mark_as_read, R.string.mark_item_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After marking, only this dialog is closed; the list refreshes through
                        // the change event, or the activity finishes if the event finds nothing
                        // unread.
                        repository.markSingleAsRead(notification.getId());
                        alertDialog.dismiss();
                    }
                });
            }
        });
        
        Button closeButton = (Button)dialogView.findViewById(R.id.news_item_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        
        // The dialog appears only after all views and listeners are set up.
        alertDialog.show();
    }

}
