/*
 * Binds the button row of an inspection result. The class exposes no view fields and no variables,
 * only static factories. These either inflate inspection_result_button_view or wrap a view already
 * inflated from it. The deprecated overloads take an explicit binding component, and the others
 * fall back to DataBindingUtil's default component.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;

/**
 * Holds the views of inspection_result_button_view (the button row of an inspection result).
 */
@SuppressWarnings("unchecked")
public abstract class InspectionResultButtonViewBinding extends ViewDataBinding {

    /**
     * With no observable variable in this layout, the subclass passes 0 as the field count.
     */
    protected InspectionResultButtonViewBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public static InspectionResultButtonViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component, which may be null when none was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static InspectionResultButtonViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // With attachToRoot true the inflated row is added to root immediately. Passing false
        // leaves attaching to the caller.
        return ViewDataBinding.<InspectionResultButtonViewBinding>inflateInternal(inflater, R.layout.inspection_result_button_view, root, attachToRoot, component);
    }
    public static InspectionResultButtonViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static InspectionResultButtonViewBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent means the row's layout parameters are not resolved against a container.
        return ViewDataBinding.<InspectionResultButtonViewBinding>inflateInternal(inflater, R.layout.inspection_result_button_view, null, false, component);
    }
    public static InspectionResultButtonViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static InspectionResultButtonViewBinding bind(View view, Object component) {
        // Expects a view that was inflated from this layout and creates no new views.
        return (InspectionResultButtonViewBinding)bind(component, view, R.layout.inspection_result_button_view);
    }
}
