/*
 * Plays one bundled sound clip through a single-stream SoundPool at the device's current music
 * volume. The constructor starts the asynchronous load and takes a volume snapshot, and play()
 * does nothing until loading has finished.
 */
package com.lenovo.leos.cloud.sync.activities.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lenovo.leos.cloud.sync.R;

public class SoundNotification {

	private SoundPool soundPool;
	private float volume;
	private int sourceId;
	/**
	 * Set by the load callback; until then play() silently skips, so a call made too early is
	 * dropped rather than queued.
	 */
	private boolean isLoaded = false;

	public SoundNotification(Activity context) {
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						isLoaded = true;
					}
				});
		sourceId = soundPool.load(context, R.raw.shake_sound_male, 100);
		// Makes the activity's hardware volume keys adjust the music stream, which is the same
		// stream the pool plays on.
		context.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getSystemVolume(context);
	}

	private void getSystemVolume(Context context) {
		AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio in the range 0 to 1; for example, current 6 of max 15 gives 0.4. It is read only
		// once, so later volume changes are not picked up.
		volume = streamVolumeCurrent / streamVolumeMax;
	}

	public void play() {
		if (isLoaded) {
			// Plays at priority 1, with loop 0 for a single play and rate 1f for normal speed.
			soundPool.play(sourceId, volume, volume, 1, 0, 1f);
		}
	}
}
