/*
 * Stand-in for the Flurry analytics agent (FlurryAgent, named a in the app's build). It sends
 * nothing anywhere: it keeps the session state and records the events and properties it is told,
 * so the app's analytics calls run and can be read back.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a {

	/** The session options (FlurryAgent.Builder). */
	public static final class a_2 {
		public static b a;
		public boolean b = false;
		public int c = 5;
		public long d = 10000;
		public boolean e = true;
		public boolean f = false;
		public boolean g = true;
		public List<?> h = new ArrayList<Object>();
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

	private a() {
	}

	/** Sets the app version reported with the session. */
	public static void a(String version) {
		versionName = version;
	}

	/** Whether a session is running. */
	public static boolean a() {
		return sessionActive;
	}

	/** Ends the session. */
	public static void b() {
		sessionActive = false;
	}

	/** Adds a session property. */
	public static void a(String key, String value) {
		properties.put(key, value);
	}

	/** Logs an event with its parameters. */
	public static void a(String event, Map<String, String> params) {
		events.add(new Event(event, new HashMap<String, String>(params)));
	}

	/** Starts the session with the given options and tells the listener. */
	public static void a(b listener, boolean logEnabled, int logLevel, long continueSessionMillis,
			boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics,
			List<?> modules, Context context, String key) {
		apiKey = key;
		sessionActive = true;
		if (listener != null) {
			listener.a();
		}
	}

	public static List<Event> getEvents() {
		return events;
	}

	public static Map<String, String> getProperties() {
		return properties;
	}
}
