// Stand-in for Google Fit (com.google.android.gms.fitness, not served): subscriptions that record
// a data type in the background.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which data types are subscribed. A second subscription to a type succeeds with
 * {@link #SUCCESS_ALREADY_SUBSCRIBED}; a client not connected to this API gets API_NOT_CONNECTED.
 */
public final class RecordingApi {

    /** Success status code of a subscription that already existed. */
    public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;

    private final Set<DataType> subscriptions = new HashSet<>();

    RecordingApi() {
    }

    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        if (!connected(client)) {
            return new ReadyResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        boolean added = subscriptions.add(dataType);
        return new ReadyResult<>(added ? Status.RESULT_SUCCESS : new Status(SUCCESS_ALREADY_SUBSCRIBED));
    }

    public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
        if (!connected(client)) {
            return new ReadyResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        return new ReadyResult<>(subscriptions.remove(dataType)
                ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR));
    }

    private static boolean connected(GoogleApiClient client) {
        return client != null && client.hasConnectedApi(Fitness.RECORDING_API);
    }
}
