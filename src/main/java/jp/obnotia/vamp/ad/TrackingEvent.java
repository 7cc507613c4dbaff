/*
 * Tracking event names, covering impression, playback quartiles, pause and buffering, volume,
 * skip, player size states and user clicks.
 */
package jp.obnotia.vamp.ad;

public enum TrackingEvent {
    impression,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    pause,
    resume,
    bufferStart,
    bufferEnd,
    volumeChangeOn,
    volumeChangeOff,
    skipped,
    finish,
    playerStateMINIMIZED,
    playerStateCOLLAPSED,
    playerStateNORMAL,
    playerStateEXPANDED,
    playerStateFULLSCREEN,
    userInteractionCLICK,
    userclickInteractionINVITATIONACCEPTED,
    ;
}
