package net.elrivex.mysos.viewholder;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder of a row inflated from a data-binding layout. The binding is made on first
 * use, so a holder whose row is never bound may hold a plain layout.
 */
public class MySOSViewHolder extends RecyclerView.ViewHolder {

    private ViewDataBinding binding;

    public MySOSViewHolder(View itemView) {
        super(itemView);
    }

    public ViewDataBinding getBinding() {
        if (binding == null) {
            binding = DataBindingUtil.bind(itemView);
        }
        return binding;
    }
}
