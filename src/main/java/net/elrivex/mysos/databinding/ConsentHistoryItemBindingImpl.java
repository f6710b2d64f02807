/*
 * Keeps the institution name and agreement date text views of a consent history row in step with a
 * ConnectServiceDataItem. setHistory observes the item as local field 0, so its property changes
 * arrive in onFieldChange; a new item and a change notification both set bits in mDirtyFlags and
 * request a rebind. executeBindings takes and clears those bits under the lock, calls only the
 * getters whose bits are set, and writes the results into the two text views. The cooperation type
 * view and the arrow are found by id only and are never written here.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.ConnectServiceDataItem;

public class ConsentHistoryItemBindingImpl extends ConsentHistoryItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views with an id but no binding expression get fixed slots 3 and 4 in the array built by
        // mapBindings; slots 0 to 2 hold the tagged root, name and date views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cooperationType, 3);
        sViewsWithIds.put(R.id.consentArrow, 4);
    }
    // views
    private final LinearLayout mboundView0;

    public ConsentHistoryItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    /**
     * Slot order must match the superclass parameters: bindings[2] is agreementDate and
     * bindings[1] the institution name. The 1 passed to super is the count of observed local
     * fields, matching the single item.
     */
    private ConsentHistoryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        // Clears the binding tags on the tagged views once they have been mapped into fields.
        this.agreementDate.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.medicalInstitutionName.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass fills both texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-refresh bit; it is part of both masks 0xb and 0xd in
                // executeBindings, so both texts are rewritten.
                mDirtyFlags = 0x8L;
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
        // Only the variable id the code marks as history is accepted; any other id returns false
        // and changes nothing.
        if (10 == variableId) {
            setHistory((ConnectServiceDataItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHistory(ConnectServiceDataItem History) {
        // Moves the observer from any previous item to this one before storing it, so changes on
        // an old item no longer mark this row dirty.
        updateRegistration(0, History);
        this.mHistory = History;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // history
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHistory((ConnectServiceDataItem) object, fieldId);
        }
        return false;
    }
    /**
     * Maps the item's change notifications to dirty bits: fieldId 0 (all fields) sets 0x1, the
     * institution name sets 0x2 and the agreement date 0x4; any other field returns false and
     * causes no rebind.
     */
    private boolean onChangeHistory(ConnectServiceDataItem History, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // medicalInstitutionName
        else if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // agreementDate
        else if (fieldId == 2) {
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
        // Snapshot and reset under the same lock the setters use, so a change that lands during
        // the pass sets fresh bits for the next one instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String historyMedicalInstitutionName = null;
        java.lang.String historyAgreementDate = null;
        net.elrivex.mysos.viewholder.ConnectServiceDataItem history = mHistory;

        if ((dirtyFlags & 0xfL) != 0) {
            // Example: a name-only change leaves dirtyFlags at 0x2; 0x2 & 0xb is nonzero, so the
            // name is read and set, while 0x2 & 0xd is zero, so the date view is left untouched.
            if ((dirtyFlags & 0xbL) != 0) {
                if (history != null) {
                    // read history.medicalInstitutionName
                    historyMedicalInstitutionName = history.getMedicalInstitutionName();
                }
            }
            if ((dirtyFlags & 0xdL) != 0) {
                // With a null item both strings stay null and the two views are cleared.
                if (history != null) {
                    // read history.agreementDate
                    historyAgreementDate = history.getAgreementDate();
                }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.agreementDate.setText(historyAgreementDate);
        }
        if ((dirtyFlags & 0xbL) != 0) {
            this.medicalInstitutionName.setText(historyMedicalInstitutionName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
