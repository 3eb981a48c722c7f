/*
 * Receives the user's answer from the privacy agreement dialog.
 */
package com.vellalia.floatutil;

public interface FloatCallback {
   //不同意
    void onRefused();
   //同意
    void onAccepted();
}
