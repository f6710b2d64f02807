/*
 * Holds the two views of a checkable list row, checkbox and itemName, together with the SelectItem
 * last handed to the binding. The inflate overloads create a row from R.layout.select_item_view,
 * and the bind overloads wrap a row already inflated from it. The subclass supplies setSelectItem,
 * which writes mSelectItem, and getSelectItem reads that field back.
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
import net.elrivex.mysos.viewholder.SelectItem;

/**
 * Holds the views of select_item_view (one row of a checkable list)
 * and the bound SelectItem. SelectItemViewBindingImpl supplies setSelectItem.
 */
@SuppressWarnings("unchecked")
public abstract class SelectItemViewBinding extends ViewDataBinding {

    public final ImageView checkbox;
    public final TextView itemName;
    /**
     * Protected so the subclass setter can store it; null until setSelectItem is called.
     */
    @Bindable
    protected SelectItem mSelectItem;

    /**
     * A subclass calls this with the views it found for checkbox and itemName.
     */
    protected SelectItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView checkbox, TextView itemName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.checkbox = checkbox;
        this.itemName = itemName;
    }

    /**
     * Implemented by the subclass, which stores the value in mSelectItem.
     */
    public abstract void setSelectItem(SelectItem selectItem);

    /**
     * Returns the same reference the setter stored, not a copy.
     */
    public SelectItem getSelectItem() {
        return mSelectItem;
    }

    /**
     * attachToRoot true adds the row to root at once; false uses root only for layout params.
     */
    public static SelectItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SelectItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<SelectItemViewBinding>inflateInternal(inflater, R.layout.select_item_view, root, attachToRoot, component);
    }
    /**
     * With no parent, the row gets no parent layout params and is not attached anywhere.
     */
    public static SelectItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SelectItemViewBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<SelectItemViewBinding>inflateInternal(inflater, R.layout.select_item_view, null, false, component);
    }
    /**
     * Wraps a row already inflated from select_item_view without inflating it again.
     */
    public static SelectItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SelectItemViewBinding bind(View view, Object component) {
        return (SelectItemViewBinding)bind(component, view, R.layout.select_item_view);
    }
}
