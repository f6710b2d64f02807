/*
 * Yes/No bar of step 3, built like the step 1 bar. The host Context is checked in onAttach, with a
 * ClassCastException if it lacks Step3BottomFragmentCallback. onClick sends the two buttons of
 * step_bottom_yes_no to onStep3Positive or onStep3Negative by id.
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
 * Yes/No answer bar of step 3 of the emergency guide. The host must implement
 * Step3BottomFragmentCallback.
 */
public class Step3BottomFragment extends Fragment implements View.OnClickListener {

    private Step3BottomFragmentCallback callback;

    public Step3BottomFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Step3BottomFragmentCallback)) {
            // A host without the callback is rejected at attach time rather than at the first tap.
            throw new ClassCastException(context + " must implement " + Step3BottomFragmentCallback.class.getName());
        }
        callback = (Step3BottomFragmentCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so later taps cannot reach the old host.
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
        // Taps after onDetach are ignored.
        if (callback == null) {
            return;
        }
        if (v.getId() == R.id.stepPositiveButton) {
            callback.onStep3Positive();
        } else if (v.getId() == R.id.stepNegativeButton) {
            callback.onStep3Negative();
        }
    }

    /**
     * Implemented by the host; one of the two methods runs per tap.
     */
    public interface Step3BottomFragmentCallback {
        void onStep3Positive();

        void onStep3Negative();
    }
}
