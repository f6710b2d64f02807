/*
 * Abstract binding for the hospital_history_item_view layout: the arrow, divider, date, department
 * and doctor text and prescription container are exposed as final fields, and the row's
 * HospitalItem sits in a Bindable field. The static inflate and bind methods obtain an instance
 * through ViewDataBinding for that layout. The subclass implements setHospitalhistory, while
 * getHospitalhistory returns the stored item.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.HospitalItem;

@SuppressWarnings("unchecked")
public abstract class HospitalHistoryItemViewBinding extends ViewDataBinding {

    public final ImageView consentArrow;
    public final TextView departmentAndDoctorName;
    public final ImageView divider;
    public final TextView hospitalDate;
    /**
     * The prescription container is exposed as a LinearLayout so callers can add or remove
     * children in it directly.
     */
    public final LinearLayout prescriptionLayout;
    /**
     * The field and its accessors use the lower-case spelling hospitalhistory, which the setter
     * and getter names follow.
     */
    @Bindable
    protected HospitalItem mHospitalhistory;

    protected HospitalHistoryItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView consentArrow, TextView departmentAndDoctorName, ImageView divider
        , TextView hospitalDate, LinearLayout prescriptionLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.consentArrow = consentArrow;
        this.departmentAndDoctorName = departmentAndDoctorName;
        this.divider = divider;
        this.hospitalDate = hospitalDate;
        this.prescriptionLayout = prescriptionLayout;
    }

    public abstract void setHospitalhistory(HospitalItem hospitalhistory);

    public HospitalItem getHospitalhistory() {
        return mHospitalhistory;
    }

    /**
     * The non-deprecated overloads supply DataBindingUtil.getDefaultComponent() and delegate to
     * the deprecated ones that take an explicit component.
     */
    public static HospitalHistoryItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static HospitalHistoryItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<HospitalHistoryItemViewBinding>inflateInternal(inflater, R.layout.hospital_history_item_view, root, attachToRoot, component);
    }
    /**
     * Inflates with a null root and attachToRoot false, so the caller must attach the returned
     * root view.
     */
    public static HospitalHistoryItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static HospitalHistoryItemViewBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<HospitalHistoryItemViewBinding>inflateInternal(inflater, R.layout.hospital_history_item_view, null, false, component);
    }
    public static HospitalHistoryItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static HospitalHistoryItemViewBinding bind(View view, Object component) {
        // The cast assumes view is the root of a hospital_history_item_view layout, the layout id
        // that bind looks up.
        return (HospitalHistoryItemViewBinding)bind(component, view, R.layout.hospital_history_item_view);
    }
}
