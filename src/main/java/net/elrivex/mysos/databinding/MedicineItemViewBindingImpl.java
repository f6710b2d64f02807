/*
 * Keeps the medicineName text in step with a MedicineItem. setMedicine registers the item as
 * observed field 0, stores it, sets flag 0x1 and requests a rebind. When the item reports a
 * property change, onFieldChange turns property id 0 into flag 0x2's sibling 0x1, and property id
 * 20 into flag 0x2. executeBindings takes and clears the flags under the lock. When any of the
 * three flags is set, it reads getMedicineName and writes it to the text view.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.MedicineItem;

/**
 * Fills medicineName from the bound MedicineItem;
 * the other views are only mapped into slots.
 */
public class MedicineItemViewBindingImpl extends MedicineItemViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No included layouts exist. The arrow and divider are located by id into slots 2 and 3,
        // while the name view takes slot 1 and the root takes slot 0.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.consentArrow, 2);
        sViewsWithIds.put(R.id.divider, 3);
    }
    // views
    private final LinearLayout mboundView0;

    public MedicineItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The 4 is the slot count: 0 root, 1 name, 2 arrow, 3 divider.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private MedicineItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed fields, which is only the medicine item.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        this.medicineName.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4L marks a full rebind. It lies inside the 0x7 mask, so the text is written
                // even before any item is set.
                mDirtyFlags = 0x4L;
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
        // 19 is the medicine variable id; other ids return false.
        if (19 == variableId) {
            setMedicine((MedicineItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setMedicine(MedicineItem Medicine) {
        // Replaces the listener on the previous item with one on the new item, so only the current
        // item's changes mark the row dirty.
        updateRegistration(0, Medicine);
        this.mMedicine = Medicine;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // medicine
        notifyPropertyChanged(19);
        // The rebind is scheduled rather than run at once, so several changes before the next
        // frame are handled in one pass.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Only field 0, the medicine item, is registered. Any other id returns false and
                // causes no rebind.
                return onChangeMedicine((MedicineItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeMedicine(MedicineItem Medicine, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            // Returning true tells the base class that a rebind is needed.
            return true;
        }
        // medicineName
        else if (fieldId == 20) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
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
            // Clearing under the lock means a change flagged during this pass waits for the next
            // one instead of being lost.
            mDirtyFlags = 0;
        }
        java.lang.String medicineMedicineName = null;
        net.elrivex.mysos.viewholder.MedicineItem medicine = mMedicine;

        // 0x7 covers 0x1 (new item), 0x2 (name changed) and 0x4 (full rebind). For example, flags
        // of 0x2 give 0x2 & 0x7 = 2, so the name is read again.
        if ((dirtyFlags & 0x7L) != 0) {
            if ((dirtyFlags & 0x7L) != 0) {
                if (medicine != null) {
                    // read medicine.medicineName
                    medicineMedicineName = medicine.getMedicineName();
                }
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // A null medicine sets null text, which leaves the view empty.
            this.medicineName.setText(medicineMedicineName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
