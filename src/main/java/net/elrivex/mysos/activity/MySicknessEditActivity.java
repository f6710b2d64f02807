/*
 * Takes the Sickness parcel and the update flag from IllnessFragment's intent, shows the genre as
 * one of three radio buttons and the name in a text field, and snapshots both to detect changes.
 * Save checks the name and sends an IllnessApi request; its success callback writes the row to the
 * local database under the id the server returned. Delete asks for confirmation, then sends
 * DelIllnessApi, whose success callback removes the local row. The error and cancel callbacks
 * leave the screen open.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Collections;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.Sickness;
import net.elrivex.mysos.fragment.IllnessFragment;
import net.elrivex.mysos.network.api.DelIllnessApi;
import net.elrivex.mysos.network.api.IllnessApi;
import net.elrivex.mysos.network.data.IllnessData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * Adds (INTENT_KEY_ADD) or edits and deletes (INTENT_KEY_UPDATE) one illness of the user: its
 * kind and name. The change is sent to the server first; on success the local sickness table,
 * from which IllnessFragment reloads, is updated and RESULT_OK returned.
 */
public class MySicknessEditActivity extends BaseFragmentActivity implements
        IllnessApi.IllnessApiCallback, DelIllnessApi.DelIllnessApiCallback {

    /**
     * Radio button ids in genre order. The index into this array is the genre number stored in
     * Sickness.genre and sent as the type, and the labels are taken from act_sickness_genres by
     * the same index, so that array needs at least three entries.
     */
    private static final int[] GENRE_BUTTON_IDS = {R.id.sickness_genre_0, R.id.sickness_genre_1, R.id.sickness_genre_2};

    private Sickness sickness;
    private boolean isAdd;
    private IllnessApi illnessApi;
    private DelIllnessApi delIllnessApi;
    private RadioGroup genreGroup;
    private EditText nameText;
    /** Genre and name as opened, to tell whether anything changed. */
    private String initialState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sickness_edit);

        // A missing extra gives a new Sickness, so the fields read below need no null checks.
        sickness = getIntent().getParcelableExtra(IllnessFragment.INTENT_KEY_SICKNESS);
        if (sickness == null) {
            sickness = new Sickness();
        }
        // Add mode unless INTENT_KEY_UPDATE is true.
        isAdd = !getIntent().getBooleanExtra(IllnessFragment.INTENT_KEY_UPDATE, false);

        ((TextView) findViewById(R.id.title)).setText(isAdd ? R.string.act_sickness_title_add : R.string.act_sickness_title_edit);
        findViewById(R.id.img_back).setOnClickListener(v -> checkData());
        findViewById(R.id.rightTextView).setOnClickListener(v -> save());

        genreGroup = findViewById(R.id.sickness_genre);
        String[] genres = getResources().getStringArray(R.array.act_sickness_genres);
        for (int i = 0; i < GENRE_BUTTON_IDS.length; i++) {
            ((RadioButton) findViewById(GENRE_BUTTON_IDS[i])).setText(genres[i]);
        }
        // An out-of-range genre falls back to 0; for example genre 5 or -1 checks the first
        // button.
        int genre = sickness.genre >= 0 && sickness.genre < GENRE_BUTTON_IDS.length ? sickness.genre : 0;
        genreGroup.check(GENRE_BUTTON_IDS[genre]);
        nameText = findViewById(R.id.sickness_name);
        nameText.setText(sickness.name);

        View deleteButton = findViewById(R.id.sickness_delete);
        deleteButton.setVisibility(isAdd ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(v -> showDeleteDialog());

        // Taken after the views are filled, so the snapshot matches what the user first sees.
        initialState = currentState();
    }

    /**
     * Maps the checked button id back to its index, giving 0 when none matches, which is the same
     * fallback onCreate uses.
     */
    private int selectedGenre() {
        for (int i = 0; i < GENRE_BUTTON_IDS.length; i++) {
            if (genreGroup.getCheckedRadioButtonId() == GENRE_BUTTON_IDS[i]) {
                return i;
            }
        }
        return 0;
    }

    private String currentState() {
        // For example, genre 1 with the name " Asthma " gives "1\nAsthma"; because of the trim,
        // edits that only add spaces count as no change.
        return selectedGenre() + "\n" + nameText.getText().toString().trim();
    }

    private void save() {
        String name = nameText.getText().toString().trim();
        // Clears any earlier error before the name is checked again.
        nameText.setError(null);
        if (TextUtils.isEmpty(name)) {
            nameText.setError(getString(R.string.Common_NotEntered));
            return;
        }
        IllnessData data = new IllnessData();
        // A new illness has no server id yet.
        data.id = isAdd ? "0" : String.valueOf(sickness.id);
        data.name = name;
        data.type = String.valueOf(selectedGenre());
        // Kept in a field because illnessApiError shows its error through this object's webApi.
        illnessApi = new IllnessApi(this, this, false);
        illnessApi.execIllnessApi(data, true);
    }

    @Override
    public void illnessApiSuccessful(String illness_id) {
        Sickness saved = new Sickness();
        // The server's id is used for the local row, so a new illness gets its server id here.
        saved.id = Long.parseLong(illness_id);
        saved.userId = PreferenceUtil.getUserId(this);
        // Genre and name are read back from the views, not taken from the request.
        saved.genre = selectedGenre();
        saved.name = nameText.getText().toString().trim();
        // A new illness is inserted; an existing one is updated by its id.
        if (isAdd) {
            getMySosDb().insertIllness(Collections.singletonList(saved));
        } else {
            getMySosDb().updateIllness(saved);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void delIllnessApiSuccessful() {
        // The local row is removed only after the server confirms the deletion.
        getMySosDb().deleteSickness(sickness.id);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void illnessApiResponseError(JSONObject response) {
        // WebAPI's status check has shown the server's error; the screen stays open.
    }

    @Override
    public void illnessApiError(ErrorResponse error) {
        // Uses the instance created in save, which has to exist for this callback to be reached.
        illnessApi.webApi.ShowError(error);
    }

    @Override
    public void illnessApiCancel(JSONObject response) {
        // The cancel comes from the status check, which has shown the error.
    }

    @Override
    public void delIllnessApiResponseError(JSONObject response) {
        // WebAPI's status check has shown the server's error; the screen stays open.
    }

    @Override
    public void delIllnessApiError(ErrorResponse error) {
        // Uses the instance created when deletion was confirmed.
        delIllnessApi.webApi.ShowError(error);
    }

    @Override
    public void delIllnessApiCancel(JSONObject response) {
        // The cancel comes from the status check, which has shown the error.
    }

    private void showDeleteDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        dialogData.setPositiveLabel(getString(R.string.ResultsImageDeleteConfirmOk),
                (dialog, which) -> {
                    // Created only on confirmation and kept in a field for delIllnessApiError.
                    delIllnessApi = new DelIllnessApi(this, this, false);
                    delIllnessApi.execDelIllnessApi(String.valueOf(sickness.id), true);
                });
        dialogData.setNegativeLabel(getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    /**
     * Leaves at once when nothing changed, otherwise asks before the input is dropped.
     */
    private void checkData() {
        // Nothing changed, so the screen closes as cancelled with no dialog.
        if (initialState.equals(currentState())) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.Common_NotSavedMassege));
        // Discarding closes with RESULT_CANCELED, so the local data stays untouched.
        dialogData.setPositiveLabel(getString(R.string.Common_endButtonTitle), (dialog, which) -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        dialogData.setNegativeLabel(getString(R.string.Cancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    @Override
    public void onBackPressed() {
        // The system back key runs the same check as the header arrow.
        checkData();
    }
}
