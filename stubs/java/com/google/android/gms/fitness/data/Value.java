// Stand-in for Google Fit (com.google.android.gms.fitness, not served): the value of one field of a data point.
package com.google.android.gms.fitness.data;

/**
 * An int or float value; unset until a setter is called.
 */
public final class Value {

    private final boolean isFloat;
    private boolean set;
    private float number;

    Value(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public void setInt(int value) {
        number = value;
        set = true;
    }

    public void setFloat(float value) {
        number = value;
        set = true;
    }

    public int asInt() {
        return Math.round(number);
    }

    public float asFloat() {
        return number;
    }

    boolean isSet() {
        return set;
    }

    @Override
    public String toString() {
        if (!set) {
            return "unset";
        }
        return isFloat ? Float.toString(number) : Integer.toString(asInt());
    }
}
