/*
 * Declares the binding for one picture record row of picture_info_item_view and binds no variable.
 * It holds the category, date and hospital text views, the arrow and divider images and the
 * sharing layout. The static inflate methods create the layout with its binding, and bind wraps a
 * root that was already inflated. The overloads without a component pass the default
 * DataBindingComponent.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;

/**
 * Holds the views of picture_info_item_view (one picture record row).
 */
@SuppressWarnings("unchecked")
public abstract class PictureInfoItemViewBinding extends ViewDataBinding {

    public final ImageView consentArrow;
    public final ImageView divider;
    public final TextView pictureInfoCategory;
    public final TextView pictureInfoDate;
    public final TextView pictureInfoHospital;
    /**
     * None of these views is written by the concrete binding itself.
     */
    public final LinearLayout sharingLayout;

    protected PictureInfoItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView consentArrow, ImageView divider, TextView pictureInfoCategory, TextView pictureInfoDate, TextView pictureInfoHospital, LinearLayout sharingLayout) {
        // The local field count is passed up unchanged; the concrete binding passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.consentArrow = consentArrow;
        this.divider = divider;
        this.pictureInfoCategory = pictureInfoCategory;
        this.pictureInfoDate = pictureInfoDate;
        this.pictureInfoHospital = pictureInfoHospital;
        this.sharingLayout = sharingLayout;
    }

    public static PictureInfoItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PictureInfoItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the row to root; false uses root only for layout parameters.
        return ViewDataBinding.<PictureInfoItemViewBinding>inflateInternal(inflater, R.layout.picture_info_item_view, root, attachToRoot, component);
    }
    public static PictureInfoItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PictureInfoItemViewBinding inflate(LayoutInflater inflater, Object component) {
        // Null root and false attach: the row is created without a parent.
        return ViewDataBinding.<PictureInfoItemViewBinding>inflateInternal(inflater, R.layout.picture_info_item_view, null, false, component);
    }
    public static PictureInfoItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PictureInfoItemViewBinding bind(View view, Object component) {
        // view must be the root of a picture_info_item_view layout for this cast to hold.
        return (PictureInfoItemViewBinding)bind(component, view, R.layout.picture_info_item_view);
    }
}
