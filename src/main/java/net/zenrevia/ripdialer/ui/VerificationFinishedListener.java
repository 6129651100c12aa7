package net.zenrevia.ripdialer.ui;

/**
 * Told by NumberVerificationFragment when the number has been verified.
 */
public interface VerificationFinishedListener {
    void onVerificationFinished();
}
