/*
 * "Next" bar of step 2. onAttach requires the host Context to implement
 * Step2BottomFragmentCallback and throws ClassCastException otherwise. The single button of
 * step_bottom_next calls onStep2Positive while the fragment is attached.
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
 * "Next" bar of step 2 of the emergency guide. The host must implement
 * Step2BottomFragmentCallback.
 */
public class Step2BottomFragment extends Fragment {

    private Step2BottomFragmentCallback callback;

    public Step2BottomFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Step2BottomFragmentCallback)) {
            // Checking here makes a host that does not implement the callback fail as soon as the
            // fragment attaches.
            throw new ClassCastException(context + " must implement " + Step2BottomFragmentCallback.class.getName());
        }
        callback = (Step2BottomFragmentCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment does not call its host.
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.step_bottom_next, container, false);
        view.findViewById(R.id.stepPositiveButton).setOnClickListener(v -> {
            // A tap after detach does nothing.
            if (callback != null) {
                callback.onStep2Positive();
            }
        });
        return view;
    }

    public interface Step2BottomFragmentCallback {
        void onStep2Positive();
    }
}
