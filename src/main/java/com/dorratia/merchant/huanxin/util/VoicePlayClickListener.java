package com.dorratia.merchant.huanxin.util;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Click listener of a voice message: a click plays its voice file, a second click (or a click on
 * another voice message) stops the one playing. One voice plays at a time.
 */
public class VoicePlayClickListener implements View.OnClickListener {
	public static boolean isPlaying;
	public static VoicePlayClickListener currentPlayListener;
	private final String voicePath;
	private MediaPlayer player;

	public VoicePlayClickListener(String voicePath) {
		this.voicePath = voicePath;
	}

	@Override
	public void onClick(View v) {
		boolean wasThis = isPlaying && currentPlayListener == this;
		if (isPlaying) {
			currentPlayListener.stopPlayVoice();
		}
		if (!wasThis) {
			playVoice();
		}
	}

	private void playVoice() {
		player = new MediaPlayer();
		try {
			player.setDataSource(voicePath);
			player.prepare();
		} catch (Exception e) {
			player.release();
			player = null;
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayVoice();
			}
		});
		isPlaying = true;
		currentPlayListener = this;
		player.start();
	}

	public void stopPlayVoice() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		isPlaying = false;
	}
}
