/*
 * Holds the single view of a list section header layout, a TextView named headerTitle, and
 * provides the ways to obtain a binding for it. The inflate overloads create the row from
 * R.layout.recycler_view_header_item_view, while the bind overloads wrap a view already inflated
 * from it. The overloads that take no component use DataBindingUtil's default one.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;

/**
 * Holds the views of recycler_view_header_item_view (a section header row of a list).
 */
@SuppressWarnings("unchecked")
public abstract class RecyclerViewHeaderItemViewBinding extends ViewDataBinding {

    public final TextView headerTitle;

    /**
     * Only a subclass calls this, passing in the view it found for headerTitle.
     */
    protected RecyclerViewHeaderItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView headerTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.headerTitle = headerTitle;
    }

    /**
     * root supplies the layout params; attachToRoot decides whether the row is also added to root.
     */
    public static RecyclerViewHeaderItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static RecyclerViewHeaderItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<RecyclerViewHeaderItemViewBinding>inflateInternal(inflater, R.layout.recycler_view_header_item_view, root, attachToRoot, component);
    }
    /**
     * With no parent, the header gets no parent layout params and is not attached anywhere.
     */
    public static RecyclerViewHeaderItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static RecyclerViewHeaderItemViewBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<RecyclerViewHeaderItemViewBinding>inflateInternal(inflater, R.layout.recycler_view_header_item_view, null, false, component);
    }
    /**
     * Wraps a view already inflated from this layout instead of inflating again.
     */
    public static RecyclerViewHeaderItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static RecyclerViewHeaderItemViewBinding bind(View view, Object component) {
        // The layout id passed here tells bind which layout the view is expected to come from.
        return (RecyclerViewHeaderItemViewBinding)bind(component, view, R.layout.recycler_view_header_item_view);
    }
}
