/*
 * Callback pair an object implements to show and hide a progress indicator.
 */
package com.calroren.facemorphing;

public interface Progress {
    void ShowProgress();
    void HideProgress();
}
