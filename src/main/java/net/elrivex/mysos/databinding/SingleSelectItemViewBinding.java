/*
 * Holds the two views of a single-choice list row, checkbox and itemName, together with the
 * SingleSelectItem last handed to the binding. The inflate overloads create a row from
 * R.layout.single_select_item_view, and the bind overloads wrap a row already inflated from it.
 * Overloads without a component use DataBindingUtil's default one. The subclass supplies
 * setSingleSelectItem, which writes mSingleSelectItem, and getSingleSelectItem reads that field
 * back.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.SingleSelectItem;

/**
 * Holds the views of single_select_item_view (one row of a single-choice list)
 * and the bound SingleSelectItem. SingleSelectItemViewBindingImpl supplies setSingleSelectItem.
 */
@SuppressWarnings("unchecked")
public abstract class SingleSelectItemViewBinding extends ViewDataBinding {

    public final ImageView checkbox;
    public final TextView itemName;
    /**
     * Protected so the subclass setter can store it; null until setSingleSelectItem is called.
     */
    @Bindable
    protected SingleSelectItem mSingleSelectItem;

    /**
     * A subclass calls this with the views it found for checkbox and itemName.
     */
    protected SingleSelectItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView checkbox, TextView itemName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.checkbox = checkbox;
        this.itemName = itemName;
    }

    /**
     * Implemented by the subclass, which stores the value in mSingleSelectItem.
     */
    public abstract void setSingleSelectItem(SingleSelectItem singleSelectItem);

    /**
     * Returns the same reference the setter stored, not a copy.
     */
    public SingleSelectItem getSingleSelectItem() {
        return mSingleSelectItem;
    }

    /**
     * attachToRoot true adds the row to root at once; false uses root only for layout params.
     */
    public static SingleSelectItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SingleSelectItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<SingleSelectItemViewBinding>inflateInternal(inflater, R.layout.single_select_item_view, root, attachToRoot, component);
    }
    /**
     * With no parent, the row gets no parent layout params and is not attached anywhere.
     */
    public static SingleSelectItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SingleSelectItemViewBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<SingleSelectItemViewBinding>inflateInternal(inflater, R.layout.single_select_item_view, null, false, component);
    }
    /**
     * Wraps a row already inflated from single_select_item_view without inflating it again.
     */
    public static SingleSelectItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SingleSelectItemViewBinding bind(View view, Object component) {
        return (SingleSelectItemViewBinding)bind(component, view, R.layout.single_select_item_view);
    }
}
