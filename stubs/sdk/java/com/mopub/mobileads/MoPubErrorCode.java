// Stand-in for the MoPub SDK's banner error codes (com.mopub.mobileads.MoPubErrorCode).
package com.mopub.mobileads;

public enum MoPubErrorCode {
	/**
	 * Only this code here; the MoPub SDK's enum has many.
	 */
	NO_CONNECTION
}
