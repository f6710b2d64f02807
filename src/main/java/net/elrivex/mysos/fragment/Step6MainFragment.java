/*
 * Step 6 choice screen. onAttach checks the host Context for Step6MainFragmentCallback and throws
 * ClassCastException if it is missing. Four buttons of step6_main_fragment share one listener, and
 * onClick maps each view id to its Step2 key and passes that key to the host.
 */
package net.elrivex.mysos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.Step2;

/**
 * Step 6 of the emergency guide: the user picks what to do next, steps 7 to 10. The host must
 * implement Step6MainFragmentCallback; it hears the key of the chosen step.
 */
public class Step6MainFragment extends Fragment implements View.OnClickListener {

    private Step6MainFragmentCallback callback;

    public Step6MainFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A wrong host fails when the fragment attaches, not on the first choice.
        if (!(context instanceof Step6MainFragmentCallback)) {
            throw new ClassCastException(context + " must implement " + Step6MainFragmentCallback.class.getName());
        }
        callback = (Step6MainFragmentCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment cannot reach the host.
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.step6_main_fragment, container, false);
        view.findViewById(R.id.step6ToStep7).setOnClickListener(this);
        view.findViewById(R.id.step6ToStep8).setOnClickListener(this);
        view.findViewById(R.id.step6ToStep9).setOnClickListener(this);
        view.findViewById(R.id.step6ToStep10).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Taps after onDetach are ignored.
        if (callback == null) {
            return;
        }
        int id = v.getId();
        // Each button id maps to one key, for example step6ToStep9 gives Step2.KEY_STEP_9. An id
        // with no match sends nothing.
        if (id == R.id.step6ToStep7) {
            callback.onStep6ItemClick(Step2.KEY_STEP_7);
        } else if (id == R.id.step6ToStep8) {
            callback.onStep6ItemClick(Step2.KEY_STEP_8);
        } else if (id == R.id.step6ToStep9) {
            callback.onStep6ItemClick(Step2.KEY_STEP_9);
        } else if (id == R.id.step6ToStep10) {
            callback.onStep6ItemClick(Step2.KEY_STEP_10);
        }
    }

    /**
     * The host decides what to show for the key it receives.
     */
    public interface Step6MainFragmentCallback {
        /** key is one of Step2.KEY_STEP_7 to KEY_STEP_10. */
        void onStep6ItemClick(String key);
    }
}
