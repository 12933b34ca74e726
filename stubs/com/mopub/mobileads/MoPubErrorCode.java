package com.mopub.mobileads;

/**
 * Stand-in for the MoPub ad service's error codes.
 */
public enum MoPubErrorCode {
    /**
     * Only NO_FILL here; the SDK defines many more codes.
     */
    NO_FILL
}
