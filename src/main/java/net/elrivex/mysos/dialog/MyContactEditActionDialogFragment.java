/*
 * Asks the user whether to edit or delete one contact and passes the choice, together with the
 * contact id, to the host activity. getInstande stores the id in the arguments, onAttach binds the
 * host as callback, and onClick reads the id back when an item is tapped.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

public class MyContactEditActionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

	private static final String KEY_CONTACT_ID = "KEY_CONTACT_ID";
	
	private MyContactEditActionDialogFragmentCallback callback;
	
	public static MyContactEditActionDialogFragment getInstande(long contactID){
		MyContactEditActionDialogFragment fragment = new MyContactEditActionDialogFragment();
		Bundle bundle = new Bundle();
		// Keeping the id in the arguments lets it survive recreation of the fragment.
		bundle.putLong(KEY_CONTACT_ID, contactID);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public interface MyContactEditActionDialogFragmentCallback{
		void onEditContact(long contactID);
		void onDeleteContact(long contactID);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			callback = (MyContactEditActionDialogFragmentCallback)activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement " + MyContactEditActionDialogFragmentCallback.class.getName());
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		callback = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GeneralDialog);
		builder.setTitle(R.string.SelectOption);
		// Items come from an array resource, and their order must match onClick, where index 0
		// means edit.
		builder.setItems(R.array.myContactEditAction, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which){
		long contactID = getArguments().getLong(KEY_CONTACT_ID);
		// Index 0 edits; every other index deletes.
		if(which==0){
			callback.onEditContact(contactID);
		}
		else{
			callback.onDeleteContact(contactID);
		}
		// The dialog is closed explicitly after the callback, allowing state loss so this still
		// works after the host has saved its state.
		dismissAllowingStateLoss();
	}

}
