/*
 * Maps the five id'd views of a hospital history row into the superclass fields; none of them
 * takes a value from the HospitalItem. setHospitalhistory only stores the item, and
 * executeBindings only resets mDirtyFlags, so the dirty bits set by invalidateAll and
 * onChangeHospitalhistory change no view. Callers fill the row through the exposed view fields.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.HospitalItem;

public class HospitalHistoryItemViewBindingImpl extends HospitalHistoryItemViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Every child view is found by id in slots 1 to 5; only slot 0, the root, is found by its
        // tag, so mapBindings is given 6.
        sViewsWithIds.put(R.id.prescriptionLayout, 1);
        sViewsWithIds.put(R.id.hospitalDate, 2);
        sViewsWithIds.put(R.id.departmentAndDoctorName, 3);
        sViewsWithIds.put(R.id.consentArrow, 4);
        sViewsWithIds.put(R.id.divider, 5);
    }
    // views
    private final LinearLayout mboundView0;

    public HospitalHistoryItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private HospitalHistoryItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order must match the superclass parameters: arrow 4, name 3, divider 5, date 2,
        // prescription layout 1.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-refresh bit here; 0x1 comes from item change notifications.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only the variable id the code marks as hospitalhistory is accepted; other ids return
        // false.
        if (12 == variableId) {
            setHospitalhistory((HospitalItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHospitalhistory(HospitalItem Hospitalhistory) {
        // Stores the reference read by getHospitalhistory; it neither registers an observer nor
        // sets dirty bits.
        this.mHospitalhistory = Hospitalhistory;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHospitalhistory((HospitalItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHospitalhistory(HospitalItem Hospitalhistory, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the bits makes hasPendingBindings return false after the pass.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
