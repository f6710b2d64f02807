/*
 * Callbacks reporting connection state, step save results and subscription outcomes; a successful
 * subscription supplies today's and this week's step counts.
 */
package net.elrivex.mysos.listener;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ActiveControllerListener {
    void onConnected(Bundle bundle);
    void onConnectionFailed(ConnectionResult connectionResult);
    void onConnectionSuspended(int i);
    void onSaveComplete(int saveTotalSteps);
    void onSaveError();
    void onSubscribeFailed();
    void onSubscribeSuccess(int todaySteps, int weekSteps);
}
