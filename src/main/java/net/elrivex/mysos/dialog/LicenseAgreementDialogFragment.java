/*
 * Shows a terms-of-use dialog that cannot be cancelled and reports the user's choice to the
 * hosting activity. onAttach binds the activity as the callback and onDetach clears it.
 * onCreateDialog builds a custom-layout dialog whose two standard buttons route into onClick,
 * which calls onAgree or onDecline. Each onStart also sends a tracking event for this screen.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.IconMarginSpan;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;

//-------------------------------------------------
// 利用規約画面
//-------------------------------------------------
public class LicenseAgreementDialogFragment extends DialogFragment implements View.OnClickListener{

	public interface LicenseAgreementDialogFragmentCallback
	{
	    void onAgree();
	    void onDecline();
	}
	
	/**
	 * Holds the host activity, cast in onAttach; it is null once the fragment is detached.
	 */
	private LicenseAgreementDialogFragmentCallback callback;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// The host activity must implement the callback, otherwise the cast fails and is
			// rethrown with a message naming the activity and the required interface.
			callback = (LicenseAgreementDialogFragmentCallback)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+ " must implement " + LicenseAgreementDialogFragmentCallback.class.getName());
		}
	}
	
    @Override
    public void onStart(){
		super.onStart(); // DialogFragment.onStart()の呼び出し
		Common.sendTrackingData(getActivity(), Constants.TRACKING_NAME.LICENSE_AGREEMENT_DIALOG_FRAGMENT_STR);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		callback = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.LicenseAgreeMentDialogTheme);
		
		//-------------------------------------------------
		// デフォルトのアイコンを解像度にあった
		// サイズで表示する
		//-------------------------------------------------
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_dialog_info);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(' ');
		sb.append(getString(R.string.TermsofUse));
		// The span covers only the leading space at index 0, so the info icon is drawn as a margin
		// before the title text instead of replacing a character of it.
		sb.setSpan(new IconMarginSpan(bitmap), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dialog.setTitle(sb);
		
		dialog.setContentView(R.layout.license_agreement_dialog);
		
		// The layout must contain views with the platform button1 and button2 ids; both use this
		// fragment as listener, and onClick tells them apart by id.
		dialog.findViewById(android.R.id.button1).setOnClickListener(this);
		dialog.findViewById(android.R.id.button2).setOnClickListener(this);
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Back presses and outside touches cannot close the dialog, so the user has to answer
		// through one of the two buttons.
		setCancelable(false);
	}

	@Override
	public void onClick(View v)
	{
		// button1 means agree and button2 means decline; clicks from any other view are ignored.
		if (v.getId() == android.R.id.button1)
		{
			callback.onAgree();
		}
		else if (v.getId() == android.R.id.button2)
		{
			callback.onDecline();
		}
		
	}
}
