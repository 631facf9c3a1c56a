/*
 * Stand-in for the Flurry analytics agent. It sends nothing anywhere: it keeps the session state
 * and records the events and properties it is told, so the app's analytics calls run and can be
 * read back.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** The session options; build() starts the session. */
	public static class Builder {
		private FlurryAgentListener listener;
		private boolean logEnabled;
		private int logLevel = android.util.Log.WARN;

		public Builder withListener(FlurryAgentListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withLogEnabled(boolean logEnabled) {
			this.logEnabled = logEnabled;
			return this;
		}

		public Builder withLogLevel(int logLevel) {
			this.logLevel = logLevel;
			return this;
		}

		/** Starts the session and tells the listener. */
		public void build(Context context, String apiKey) {
			FlurryAgent.apiKey = apiKey;
			sessionActive = true;
			if (listener != null) {
				listener.onSessionStarted();
			}
		}
	}

	/** One logged event: its name and parameters. */
	public static final class Event {
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}
	}

	private static final List<Event> events = new ArrayList<Event>();
	private static final Map<String, String> properties = new LinkedHashMap<String, String>();
	private static String versionName;
	private static String apiKey;
	private static boolean sessionActive;

	private FlurryAgent() {
	}

	/** Sets the app version reported with the session. */
	public static void setVersionName(String version) {
		versionName = version;
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void onEndSession(Context context) {
		sessionActive = false;
	}

	public static void addSessionProperty(String key, String value) {
		properties.put(key, value);
	}

	public static void logEvent(String event, Map<String, String> params) {
		events.add(new Event(event, new HashMap<String, String>(params)));
	}

	public static List<Event> getEvents() {
		return events;
	}

	public static Map<String, String> getProperties() {
		return properties;
	}
}
