/*
 * Keeps the illness name text of an illness row in step with an IllnessItem held in the inherited
 * mIllness field. setIllness observes the item as local field 0; a new item, or a change
 * notification for all fields or for the illness name, sets bits in mDirtyFlags and requests a
 * rebind. executeBindings clears the bits under the lock and writes getIllnessName into
 * illnessName, or null when no item is set.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.IllnessItem;

public class IllnessItemViewBindingImpl extends IllnessItemViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Id-only views take slots 2 to 4; slot 0 is the tagged root and slot 1 a tagged view.
        sViewsWithIds.put(R.id.illnessLayout, 2);
        sViewsWithIds.put(R.id.consentArrow, 3);
        sViewsWithIds.put(R.id.divider, 4);
    }
    // views
    private final LinearLayout mboundView0;

    public IllnessItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private IllnessItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the binding tag on the tagged name view once it is mapped.
        this.illnessName.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit, alongside 0x1 for a new item and 0x2 for a name
                // change.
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
        // Only the variable id the code marks as illness is accepted; other ids return false and
        // change nothing.
        if (13 == variableId) {
            setIllness((IllnessItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setIllness(IllnessItem Illness) {
        // Moves the observer from any previous item to the new one, so an old item's changes no
        // longer mark this row dirty.
        updateRegistration(0, Illness);
        this.mIllness = Illness;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // illness
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeIllness((IllnessItem) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 (all fields) sets 0x1 and the illness name sets 0x2; any other field returns false
     * and causes no rebind.
     */
    private boolean onChangeIllness(IllnessItem Illness, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // illnessName
        else if (fieldId == 14) {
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
        // Snapshot and reset under the setters' lock, so a change arriving mid-pass is kept for
        // the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String illnessIllnessName = null;
        net.elrivex.mysos.viewholder.IllnessItem illness = mIllness;

        // Example: after setIllness(null), dirtyFlags is 0x1, and 0x1 & 0x7 is nonzero; illness is
        // null, so the name stays null and the text view is cleared.
        if ((dirtyFlags & 0x7L) != 0) {
                if (illness != null) {
                    // read illness.illnessName
                    illnessIllnessName = illness.getIllnessName();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.illnessName.setText(illnessIllnessName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
