/*
 * Edits a dispensing amount and its unit, then returns them to the calling activity. onCreate
 * prefills both from the KEY_DISPENSE and KEY_DISPENSE_UNIT extras, with the unit defaulting to
 * the day unit string. "Change units" opens a dialog listing the dialog_menu_dispense_unit array,
 * and the chosen entry replaces the unit text. Done returns RESULT_OK with both values under the
 * same keys, while close returns RESULT_CANCELED. Every touch and onStop hide the soft keyboard.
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

public class DispenseActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = DispenseActivity.class.getSimpleName();
    public static final String KEY_DISPENSE = "key_dispense";
    public static final String KEY_DISPENSE_UNIT = "key_dispense_unit";
    public static final int REQUEST_CODE_DISPENSE = 11;

    private TextView dispenseUnitTv;
    private EditText dispenseEd;

    private LinearLayout viewRoot;

    /**
     * Milliseconds a clicked button stays disabled, which blocks repeated taps.
     */
    private static final long EXECUTABLE_INTERVAL = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.department_view);

        viewRoot = (LinearLayout) findViewById(R.id.viewRoot);

        String dispense = "";
        String dispenseUnit = "";

        // Without extras both values stay "". getString can return null for a missing key, and
        // TextUtils.isEmpty below treats that as empty.
        final Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            dispense = bundle.getString(KEY_DISPENSE);
            dispenseUnit = bundle.getString(KEY_DISPENSE_UNIT);
        }

        // タイトル設定
        ((TextView) findViewById(R.id.title)).setText(R.string.Medicine_DispensingAmount);

        // 戻るボタン非表示
        ImageButton back = (ImageButton) findViewById(R.id.img_back);
        // INVISIBLE hides the back button while keeping its space in the title bar.
        back.setVisibility(View.INVISIBLE);
        // クローズボタン表示
        final ImageButton backBtn = (ImageButton) findViewById(R.id.close_button);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        TextView rightTextView = (TextView) findViewById(R.id.rightTextView);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(getString(R.string.Common_Done));
        rightTextView.setOnClickListener(this);

        dispenseEd = (EditText) findViewById(R.id.dispense);
        if (!TextUtils.isEmpty(dispense)) {
            dispenseEd.setText(dispense);
        }
        dispenseEd.requestFocus();
        // On the Done action, focus moves to the root layout when text is present, and the
        // keyboard is hidden. The action is consumed by returning true. Other actions return false
        // so the default handling runs.
        dispenseEd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final String text = v.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    viewRoot.setFocusable(true);
                    viewRoot.setFocusableInTouchMode(true);
                    viewRoot.requestFocus();
                }
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        });

        dispenseUnitTv = (TextView) findViewById(R.id.dispenseUnit);
        // An empty or missing unit defaults to the day unit.
        if (TextUtils.isEmpty(dispenseUnit)) {
            dispenseUnit = getString(R.string.Unit_Day);
        }
        // Each branch swaps a matching unit for the same resource string, so the displayed text is
        // unchanged. A unit that matches none of them is shown as it was passed.
        if(!TextUtils.isEmpty(dispenseUnit)) {
            // 日数
            if(dispenseUnit.equals(getString(R.string.Unit_Day))) {
                dispenseUnit = getString(R.string.Unit_Day);
            }
            // 製剤
            else if(dispenseUnit.equals(getString(R.string.Unit_Preparation))) {
                dispenseUnit = getString(R.string.Unit_Preparation);
            }
            // 服用回数
            else if(dispenseUnit.equals(getString(R.string.Unit_Dose))) {
                dispenseUnit = getString(R.string.Unit_Dose);
            }
        }
        dispenseUnitTv.setText(dispenseUnit);

        TextView changeUnits = (TextView) findViewById(R.id.changeUnits);
        changeUnits.setOnClickListener(this);
    }

    private void showChangeDoseUnitDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Medicine_ChangeUnits));
        // The dialog offers the unit array items plus a cancel button with no listener.
        dialogData.setItems(getResources().getStringArray(R.array.dialog_menu_dispense_unit), changeDispenseUnitListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * which indexes the same array the dialog listed, so the array order decides which unit is
     * picked.
     */
    private DialogInterface.OnClickListener changeDispenseUnitListener = (dialog, which) -> {
        dispenseUnitTv.setText(getResources().getStringArray(R.array.dialog_menu_dispense_unit)[which]);
    };

    // ボタン押下処理
    @Override
    public void onClick(View view) {

        // The button is disabled for EXECUTABLE_INTERVAL, so a quick second tap cannot open two
        // dialogs or finish twice.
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
                // Both values are returned as plain text. The amount may be an empty string,
                // because Done does not check it.
                intent.putExtra(KEY_DISPENSE, dispenseEd.getText().toString());
                intent.putExtra(KEY_DISPENSE_UNIT, dispenseUnitTv.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

        // The re-enable is posted on the current thread's looper 500 ms later. It runs even if the
        // activity has already finished.
        new Handler(Looper.myLooper()).postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    public void hideSoftInputFromWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root layout's window token and clears focus, so no field keeps the keyboard
        // open.
        imm.hideSoftInputFromWindow(viewRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        viewRoot.clearFocus();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before every touch is dispatched, including taps on the text field.
        hideSoftInputFromWindow();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the keyboard when the screen leaves view.
        hideSoftInputFromWindow();
    }
}
