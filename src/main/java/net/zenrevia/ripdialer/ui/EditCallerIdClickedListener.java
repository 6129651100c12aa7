/*
 * Callback carrying a caller ID's id and its current name for editing.
 */
package net.zenrevia.ripdialer.ui;

public interface EditCallerIdClickedListener {
    void onEditCallerId(int idCallerId, String name);
}
