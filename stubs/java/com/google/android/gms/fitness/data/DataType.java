// Stand-in for Google Fit (com.google.android.gms.fitness, not served): a kind of fitness data and its fields.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A data type: its name and fields. An aggregate type sums its input per bucket, or, as a
 * summary, gives the average, maximum and minimum of each input field.
 */
public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA =
            aggregate("com.google.step_count.delta", false, TYPE_STEP_COUNT_DELTA);
    public static final DataType TYPE_HEART_RATE_BPM =
            new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY =
            aggregate("com.google.heart_rate.summary", true, TYPE_HEART_RATE_BPM);
    public static final DataType TYPE_WEIGHT =
            new DataType("com.google.weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_BODY_FAT_PERCENTAGE =
            new DataType("com.google.body.fat.percentage", Field.FIELD_PERCENTAGE);

    private final String name;
    private final List<Field> fields;
    private final boolean summary;

    DataType(String name, Field... fields) {
        this(name, false, Arrays.asList(fields));
    }

    private DataType(String name, boolean summary, List<Field> fields) {
        this.name = name;
        this.summary = summary;
        this.fields = Collections.unmodifiableList(fields);
    }

    /** The aggregate of input: one field per input field, or three (average, max, min) for a summary. */
    static DataType aggregate(String name, boolean summary, DataType input) {
        List<Field> fields = new ArrayList<>();
        for (Field field : input.fields) {
            if (summary) {
                fields.add(new Field(field.getName() + "_average", true));
                fields.add(new Field(field.getName() + "_max", true));
                fields.add(new Field(field.getName() + "_min", true));
            } else {
                fields.add(field);
            }
        }
        return new DataType(name, summary, fields);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    boolean isSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return name;
    }
}
