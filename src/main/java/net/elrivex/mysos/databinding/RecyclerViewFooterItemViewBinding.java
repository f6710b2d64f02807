/*
 * Holds the single view of the list footer layout, an ImageView named divider, and provides the
 * ways to obtain a binding for it. The inflate overloads inflate
 * R.layout.recycler_view_footer_item_view, while the bind overloads wrap a view already inflated
 * from it. The overloads without a component argument pass DataBindingUtil's default component.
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
 * Holds the views of recycler_view_footer_item_view (the footer row of a list).
 */
@SuppressWarnings("unchecked")
public abstract class RecyclerViewFooterItemViewBinding extends ViewDataBinding {

    public final ImageView divider;

    /**
     * Only a subclass calls this, passing in the view it found for divider.
     */
    protected RecyclerViewFooterItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView divider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.divider = divider;
    }

    /**
     * root supplies the layout params; attachToRoot decides whether the row is also added to root.
     */
    public static RecyclerViewFooterItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static RecyclerViewFooterItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<RecyclerViewFooterItemViewBinding>inflateInternal(inflater, R.layout.recycler_view_footer_item_view, root, attachToRoot, component);
    }
    /**
     * With no parent, the root view gets no parent layout params and is not attached anywhere.
     */
    public static RecyclerViewFooterItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static RecyclerViewFooterItemViewBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<RecyclerViewFooterItemViewBinding>inflateInternal(inflater, R.layout.recycler_view_footer_item_view, null, false, component);
    }
    /**
     * Wraps a view already inflated from this layout instead of inflating a new one.
     */
    public static RecyclerViewFooterItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static RecyclerViewFooterItemViewBinding bind(View view, Object component) {
        // The layout id passed here tells bind which layout the view is expected to come from.
        return (RecyclerViewFooterItemViewBinding)bind(component, view, R.layout.recycler_view_footer_item_view);
    }
}
