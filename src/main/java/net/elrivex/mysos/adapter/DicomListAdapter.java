/*
 * Fills the framework two-line row for each study, inflating it only when the list hands in no
 * recycled row, so each call just resets the two texts.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.dto.DicomDto;

/**
 * Adapter class for the examination images (DICOM studies): the date and kind of each study, and
 * the clinic that holds it.
 */
public class DicomListAdapter extends ArrayAdapter<DicomDto> {

    private LayoutInflater mLayoutInflater;

    public DicomListAdapter(Context context, ArrayList<DicomDto> dicomList) {
        super(context, 0, dicomList);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        DicomDto dicom = getItem(position);
        // The first line is the study date and modality joined by two spaces, both shown as the
        // item holds them with no date formatting; a null item leaves the row's text untouched.
        if (dicom != null) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(dicom.getStudyDate() + "  " + dicom.getModality());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(dicom.getClinicname());
        }
        return convertView;
    }
}
