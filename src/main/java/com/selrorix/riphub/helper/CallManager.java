package com.selrorix.riphub.helper;

/**
 * Set of utility methods aimed at providing a common interface for dealing
 * with both GSM and VoIP calls.
 */
public abstract class CallManager {
    /** Will the manager for this call be able to do a transfer? */
    private boolean transfersEnabled = false;

    /** Will this call be logged by the manager? */
    private boolean callsLogged = false;

    /**
     * Will the manager for this call be able to do a transfer?
     */
    public boolean transfersEnabled() {
        // False until a subclass enables it during setup.
        return transfersEnabled;
    }

    /**
     * To be called when a manager has been set up.
     */
    protected void setTransfersEnabled(boolean transfersEnabled) {
        // Subclasses call this from their constructor to declare transfer support.
        this.transfersEnabled = transfersEnabled;
    }

    /**
     * Will this call be logged by the manager?
     */
    public boolean callsLogged() {
        return callsLogged;
    }

    /**
     * To be called when a manager has been set up.
     */
    protected void setCallsLogged(boolean callsLogged) {
        // Subclasses call this from their constructor to declare whether calls are logged.
        this.callsLogged = callsLogged;
    }

    /**
     * Accept an incoming call.
     */
    public abstract void accept();

    /**
     * @return How long the current call has been running.
     */
    public abstract int getCallDurationSecs();

    /**
     * @return Caller number for the current call.
     */
    public abstract String getCallerNumber();

    /**
     * @return Is a call in progress (or RINGING)?
     */
    public abstract boolean isCallInProgress();

    /**
     * @return Is a call in progress?
     */
    public abstract boolean isInCall();

    /**
     * @return On hold?
     */
    public abstract boolean isOnHold();

    /**
     * @return Muted?
     */
    public abstract boolean isOnMute();

    /**
     * @return On speaker phone?
     */
    public abstract boolean isOnSpeakerphone();

    /**
     * Reject an incoming call.
     */
    public abstract void reject();

    /**
     * Send DTMF tones.
     *
     * @param digits A string of DTMF digits.
     */
    public abstract void sendDTMF(String digits);

    /**
     * Toggle hold state for the manager.
     */
    public abstract void toggleHold();

    /**
     * Toggle mute state for the manager.
     */
    public abstract void toggleMute();

    /**
     * Toggle speakerphone state for the manager.
     */
    public abstract void toggleSpeakerphone();

    /**
     * Do a transfer of the current call.
     */
    public abstract void transfer(String destination);
}
