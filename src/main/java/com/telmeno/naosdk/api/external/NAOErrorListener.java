package com.telmeno.naosdk.api.external;

/**
 * Receives the errors that the SDK reports.
 */
public interface NAOErrorListener {

    void onError(NAOERRORCODE errCode, String message);
}
