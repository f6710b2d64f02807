/*
 * Declares the binding for one image row of picture_info_image_item_view. It holds the comment
 * EditText, the image and empty-image layouts, the ImageView, the sharing layout and the divider,
 * plus the bound PictureInfoImageItem. setSharing is abstract, and the concrete binding only
 * stores the value, so getSharing returns it but no view changes when it is set. The static
 * inflate methods create the layout, bind wraps one already inflated, and the overloads without a
 * component pass the default DataBindingComponent.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

/**
 * Holds the views of picture_info_image_item_view (one image row (picture and comment) of a picture record)
 * and the bound PictureInfoImageItem. PictureInfoImageItemViewBindingImpl supplies setSharing.
 */
@SuppressWarnings("unchecked")
public abstract class PictureInfoImageItemViewBinding extends ViewDataBinding {

    /**
     * Editable; text typed here is not copied into mSharing by the concrete binding.
     */
    public final EditText comment;
    public final ImageView divider;
    /**
     * The concrete binding writes neither this layout nor imageFileLayout, so which of them shows
     * is left to the code holding the binding.
     */
    public final RelativeLayout emptyImageFileLayout;
    public final ImageView imageFile;
    public final RelativeLayout imageFileLayout;
    public final LinearLayout sharingLayout;
    /**
     * Protected so the subclass setter can store it; null until setSharing is called.
     */
    @Bindable
    protected PictureInfoImageItem mSharing;

    protected PictureInfoImageItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , EditText comment, ImageView divider, RelativeLayout emptyImageFileLayout, ImageView imageFile, RelativeLayout imageFileLayout, LinearLayout sharingLayout) {
        // The local field count is passed up unchanged; the concrete binding passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.comment = comment;
        this.divider = divider;
        this.emptyImageFileLayout = emptyImageFileLayout;
        this.imageFile = imageFile;
        this.imageFileLayout = imageFileLayout;
        this.sharingLayout = sharingLayout;
    }

    public abstract void setSharing(PictureInfoImageItem sharing);

    public PictureInfoImageItem getSharing() {
        // Returns the last value passed to setSharing; storing it does not refresh any view.
        return mSharing;
    }

    public static PictureInfoImageItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PictureInfoImageItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the row to root; false uses root only for layout parameters.
        return ViewDataBinding.<PictureInfoImageItemViewBinding>inflateInternal(inflater, R.layout.picture_info_image_item_view, root, attachToRoot, component);
    }
    public static PictureInfoImageItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PictureInfoImageItemViewBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<PictureInfoImageItemViewBinding>inflateInternal(inflater, R.layout.picture_info_image_item_view, null, false, component);
    }
    public static PictureInfoImageItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PictureInfoImageItemViewBinding bind(View view, Object component) {
        // view must be the root of a picture_info_image_item_view layout for this cast to hold.
        return (PictureInfoImageItemViewBinding)bind(component, view, R.layout.picture_info_image_item_view);
    }
}
