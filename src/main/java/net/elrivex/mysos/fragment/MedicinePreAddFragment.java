package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;
import net.elrivex.mysos.network.api.MedicineApi;
import net.elrivex.mysos.network.api.SetPrescriptionApi;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.viewholder.MedicineItem;
import net.elrivex.mysos.viewholder.PrescriptionItem;

import org.json.JSONObject;

/**
 * Adds one medicine to a prescription. A prescription typed in by hand (isRegistered false) is
 * first sent to the server and stored, then the medicine is, and the summary
 * (MedicinePreResultFragment) follows. For a stored prescription (isRegistered true) only the
 * medicine is sent and stored; the screen then returns to its target with the medicine added to
 * the target's prescription.
 */
public class MedicinePreAddFragment extends MedicinePreInputFragment
        implements SetPrescriptionApi.SetPrescriptionApiCallback, MedicineApi.MedicineApiCallback {

    public static final String TAG = "MedicinePreAddFragment";
    private static final String KEY_REGISTERED = "key_registered";
    /** Picture file of a new medicine's photo until the server has given its id. */
    private static final String NEW_IMAGE_FILE = "medicine_new";

    private PrescriptionItem prescription;
    private boolean isRegistered;
    private MedicineItem input;
    private MedicineApi medicineApi;

    /**
     * @param target       the screen to return to
     * @param prescription the prescription the medicine belongs to
     * @param isRegistered whether the prescription is already stored on the server
     */
    public static MedicinePreAddFragment newInstance(Fragment target, PrescriptionItem prescription, boolean isRegistered) {
        MedicinePreAddFragment fragment = new MedicinePreAddFragment();
        fragment.setTargetFragment(target, 100);
        Bundle args = new Bundle();
        args.putSerializable("key_intent_param", prescription);
        args.putBoolean(KEY_REGISTERED, isRegistered);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prescription = (PrescriptionItem) getArguments().getSerializable("key_intent_param");
        isRegistered = getArguments().getBoolean(KEY_REGISTERED);
        if (medicine == null) {
            medicine = new MedicineItem();
            medicine.setViewType(1);
            medicine.setMedicineType("1");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Title_MedicineAdd;
    }

    @Override
    protected void save(MedicineItem item) {
        input = item;
        // A prescription stored by an earlier try (whose medicine then failed) is not sent again.
        if (isRegistered || prescription.getPrescriptionId() > 0) {
            execMedicineApi();
        } else {
            execSetPrescriptionApi();
        }
    }

    private void execSetPrescriptionApi() {
        PrescriptionData data = new PrescriptionData();
        data.id = 0;
        data.date = MySosDb.convertString(prescription.getPrescriptionDate());
        data.hospital = MySosDb.convertString(prescription.getHospital());
        data.department = MySosDb.convertString(prescription.getDepartment());
        data.doctor = MySosDb.convertString(prescription.getDoctor());
        data.pharmacy = MySosDb.convertString(prescription.getPharmacy());
        data.pharmacist = MySosDb.convertString(prescription.getPharmacist());
        data.content = MySosDb.convertString(prescription.getContent());
        data.datetakestart = MySosDb.convertString(prescription.getDataTakeStart());
        data.datetakeend = MySosDb.convertString(prescription.getDataTakeEnd());
        data.medicinefee = prescription.getMedicineFee();
        data.takecomment = MySosDb.convertString(prescription.getTakecomment());
        data.qrflg = prescription.getQrFlg();
        new SetPrescriptionApi(activity, this, false).execSetPrescriptionApi(data, true);
    }

    @Override
    public void setPrescriptionApiSuccessful(int prescriptionId) {
        prescription.setPrescriptionId(prescriptionId);
        PrescriptionHistoryDto dto = new PrescriptionHistoryDto();
        dto.setPrescriptionId(prescriptionId);
        dto.setUserId(PreferenceUtil.getUserId(activity));
        dto.setDate(MySosDb.convertString(prescription.getPrescriptionDate()));
        dto.setHospital(MySosDb.convertString(prescription.getHospital()));
        dto.setDepartment(MySosDb.convertString(prescription.getDepartment()));
        dto.setDoctor(MySosDb.convertString(prescription.getDoctor()));
        dto.setPharmacy(MySosDb.convertString(prescription.getPharmacy()));
        dto.setPharmacist(MySosDb.convertString(prescription.getPharmacist()));
        dto.setContent(MySosDb.convertString(prescription.getContent()));
        dto.setMedicineFee(prescription.getMedicineFee());
        dto.setDataTakeStart(MySosDb.convertString(prescription.getDataTakeStart()));
        dto.setDataTakeEnd(MySosDb.convertString(prescription.getDataTakeEnd()));
        dto.setTakeComment(MySosDb.convertString(prescription.getTakecomment()));
        dto.setQrFlg(prescription.getQrFlg());
        mySosDb.insertPrescriptionHistory(Collections.singletonList(dto));
        // The history now holds the prescription, whatever happens to the medicine.
        activity.setResult(Activity.RESULT_OK);
        execMedicineApi();
    }

    @Override
    public void setPrescriptionApiResponseError(JSONObject response) {
        // WebAPI has shown the server's error.
    }

    @Override
    public void setPrescriptionApiError(ErrorResponse errorResponse) {
        showErrorDialog();
    }

    @Override
    public void setPrescriptionApiCancel(JSONObject response) {
    }

    private void execMedicineApi() {
        input.setPrescriptionId(prescription.getPrescriptionId());
        medicineApi = new MedicineApi(activity, this, false);
        medicineApi.execMedicineApi(createMedicineData(input, prescription.getPrescriptionId(), NEW_IMAGE_FILE), true);
    }

    @Override
    public void medicineApiSuccessful(int id) {
        input.setId(id);
        // The photo is kept in a file named after the medicine id, as for every stored medicine.
        input.setImageData(toImagePath(input.getImageData(), String.valueOf(id)));
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
        mySosDb.insertMedicine(Collections.singletonList(toDto(input)));
        input.setLink(true);

        List<MedicineItem> medicineList = prescription.getMedicineList();
        if (medicineList == null) {
            medicineList = new ArrayList<>();
            prescription.setMedicineList(medicineList);
        }
        medicineList.add(input);
        medicine = input;
        activity.setResult(Activity.RESULT_OK);

        Fragment target = getTargetFragment();
        if (target != null && target.getArguments() != null) {
            target.getArguments().putSerializable("key_intent_param", prescription);
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (isRegistered) {
            fragmentManager.popBackStack();
        } else {
            // The prescription is stored now: the summary takes the place of the input screens.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.container, MedicinePreResultFragment.newInstance(target, prescription), TAG)
                    .commit();
        }
    }

    @Override
    public void medicineApiResponseError(JSONObject response) {
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
        // WebAPI has shown the server's error.
    }

    @Override
    public void medicineApiError(ErrorResponse errorResponse) {
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
        showErrorDialog();
    }

    @Override
    public void medicineApiCancel(JSONObject response) {
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
    }
}
