/*
 * Binds one prescription history row: the constructor finds the root and five views into a slot
 * array, and the hospital and department texts follow the bound PrescriptionItem. Setting the
 * item, or a change reported by it, ORs a bit into mDirtyFlags and asks for a rebind. The bits are
 * 0x1 for the whole item, 0x2 for hospital, 0x4 for department and 0x8 for a full rebind.
 * executeBindings later takes and clears those bits in one locked step and updates only the text
 * views whose masks match. Every later access to mDirtyFlags is inside synchronized(this), so bits
 * set while a pass runs are kept for the next one.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.PrescriptionItem;

/**
 * Fills hospital, department from the bound PrescriptionItem;
 * the other views are only mapped into slots.
 */
public class MedicinePrescriptionHistoryItemViewBindingImpl extends MedicinePrescriptionHistoryItemViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the view ids that carry no expression to fixed slots 3 to 5 of the bindings array; slot
     * 0 is the root, and slots 1 and 2 hold the two text views this binding writes.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.prescriptionDate, 3);
        sViewsWithIds.put(R.id.consentArrow, 4);
        sViewsWithIds.put(R.id.divider, 5);
    }
    // views
    private final LinearLayout mboundView0;

    public MedicinePrescriptionHistoryItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The 6 is the slot count: the root at 0, the two written text views at 1 and 2, and the
        // three id-mapped views at 3 to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private MedicinePrescriptionHistoryItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count, the single observable slot that setPrescription
        // registers the item in as field 0; each view argument is cast from its slot, so these
        // slot numbers must agree with the map above.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        this.hospital.setTag(null);
        this.department.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // invalidateAll runs last, after every view field is set, and replaces the all-ones
        // initial flags with 0x8 so the first pass writes both texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-rebind bit; it is part of both masks 0xb and 0xd in
                // executeBindings.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from the moment any bit is set until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // 24 is the prescription variable id; other ids return false.
        if (24 == variableId) {
            // A value of another type throws ClassCastException here; null is passed through and
            // later leaves both texts empty.
            setPrescription((PrescriptionItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPrescription(PrescriptionItem Prescription) {
        // Registers the item as observable field 0, in place of any earlier one, so its property
        // changes reach onFieldChange with localFieldId 0.
        updateRegistration(0, Prescription);
        this.mPrescription = Prescription;
        synchronized(this) {
            // 0x1 marks the whole item as new; it is in both masks, so both texts are read again.
            mDirtyFlags |= 0x1L;
        }
        // prescription
        notifyPropertyChanged(24);
        // requestRebind schedules executeBindings instead of running it here, so several setters
        // in a row lead to one bind pass.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Field 0 is the only observable slot this binding registers; any other id returns
                // false.
                return onChangePrescription((PrescriptionItem) object, fieldId);
        }
        return false;
    }
    /**
     * Returns true, meaning a rebind is needed, only for field ids 0, 11 and 6; changes to any
     * other property of the item set no bit and leave the row as it is.
     */
    private boolean onChangePrescription(PrescriptionItem Prescription, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // hospital
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // department
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and zeroing the flags in one locked step keeps a bit set during this pass
            // for the next pass instead of losing it.
            mDirtyFlags = 0;
        }
        java.lang.String prescriptionHospital = null;
        java.lang.String prescriptionDepartment = null;
        net.elrivex.mysos.viewholder.PrescriptionItem prescription = mPrescription;

        // 0xf is the union of all four bits; with none set, no getter is called.
        if ((dirtyFlags & 0xfL) != 0) {
            // 0xb is 0x8 | 0x2 | 0x1, so hospital is read on a full rebind, a new item or a
            // hospital change. For example dirtyFlags 0x2 gives 0x2 & 0xb = 0x2 and hospital is
            // read, while 0x2 & 0xd = 0 leaves department untouched.
            if ((dirtyFlags & 0xbL) != 0) {
                if (prescription != null) {
                    // read prescription.hospital
                    prescriptionHospital = prescription.getHospital();
                }
            }
            // 0xd is 0x8 | 0x4 | 0x1, the same rule for the department text.
            if ((dirtyFlags & 0xdL) != 0) {
                if (prescription != null) {
                    // read prescription.department
                    prescriptionDepartment = prescription.getDepartment();
                }
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            // A null prescription sets null text, which leaves the view empty.
            this.hospital.setText(prescriptionHospital);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.department.setText(prescriptionDepartment);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
