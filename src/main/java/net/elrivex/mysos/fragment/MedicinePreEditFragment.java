/*
 * Saves edits to an existing prescription medicine: save sends the form's item to the medicine API
 * under its prescription id, with the medicine id as the picture file name, and the API callbacks
 * finish the work. On success, a changed photo's image data is turned into a stored file path
 * named after the id the server returned. The row is then written to the local database, the
 * form's baseline becomes the saved item, and the target's argument is replaced before leaving.
 * Each callback deletes the API's temporary files.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Collections;

import net.elrivex.mysos.R;
import net.elrivex.mysos.network.api.MedicineApi;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.viewholder.MedicineItem;

import org.json.JSONObject;

/**
 * Edits one prescription medicine: the changes are sent to the server, stored, and handed back
 * to the detail screen (the target) it was opened from.
 */
public class MedicinePreEditFragment extends MedicinePreInputFragment implements MedicineApi.MedicineApiCallback {

    public static final String TAG = "MedicinePreEditFragment";

    private MedicineItem input;
    private MedicineApi medicineApi;

    public static MedicinePreEditFragment newInstance(Fragment target, MedicineItem medicine) {
        MedicinePreEditFragment fragment = new MedicinePreEditFragment();
        fragment.setTargetFragment(target, 100);
        Bundle args = new Bundle();
        args.putSerializable("key_intent_param", medicine);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // medicine has to be set before super.onCreateView, which fills the form from it;
        // newInstance always supplies the arguments.
        medicine = (MedicineItem) getArguments().getSerializable("key_intent_param");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Title_Medicine;
    }

    @Override
    protected void save(MedicineItem item) {
        // Kept for medicineApiSuccessful, which completes this item once the server answers.
        input = item;
        medicineApi = new MedicineApi(activity, this, false);
        medicineApi.execMedicineApi(createMedicineData(item, item.getPrescriptionId(), String.valueOf(item.getId())), true);
    }

    @Override
    public void medicineApiSuccessful(int id) {
        // Only a changed photo still holds image bytes here; an untouched one already holds the
        // stored path, which toDto needs.
        if (isImageChange()) {
            input.setImageData(toImagePath(input.getImageData(), String.valueOf(id)));
        }
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
        input.setId(id);
        mySosDb.updateAllClumnMedicine(Collections.singletonList(toDto(input)));
        // The saved item becomes the new baseline, so a later checkData sees no unsaved changes.
        medicine = input;
        activity.setResult(Activity.RESULT_OK);
        // The detail screen shows its argument again when it comes back.
        Fragment target = getTargetFragment();
        if (target != null && target.getArguments() != null) {
            target.getArguments().putSerializable("key_intent_param", input);
        }
        leave();
    }

    @Override
    public void medicineApiResponseError(JSONObject response) {
        // WebAPI has shown the server's error.
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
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
