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

/**
 * Rows of health categories to register, each titled by its setting's index.
 */
public class HealthSelectForRegistrationAdapter extends ArrayAdapter<HealthSetting> {

	private LayoutInflater mLayoutInflater;
	private String mText1;
	private String mText2;
	private String mText3;
	private String mText4;
	private String mText5;
	private String mText6;

	public HealthSelectForRegistrationAdapter(Context context, ArrayList<HealthSetting> data) {
		super(context, 0, data);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Labels are read once here, so getView does no resource lookups.
		mText1 = context.getString(R.string.StepCount);
		mText2 = context.getString(R.string.HealthInfo_BloodPressureAndHeartRate);
		mText3 = context.getString(R.string.Bodytemperature_Title);
		mText4 = context.getString(R.string.spo2_title);
		mText5 = context.getString(R.string.Weight);
		mText6 = context.getString(R.string.HealthInfo_BodyFat);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_health_select_for_regist, parent, false);
		}

		TextView tvTitle = convertView.findViewById(R.id.row_health_title);

		HealthSetting mHealthSetting = getItem(position);
        if (mHealthSetting == null)
            return convertView;

		// Index 0 is body temperature, 1 is blood pressure and heart rate, and 2 is weight and
		// body fat joined with " / ". Any other index leaves the title unchanged, so a recycled
		// row keeps its old title.
		switch (mHealthSetting.getIndex()) {
			case 0:
				tvTitle.setText(mText3);
				break;
			case 1 :
				tvTitle.setText(mText2);
				break;
			case 2 :
				tvTitle.setText(String.format("%s / %s", mText5, mText6));
				break;
		}

		return convertView;
	}
}
