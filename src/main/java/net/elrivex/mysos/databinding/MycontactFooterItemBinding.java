/*
 * Declares the binding for the contact list footer row of mycontact_footer_item, which holds only
 * its divider image. The static inflate methods create the layout together with its binding, while
 * bind wraps a view that was already inflated. The overloads without a component pass the default
 * DataBindingComponent on to the ones that take it.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;

/**
 * Holds the views of mycontact_footer_item (the footer row of the contact list).
 */
@SuppressWarnings("unchecked")
public abstract class MycontactFooterItemBinding extends ViewDataBinding {

    public final ImageView divider;

    protected MycontactFooterItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView divider) {
        // The local field count is passed up unchanged; the footer's concrete binding passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.divider = divider;
    }

    public static MycontactFooterItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MycontactFooterItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // With attachToRoot false, root only supplies layout parameters and the row is not added
        // to it.
        return ViewDataBinding.<MycontactFooterItemBinding>inflateInternal(inflater, R.layout.mycontact_footer_item, root, attachToRoot, component);
    }
    public static MycontactFooterItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MycontactFooterItemBinding inflate(LayoutInflater inflater, Object component) {
        // Null root and false attach: the row is created without a parent and gets no layout
        // parameters from one.
        return ViewDataBinding.<MycontactFooterItemBinding>inflateInternal(inflater, R.layout.mycontact_footer_item, null, false, component);
    }
    public static MycontactFooterItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MycontactFooterItemBinding bind(View view, Object component) {
        // The cast holds only if view is the root of a mycontact_footer_item layout.
        return (MycontactFooterItemBinding)bind(component, view, R.layout.mycontact_footer_item);
    }
}
