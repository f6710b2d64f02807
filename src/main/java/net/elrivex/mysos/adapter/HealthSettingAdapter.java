/*
 * Shows each health setting as two texts: a title chosen by its index and a source name chosen by
 * its type string. Labels are loaded once in the constructor. Source names for types "1" and "2"
 * come from the static HealthSettingActivity.health_table map.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.HealthSettingActivity;
import net.elrivex.mysos.dto.HealthSetting;

public class HealthSettingAdapter extends ArrayAdapter<HealthSetting> {

	private LayoutInflater mLayoutInflater;
	private String mStepCountText;
	private String mBloodPressureText;
	private String mWeightText;
	private String mBodyFatText;
	private String mUnselectedText;
	private String mManualInputText;

	public HealthSettingAdapter(Context context, ArrayList<HealthSetting> data) {
		super(context, 0, data);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStepCountText = context.getString(R.string.StepCount);
		mBloodPressureText = context.getString(R.string.HealthInfo_BloodPressureAndHeartRate);
		mWeightText = context.getString(R.string.Weight);
		mBodyFatText = context.getString(R.string.HealthInfo_BodyFat);
		mUnselectedText = context.getString(R.string.Common_Unselected);
		mManualInputText = context.getString(R.string.Common_ManualInput);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_health_setting, parent, false);
		}

		TextView tvTitle = convertView.findViewById(R.id.row_health_title);
		TextView tvName = convertView.findViewById(R.id.row_health_name);

		HealthSetting mHealthSetting = getItem(position);
        // A null item returns the row unchanged, keeping any recycled texts.
        if (mHealthSetting == null)
            return convertView;

		// Index 0 is step count, 1 blood pressure and heart rate, and 2 weight joined with body
		// fat by " / ". Any other index leaves the previous title in place.
		switch (mHealthSetting.getIndex()) {
			case 0 :
				tvTitle.setText(mStepCountText);
				break;
			case 1 :
				tvTitle.setText(mBloodPressureText);
				break;
			case 2 :
				tvTitle.setText(String.format("%s / %s", mWeightText, mBodyFatText));
				break;
		}

		// Type "0" shows Unselected for index 0 and ManualInput for other indices. Types "1" and
		// "2" both look up the type string itself as the key in health_table. Any other type
		// leaves tvName unchanged.
		switch (mHealthSetting.getType()) {
			case "0" :
				if (mHealthSetting.getIndex() == 0)
					tvName.setText(mUnselectedText);
				else
					tvName.setText(mManualInputText);
				break;
			case "1" :
				tvName.setText(HealthSettingActivity.health_table.get(mHealthSetting.getType()));
				break;
			case "2" :
				tvName.setText(HealthSettingActivity.health_table.get(mHealthSetting.getType()));
				break;
		}

		return convertView;
	}
}
