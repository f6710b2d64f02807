/*
 * Shows the details of one facility in a custom dialog and turns its address, phone number and URL
 * into tappable links. getInstance stores a copy of the facility in the arguments. onCreateDialog
 * reads it back into the inherited facility field and fills the layout, and onClick acts on the
 * links using that field. Calling a number needs the CALL_PHONE permission on Android 6.0 and
 * later; when it is missing, the request goes out with code 100, and onRequestPermissionsResult
 * starts the call once it is granted. Taiwanese pharmacies get a logo, no area row and different
 * opening and closing labels.
 */
package net.elrivex.mysos.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.util.PreferenceUtil;

public class MedicalInstitutionDialogFragment extends AedBaseDialogFragment implements OnClickListener
{
	public static final MedicalInstitutionDialogFragment getInstance(Facility facility)
	{
		MedicalInstitutionDialogFragment fragment = new MedicalInstitutionDialogFragment();
		Bundle bundle = new Bundle();

		// 施設情報を渡す
		Parcel parcel = Parcel.obtain();
		// Writing the facility into a Parcel and reading it back from position 0 yields a separate
		// Facility instance, so later changes to the caller's object do not reach the dialog.
		facility.writeToParcel(parcel, 0);
		// Parcelの読み取り位置をリセット
		parcel.setDataPosition(0);
		// Parcelからインスタンスを生成
		bundle.putParcelable("KEY_ARGUMENTS", new Facility(parcel));
		// The Parcel is recycled only after the new Facility has been read from it.
		parcel.recycle();

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		// The facility is read from the arguments rather than from saved state, so a recreated
		// dialog gets the same facility back.
		facility = bundle.getParcelable("KEY_ARGUMENTS");

		Dialog dialog = new Dialog(getActivity(), R.style.NearbyDetailDialogTheme);
		dialog.setContentView(R.layout.medical_institution_dialog);

		if(facility==null)
		{
			// Without a facility the dialog shows the unfilled layout, and no view, not even the
			// close button, gets a click listener.
			return dialog;
		}

		// 施設名
		TextView miName = (TextView) dialog.findViewById(R.id.miName);
		miName.setText(facility.name);

		// 詳細情報
		TextView miDetail = (TextView) dialog.findViewById(R.id.miDetail);
		miDetail.setText(facility.detail);

		// 機能区分
		TextView miCategories = (TextView)dialog.findViewById(R.id.miCategories);

		// Type codes "0" to "4" pick a category label, e.g. "3" shows the clinic text; any other
		// code leaves the label as the layout defines it.
		switch (facility.type)
		{
			case "0":
			{
				miCategories.setText(R.string.CategoryTypeAed);
				break;
			}
			case "1":
			{
				miCategories.setText(R.string.CategoryTypeHospital);
				break;
			}
			case "2":
			{
				miCategories.setText(R.string.CategoryTypeOther);
				break;
			}
			case "3":
			{
				miCategories.setText(R.string.CategoryTypeClinic);
				break;
			}
			case "4":
			{
				miCategories.setText(R.string.CategoryTypePharmacy);
				break;
			}
		}

		// 地域
		TextView miArea = (TextView)dialog.findViewById(R.id.miArea);
		miArea.setText(facility.area);

		// 住所
		if(!TextUtils.isEmpty(facility.add))
		{
			TextView miAdd = (TextView)dialog.findViewById(R.id.miAdd);
			SpannableStringBuilder builder = new SpannableStringBuilder(facility.add);
			builder.setSpan(new UnderlineSpan(), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			miAdd.setText(builder);
			miAdd.setClickable(true);
			miAdd.setOnClickListener(this);
		}

		// 電話番号
		if(!TextUtils.isEmpty(facility.tel))
		{
			TextView miTel = (TextView)dialog.findViewById(R.id.miTel);
			SpannableStringBuilder builder = new SpannableStringBuilder(facility.tel);
			builder.setSpan(new UnderlineSpan(), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			miTel.setText(builder);
			miTel.setClickable(true);
			miTel.setOnClickListener(this);
		}

		// URL
		if(!TextUtils.isEmpty(facility.url))
		{
			TextView miUrl = (TextView)dialog.findViewById(R.id.miUrl);
			SpannableStringBuilder builder = new SpannableStringBuilder(facility.url);
			builder.setSpan(new UnderlineSpan(), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			miUrl.setText(builder);
			miUrl.setClickable(true);
			miUrl.setOnClickListener(this);
		}

		// 開始時間
		TextView miStartTime = (TextView)dialog.findViewById(R.id.miStartTime);
		miStartTime.setText(facility.opentime);
		// 終了時間
		TextView miEndingTime = (TextView)dialog.findViewById(R.id.miEndingTime);
		miEndingTime.setText(facility.closetime);


		// 休日
		TextView miHolidayDetail = (TextView)dialog.findViewById(R.id.miHolidayDetail);
		miHolidayDetail.setText(facility.holidaydetail);

		// ボタン
		Button miCloseButton = (Button) dialog.findViewById(R.id.miCloseButton);
		miCloseButton.setOnClickListener(this);

		// 台湾、かつ薬局の場合
		if ("4".equals(facility.type) && isTw())
		{
			LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.pharmacyImageLayout);
			layout.setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView)layout.findViewById(R.id.pharmacyImageView);
			imageView.setImageResource(R.drawable.pharmacy_logo);

			// 地域非表示
			LinearLayout areaLayout = (LinearLayout)dialog.findViewById(R.id.areaLayout);
			areaLayout.setVisibility(View.GONE);

			// 開店、閉店の文言を変更
			TextView startTime = (TextView)dialog.findViewById(R.id.miStartTimeLabel);
			startTime.setText(R.string.OpeningHours);

			TextView endingTime = (TextView)dialog.findViewById(R.id.miEndingTimeLabel);
			endingTime.setText(R.string.ClosingTime);
		}

		// Tapping outside closes the dialog; the window is stretched to full width after the
		// content is set, and its height follows the content.
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	/**
	 * 台湾の場合true
     */
	private boolean isTw()
	{
		String countryCd = PreferenceUtil.getCountry(getActivity());
		// Only the stored code "TW" counts as Taiwan; any other country gives false.
		switch (countryCd)
		{
			case "TW":
				return true;
		}

		return false;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// 住所
			case R.id.miAdd:
			{
				// The address is percent-encoded into a geo query at 0,0 so a map app searches for
				// it; if no app handles the intent, a short toast is shown instead.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(facility.add))));
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					Toast.makeText(getActivity(), R.string.noApplications, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// 閉じる
			case R.id.miCloseButton:
			{
				// Allowing state loss lets the dialog close even after the host's state has been
				// saved.
				dismissAllowingStateLoss();
				break;
			}
			// 電話番号
			case R.id.miTel:
			{
				// APILevel23(Marshmallow)以降の場合、実行時の権限のチェックが必要
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					// 既に権限がある場合はtrue
					boolean result = (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
					if(!result)
					{
						// Request code 100 ties this request to onRequestPermissionsResult; no
						// call is placed now, and the call waits for the user's answer.
						requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
						break;
					}
				}

				startPhone();
				break;
			}
			// URL
			case R.id.miUrl:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facility.url));
				// Resolving the intent first avoids starting an activity that nothing handles; a
				// missing handler shows the same toast as for the address.
				ComponentName componentName = intent.resolveActivity(getActivity().getPackageManager());
				if(componentName==null)
				{
					Toast.makeText(getActivity(), R.string.noApplications, Toast.LENGTH_SHORT).show();
				}
				else
				{
					startActivity(intent);
				}
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 電話発信の権限要求の結果
		switch (requestCode)
		{
			case 100:
			{
				// 許可された場合は電話をかける
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startPhone();
				}
			}
		}
	}
}
