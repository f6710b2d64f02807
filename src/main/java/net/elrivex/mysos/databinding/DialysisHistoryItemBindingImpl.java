/*
 * Keeps the clinic name text of a dialysis history row in step with a DialysisHistoryItem.
 * setDialysisHistory observes the item as local field 0; a new item or its change notification
 * sets bits in mDirtyFlags and requests a rebind. executeBindings clears the bits under the lock
 * and writes getClinicName into the text view. The date, arrow and divider views are located by id
 * only and are never written here.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.DialysisHistoryItem;

public class DialysisHistoryItemBindingImpl extends DialysisHistoryItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Id-only views take slots 2 to 4; slot 0 is the tagged root and slot 1 the tagged clinic
        // name view.
        sViewsWithIds.put(R.id.dialysisDate, 2);
        sViewsWithIds.put(R.id.consentArrow, 3);
        sViewsWithIds.put(R.id.divider, 4);
    }
    // views
    private final LinearLayout mboundView0;

    public DialysisHistoryItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DialysisHistoryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order must match the superclass parameters: clinicName, consentArrow, dialysisDate,
        // divider; 1 is the count of observed local fields.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            );
        this.clinicName.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit, alongside 0x1 for a new item and 0x2 for a clinic
                // name change.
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
        // Only the variable id the code marks as dialysisHistory is accepted; other ids return
        // false.
        if (7 == variableId) {
            setDialysisHistory((DialysisHistoryItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDialysisHistory(DialysisHistoryItem DialysisHistory) {
        // Moves the observer from any previous item to the new one, so only the current item can
        // mark this row dirty.
        updateRegistration(0, DialysisHistory);
        this.mDialysisHistory = DialysisHistory;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // dialysisHistory
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeDialysisHistory((DialysisHistoryItem) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 (all fields) sets 0x1 and a clinic name change sets 0x2; any other field returns
     * false, so unrelated changes cause no rebind.
     */
    private boolean onChangeDialysisHistory(DialysisHistoryItem DialysisHistory, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // clinicName
        else if (fieldId == 3) {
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
        // Snapshot and reset under the setters' lock, so bits set during the pass survive for the
        // next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String dialysisHistoryClinicName = null;
        net.elrivex.mysos.viewholder.DialysisHistoryItem dialysisHistory = mDialysisHistory;

        // The mask 0x7 covers every bit, because the clinic name is the only bound text: for
        // example, after invalidateAll, 0x4 & 0x7 is nonzero and the name is rewritten.
        if ((dirtyFlags & 0x7L) != 0) {
                // A null item leaves the string null, which clears the text view.
                if (dialysisHistory != null) {
                    // read dialysisHistory.clinicName
                    dialysisHistoryClinicName = dialysisHistory.getClinicName();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.clinicName.setText(dialysisHistoryClinicName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
