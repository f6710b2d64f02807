/*
 * Holds one chronic illness row: the arrow and divider images, the row container, the name text
 * view, and the IllnessItem shown in them. Callers obtain an instance through the static inflate
 * methods, or through bind on a view already inflated from illness_item_view. They then pass the
 * item to setIllness, and getIllness returns whatever was last set. The overloads without a
 * component use DataBindingUtil's default component.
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
import net.elrivex.mysos.viewholder.IllnessItem;

/**
 * Holds the views of illness_item_view (one chronic illness row)
 * and the bound IllnessItem. IllnessItemViewBindingImpl supplies setIllness.
 */
@SuppressWarnings("unchecked")
public abstract class IllnessItemViewBinding extends ViewDataBinding {

    public final ImageView consentArrow;
    public final ImageView divider;
    public final LinearLayout illnessLayout;
    public final TextView illnessName;
    /**
     * Protected so the subclass setter can store it; null until setIllness is called.
     */
    @Bindable
    protected IllnessItem mIllness;

    /**
     * The views arrive already looked up, so this class never searches the view tree.
     * _localFieldCount goes to ViewDataBinding unchanged and sizes its table of observed fields.
     */
    protected IllnessItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView consentArrow, ImageView divider, LinearLayout illnessLayout, TextView illnessName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.consentArrow = consentArrow;
        this.divider = divider;
        this.illnessLayout = illnessLayout;
        this.illnessName = illnessName;
    }

    public abstract void setIllness(IllnessItem illness);

    public IllnessItem getIllness() {
        return mIllness;
    }

    /**
     * Delegates with the default component that DataBindingUtil holds, which may be null when none
     * was set.
     */
    public static IllnessItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static IllnessItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // Inflates illness_item_view and returns the binding attached to it. With attachToRoot
        // true the row joins root at once; passing false lets a list attach it later.
        return ViewDataBinding.<IllnessItemViewBinding>inflateInternal(inflater, R.layout.illness_item_view, root, attachToRoot, component);
    }
    public static IllnessItemViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static IllnessItemViewBinding inflate(LayoutInflater inflater, Object component) {
        // With no parent, the root view's layout parameters are not resolved against any
        // container.
        return ViewDataBinding.<IllnessItemViewBinding>inflateInternal(inflater, R.layout.illness_item_view, null, false, component);
    }
    public static IllnessItemViewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static IllnessItemViewBinding bind(View view, Object component) {
        // Wraps a view already inflated from illness_item_view instead of inflating new views.
        return (IllnessItemViewBinding)bind(component, view, R.layout.illness_item_view);
    }
}
