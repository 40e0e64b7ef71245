// Stand-in for the Google Mobile Ads request, which no registry here serves: it carries nothing.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
