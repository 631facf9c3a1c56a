/*
 * Reads the podcast player type from the default preferences, STREAM when none is stored; valueOf
 * throws for a stored name that matches no constant.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, kept in the default preferences.
 */
public final class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
