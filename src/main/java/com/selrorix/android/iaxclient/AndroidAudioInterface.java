package com.selrorix.android.iaxclient;

import android.content.Context;
import android.media.AudioManager;

/**
 * The call's audio switches, set through the AudioManager: microphone mute, speaker (far end)
 * mute and speakerphone. This is the audio object handed to the IAX2 binder.
 */
public class AndroidAudioInterface {
	private AudioManager audioManager;

	/**
	 * Must be called before any toggle, because the AudioManager field stays null until then.
	 */
	public void setContext(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void toggleMute() {
		audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
	}

	/**
	 * Mutes or unmutes the voice-call stream, which carries the far end's audio. Flag 0 shows no
	 * volume UI.
	 */
	public void toggleSpeakerMute() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
	}

	public void toggleSpeakerphone() {
		audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
	}
}
