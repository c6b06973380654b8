// Stand-in for the ad SDK's media configuration (an ad service, not rebuilt).
package com.tapsdk.tapad.group;

/**
 * Builder gathers media id, name, key and debug flag; build copies them into package-private
 * fields.
 */
public final class DirichletAdConfig {
	final long mediaId;
	final String mediaName;
	final String mediaKey;
	final boolean debug;

	private DirichletAdConfig(Builder builder) {
		mediaId = builder.mediaId;
		mediaName = builder.mediaName;
		mediaKey = builder.mediaKey;
		debug = builder.debug;
	}

	public static final class Builder {
		private long mediaId;
		private String mediaName;
		private String mediaKey;
		private boolean debug;

		public Builder withMediaId(long mediaId) { this.mediaId = mediaId; return this; }

		public Builder withMediaName(String mediaName) { this.mediaName = mediaName; return this; }

		public Builder withMediaKey(String mediaKey) { this.mediaKey = mediaKey; return this; }

		public Builder enableDebug(boolean debug) { this.debug = debug; return this; }

		public DirichletAdConfig build() { return new DirichletAdConfig(this); }
	}
}
