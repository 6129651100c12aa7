/*
 * Callback carrying the position of the group whose button was tapped.
 */
package net.zenrevia.ripdialer.ui;

public interface BluelistButtonClickedListener {
    void onBluelistButtonClicked(int groupPosition);
}
