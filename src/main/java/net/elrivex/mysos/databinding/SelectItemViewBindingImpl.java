/*
 * Binds the checkable row layout. itemName and checkbox are found by id into slots 1 and 2 of
 * three, and the root LinearLayout takes slot 0. The selectItem variable, whether set directly or
 * through setVariable, is only stored: it raises no dirty bit, registers no listener and schedules
 * no pass. executeBindings therefore only clears the 0x1 bit and writes nothing to either view.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.SelectItem;

/**
 * Takes the selectItem variable without binding any view to it; the adapter fills the row.
 */
public class SelectItemViewBindingImpl extends SelectItemViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // itemName goes to slot 1 and checkbox to slot 2; the constructor reads them back by these
        // numbers.
        sViewsWithIds.put(R.id.itemName, 1);
        sViewsWithIds.put(R.id.checkbox, 2);
    }
    // views
    private final LinearLayout mboundView0;

    public SelectItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private SelectItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable is watched, so onFieldChange has nothing to
        // report.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's binding tag so the tag stays free for other code.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial value with 0x1, so hasPendingBindings is true until
        // executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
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
        // 27 is the selectItem variable id; other ids return false.
        if (27 == variableId) {
            setSelectItem((SelectItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the item without raising a dirty bit or calling notifyPropertyChanged, so neither the
     * views nor any property listeners learn of it. getSelectItem returns it unchanged.
     */
    public void setSelectItem(SelectItem SelectItem) {
        this.mSelectItem = SelectItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing the flags ends the pending state, since no view here depends on selectItem.
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
