/*
 * Binds one medical check result row. The class exposes no view fields and no variable, only
 * static factories. These inflate medical_check_result_item_view or wrap a view already inflated
 * from it. The deprecated overloads accept an explicit binding component, and the others use
 * DataBindingUtil's default component.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;

/**
 * Holds the views of medical_check_result_item_view (one medical check result row).
 */
@SuppressWarnings("unchecked")
public abstract class MedicalCheckResultItemViewBinding extends ViewDataBinding {

    /**
     * This layout observes no variable, so the subclass passes 0 as the field count.
     */
    protected MedicalCheckResultItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public static MedicalCheckResultItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component, which may be null when none was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicalCheckResultItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // With attachToRoot true the row is added to root at once. Passing false leaves attaching
        // to the caller, such as a list.
        return ViewDataBinding.<MedicalCheckResultItemViewBinding>inflateInternal(inflater, R.layout.medical_check_result_item_view, root, attachToRoot, component);
    }
    public static MedicalCheckResultItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicalCheckResultItemViewBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent means layout parameters are not resolved against a container.
        return ViewDataBinding.<MedicalCheckResultItemViewBinding>inflateInternal(inflater, R.layout.medical_check_result_item_view, null, false, component);
    }
    public static MedicalCheckResultItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MedicalCheckResultItemViewBinding bind(View view, Object component) {
        // Wraps a view already inflated from this layout and creates no new views.
        return (MedicalCheckResultItemViewBinding)bind(component, view, R.layout.medical_check_result_item_view);
    }
}
