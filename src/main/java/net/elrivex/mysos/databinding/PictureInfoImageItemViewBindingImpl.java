/*
 * Concrete binding for the image row: the constructor finds the root and six id-mapped views into
 * a seven-slot array and invalidates once. The sharing variable is accepted under id 29, but
 * setSharing only stores it, with no observable registration, dirty bit or rebind request.
 * executeBindings writes no view, so a bind pass just clears the single bit 0x1.
 */
package net.elrivex.mysos.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

/**
 * Takes the sharing variable without binding any view to it; the adapter fills the row.
 */
public class PictureInfoImageItemViewBindingImpl extends PictureInfoImageItemViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 6 hold the id-mapped views; slot 0 is the root.
        sViewsWithIds.put(R.id.sharingLayout, 1);
        sViewsWithIds.put(R.id.imageFileLayout, 2);
        sViewsWithIds.put(R.id.imageFile, 3);
        sViewsWithIds.put(R.id.emptyImageFileLayout, 4);
        sViewsWithIds.put(R.id.comment, 5);
        sViewsWithIds.put(R.id.divider, 6);
    }
    // views
    private final LinearLayout mboundView0;

    public PictureInfoImageItemViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 7 slots: the root plus six id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private PictureInfoImageItemViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable fields, since setSharing registers nothing; arguments follow the base order
        // of comment, divider, emptyImageFileLayout, imageFile, imageFileLayout, sharingLayout.
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.RelativeLayout) bindings[2]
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
                // 0x1 is the only bit, and no other method sets it.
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
        // 29 is the sharing variable id; other ids return false.
        if (29 == variableId) {
            // Returns true although the value is only stored; another type throws
            // ClassCastException.
            setSharing((PictureInfoImageItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setSharing(PictureInfoImageItem Sharing) {
        // No updateRegistration, flag or requestRebind here, so neither this call nor later
        // changes to the item touch the views.
        this.mSharing = Sharing;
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
            // Clearing the flag is the pass's only effect.
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
