// Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders) of
// Google Play services, which cannot be had here. Builds the hit parameters; nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public AppViewBuilder setNewSession() {
			params.put("&sc", "start");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	/**
	 * Unlike the library's EventBuilder, this one never sets the hit type "&t".
	 */
	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder set(String name, String value) {
			params.put(name, value);
			return this;
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", Long.toString(value));
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
