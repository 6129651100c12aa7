package net.zenrevia.ripdialer.common;

import android.os.Bundle;

/**
 * Called by EventAggregator for each event the subscriber registered for; data may be null.
 */
public interface EventSubscriber {
    /**
     * eventName tells events apart when one subscriber registers for several.
     */
    void onEventTriggered(String eventName, Object publisher, Bundle data);
}
