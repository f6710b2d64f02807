// Stand-in for Google Fit (com.google.android.gms.fitness, not served): one named value of a data point.
package com.google.android.gms.fitness.data;

/**
 * A field of a data type. The constants are the fields of the types the app reads.
 */
public final class Field {

    public static final Field FIELD_STEPS = new Field("steps", false);
    public static final Field FIELD_BPM = new Field("bpm", true);
    public static final Field FIELD_WEIGHT = new Field("weight", true);
    public static final Field FIELD_PERCENTAGE = new Field("percentage", true);
    public static final Field FIELD_BLOOD_PRESSURE_SYSTOLIC = new Field("blood_pressure_systolic", true);
    public static final Field FIELD_BLOOD_PRESSURE_DIASTOLIC = new Field("blood_pressure_diastolic", true);

    private final String name;
    private final boolean isFloat;

    Field(String name, boolean isFloat) {
        this.name = name;
        this.isFloat = isFloat;
    }

    public String getName() {
        return name;
    }

    boolean isFloat() {
        return isFloat;
    }

    @Override
    public String toString() {
        return name;
    }
}
