package net.elrivex.mysos.activity;

/**
 * Prescriptions are now edited in PrescriptionHistoryEditFragment; what is left of the old
 * prescription editor is the earliest date its date pickers offer, which the hospital-visit
 * editor shares.
 */
public final class MyPrescriptionEditActivity {

    /**
     * Dates are sent in seconds once their millisecond value passes 2147500000 and are read back
     * the same way, so no earlier date may be picked.
     */
    public static final long PRESCRIPTION_MIN_DATE = 2147500000L;

    private MyPrescriptionEditActivity() {
    }
}
