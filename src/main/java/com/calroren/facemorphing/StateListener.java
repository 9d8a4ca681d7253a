/*
 * Callbacks for document state, playback changes and a missing face; ResultView calls playChanged.
 */
package com.calroren.facemorphing;

public interface StateListener {
    void stateChanged();
    void playChanged();
    void noFace();
}
