/*
 * Robolectric tests of news delivered as push messages through NewsMessagingService. Each push is
 * sent as a service start, and the tests check the result in three places: the RipPort news button
 * icon, NewsActivity's list and the item dialog. The first test takes one item from push to marked
 * as read, including its image and link. The second covers an urgent popup item: its popup, its
 * place first in the list, mark-all-read, and NewsActivity giving back its "notifications_changed"
 * subscription when destroyed.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.selrorix.riphub.ui.RipPortActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.receiver.NewsMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.start.PhoneHost;

/** Job 20: push messages become news items, shown on RipPort and in the news list. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Image address sent in a push; it carries the IMSI and number 34600000001.
     */
    private static final String IMAGE = "https://api.example:42089/v13/customeventimage?imsi=" + PhoneHost.IMSI + "&number=34600000001";

    private Application app;

    @Before
    public void setUp() throws Exception {
        LocalUserPreferences prefs = PhoneHost.verifiedNumber(PhoneHost.setUp(), "600000001");
        app = RuntimeEnvironment.getApplication();
        prefs.setDoneEnforcedReset(true);
        prefs.setVerticalTemplate("ripport");
        prefs.setRipDialerCustomBrandingRetrieved(true);
    }

    /** A push message as the push service delivers it: a service start whose extras are the data. */
    private void push(String id, String... data) {
        // The message id and sent time are added the way the push service adds them, next to the
        // data extras.
        Intent intent = new Intent(app, NewsMessagingService.class).setAction("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", id).putExtra("google.sent_time", System.currentTimeMillis());
        // Data is read in key/value pairs: ("title", "Offer", "body", "Cheap calls") gives extras
        // title=Offer and body=Cheap calls. An odd count throws ArrayIndexOutOfBoundsException at
        // data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        PhoneHost.startService(intent);
    }

    private static int iconOf(ImageButton button) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, then settles so its effects show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.settle(200);
    }

    @Test
    public void pushedNewsLightsTheIconAndIsReadInTheNewsList() {
        // The image_link value is what a tap on the dialog's image opens.
        push("m1", "title", "Offer", "body", "Cheap calls", "image", IMAGE, "image_link", "https://api.example:42089/v13/event?number=34600000001");

        RipPortActivity ripPort = Robolectric.buildActivity(RipPortActivity.class).setup().get();
        ImageButton news = ripPort.findViewById(R.id.news);
        // One unread item turns the icon to news_on.
        assertEquals(R.drawable.news_on, iconOf(news));

        // The queue is drained so the next started activity is the one the click starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        news.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        NewsActivity list = (NewsActivity) PhoneHost.launch(next);
        // A list row joins title and body with " - ".
        assertTrue(PhoneHost.visibleTexts(list).contains("Offer - Cheap calls"));

        ListView listView = list.findViewById(R.id.news_list);
        shadowOf(listView).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer", ((TextView) dialog.findViewById(R.id.news_item_dialog_title)).getText().toString());
        assertEquals("Cheap calls", ((TextView) dialog.findViewById(R.id.news_item_dialog_body)).getText().toString());
        ImageView image = dialog.findViewById(R.id.news_item_dialog_image);
        // The image loader hands over its results in timed batches: let the phone's clock run.
        assertTrue(PhoneHost.waitFor(() -> {
            // Each poll moves the main looper's clock on by 250 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        }));
        image.performClick();
        // The image opens image_link in an ACTION_VIEW intent.
        Intent link = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://api.example:42089/v13/event?number=34600000001", link.getDataString());

        // Marking the only item read closes the dialog and the list, and the icon goes back to
        // news_off.
        dialog.findViewById(R.id.news_item_dialog_mark).performClick();
        confirm();
        assertFalse(dialog.isShowing());
        assertTrue(list.isFinishing());
        assertEquals(R.drawable.news_off, iconOf(news));
    }

    @Test
    public void urgentPopupPopsUpOnRipPortAndIsListedFirstUntilAllAreRead() {
        RipPortActivity ripPort = Robolectric.buildActivity(RipPortActivity.class).setup().get();
        ImageButton news = ripPort.findViewById(R.id.news);
        assertEquals(R.drawable.news_off, iconOf(news));
        news.performClick();
        // With no unread news, a toast replaces the list; the queue is drained afterwards so later
        // checks start clean.
        assertEquals(app.getString(R.string.no_unread_messages), ShadowToast.getTextOfLatestToast());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        push("m1", "title", "Plain", "body", "Old news");
        // type URGENT with popup "1" makes this item pop up; without an image extra, the dialog's
        // image view is gone.
        push("m2", "title", "Outage", "body", "Service down", "type", "URGENT", "popup", "1");
        // The settle lets the open RipPort react to both pushes.
        PhoneHost.settle(200);
        assertEquals(R.drawable.news_on, iconOf(news));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("Outage", ((TextView) popup.findViewById(R.id.news_item_dialog_title)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.news_item_dialog_image).getVisibility());

        // Close keeps the item unread but it does not pop up again.
        popup.findViewById(R.id.news_item_dialog_close).performClick();
        PhoneHost.settle(200);
        assertFalse(popup.isShowing());
        // reset clears the latest dialog, so null after a new RipPort proves the closed item did
        // not pop up again.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(RipPortActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The subscriber count is taken before the list opens and compared after it is destroyed.
        int listening = PhoneHost.subscribers("notifications_changed");
        ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class).setup();
        NewsActivity list = controller.get();
        ListView listView = list.findViewById(R.id.news_list);
        // populateItems creates the row views so getChildAt can reach them.
        shadowOf(listView).populateItems();
        View first = listView.getChildAt(0);
        // The urgent item comes first although it was pushed second, and only it shows the urgent
        // mark.
        assertEquals("Outage - Service down", ((TextView) first.findViewById(R.id.news_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.news_urgent).getVisibility());
        assertEquals(View.GONE, listView.getChildAt(1).findViewById(R.id.news_urgent).getVisibility());

        list.findViewById(R.id.mark_all_read).performClick();
        confirm();
        assertTrue(list.isFinishing());
        assertEquals(R.drawable.news_off, iconOf(news));
        // The full lifecycle runs to destroy so the subscription is released.
        controller.pause().stop().destroy();
        assertEquals(listening, PhoneHost.subscribers("notifications_changed"));
    }
}
