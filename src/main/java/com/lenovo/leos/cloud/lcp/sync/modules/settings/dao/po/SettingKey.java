package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.po;

import android.provider.Settings;

/**
 * The system settings that a settings backup carries, with the type each is stored as:
 * 1 int, 2 string, 3 float, 4 long, 5 a sound file (the setting holds its uri, the backup the
 * file).
 */
public enum SettingKey {
	SCREEN_BRIGHTNESS(Settings.System.SCREEN_BRIGHTNESS, 1),
	SCREEN_BRIGHTNESS_MODE(Settings.System.SCREEN_BRIGHTNESS_MODE, 1),
	SCREEN_OFF_TIMEOUT(Settings.System.SCREEN_OFF_TIMEOUT, 1),
	ACCELEROMETER_ROTATION(Settings.System.ACCELEROMETER_ROTATION, 1),
	HAPTIC_FEEDBACK_ENABLED(Settings.System.HAPTIC_FEEDBACK_ENABLED, 1),
	SOUND_EFFECTS_ENABLED(Settings.System.SOUND_EFFECTS_ENABLED, 1),
	DTMF_TONE_WHEN_DIALING(Settings.System.DTMF_TONE_WHEN_DIALING, 1),
	TIME_12_24(Settings.System.TIME_12_24, 2),
	FONT_SCALE(Settings.System.FONT_SCALE, 3),
	RINGTONE(Settings.System.RINGTONE, 5),
	NOTIFICATION_SOUND(Settings.System.NOTIFICATION_SOUND, 5),
	ALARM_ALERT(Settings.System.ALARM_ALERT, 5);

	private final String key;
	private final int type;

	SettingKey(String key, int type) {
		this.key = key;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public int getType() {
		return type;
	}
}
