/*
 * String constants used as event names with EventAggregator, whose publish and subscribe match on
 * the exact string through a map lookup; the nested Params class holds one further key,
 * OPERATION_DESC.
 */
package net.zenrevia.ripdialer.common;

public final class AppEvents {
    public static final String QUEUED_CALLS_CHANGED = "queued_calls_changed";
    public static final String BLUE_LIST_CHANGED = "blue_list_changed";
    public static final String WHITE_LIST_CHANGED = "white_list_changed";
    public static final String OPERATION_FEEDBACK = "operation_feedback";
    public static final String CALLER_IDS_CHANGED = "caller_ids_changed";
    public static final String NOTIFICATIONS_CHANGED = "notifications_changed";

    public static abstract class Params {
        public static final String OPERATION_DESC = "operation_desc";
    }
}
