/*
 * Binds one contact row: the name and relation texts follow the bound MyContactItem, and the other
 * views are only located. setItem or a change reported by the item ORs a bit into mDirtyFlags and
 * requests a rebind. The bits are 0x1 for the whole item, 0x2 for name, 0x4 for relationStr and
 * 0x8 for a full rebind. executeBindings then takes and clears the bits under the lock and
 * rewrites just the texts whose masks match.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.MyContactItem;

/**
 * Fills name, relationStr from the bound MyContactItem;
 * the other views are only mapped into slots.
 */
public class MycontactItemBindingImpl extends MycontactItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 3 to 5 hold the SMS layout, the switch and the divider; slots 1 and 2 are the two
        // written text views and slot 0 is the root.
        sViewsWithIds.put(R.id.sendSmsLayout, 3);
        sViewsWithIds.put(R.id.sendSmsSw, 4);
        sViewsWithIds.put(R.id.divider, 5);
    }
    // views
    private final LinearLayout mboundView0;

    public MycontactItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 6 slots: the root at 0, name at 1, relation text at 2, and the three id-mapped views at
        // 3 to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private MycontactItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the one observable slot, field 0, used for the item; arguments follow the base
        // constructor's order of divider, name, relationStr, sendSmsLayout, sendSmsSw.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[4]
            );
        this.name.setTag(null);
        this.relationStr.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Called last so the first pass sees every view field set; it replaces the all-ones
        // initial flags with 0x8.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in both masks 0xb and 0xd, so the next pass writes name and relation
                // text.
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
        // 17 is the item variable id; other ids return false.
        if (17 == variableId) {
            // Another type throws ClassCastException; null is stored and later leaves both texts
            // empty.
            setItem((MyContactItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(MyContactItem Item) {
        // Registers the item as observable field 0 in place of any earlier one, so its property
        // changes come back through onFieldChange.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            // 0x1 marks a new item; it is in both masks, so both getters run again.
            mDirtyFlags |= 0x1L;
        }
        // item
        notifyPropertyChanged(17);
        // Schedules executeBindings rather than running it here, so repeated sets bind once.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((MyContactItem) object, fieldId);
        }
        return false;
    }
    /**
     * Returns true, so a rebind follows, only for field ids 0, 21 and 26; other property changes
     * set no bit.
     */
    private boolean onChangeItem(MyContactItem Item, int fieldId) {
        // all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // name
        else if (fieldId == 21) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // relationStr
        else if (fieldId == 26) {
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
            // Taking and zeroing the flags in one locked step keeps bits set during this pass for
            // the next one.
            mDirtyFlags = 0;
        }
        java.lang.String itemName = null;
        java.lang.String itemRelationStr = null;
        net.elrivex.mysos.viewholder.MyContactItem item = mItem;

        // 0xf covers all four bits; with none set, nothing below is read.
        if ((dirtyFlags & 0xfL) != 0) {
            // 0xb is 0x8 | 0x2 | 0x1. For a relationStr change, dirtyFlags 0x4 gives 0x4 & 0xb =
            // 0, so name is neither read nor written, while 0x4 & 0xd = 0x4 refreshes the relation
            // text.
            if ((dirtyFlags & 0xbL) != 0) {
                if (item != null) {
                    // read item.name
                    itemName = item.getName();
                }
            }
            // 0xd is 0x8 | 0x4 | 0x1, the same rule for the relation text.
            if ((dirtyFlags & 0xdL) != 0) {
                if (item != null) {
                    // read item.relationStr
                    itemRelationStr = item.getRelationStr();
                }
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            // A null item sets null text, which leaves the view empty.
            this.name.setText(itemName);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.relationStr.setText(itemRelationStr);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
