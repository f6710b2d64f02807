/*
 * Lists the DICOM studies for one institution or all of them and turns a tapped study into a QR
 * code. redrawDicomList clears the list and asks the server through listApi, keeping the
 * institution id it asked for so that a reply for an id no longer current is dropped. A tapped row
 * is looked up by its position in studies, keyApi fetches that study's address, a dialog confirms
 * it, and QrWriteActivity shows it. A static reference to the live instance lets the host reach
 * the tab; it is set in onCreate and cleared in onDestroy.
 */
package net.elrivex.mysos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.ExaminationDicomListActivity;
import net.elrivex.mysos.activity.JoinQrActivity;
import net.elrivex.mysos.activity.QrWriteActivity;
import net.elrivex.mysos.adapter.DicomListAdapter;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.DicomDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONObject;

/**
 * The "send images" tab of JoinQrActivity: the examination images (DICOM studies) the chosen
 * medical institution holds for me. Tapping one fetches its address and, once confirmed, shows
 * it as a QR code (QrWriteActivity) for the receiving side to read. The institution comes in the
 * arguments (JoinQrActivity.SEND_CLINIC_ID / SEND_CLINIC_NAME) or later through setClinicData;
 * without one the images of every institution are listed.
 */
public class InspectionListFragment extends Fragment {

    /** The tab currently shown, for the host to reach. */
    private static InspectionListFragment current;

    /**
     * Becomes "" for all institutions once redrawDicomList runs; until then it holds whatever the
     * arguments gave, possibly null.
     */
    private String clinicId;
    private String clinicName;
    private TextView clinicNameTv;
    private TextView noDataTv;
    private ListView listView;
    /**
     * Backs the adapter; a tapped row's position is its index here.
     */
    private ArrayList<DicomDto> studies = new ArrayList<>();
    /**
     * Each WebAPI is reused across requests, and its responseListener and refreshTokenListener are
     * replaced on every call.
     */
    private WebAPI listApi;
    private WebAPI keyApi;

    /** The inspection tab now shown, or null. */
    public static InspectionListFragment getFragment() {
        return current;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The latest created tab replaces any earlier one as the static reference.
        current = this;
        Bundle args = getArguments();
        if (args != null) {
            clinicId = args.getString(JoinQrActivity.SEND_CLINIC_ID);
            clinicName = args.getString(JoinQrActivity.SEND_CLINIC_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inspection_list_fragment, container, false);
        clinicNameTv = view.findViewById(R.id.inspectionClinicName);
        noDataTv = view.findViewById(R.id.inspectionNoData);
        listView = view.findViewById(R.id.inspectionList);
        listView.setOnItemClickListener((parent, v, position, id) -> requestImageAddress(position));
        // The first load uses the institution from the arguments, or all institutions when there
        // is none.
        redrawDicomList(clinicId, clinicName);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points to this tab, so destroying an older tab leaves a newer
        // tab's reference in place.
        if (current == this) {
            current = null;
        }
    }

    /** Takes the institution chosen in the host; a new one reloads the list. */
    public void setClinicData(String id, String name) {
        // A null id is compared as "", matching how redrawDicomList stores it, so passing null
        // again with the same name does not reload.
        if (!TextUtils.equals(id == null ? "" : id, clinicId) || !TextUtils.equals(name, clinicName)) {
            redrawDicomList(id, name);
        }
    }

    /**
     * Shows the institution and asks the server for its studies; without one, for the studies of
     * every institution (each row names its own).
     */
    public void redrawDicomList(String id, String name) {
        clinicId = id == null ? "" : id;
        clinicName = name;
        // Before onCreateView the id and name are only kept; onCreateView draws them later.
        if (clinicNameTv == null) {
            return;
        }
        // The old rows go at once, so while waiting a tap can only index the new, empty list.
        studies = new ArrayList<>();
        listView.setAdapter(new DicomListAdapter(getActivity(), studies));
        // An empty id shows the "all clinics" label instead of a name.
        clinicNameTv.setText(clinicId.isEmpty() ? getString(R.string.checkups_inspection_all_clinics) : clinicName);
        noDataTv.setVisibility(View.GONE);
        if (listApi == null) {
            listApi = new WebAPI(getActivity());
        }
        // The id this request is for, captured for the reply check and for the token-refresh
        // retry.
        final String requested = clinicId;
        listApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                // An answer for an institution no longer chosen is dropped.
                if (!isAdded() || !TextUtils.equals(requested, clinicId)) {
                    return;
                }
                ArrayList<DicomDto> list = null;
                if (listApi.CheckStatus(response)) {
                    try {
                        // The "study" value is parsed as a JSON array of DicomDto; any parse
                        // failure leaves list null.
                        list = new Gson().fromJson(response.getString("study"),
                                new TypeToken<Collection<DicomDto>>() {
                                }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // After a server error the list is still reset below, ending empty with the
                    // no-data text shown.
                    listApi.ShowError(response);
                }
                studies = list == null ? new ArrayList<>() : list;
                listView.setAdapter(new DicomListAdapter(getActivity(), studies));
                noDataTv.setVisibility(studies.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                // On a network error the list stays empty and the no-data text stays hidden.
                listApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {
            }
        };
        String lang = Common.getLocale(getActivity()).getLanguage();
        // After a token refresh the same request, same language and institution, is sent again;
        // the code argument is not used.
        listApi.refreshTokenListener = code -> listApi.GetDICOMList(lang, requested);
        listApi.GetDICOMList(lang, requested);
    }

    private void requestImageAddress(int index) {
        DicomDto study = studies.get(index);
        if (keyApi == null) {
            keyApi = new WebAPI(getActivity());
        }
        keyApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                if (!keyApi.CheckStatus(response)) {
                    keyApi.ShowError(response);
                    return;
                }
                // An empty url or a tab no longer attached ends here without a dialog.
                String url = response.optString("url");
                if (isAdded() && !TextUtils.isEmpty(url)) {
                    confirmSending(study, url);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                keyApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {
                // Unlike the list request, a cancelled address request shows an error.
                keyApi.ShowError(response);
            }
        };
        // After a token refresh the same study's address is requested again.
        keyApi.refreshTokenListener = code -> keyApi.GetDICOMKey(study.getClinicid(), study.getStudyInstanceUID());
        keyApi.GetDICOMKey(study.getClinicid(), study.getStudyInstanceUID());
    }

    /** Says which study is sent (date, time, kind) before its QR code is shown. */
    private void confirmSending(DicomDto study, String url) {
        StringBuilder message = new StringBuilder();
        // A null date gives an empty array. A date with exactly one space splits into two parts
        // and prints a date line and a time line; any other shape skips both.
        String[] time = study.getStudyDate() == null ? new String[0] : study.getStudyDate().split(" ");
        if (time.length == 2) {
            message.append(getString(R.string.InspectionDate)).append(" ").append(time[0]).append("\n")
                    .append(getString(R.string.InspectionTime)).append(" ").append(time[1]).append("\n");
        }
        message.append(getString(R.string.Kind)).append(" ").append(study.getModality())
                .append("\n\n").append(getString(R.string.ImageSendMessage002));
        DialogData dialogData = new DialogData();
        dialogData.setMessage(message.toString());
        // OK opens QrWriteActivity with the study's clinic id and name, its address and its
        // modality, under the keys ExaminationDicomListActivity defines.
        dialogData.setPositiveLabel(getString(R.string.OK), (dialog, which) -> {
            Intent intent = new Intent(getActivity(), QrWriteActivity.class);
            intent.putExtra(ExaminationDicomListActivity.KEY_SELECT_NO, study.getClinicid());
            intent.putExtra(ExaminationDicomListActivity.KEY_SELECT_NAME, study.getClinicname());
            intent.putExtra(ExaminationDicomListActivity.KEY_SELECT_URI, url);
            intent.putExtra(ExaminationDicomListActivity.KEY_SELECT_MODALITY, study.getModality());
            startActivity(intent);
        });
        // Cancel has no listener, so it only closes the dialog; setCanceled(true) is also applied
        // to it.
        dialogData.setNegativeLabel(getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getChildFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }
}
