/*
 * Edits a daily dose amount and its unit, then returns them to the calling activity. onCreate
 * fills the field and unit from the KEY_DOSE and KEY_DOSE_UNIT extras. The unit defaults to the
 * tablet string, and it can be mg, g or ml as fixed text, or tablet or capsule from resources.
 * "Change units" shows the dialog_menu_dose_unit array, and the chosen entry becomes the unit
 * text. Done returns RESULT_OK with both values under the same keys, and close returns
 * RESULT_CANCELED. Touches and onStop hide the soft keyboard.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import android.text.TextUtils;

public class DoseActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = DoseActivity.class.getSimpleName();
    public static final String KEY_DOSE = "key_dose";
    public static final String KEY_DOSE_UNIT = "key_dose_unit";
    public static final int REQUEST_CODE_DOSE = 10;
    /**
     * These unit strings are compared as written, so "mg" matches but "MG" does not.
     */
    public static final String UNIT_MG = "mg";
    public static final String UNIT_G = "g";
    public static final String UNIT_ML = "ml";

    private TextView doseUnitTv;
    private EditText doseEd;

    private LinearLayout viewRoot;

    /**
     * Milliseconds before a clicked button is enabled again after a tap.
     */
    private static final long EXECUTABLE_INTERVAL = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dose_view);

        viewRoot = (LinearLayout) findViewById(R.id.viewRoot);

        String dose = "";
        String doseUnit = "";

        // Without extras both stay "". A missing key may yield null, which the TextUtils.isEmpty
        // checks below handle.
        final Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            dose = bundle.getString(KEY_DOSE);
            doseUnit = bundle.getString(KEY_DOSE_UNIT);
        }

        // タイトル設定
        ((TextView) findViewById(R.id.title)).setText(R.string.Medicine_DailyDose);

        // 戻るボタン非表示
        ImageButton back = (ImageButton) findViewById(R.id.img_back);
        // The back button is hidden but keeps its layout space. The close button replaces it.
        back.setVisibility(View.INVISIBLE);
        // クローズボタン表示
        final ImageButton backBtn = (ImageButton) findViewById(R.id.close_button);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        TextView rightTextView = (TextView) findViewById(R.id.rightTextView);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(getString(R.string.Common_Done));
        rightTextView.setOnClickListener(this);

        doseEd = (EditText) findViewById(R.id.dose);
        if (!TextUtils.isEmpty(dose)) {
            doseEd.setText(dose);
        }
        doseEd.requestFocus();
        // Done moves focus to the root layout when the field has text, hides the keyboard, and
        // consumes the action. Any other action returns false.
        doseEd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final String text = v.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    viewRoot.setFocusable( true );
                    viewRoot.setFocusableInTouchMode( true );
                    viewRoot.requestFocus();
                }
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        });

        doseUnitTv = (TextView) findViewById(R.id.doseUnit);
        // A missing or empty unit falls back to the tablet unit string.
        if (TextUtils.isEmpty(doseUnit)) {
            doseUnit = getString(R.string.unit_tablet);
        }
        // Known units are replaced with identical values, so the text does not change. Any other
        // unit string is displayed exactly as received.
        if(!TextUtils.isEmpty(doseUnit)) {
            // 錠
            if(doseUnit.equals(getString(R.string.unit_tablet))) {
                doseUnit = getString(R.string.unit_tablet);
            }
            // g
            else if(doseUnit.equals(UNIT_G)) {
                doseUnit = UNIT_G;
            }
            // ml
            else if(doseUnit.equals(UNIT_ML)) {
                doseUnit = UNIT_ML;
            }
            // mg
            else if(doseUnit.equals(UNIT_MG)) {
                doseUnit = UNIT_MG;
            }
            // カプセル
            else if(doseUnit.equals(getString(R.string.unit_capsule))) {
                doseUnit = getString(R.string.unit_capsule);
            }
        }
        doseUnitTv.setText(doseUnit);

        TextView changeUnits = (TextView) findViewById(R.id.changeUnits);
        changeUnits.setOnClickListener(this);
    }

    private void showChangeDoseUnitDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Medicine_ChangeUnits));
        // Lists the dose unit array, with a cancel button that has no listener.
        dialogData.setItems(getResources().getStringArray(R.array.dialog_menu_dose_unit), changeDoseUnitListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * which is an index into the same array the dialog displayed, so the item order there defines
     * the mapping.
     */
    private DialogInterface.OnClickListener changeDoseUnitListener = (dialog, which) -> {
        doseUnitTv.setText(getResources().getStringArray(R.array.dialog_menu_dose_unit)[which]);
    };

    // ボタン押下処理
    @Override
    public void onClick(View view) {

        // Disabling the view first stops double taps from opening two dialogs or returning twice.
        view.setEnabled(false);

        switch (view.getId()) {
            case R.id.changeUnits:
                showChangeDoseUnitDialog();
                break;
            // 閉じるボタン
            case R.id.close_button:
                // Cancelled, and no data is returned.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.rightTextView:
                Intent intent = new Intent();
                // Both values go back as text. The dose can be empty, because nothing validates it
                // here.
                intent.putExtra(KEY_DOSE, doseEd.getText().toString());
                intent.putExtra(KEY_DOSE_UNIT, doseUnitTv.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

        // Re-enables the view 500 ms later on the current looper, even if finish has already been
        // called.
        new Handler(Looper.myLooper()).postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    public void hideSoftInputFromWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the root layout's window token, then drops focus from every
        // child.
        imm.hideSoftInputFromWindow(viewRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        viewRoot.clearFocus();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Called before every touch reaches the views, so tapping anywhere closes the keyboard.
        hideSoftInputFromWindow();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also closes the keyboard when the activity stops.
        hideSoftInputFromWindow();
    }
}
