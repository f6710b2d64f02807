/*
 * Holds one prescription history row: the hospital, department and prescription date text views,
 * the arrow and divider images, and the PrescriptionItem they show. Callers build it through the
 * static inflate methods, or through bind on a view already inflated from
 * medicine_prescription_history_item_view, and then hand over the item with setPrescription.
 * getPrescription returns the last item set. The two-argument and four-argument forms take an
 * explicit binding component, and the other forms pass DataBindingUtil's default one.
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
import net.elrivex.mysos.viewholder.PrescriptionItem;

/**
 * Holds the views of medicine_prescription_history_item_view (one prescription history row)
 * and the bound PrescriptionItem. MedicinePrescriptionHistoryItemViewBindingImpl supplies setPrescription.
 */
@SuppressWarnings("unchecked")
public abstract class MedicinePrescriptionHistoryItemViewBinding extends ViewDataBinding {

    public final ImageView consentArrow;
    public final TextView department;
    public final ImageView divider;
    public final TextView hospital;
    public final TextView prescriptionDate;
    /**
     * Protected so the subclass setter can store it; null until setPrescription is called.
     */
    @Bindable
    protected PrescriptionItem mPrescription;

    /**
     * Every view reference arrives already looked up, so this class never searches the view tree.
     * _localFieldCount goes to ViewDataBinding unchanged and sizes the table of observed fields.
     */
    protected MedicinePrescriptionHistoryItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView consentArrow, TextView department, ImageView divider, TextView hospital, TextView prescriptionDate) {
        super(_bindingComponent, _root, _localFieldCount);
        this.consentArrow = consentArrow;
        this.department = department;
        this.divider = divider;
        this.hospital = hospital;
        this.prescriptionDate = prescriptionDate;
    }

    public abstract void setPrescription(PrescriptionItem prescription);

    /**
     * Reading the item does not rebind or refresh anything. The item is returned exactly as it was
     * stored.
     */
    public PrescriptionItem getPrescription() {
        return mPrescription;
    }

    /**
     * Passes the default component that DataBindingUtil holds, which may be null when none was
     * set.
     */
    public static MedicinePrescriptionHistoryItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicinePrescriptionHistoryItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // Inflates the row layout and returns the binding attached to it. With attachToRoot true
        // the row is added to root at once; a list adapter passes false so the list can attach the
        // row itself.
        return ViewDataBinding.<MedicinePrescriptionHistoryItemViewBinding>inflateInternal(inflater, R.layout.medicine_prescription_history_item_view, root, attachToRoot, component);
    }
    public static MedicinePrescriptionHistoryItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicinePrescriptionHistoryItemViewBinding inflate(LayoutInflater inflater, Object component) {
        // Without a parent, the root view's layout parameters are not resolved against any
        // container.
        return ViewDataBinding.<MedicinePrescriptionHistoryItemViewBinding>inflateInternal(inflater, R.layout.medicine_prescription_history_item_view, null, false, component);
    }
    public static MedicinePrescriptionHistoryItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicinePrescriptionHistoryItemViewBinding bind(View view, Object component) {
        // Reuses the views of an already inflated row instead of creating new ones.
        return (MedicinePrescriptionHistoryItemViewBinding)bind(component, view, R.layout.medicine_prescription_history_item_view);
    }
}
