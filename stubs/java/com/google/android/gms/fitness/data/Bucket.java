// Stand-in for Google Fit (com.google.android.gms.fitness, not served): the data of one time bucket of a read.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

/**
 * The data sets of one time bucket.
 */
public final class Bucket {

    private final List<DataSet> dataSets;

    public Bucket(List<DataSet> dataSets) {
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
