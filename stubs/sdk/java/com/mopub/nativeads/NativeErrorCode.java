// Stand-in for the MoPub SDK's native ad error codes (com.mopub.nativeads.NativeErrorCode).
package com.mopub.nativeads;

public enum NativeErrorCode {
	/**
	 * Only this code here; the MoPub SDK's enum has many.
	 */
	CONNECTION_ERROR
}
