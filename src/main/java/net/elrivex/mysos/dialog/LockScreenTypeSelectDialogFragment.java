/*
 * Offers a single-choice list of lock screen types and hands the choice to the hosting activity
 * through its callback interface. The entries come from an array resource, with the third entry
 * checked at first. OK reports the checked position, while tapping the second entry notifies the
 * host right away.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

//-------------------------------------------------
//画面ロック種別を選択するダイアログ
//-------------------------------------------------
public class LockScreenTypeSelectDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

	public interface LockScreenTypeSelectDialogFragmentCallback
	{
		void onLockScreenSelected(int position);
		void onLockWidgetClicked();
	}

	/**
	 * Set from the host activity in onAttach and cleared in onDetach.
	 */
	private LockScreenTypeSelectDialogFragmentCallback callback;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try
		{
			callback = (LockScreenTypeSelectDialogFragmentCallback)activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement " + LockScreenTypeSelectDialogFragmentCallback.class.getName());
		}
	}

	@Override
	public void onDetach(){
		super.onDetach();
		callback = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.GeneralDialog);
		builder.setTitle(R.string.Select);
		builder.setIcon(android.R.drawable.ic_lock_lock);

		//リスト表示
		builder.setSingleChoiceItems(R.array.lockScreenSelection, 2, this);
		
		builder.setPositiveButton(R.string.OK, this);
		// A null listener means Cancel only closes the dialog, with no callback.
		builder.setNegativeButton(R.string.Cancel, null);
		return builder.create();
	}

	//---------------------
	//各種イベント
	//---------------------
	@Override
	public void onClick(DialogInterface dialog, int which){
		// Button ids are negative constants while list taps pass the tapped index, so both share
		// this switch; a tap on index 0 or 2 only moves the check mark.
		switch(which){
			case AlertDialog.BUTTON_POSITIVE:{
				ListView listV = ((android.app.AlertDialog)getDialog()).getListView();
				callback.onLockScreenSelected(listV.getCheckedItemPosition());
				break;
			}
			// リストの2番目の項目
			case 1:{
				callback.onLockWidgetClicked();
				break;
			}
		}
	}

}
