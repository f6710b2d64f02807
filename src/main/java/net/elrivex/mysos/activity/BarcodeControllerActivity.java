/*
 * Base activity that gives subclasses QR-code parsing checks and the follow-up actions for a scan.
 * Each check parses the scanned text with Gson into one of the public model fields, overwriting
 * it, and returns whether the text has the expected shape. The later steps read those fields:
 * showJointTeamSuccessfulDialog uses qrCodeTeamModel, and showDicomView reads the three positions
 * of a join model's list. A matching check must therefore run before the method that uses its
 * model. The lifecycle overrides only delegate to the superclass.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.barcode.QrCodeClinicModel;
import net.elrivex.mysos.barcode.QrCodeJoinModel;
import net.elrivex.mysos.barcode.QrCodeModel;
import net.elrivex.mysos.barcode.QrCodeTeamModel;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;

public class BarcodeControllerActivity extends BaseFragmentActivity {

    /**
     * These pattern keys double as Bundle boolean keys for the confirm dialog, so its result can
     * tell which pattern was shown.
     */
    protected static final String KEY_JOINT_TEAM_PATTERN_2 = "KEY_JOINT_TEAM_PATTERN_2";
    protected static final String KEY_JOINT_TEAM_PATTERN_3 = "KEY_JOINT_TEAM_PATTERN_3";
    protected static final String KEY_JOINT_TEAM_PATTERN_4 = "KEY_JOINT_TEAM_PATTERN_4";
    protected static final String KEY_JOINT_TEAM_PATTERN_5 = "KEY_JOINT_TEAM_PATTERN_5";
    static final String CALL_FROM_SMS_VERIFICATION = "CALL_FROM_SMS_VERIFICATION";
    protected static final String AGREE_FLG_YES = "1";
    protected static final String AGREE_FLG_NO = "0";
    /**
     * Positions in the three-element join list that checkQrJoinCooperation validates and
     * showDicomView reads.
     */
    private static final int QR_JOIN_TOKEN_POS = 0;

    private static final int QR_JOIN_TENANT_NAME_POS = 1;
    private static final int QR_JOIN_LOCALE_POS = 2;

    private static final String TAG_CONFIRM_DIALOG = "TAG_CONFIRM_DIALOG";

    /**
     * Request code used when showDicomView starts JoinQrOverLayActivity.
     */
    public final static int FOR_QR_CODE_JOIN = 100;

    /**
     * Overwritten by the check methods on each scan and read later by the dialog and launch
     * methods.
     */
    public QrCodeJoinModel qrCodeJoinModel = new QrCodeJoinModel();
    public QrCodeClinicModel qrCodeClinicModel = new QrCodeClinicModel();
    public QrCodeModel qrCodeModel = new QrCodeModel();
    public QrCodeTeamModel qrCodeTeamModel = new QrCodeTeamModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean checkClinicRegistration(String barcodeData) {

        try {
            // If parsing throws, the field keeps its previous value because the assignment never
            // happens. Gson returns null for empty input, which is handled as a non-match.
            Gson gson = new Gson();
            qrCodeClinicModel = gson.fromJson(barcodeData, QrCodeClinicModel.class);
            if (qrCodeClinicModel == null) {
                return false;
            }
        } catch (JsonSyntaxException ignored) {
            return false;
        }
        // Any one field is enough: {"clinicid":5} gives true, while "{}" leaves clinicid 0 and
        // both strings empty and gives false.
        return qrCodeClinicModel.clinicid != 0 || !TextUtils.isEmpty(qrCodeClinicModel.clinicname) || !TextUtils.isEmpty(qrCodeClinicModel.keycode);
    }

    public boolean checkQrExternalService(String barcodeData, String serviceType) {

        try {
            Gson gson = new Gson();
            qrCodeModel = gson.fromJson(barcodeData, QrCodeModel.class);
            if (qrCodeModel == null) {
                return false;
            }
        } catch (JsonSyntaxException ignored) {
            return false;
        }

        // serviceType must not be null, since equals is called on it; a scan without a serviceType
        // field then simply does not match.
        if (serviceType.equals(qrCodeModel.serviceType)) {
            return true;
        }
        return false;
    }

    /**
     * @param barcodeData 読み取ったバーコード
     * @return boolean
     */
    public boolean checkQrRegisteredInTeam(String barcodeData) {

        // Unlike checkQrHasTeamId, an empty teamId counts here: {"teamId":""} gives true here but
        // false there.
        try {
            Gson gson = new Gson();
            qrCodeTeamModel = gson.fromJson(barcodeData, QrCodeTeamModel.class);
            if (qrCodeTeamModel == null) {
                return false;
            }
        } catch (JsonSyntaxException ignored) {
            return false;
        }

        return qrCodeTeamModel.teamId != null;
    }

    /**
     * @param barcodeData 読み取ったバーコード
     * @return boolean
     */
    public boolean checkQrHasTeamId(String barcodeData) {

        try {
            Gson gson = new Gson();
            qrCodeTeamModel = gson.fromJson(barcodeData, QrCodeTeamModel.class);
            if (qrCodeTeamModel == null) {
                return false;
            }
        } catch (JsonSyntaxException ignored) {
            return false;
        }

        return !TextUtils.isEmpty(qrCodeTeamModel.teamId);
    }

    public boolean checkQrJoinCooperation(Activity activity, String barcodeData) {
        try {
            Gson gson = new Gson();
            // Only a JSON array parses into a List; a JSON object throws and falls into the clear
            // below.
            qrCodeJoinModel.list = gson.fromJson(barcodeData, List.class);
        } catch (JsonSyntaxException ignored) {
            qrCodeJoinModel.clear();
        }

        qrCodeJoinModel.nullConv();

        // True only for exactly three elements that are not all empty: ["abc","",""] gives true,
        // ["","",""] gives false, and a two-element list gives false.
        return qrCodeJoinModel.list != null && qrCodeJoinModel.list.size() == 3 &&
                !(
                        qrCodeJoinModel.list.get(QR_JOIN_TOKEN_POS).toString().isEmpty() &&
                                qrCodeJoinModel.list.get(QR_JOIN_TENANT_NAME_POS).toString().isEmpty() &&
                                qrCodeJoinModel.list.get(QR_JOIN_LOCALE_POS).toString().isEmpty()
                );
    }

    public boolean showDicomView(Activity activity, QrCodeJoinModel qrCodeJoinModel) {
        // Returns false without launching when either argument is null; the list itself must
        // already hold three elements, as checkQrJoinCooperation requires.
        if (activity != null && qrCodeJoinModel != null) {
            Intent intent = new Intent(getApplicationContext(), JoinQrOverLayActivity.class);
            intent.putExtra("KEY_SEND_TOKEN", qrCodeJoinModel.list.get(QR_JOIN_TOKEN_POS).toString());
            intent.putExtra("KEY_SEND_TENANT_NAME", qrCodeJoinModel.list.get(QR_JOIN_TENANT_NAME_POS).toString());
            intent.putExtra("KEY_SEND_LOCALE", qrCodeJoinModel.list.get(QR_JOIN_LOCALE_POS).toString());
            activity.startActivityForResult(intent, FOR_QR_CODE_JOIN);
            return true;
        }
        return false;
    }

    /**
     * 自分の管理コードと一致するか否か
     *
     * @param barcodeData String
     * @return true:一致, false:不一致
     */
    protected boolean checkTeamIdMatches(String barcodeData) {
        try {
            Gson gson = new Gson();
            // Matching is an exact, case-sensitive string comparison against the team id stored in
            // preferences.
            qrCodeTeamModel = gson.fromJson(barcodeData, QrCodeTeamModel.class);
            if (qrCodeTeamModel == null) {
                return false;
            }
        } catch (JsonSyntaxException ignored) {
            return false;
        }
        // A scan that has no teamId returns false.
        return qrCodeTeamModel.teamId != null && qrCodeTeamModel.teamId.equals(PreferenceUtil.getTeamId(this));
    }

    protected void showJointTeamSuccessfulDialog(String dialogPattern) {
        // Pattern 4 stores the scanned teamId, so qrCodeTeamModel must already hold the parsed
        // scan from one of the team checks.
        if (KEY_JOINT_TEAM_PATTERN_4.equals(dialogPattern)) {
            PreferenceUtil.setTeamId(getApplicationContext(), qrCodeTeamModel.teamId);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(dialogPattern, true);
        ConfirmDialogFragment fragment;
        // Pattern 3 always asks about registering an email address with two buttons, and pattern 5
        // asks only when no mail address is stored. Every other case gets a single-button
        // completion message, with -1 as the negative button.
        if (KEY_JOINT_TEAM_PATTERN_3.equals(dialogPattern) || (KEY_JOINT_TEAM_PATTERN_5.equals(dialogPattern) && TextUtils.isEmpty(PreferenceUtil.getMailAddr(getApplicationContext())))) {
            fragment = ConfirmDialogFragment.getInstance(getString(R.string.LinkingMedInstComplete) + "\n\n" + getString(R.string.QuestionRegisterEmailAddress), R.string.Perform_Regist, R.string.Perform_NotRegist, 0, bundle);
        } else {
            fragment = ConfirmDialogFragment.getInstance(getString(R.string.LinkingMedInstComplete), R.string.ResultsImageDeleteConfirmOk, -1, 0, bundle);
        }
        fragment.setCancelableForce(true);
        showDialogFragment(fragment, TAG_CONFIRM_DIALOG);
    }
}
