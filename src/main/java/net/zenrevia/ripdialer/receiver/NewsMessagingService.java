package net.zenrevia.ripdialer.receiver;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.zenrevia.ripdialer.data.NotificationsRepository;
import net.zenrevia.ripdialer.data.model.Notification;

import org.json.JSONObject;

/**
 * Stores each push message as a news item: its data, as JSON text, under its id and sent time.
 */
public class NewsMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // getData is a string map, so every value is stored as a JSON string, e.g. {"title":"Hi"}.
        // The message id becomes the stored item's id.
        Notification notification = new Notification(message.getMessageId(), message.getSentTime(),
                new JSONObject(message.getData()).toString());
        new NotificationsRepository(this).insert(notification);
    }
}
