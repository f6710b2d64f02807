/*
 * Abstract binding for the consent_history_item layout: it exposes the row's text and image views
 * as final fields and holds the ConnectServiceDataItem shown in the row. The static inflate and
 * bind methods obtain an instance through ViewDataBinding for that layout, which builds the
 * concrete subclass. The subclass implements setHistory, while getHistory just returns the stored
 * item.
 */
package net.elrivex.mysos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.elrivex.mysos.R;
import net.elrivex.mysos.viewholder.ConnectServiceDataItem;

@SuppressWarnings("unchecked")
public abstract class ConsentHistoryItemBinding extends ViewDataBinding {

    public final AppCompatTextView agreementDate;
    public final ImageView consentArrow;
    public final AppCompatTextView cooperationType;
    public final AppCompatTextView medicalInstitutionName;
    /**
     * Bindable so the subclass can raise a property change for it; it is written through
     * setHistory.
     */
    @Bindable
    protected ConnectServiceDataItem mHistory;

    protected ConsentHistoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppCompatTextView agreementDate, ImageView consentArrow, AppCompatTextView cooperationType
        , AppCompatTextView medicalInstitutionName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.agreementDate = agreementDate;
        this.consentArrow = consentArrow;
        this.cooperationType = cooperationType;
        this.medicalInstitutionName = medicalInstitutionName;
    }

    public abstract void setHistory(ConnectServiceDataItem history);

    public ConnectServiceDataItem getHistory() {
        return mHistory;
    }

    /**
     * Non-deprecated overloads pass DataBindingUtil.getDefaultComponent() and delegate to the
     * deprecated ones that take an explicit component.
     */
    public static ConsentHistoryItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ConsentHistoryItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<ConsentHistoryItemBinding>inflateInternal(inflater, R.layout.consent_history_item, root, attachToRoot, component);
    }
    /**
     * Inflates with a null root and attachToRoot false, so the caller must add the returned root
     * view to a parent itself.
     */
    public static ConsentHistoryItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ConsentHistoryItemBinding inflate(LayoutInflater inflater, Object component) {
        return ViewDataBinding.<ConsentHistoryItemBinding>inflateInternal(inflater, R.layout.consent_history_item, null, false, component);
    }
    public static ConsentHistoryItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ConsentHistoryItemBinding bind(View view, Object component) {
        // bind resolves the binding for the consent_history_item layout id; the cast assumes view
        // was inflated from that layout.
        return (ConsentHistoryItemBinding)bind(component, view, R.layout.consent_history_item);
    }
}
