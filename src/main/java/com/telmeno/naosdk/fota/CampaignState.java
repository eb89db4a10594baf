/*
 * Mission states; the tests expect RUNNING, then FINISHED, or STOPPED after stopMission.
 */
package com.telmeno.naosdk.fota;

public enum CampaignState {
    RUNNING,
    FINISHED,
    STOPPED
}
