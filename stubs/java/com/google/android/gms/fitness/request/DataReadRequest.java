// Stand-in for Google Fit (com.google.android.gms.fitness, not served): what a history read asks for.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

/**
 * One data type over a time range, read raw or aggregated, optionally split into time buckets.
 */
public final class DataReadRequest {

    private final DataType dataType;
    private final DataType aggregateType;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        dataType = builder.dataType;
        aggregateType = builder.aggregateType;
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    /** The type read (for an aggregate, its input type). */
    public DataType getDataType() {
        return dataType;
    }

    /** The aggregate type, or null for a raw read. */
    public DataType getAggregateType() {
        return aggregateType;
    }

    /** The bucket length, 0 when not bucketed. */
    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private DataType dataType;
        private DataType aggregateType;
        private long bucketMillis;
        private long startMillis;
        private long endMillis;

        public Builder aggregate(DataType inputType, DataType outputType) {
            dataType = inputType;
            aggregateType = outputType;
            return this;
        }

        public Builder read(DataType type) {
            dataType = type;
            aggregateType = null;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            if (dataType == null) {
                throw new IllegalStateException("no data type to read");
            }
            if (endMillis < startMillis) {
                throw new IllegalStateException("invalid time range");
            }
            return new DataReadRequest(this);
        }
    }
}
