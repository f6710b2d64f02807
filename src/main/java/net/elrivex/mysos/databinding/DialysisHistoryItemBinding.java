/*
 * Abstract binding for the dialysis_history_item layout: the clinic name and date text views plus
 * the arrow and divider images are exposed as final fields, and the row's DialysisHistoryItem sits
 * in a Bindable field. The static inflate and bind methods obtain an instance through
 * ViewDataBinding for that layout. The subclass implements setDialysisHistory, while
 * getDialysisHistory just returns the stored item.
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
import net.elrivex.mysos.viewholder.DialysisHistoryItem;

@SuppressWarnings("unchecked")
public abstract class DialysisHistoryItemBinding extends ViewDataBinding {

    public final TextView clinicName;
    public final ImageView consentArrow;
    public final TextView dialysisDate;
    public final ImageView divider;
    /**
     * Bindable so the subclass can raise a property change for it when a new item is set.
     */
    @Bindable
    protected DialysisHistoryItem mDialysisHistory;

    protected DialysisHistoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView clinicName, ImageView consentArrow, TextView dialysisDate, ImageView divider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.clinicName = clinicName;
        this.consentArrow = consentArrow;
        this.dialysisDate = dialysisDate;
        this.divider = divider;
    }

    public abstract void setDialysisHistory(DialysisHistoryItem dialysisHistory);

    public DialysisHistoryItem getDialysisHistory() {
        return mDialysisHistory;
    }

    /**
     * The non-deprecated overloads supply DataBindingUtil.getDefaultComponent() and delegate to
     * the deprecated ones.
     */
    public static DialysisHistoryItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static DialysisHistoryItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<DialysisHistoryItemBinding>inflateInternal(inflater, R.layout.dialysis_history_item, root, attachToRoot, component);
    }
    /**
     * Inflates with a null root and attachToRoot false, so the caller must add the returned root
     * view to a parent.
     */
    public static DialysisHistoryItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static DialysisHistoryItemBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<DialysisHistoryItemBinding>inflateInternal(inflater, R.layout.dialysis_history_item, null, false, component);
    }
    public static DialysisHistoryItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static DialysisHistoryItemBinding bind(View view, Object component) {
        // The cast assumes view is the root of a dialysis_history_item layout, the layout id that
        // bind resolves the binding for.
        return (DialysisHistoryItemBinding)bind(component, view, R.layout.dialysis_history_item);
    }
}
