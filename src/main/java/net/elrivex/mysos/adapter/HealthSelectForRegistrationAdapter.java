/*
 * Lists health categories for registration. Each HealthSetting index maps to a title built from
 * strings loaded once in the constructor, and rows are inflated only when no recycled view is
 * given.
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
import net.elrivex.mysos.dto.HealthSetting;

public class HealthSelectForRegistrationAdapter extends ArrayAdapter<HealthSetting> {

	private LayoutInflater mLayoutInflater;
	private String mStepCountText;
	private String mBloodPressureText;
	private String mBodyTemperatureText;
	private String mSpo2Text;
	private String mWeightText;
	private String mBodyFatText;

	public HealthSelectForRegistrationAdapter(Context context, ArrayList<HealthSetting> data) {
		super(context, 0, data);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStepCountText = context.getString(R.string.StepCount);
		mBloodPressureText = context.getString(R.string.HealthInfo_BloodPressureAndHeartRate);
		mBodyTemperatureText = context.getString(R.string.Bodytemperature_Title);
		mSpo2Text = context.getString(R.string.spo2_title);
		mWeightText = context.getString(R.string.Weight);
		mBodyFatText = context.getString(R.string.HealthInfo_BodyFat);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_health_select_for_regist, parent, false);
		}

		TextView tvTitle = convertView.findViewById(R.id.row_health_title);

		HealthSetting mHealthSetting = getItem(position);
        // A null item returns the row unchanged, keeping any recycled title.
        if (mHealthSetting == null)
            return convertView;

		// Index 0 shows body temperature, 1 blood pressure and heart rate, and 2 joins weight and
		// body fat as "Weight / BodyFat". Any other index sets no text, so a recycled row keeps
		// its previous title.
		switch (mHealthSetting.getIndex()) {
			case 0:
				tvTitle.setText(mBodyTemperatureText);
				break;
			case 1 :
				tvTitle.setText(mBloodPressureText);
				break;
			case 2 :
				tvTitle.setText(String.format("%s / %s", mWeightText, mBodyFatText));
				break;
		}

		return convertView;
	}
}
