/*
 * Declares the binding for one primary care doctor row of primary_care_doctor_item. It holds five
 * text views (address, department, doctor name, institute name, telephone), the arrow and divider
 * images, and the bound PrimaryCareDoctorItem. setPrimary is abstract, so a concrete binding
 * decides how setting it reaches the views; getPrimary only reads the stored field. The static
 * inflate methods create the layout, bind wraps one already inflated, and the overloads without a
 * component pass the default DataBindingComponent.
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
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

/**
 * Holds the views of primary_care_doctor_item (one primary care doctor row)
 * and the bound PrimaryCareDoctorItem. PrimaryCareDoctorItemBindingImpl supplies setPrimary.
 */
@SuppressWarnings("unchecked")
public abstract class PrimaryCareDoctorItemBinding extends ViewDataBinding {

    public final TextView address;
    public final ImageView consentArrow;
    public final TextView department;
    public final ImageView divider;
    public final TextView doctorName;
    public final TextView instituteName;
    /**
     * The constructor takes these views in alphabetical order of field name, and a concrete
     * binding must pass its slots in that order.
     */
    public final TextView tel;
    /**
     * Protected so the subclass setter can store it; null until setPrimary is called.
     */
    @Bindable
    protected PrimaryCareDoctorItem mPrimary;

    protected PrimaryCareDoctorItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView address, ImageView consentArrow, TextView department, ImageView divider, TextView doctorName, TextView instituteName, TextView tel) {
        // The local field count is passed up unchanged for the concrete binding to use.
        super(_bindingComponent, _root, _localFieldCount);
        this.address = address;
        this.consentArrow = consentArrow;
        this.department = department;
        this.divider = divider;
        this.doctorName = doctorName;
        this.instituteName = instituteName;
        this.tel = tel;
    }

    /**
     * Abstract so the concrete binding can store primary and choose whether it is observed and
     * rebound.
     */
    public abstract void setPrimary(PrimaryCareDoctorItem primary);

    public PrimaryCareDoctorItem getPrimary() {
        // Returns null before the first setPrimary call, and otherwise the last value stored, null
        // included.
        return mPrimary;
    }

    public static PrimaryCareDoctorItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PrimaryCareDoctorItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // attachToRoot true adds the row to root; false uses root only for layout parameters.
        return ViewDataBinding.<PrimaryCareDoctorItemBinding>inflateInternal(inflater, R.layout.primary_care_doctor_item, root, attachToRoot, component);
    }
    public static PrimaryCareDoctorItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PrimaryCareDoctorItemBinding inflate(LayoutInflater inflater, Object component) {
        // Null root and false attach: the row is created without a parent.
        return ViewDataBinding.<PrimaryCareDoctorItemBinding>inflateInternal(inflater, R.layout.primary_care_doctor_item, null, false, component);
    }
    public static PrimaryCareDoctorItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static PrimaryCareDoctorItemBinding bind(View view, Object component) {
        // view must be the root of a primary_care_doctor_item layout for this cast to hold.
        return (PrimaryCareDoctorItemBinding)bind(component, view, R.layout.primary_care_doctor_item);
    }
}
