/*
 * Lets the user pick a relationship for a contact from a fixed list of keys and passes the chosen
 * key to the host activity along with the caller's bundle. The keys in RELATION_LIST drive both
 * the list rows, which show localized text looked up per key, and the value that onClick returns
 * by row index. The static helpers map between keys and localized text: getZokugaraStr turns a key
 * into its text, and getZokugaraArry builds the reverse map from text back to key.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;

public class MyContactRelationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

	private static final String KEY_CALLBACK_ARGS = "KEY_CALLBACK_ARGS";
	
	private MyContactRelationDialogFragmentCallback callback;
	
	/**
	 * The list order is the row order in the dialog, so the index in onClick maps straight to a
	 * key; the entries also serve as string resource names.
	 */
	private static final List<String> RELATION_LIST;
	static{
		List<String> list = new ArrayList<String>();
		list.add("Father");
		list.add("Mother");
		list.add("Husband");
		list.add("Wife");
		list.add("OlderBrother");
		list.add("OlderSister");
		list.add("YoungerBrother");
		list.add("YoungerSister");
		list.add("Son");
		list.add("Daughter");
		list.add("Nephew");
		list.add("Niece");
		list.add("Uncle");
		list.add("Aunt");
		list.add("Friend");
		list.add("Others");
		// The list is wrapped as unmodifiable so row indices stay aligned with keys.
		RELATION_LIST = Collections.unmodifiableList(list);
	}
	
	public static MyContactRelationDialogFragment getInstance(Bundle args){
		MyContactRelationDialogFragment fragment = new MyContactRelationDialogFragment();
		
		Bundle bundle = new Bundle();
		Bundle callbackArgs = new Bundle();
		if(args!=null){
			// Caller values are copied into a fresh bundle, so a null args still yields an empty
			// bundle in the callback, and later changes to the caller's bundle do not change what
			// comes back.
			callbackArgs.putAll(args);
		}
		
		// The caller's values are nested under a single key so they cannot clash with the
		// fragment's own argument keys.
		bundle.putParcelable(KEY_CALLBACK_ARGS, callbackArgs);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	public interface MyContactRelationDialogFragmentCallback{
		void onReletionClick(String zokugara, Bundle args);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			callback = (MyContactRelationDialogFragmentCallback)activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement " + MyContactRelationDialogFragmentCallback.class.getName());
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
		builder.setTitle(R.string.Relationship);
		
		MyContactRelationAdapter adapter = new MyContactRelationAdapter(getActivity());
		builder.setAdapter(adapter, this);
		builder.setNegativeButton(R.string.Cancel, null);
		
		return builder.create();
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which){
		Bundle args = getArguments().getParcelable(KEY_CALLBACK_ARGS);
		// The key is reported, not the displayed text, e.g. tapping the first row sends "Father"
		// with the caller's bundle.
		callback.onReletionClick(RELATION_LIST.get(which), args);
	}
	
	private static class MyContactRelationAdapter extends ArrayAdapter<String>{

		private LayoutInflater inflater;
		
		MyContactRelationAdapter(Context context){
			// Resource 0 is passed because getView inflates each row itself.
			super(context, 0, RELATION_LIST);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(convertView==null){
				convertView = inflater.inflate(android.R.layout.select_dialog_item, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			// The row shows the localized text for the key, while the adapter item remains the key
			// itself.
			int resId = Common.getContactRelationResId(getItem(position));
			text.setText(resId);
			return convertView;
		}
	}
	
	//---------------------
	//static メソッド
	//---------------------
	public static String getZokugaraStr(Context context, String keyword){
		// A null context or a null or empty key gives an empty string instead of a lookup.
		if(context==null || keyword==null || keyword.isEmpty()){
			return "";
		}
		return Common.getString(keyword, context);
	}
	
	public static HashMap getZokugaraArry(Context context){
		if (context==null){
			// Without a context an empty map is returned.
			return new HashMap();
		}
		HashMap hm = new HashMap();
		for (String keySTr : MyContactRelationDialogFragment.RELATION_LIST){
			// Each key is resolved as a string resource name in the app package, and the map is
			// keyed by the localized text so displayed text can be turned back into a key; if two
			// keys render the same text, the later key in list order wins.
			int id = context.getResources().getIdentifier(keySTr, "string", context.getPackageName());
			hm.put(context.getString(id), keySTr);
		}
		return hm;
	}
}
