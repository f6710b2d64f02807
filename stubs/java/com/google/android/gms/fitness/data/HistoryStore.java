// Stand-in for Google Fit (com.google.android.gms.fitness, not served): the fitness history of this
// process, held in memory.
package com.google.android.gms.fitness.data;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps every inserted data point by type and answers reads from them: a point belongs to the
 * bucket (or range) its end time falls in. An aggregate point spans its inputs' times.
 */
public final class HistoryStore {

    /**
     * The history is kept only in this static map in process memory, so it is lost when the
     * process ends, unlike Google Fit, which keeps fitness history beyond the app's process.
     */
    private static final Map<DataType, List<DataPoint>> POINTS = new HashMap<>();

    private HistoryStore() {
    }

    public static synchronized void insert(DataSet dataSet) {
        List<DataPoint> points = POINTS.get(dataSet.getDataType());
        if (points == null) {
            points = new ArrayList<>();
            POINTS.put(dataSet.getDataType(), points);
        }
        points.addAll(dataSet.getDataPoints());
    }

    /** Forgets every point: the empty history of a new device. */
    public static synchronized void clear() {
        POINTS.clear();
    }

    public static synchronized DataReadResult read(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long bucket = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Bucket> buckets = new ArrayList<>();
        List<DataSet> dataSets = new ArrayList<>();
        if (bucket > 0) {
            for (long from = start; from <= end; from += bucket) {
                long to = Math.min(from + bucket - 1, end);
                buckets.add(new Bucket(Collections.singletonList(dataSet(request, from, to))));
            }
        } else {
            dataSets.add(dataSet(request, start, end));
        }
        return new DataReadResult(Status.RESULT_SUCCESS, buckets, dataSets);
    }

    /** The points of the request's type whose end lies in [from, to], raw or aggregated. */
    private static DataSet dataSet(DataReadRequest request, long from, long to) {
        List<DataPoint> inRange = new ArrayList<>();
        List<DataPoint> points = POINTS.get(request.getDataType());
        if (points != null) {
            for (DataPoint point : points) {
                long pointEnd = point.getEndTime(TimeUnit.MILLISECONDS);
                if (pointEnd >= from && pointEnd <= to) {
                    inRange.add(point);
                }
            }
        }
        Collections.sort(inRange, (a, b) -> Long.compare(a.getEndTime(TimeUnit.MILLISECONDS),
                b.getEndTime(TimeUnit.MILLISECONDS)));
        DataType aggregateType = request.getAggregateType();
        if (aggregateType == null) {
            DataSet raw = DataSet.create(request.getDataType());
            for (DataPoint point : inRange) {
                raw.add(point);
            }
            return raw;
        }
        DataSet aggregated = DataSet.create(aggregateType);
        if (!inRange.isEmpty()) {
            aggregated.add(aggregate(aggregateType, request.getDataType(), inRange));
        }
        return aggregated;
    }

    private static DataPoint aggregate(DataType aggregateType, DataType inputType, List<DataPoint> inputs) {
        DataPoint result = new DataPoint(aggregateType);
        result.setTimeInterval(inputs.get(0).getStartTime(TimeUnit.MILLISECONDS),
                inputs.get(inputs.size() - 1).getEndTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        List<Field> outFields = aggregateType.getFields();
        List<Field> inFields = inputType.getFields();
        for (int i = 0; i < inFields.size(); i++) {
            float sum = 0;
            float max = -Float.MAX_VALUE;
            float min = Float.MAX_VALUE;
            int count = 0;
            for (DataPoint input : inputs) {
                Value value = input.getValue(inFields.get(i));
                if (value.isSet()) {
                    sum += value.asFloat();
                    max = Math.max(max, value.asFloat());
                    min = Math.min(min, value.asFloat());
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            if (aggregateType.isSummary()) {
                result.getValue(outFields.get(i * 3)).setFloat(sum / count);
                result.getValue(outFields.get(i * 3 + 1)).setFloat(max);
                result.getValue(outFields.get(i * 3 + 2)).setFloat(min);
            } else {
                result.getValue(outFields.get(i)).setFloat(sum);
            }
        }
        return result;
    }
}
