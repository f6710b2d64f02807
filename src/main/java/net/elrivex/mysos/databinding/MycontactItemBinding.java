/*
 * Declares the binding for one contact row of mycontact_item. It holds the divider, name, relation
 * text, SMS layout and SwitchButton views, plus the bound MyContactItem. setItem is left abstract
 * so the concrete binding can register the item and schedule a rebind; getItem just returns what
 * was last stored. The static inflate methods create the layout, bind wraps one already inflated,
 * and the overloads without a component pass the default DataBindingComponent.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.MyContactItem;

/**
 * Holds the views of mycontact_item (one emergency contact row)
 * and the bound MyContactItem. MycontactItemBindingImpl supplies setItem.
 */
@SuppressWarnings("unchecked")
public abstract class MycontactItemBinding extends ViewDataBinding {

    public final ImageView divider;
    public final TextView name;
    public final TextView relationStr;
    public final LinearLayout sendSmsLayout;
    /**
     * A SwitchButton from the kyleduo switchbutton library; the concrete binding holds it but
     * writes nothing to it.
     */
    public final SwitchButton sendSmsSw;
    /**
     * Protected so the subclass setter can store it; null until setItem is called.
     */
    @Bindable
    protected MyContactItem mItem;

    protected MycontactItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView divider, TextView name, TextView relationStr, LinearLayout sendSmsLayout, SwitchButton sendSmsSw) {
        // Each view arrives already cast from its slot in the concrete constructor; this
        // constructor only stores them.
        super(_bindingComponent, _root, _localFieldCount);
        this.divider = divider;
        this.name = name;
        this.relationStr = relationStr;
        this.sendSmsLayout = sendSmsLayout;
        this.sendSmsSw = sendSmsSw;
    }

    public abstract void setItem(MyContactItem item);

    public MyContactItem getItem() {
        // Returns null before the first setItem call, and otherwise whatever was last set, null
        // included.
        return mItem;
    }

    public static MycontactItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MycontactItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the row to root; false uses root only for layout parameters.
        return ViewDataBinding.<MycontactItemBinding>inflateInternal(inflater, R.layout.mycontact_item, root, attachToRoot, component);
    }
    public static MycontactItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MycontactItemBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<MycontactItemBinding>inflateInternal(inflater, R.layout.mycontact_item, null, false, component);
    }
    public static MycontactItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MycontactItemBinding bind(View view, Object component) {
        // view must be the root of a mycontact_item layout for this cast to hold.
        return (MycontactItemBinding)bind(component, view, R.layout.mycontact_item);
    }
}
