// Stand-in for Google Fit (com.google.android.gms.fitness, not served): reads and inserts of the
// fitness history.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.HistoryStore;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Collections;

/**
 * What is inserted is what is read back, from the in-memory history of this process. A client
 * not connected to this API gets API_NOT_CONNECTED and no data.
 */
public final class HistoryApi {

    HistoryApi() {
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (!connected(client)) {
            return new ReadyResult<>(new DataReadResult(new Status(CommonStatusCodes.API_NOT_CONNECTED),
                    Collections.emptyList(), Collections.emptyList()));
        }
        return new ReadyResult<>(HistoryStore.read(request));
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!connected(client)) {
            return new ReadyResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        HistoryStore.insert(dataSet);
        return new ReadyResult<>(Status.RESULT_SUCCESS);
    }

    private static boolean connected(GoogleApiClient client) {
        return client != null && client.hasConnectedApi(Fitness.HISTORY_API);
    }
}
