/*
 * Yes/No bar of step 1. onAttach checks that the host Context implements
 * Step1BottomFragmentCallback and throws ClassCastException otherwise. onDetach drops the
 * callback, and onClick routes the two buttons of step_bottom_yes_no by id to onStep1Positive or
 * onStep1Negative.
 */
package net.elrivex.mysos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;

/**
 * Yes/No answer bar of step 1 of the emergency guide. The host must implement
 * Step1BottomFragmentCallback.
 */
public class Step1BottomFragment extends Fragment implements View.OnClickListener {

    private Step1BottomFragmentCallback callback;

    public Step1BottomFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time surfaces a wrong host at once, instead of at the first tap.
        if (!(context instanceof Step1BottomFragmentCallback)) {
            throw new ClassCastException(context + " must implement " + Step1BottomFragmentCallback.class.getName());
        }
        callback = (Step1BottomFragmentCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback on detach means the fragment stops calling into the host.
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.step_bottom_yes_no, container, false);
        view.findViewById(R.id.stepPositiveButton).setOnClickListener(this);
        view.findViewById(R.id.stepNegativeButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A tap arriving after onDetach is ignored.
        if (callback == null) {
            return;
        }
        if (v.getId() == R.id.stepPositiveButton) {
            callback.onStep1Positive();
        } else if (v.getId() == R.id.stepNegativeButton) {
            callback.onStep1Negative();
        }
    }

    /**
     * Implemented by the host activity; exactly one method runs per tap.
     */
    public interface Step1BottomFragmentCallback {
        void onStep1Positive();

        void onStep1Negative();
    }
}
