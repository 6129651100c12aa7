package net.zenrevia.ripdialer.ui;

/**
 * fragmentId is the layout id of the settings page to show.
 */
public interface NavigationListener {
    void onNavigationRequest(int fragmentId);
}
