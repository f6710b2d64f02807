/*
 * "Next" bar of step 5. The host Context must implement Step5BottomFragmentCallback, which
 * onAttach checks before keeping it, and the one button of step_bottom_next calls onStep5Positive
 * while the fragment is attached.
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
 * "Next" bar of step 5 of the emergency guide. The host must implement
 * Step5BottomFragmentCallback.
 */
public class Step5BottomFragment extends Fragment {

    private Step5BottomFragmentCallback callback;

    public Step5BottomFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the callback fails here with ClassCastException, when the fragment
        // attaches.
        if (!(context instanceof Step5BottomFragmentCallback)) {
            throw new ClassCastException(context + " must implement " + Step5BottomFragmentCallback.class.getName());
        }
        callback = (Step5BottomFragmentCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer holds or calls the host.
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.step_bottom_next, container, false);
        view.findViewById(R.id.stepPositiveButton).setOnClickListener(v -> {
            // A tap after detach does nothing.
            if (callback != null) {
                callback.onStep5Positive();
            }
        });
        return view;
    }

    public interface Step5BottomFragmentCallback {
        void onStep5Positive();
    }
}
