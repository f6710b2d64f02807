/*
 * Shows the checkup result sheets stored in the local database as up to five rows of picture and
 * comment. show() reads the five pairs, decodes each picture and adds a row for every pair that
 * has a picture or a comment. getData asks the server for the comments; on success they are
 * written back to the database and, if the view exists, the rows are redrawn from it.
 */
package net.elrivex.mysos.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.MedicalCheckResultDto;
import net.elrivex.mysos.network.api.GetMedicalCheckResultApi;
import net.elrivex.mysos.network.data.GetMedicalCheckResultData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

/**
 * The checkup results kept as pictures: up to five pictures of result sheets, each with a
 * comment, as stored on this phone. getData asks the server for the current comments and keeps
 * them.
 */
public class MedicalCheckResultFragment extends BaseFragment implements GetMedicalCheckResultApi.GetMedicalCheckResultApiCallback {

    public static final String TAG = "MedicalCheckResultFragment";
    /** Key of the stored pictures. */
    private static final String ENCRYPTION_KEY = "YOUR_16_BYTE_KEY";

    private LinearLayout resultList;
    private TextView noDataTv;

    public static MedicalCheckResultFragment newInstance(Bundle args) {
        MedicalCheckResultFragment fragment = new MedicalCheckResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medical_check_result_fragment, container, false);
        resultList = view.findViewById(R.id.medicalCheckResultList);
        noDataTv = view.findViewById(R.id.medicalCheckResultNoData);
        // Draws what is already stored without waiting for the server.
        show();
        return view;
    }

    /** Refreshes the comments from the server. */
    public void getData() {
        // Without an attached activity or a network connection nothing is requested.
        if (getActivity() != null && Util.isConnected(getActivity())) {
            new GetMedicalCheckResultApi(getActivity(), this, false).execGetMedicalCheckResultApi(false);
        }
    }

    private void show() {
        MedicalCheckResultDto dto = getMySosDb().selectMedicalCheckResult();
        // Each pair holds the stored picture string at position 0 and its comment at position 1.
        String[][] results = {
                {dto.getPicture1(), dto.getComment1()}, {dto.getPicture2(), dto.getComment2()},
                {dto.getPicture3(), dto.getComment3()}, {dto.getPicture4(), dto.getComment4()},
                {dto.getPicture5(), dto.getComment5()}};
        // Cleared first so a redraw after a refresh does not add the rows twice.
        resultList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (String[] result : results) {
            Bitmap picture = decodePicture(result[0]);
            // A pair is skipped only when both parts are missing; a comment alone gets a row with
            // the image hidden, and a picture alone gets a row with an empty comment.
            if (picture == null && TextUtils.isEmpty(result[1])) {
                continue;
            }
            View row = inflater.inflate(R.layout.medical_check_result_row, resultList, false);
            ImageView image = row.findViewById(R.id.medicalCheckResultImage);
            if (picture != null) {
                image.setImageBitmap(picture);
            } else {
                image.setVisibility(View.GONE);
            }
            ((TextView) row.findViewById(R.id.medicalCheckResultComment)).setText(result[1]);
            resultList.addView(row);
        }
        // The no-data text shows exactly when no pair produced a row.
        noDataTv.setVisibility(resultList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** A stored picture is the image, encrypted and Base64. */
    private static Bitmap decodePicture(String picture) {
        // An empty string, or a null from Base64 decoding, decryption or bitmap building, ends the
        // chain with null, and the caller then treats the picture as absent.
        byte[] encrypted = TextUtils.isEmpty(picture) ? null : Util.decodeBse64(picture);
        byte[] image = encrypted == null ? null : Util.decryptToByte(ENCRYPTION_KEY, encrypted);
        return image == null ? null : BitmapUtil.getImage(image);
    }

    @Override
    public void getMedicalCheckResultApiSuccessful(GetMedicalCheckResultData result) {
        // Only the five comments are set on the dto passed to updateMedicalCheckResul.
        MedicalCheckResultDto dto = new MedicalCheckResultDto();
        dto.setComment1(result.comment1);
        dto.setComment2(result.comment2);
        dto.setComment3(result.comment3);
        dto.setComment4(result.comment4);
        dto.setComment5(result.comment5);
        getMySosDb().updateMedicalCheckResul(dto);
        // With no view yet, the stored comments appear when onCreateView calls show().
        if (resultList != null) {
            show();
        }
    }

    /**
     * A server error, network error or cancel leaves the stored data and the screen unchanged.
     */
    @Override
    public void getMedicalCheckResultApiResponseError(JSONObject result) {
    }

    @Override
    public void getMedicalCheckResultApiError(ErrorResponse error) {
    }

    @Override
    public void getMedicalCheckResultApiCancel(JSONObject result) {
    }
}
