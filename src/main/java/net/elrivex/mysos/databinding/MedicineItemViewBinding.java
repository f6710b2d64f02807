/*
 * Holds one medicine row: the arrow and divider images, the name text view, and the MedicineItem
 * they show. Callers get an instance from the static inflate methods, or from bind on a view
 * already inflated from medicine_item_view. They then pass the item to setMedicine, and
 * getMedicine returns the last item set. The overloads without a component use DataBindingUtil's
 * default component.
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
import net.elrivex.mysos.viewholder.MedicineItem;

/**
 * Holds the views of medicine_item_view (one medicine row)
 * and the bound MedicineItem. MedicineItemViewBindingImpl supplies setMedicine.
 */
@SuppressWarnings("unchecked")
public abstract class MedicineItemViewBinding extends ViewDataBinding {

    public final ImageView consentArrow;
    public final ImageView divider;
    public final TextView medicineName;
    /**
     * Protected so the subclass setter can store it; null until setMedicine is called.
     */
    @Bindable
    protected MedicineItem mMedicine;

    /**
     * The views arrive already looked up, so no view search happens here. _localFieldCount is
     * passed to ViewDataBinding unchanged and sizes its table of observed fields.
     */
    protected MedicineItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView consentArrow, ImageView divider, TextView medicineName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.consentArrow = consentArrow;
        this.divider = divider;
        this.medicineName = medicineName;
    }

    public abstract void setMedicine(MedicineItem medicine);

    public MedicineItem getMedicine() {
        // Returns the stored item without triggering a rebind.
        return mMedicine;
    }

    public static MedicineItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component, which may be null when none was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicineItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // Inflates medicine_item_view and returns the binding attached to it. With attachToRoot
        // true the row joins root at once.
        return ViewDataBinding.<MedicineItemViewBinding>inflateInternal(inflater, R.layout.medicine_item_view, root, attachToRoot, component);
    }
    public static MedicineItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicineItemViewBinding inflate(LayoutInflater inflater, Object component) {
        // With no parent, the root view's layout parameters are not resolved against a container.
        return ViewDataBinding.<MedicineItemViewBinding>inflateInternal(inflater, R.layout.medicine_item_view, null, false, component);
    }
    public static MedicineItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicineItemViewBinding bind(View view, Object component) {
        // Reuses the views of an already inflated row rather than creating new ones.
        return (MedicineItemViewBinding)bind(component, view, R.layout.medicine_item_view);
    }
}
