// Stand-in for Google Fit (com.google.android.gms.fitness, not served): the entry points of the
// Fitness APIs used through GoogleApiClient.
package com.google.android.gms.fitness;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * History and Recording APIs over the in-memory history of this process, and their read scopes.
 */
public final class Fitness {

    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = api("Fitness.HISTORY_API");
    public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = api("Fitness.RECORDING_API");

    public static final Scope SCOPE_ACTIVITY_READ = new Scope("https://www.googleapis.com/auth/fitness.activity.read");
    public static final Scope SCOPE_BODY_READ = new Scope("https://www.googleapis.com/auth/fitness.body.read");

    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }

    private static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name,
                new Api.AbstractClientBuilder<FitnessClient, Api.ApiOptions.NoOptions>() {
                    @Override
                    public FitnessClient buildClient(Context context, Looper looper, ClientSettings settings,
                            Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                            OnConnectionFailedListener listener) {
                        // The settings, options and failure listener are ignored: unlike the real
                        // Fitness APIs, which go through Google Play services, this client runs in
                        // this process.
                        return new FitnessClient(context, looper, callbacks);
                    }
                },
                new Api.ClientKey<FitnessClient>());
    }
}
