// Stand-in for Google Fit (com.google.android.gms.fitness, not served): the health data types the app reads.
package com.google.android.gms.fitness.data;

/**
 * Blood pressure and its daily summary.
 */
public final class HealthDataTypes {

    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("com.google.blood_pressure",
            Field.FIELD_BLOOD_PRESSURE_SYSTOLIC, Field.FIELD_BLOOD_PRESSURE_DIASTOLIC);
    public static final DataType AGGREGATE_BLOOD_PRESSURE_SUMMARY =
            DataType.aggregate("com.google.blood_pressure.summary", true, TYPE_BLOOD_PRESSURE);

    private HealthDataTypes() {
    }
}
