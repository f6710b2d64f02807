/*
 * Keeps five text views of a doctor row in step with a PrimaryCareDoctorItem. setPrimary, directly
 * or through setVariable, stores the item, listens to it in observer slot 0 and raises bit 0x1 of
 * mDirtyFlags. Property changes reported through onFieldChange raise one bit per field, and
 * invalidateAll raises 0x40. executeBindings later takes and clears the flags, reads only the
 * getters whose bits are set and calls setText on just those views. Every change to the flags
 * after construction happens inside synchronized(this).
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

/**
 * Fills instituteName, department, doctorName, address, tel from the bound PrimaryCareDoctorItem;
 * the other views are only mapped into slots.
 */
public class PrimaryCareDoctorItemBindingImpl extends PrimaryCareDoctorItemBinding  {

    /**
     * No included layouts, so null is passed on to mapBindings.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These views are found by id rather than by binding tag: consentArrow goes to slot 6 and
        // divider to slot 7, after slots 0 to 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.consentArrow, 6);
        sViewsWithIds.put(R.id.divider, 7);
    }
    // views
    private final LinearLayout mboundView0;

    /**
     * Collects the layout's views into an array of 8 slots, with slot 0 the root LinearLayout and
     * slots 6 and 7 the id-mapped image views, and passes it to the private constructor.
     */
    public PrimaryCareDoctorItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private PrimaryCareDoctorItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves observer slot 0, which setPrimary fills with the bound
        // item.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[5]
            );
        // Clearing the tags that mapBindings matched on leaves each view's tag free for other
        // code.
        this.instituteName.setTag(null);
        this.department.setTag(null);
        this.doctorName.setTag(null);
        this.address.setTag(null);
        this.tel.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view so it can be fetched back from that view.
        setRootTag(root);
        // At this point the field initializer has already set mDirtyFlags to all ones, and this
        // call replaces that with 0x40. The first executeBindings then fills all five texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is the full-refresh bit. Every mask in executeBindings includes it, so all
                // five views are set.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, so this stays true until executeBindings takes and clears the
            // flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // 25 is the primary variable id; other ids return false.
        if (25 == variableId) {
            setPrimary((PrimaryCareDoctorItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPrimary(PrimaryCareDoctorItem Primary) {
        // Moves the change listener from the previous item to this one, so edits to an item that
        // is no longer shown stop marking this row dirty.
        updateRegistration(0, Primary);
        this.mPrimary = Primary;
        synchronized(this) {
            // Bit 0x1 means the item itself was replaced. Every field mask includes it, so all
            // five getters are read again.
            mDirtyFlags |= 0x1L;
        }
        // primary
        notifyPropertyChanged(25);
        // Schedules a binding pass instead of binding at once.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only registered observable, so any other slot returns false and
                // causes no rebind.
                return onChangePrimary((PrimaryCareDoctorItem) object, fieldId);
        }
        return false;
    }
    /**
     * Maps a changed property id to its dirty bit. Returning true asks the base class for a
     * rebind; returning false means the id is one this row does not show.
     */
    private boolean onChangePrimary(PrimaryCareDoctorItem Primary, int fieldId) {
        // all fields
        if (fieldId == 0) {
            // Uses the same bit as replacing the item, so every text is refreshed.
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // instituteName
        else if (fieldId == 16) {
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
        // doctorName
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // address
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // tel
        else if (fieldId == 32) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing the flags in one locked step means a change reported during the
            // pass sets a fresh bit for the next pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String primaryInstituteName = null;
        java.lang.String primaryDepartment = null;
        java.lang.String primaryDoctorName = null;
        java.lang.String primaryAddress = null;
        java.lang.String primaryTel = null;
        // Read once, so the whole pass uses one item even if setPrimary runs meanwhile.
        net.elrivex.mysos.viewholder.PrimaryCareDoctorItem primary = mPrimary;

        // 0x7f covers all seven bits; when none is set, no getter is called.
        if ((dirtyFlags & 0x7fL) != 0) {
            // Each mask is the field's own bit plus 0x1 and 0x40. For example, a tel change alone
            // leaves 0x20, which only 0x61 (0x40|0x20|0x1) matches, so only getTel is called.
            if ((dirtyFlags & 0x43L) != 0) {
                if (primary != null) {
                    // read primary.instituteName
                    primaryInstituteName = primary.getInstituteName();
                }
            }
            if ((dirtyFlags & 0x45L) != 0) {
                if (primary != null) {
                    // read primary.department
                    primaryDepartment = primary.getDepartment();
                }
            }
            if ((dirtyFlags & 0x49L) != 0) {
                if (primary != null) {
                    // read primary.doctorName
                    primaryDoctorName = primary.getDoctorName();
                }
            }
            if ((dirtyFlags & 0x51L) != 0) {
                if (primary != null) {
                    // read primary.address
                    primaryAddress = primary.getAddress();
                }
            }
            if ((dirtyFlags & 0x61L) != 0) {
                if (primary != null) {
                    // read primary.tel
                    primaryTel = primary.getTel();
                }
            }
        }
        // The same masks decide which views are written, so views whose bits are clear keep their
        // current text.
        if ((dirtyFlags & 0x43L) != 0) {
            // A null primary sets null text, which leaves the view empty.
            this.instituteName.setText(primaryInstituteName);
        }
        if ((dirtyFlags & 0x45L) != 0) {
            this.department.setText(primaryDepartment);
        }
        if ((dirtyFlags & 0x49L) != 0) {
            this.doctorName.setText(primaryDoctorName);
        }
        if ((dirtyFlags & 0x51L) != 0) {
            this.address.setText(primaryAddress);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            this.tel.setText(primaryTel);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
