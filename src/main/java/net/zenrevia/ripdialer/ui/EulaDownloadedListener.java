package net.zenrevia.ripdialer.ui;

/**
 * Told by WelcomeFragment when the terms page has loaded.
 */
public interface EulaDownloadedListener {
    void onEulaDownloaded();
}
