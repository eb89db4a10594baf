package com.telmeno.naosdk.api.external;

/**
 * Error codes reported through {@link NAOErrorListener#onError}.
 */
public enum NAOERRORCODE {
    /** The site's data folder could not be read. */
    INVALID_SITE_DATA
}
