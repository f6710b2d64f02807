/*
 * Edits one body-temperature record. The screen collects a date, time, temperature and checked
 * symptoms, and enables the save button through checkRequiredItem. It then sends the record
 * through SetBodyTempManApi, or deletes it through DelBodyTemperatureApi. onCreate chooses
 * register or update mode from the intent extra "key_intent_param": no extra, or a record with an
 * empty id, starts a blank entry with id "0", while a record with an id fills the fields and shows
 * a delete footer. btDateCalendar is the one timestamp shared by both pickers, the save request
 * and the change check. The back key and back button run checkData, which compares the screen with
 * the loaded record and asks before discarding edits.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.SelectItemAdapter;
import net.elrivex.mysos.dialog.DatePickerDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.network.api.DelBodyTemperatureApi;
import net.elrivex.mysos.network.api.SetBodyTempManApi;
import net.elrivex.mysos.network.data.BodyTemperatureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.DecimalDigitLimitFilter;
import net.elrivex.mysos.viewholder.SelectItem;

import org.json.JSONObject;

public class SetBodyTempManActivity extends BaseFragmentActivity implements View.OnClickListener,
        SetBodyTempManApi.SetBodyTempManApiCallback, DatePickerDialog.OnDateSetListener,
        DelBodyTemperatureApi.DelBodyTemperatureApiCallback, SelectItemAdapter.SelectSingleEventListener {

    /**
     * Lowest temperature checkRequiredItem accepts; a typed 31.9 keeps saving disabled, while 32
     * or 32.0 passes this check.
     */
    private static final double BT_NUM_MIN = 32;
    /**
     * Milliseconds onClick waits before re-enabling the tapped view, so a second tap within half a
     * second of the first is ignored.
     */
    private static final long EXECUTABLE_INTERVAL = 500;

    private static final String TAG_DATE_PICKER = "TAG_DATE_PICKER";

    public static final int REQUEST_CODE = 1;
    private SetBodyTempManApi setBodyTempManApi;
    private DelBodyTemperatureApi delBodyTemperatureApi;
    /**
     * Holds the record's timestamp. The date and time pickers write into it, execSetBodyTempManApi
     * reads it for the request, and checkObject compares it with the loaded date.
     */
    private Calendar btDateCalendar = Calendar.getInstance();

    /**
     * Comma-joined checked symptoms captured right after the list is first shown; checkObject
     * compares the current selection against this snapshot to detect edits.
     */
    private String defaultCheckedSymptoms;

    private EditText btText;
    private TextView saveBtn;
    private LinearLayout rootView;
    private SimpleDateFormat simpleDateFormat;

    private TextView btDate;
    private TextView btTime;
    /**
     * Baseline record: a new one with id "0" in register mode, or the intent extra in update mode;
     * its id is sent on save and delete, and its date and temperature feed checkObject.
     */
    private BodyTemperatureData bodyTemperatureData;

    private RecyclerView symptomRecyclerView;
    private ArrayList<SelectItem> symptomList = new ArrayList<>();
    private SelectItemAdapter symptomAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_body_temperature_layout);

        rootView = findViewById(R.id.viewRoot);
        // Tapping anywhere on the root hides the keyboard; returning false lets the touch continue
        // to the normal handling.
        rootView.setOnTouchListener((view, motionEvent) -> {
            hideSoftInputFromWindow();
            return false;
        });

        // Time label format without a leading zero on the hour, so 09:05 shows as "9:05" and 21:30
        // as "21:30".
        simpleDateFormat = new SimpleDateFormat("H:mm", Locale.JAPAN);

        final TextView titleTv = findViewById(R.id.title);
        titleTv.setText(R.string.Bodytemperature_HeaderTitle);
        final ImageButton backBtn = findViewById(R.id.img_back);
        backBtn.setOnClickListener(this);

        saveBtn = findViewById(R.id.rightTextView);
        saveBtn.setText(getString(R.string.Save));
        saveBtn.setOnClickListener(this);
        saveBtn.setVisibility(View.VISIBLE);

        btDate = findViewById(R.id.btDate);
        btDate.setOnClickListener((v) -> {
            hideSoftInputFromWindow();
            showDialogFragment(DatePickerDialogFragment.getInstance(btDateCalendar.getTime(), 2147500000L), TAG_DATE_PICKER);
            checkRequiredItem();
        });
        btDateCalendar.setTimeInMillis(System.currentTimeMillis());
        btDate.setText(Util.getFormattedDateYMD(this, btDateCalendar.getTimeInMillis()));
        btTime = findViewById(R.id.btTime);
        btTime.setOnClickListener((v) -> {
            hideSoftInputFromWindow();
            // The picker opens on the calendar's current hour and minute in 24-hour mode; a chosen
            // time changes only hour and minute, so the date already picked is kept.
            final TimePickerDialog timePickerDialog = new TimePickerDialog(this, (TimePicker view, int hourOfDay, int minute) -> {
                btDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                btDateCalendar.set(Calendar.MINUTE, minute);
                btTime.setText(simpleDateFormat.format(btDateCalendar.getTime()));
                checkRequiredItem();
            }, btDateCalendar.get(Calendar.HOUR_OF_DAY), btDateCalendar.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        });

        btDateCalendar.set(Calendar.HOUR_OF_DAY, btDateCalendar.get(Calendar.HOUR_OF_DAY));
        btDateCalendar.set(Calendar.MINUTE, btDateCalendar.get(Calendar.MINUTE));
        btTime.setText(simpleDateFormat.format(btDateCalendar.getTime()));
        btText = findViewById(R.id.btText);
        btText.setFilters(new InputFilter[]{new DecimalDigitLimitFilter(3, 2)});
        // On focus loss the root is made focusable first so it can take focus away from the field,
        // then the keyboard is hidden.
        btText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();

                hideSoftInputFromWindow();
            }
        });
        // The keyboard's Done action validates, moves focus to the root and consumes the event;
        // any other action returns false so default handling goes on.
        btText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkRequiredItem();
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();

                hideSoftInputFromWindow();
                return true;
            }
            return false;
        });

        // Every edit reruns validation so the save button follows the typed temperature.
        btText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRequiredItem();
            }
        });

        // Start with all symptoms unchecked; update mode replaces this below with a list that
        // marks the stored symptoms.
        symptomList = makeDefaultSymptomList();

        //引数があれば更新モード
        final Intent intent = getIntent();
        BodyTemperatureData bodyTemperatureLoad = null;
        if (intent != null && intent.hasExtra("key_intent_param")) {
            final Serializable serializableExtra = intent.getSerializableExtra("key_intent_param");
            bodyTemperatureLoad = (BodyTemperatureData) serializableExtra;
        }

        if (bodyTemperatureLoad != null) {
            // An extra whose id is empty is handled exactly like having no extra: a fresh record
            // with id "0" and the current time.
            if (TextUtils.isEmpty(bodyTemperatureLoad.id)) {
                // register mode
                bodyTemperatureData = new BodyTemperatureData();
                bodyTemperatureData.id = "0";
                bodyTemperatureData.date = String.valueOf(btDateCalendar.getTimeInMillis());
                bodyTemperatureData.temperature = btText.getText().toString();
                bodyTemperatureData.symptom = "";
            } else {
                // update mode
                bodyTemperatureData = bodyTemperatureLoad;
                // The stored date is parsed as a millisecond count with Long.valueOf; a
                // non-numeric date throws NumberFormatException here and onCreate does not
                // complete.
                btDateCalendar.setTimeInMillis(Long.valueOf(bodyTemperatureLoad.date));
                btDate.setText(Util.getFormattedDateYMD(this, Long.valueOf(bodyTemperatureLoad.date)));
                btTime.setText(simpleDateFormat.format(btDateCalendar.getTime()));
                // A stored temperature of exactly "0" leaves the field empty; checkObject treats a
                // formatted "0.0" the same way so the untouched screen compares equal.
                if (!bodyTemperatureLoad.temperature.equals("0")) {
                    btText.setText(Util.ifNumericAddPointZero(bodyTemperatureLoad.temperature));
                }
                // The delete footer is shown only in update mode; its button is handled by
                // onClick's footerButton case, which asks for confirmation.
                final LinearLayout btDeleteFooter = findViewById(R.id.btDeleteFooter);
                btDeleteFooter.setVisibility(View.VISIBLE);
                final Button footerButton = findViewById(R.id.footerButton);
                footerButton.setTextColor(getResources().getColor(R.color.holo_red_dark));
                footerButton.setText(getString(R.string.Bodytemperature_Delete));
                footerButton.setVisibility(View.VISIBLE);
                footerButton.setOnClickListener(this);

                symptomList = makeCheckedSymptomList(bodyTemperatureData.symptom);
            }
        } else {
            // register mode
            bodyTemperatureData = new BodyTemperatureData();
            bodyTemperatureData.id = "0";
            bodyTemperatureData.date = String.valueOf(btDateCalendar.getTimeInMillis());
            bodyTemperatureData.temperature = btText.getText().toString();
            bodyTemperatureData.symptom = "";
        }

        // Runs after symptomList is final, so the adapter and the snapshot in
        // defaultCheckedSymptoms both reflect the stored selection.
        setUpRecycleView();

        // Sets the initial save-button state from the filled-in fields.
        checkRequiredItem();
    }

    private void setUpRecycleView() {
        // Multiple-choice mode with this activity as listener, so each symptom tap reaches
        // onRecyclerViewClicked.
        symptomAdapter = new SelectItemAdapter(SetBodyTempManActivity.this, SelectItemAdapter.MODE.MULTIPLE, this, new ArrayList<>());
        symptomAdapter.clearSelectItemList();
        symptomAdapter.addSelectItemList(symptomList);
        symptomAdapter.notifyDataSetChanged();

        symptomRecyclerView = findViewById(R.id.recycler_view_symptom);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SetBodyTempManActivity.this, LinearLayoutManager.VERTICAL, false);
        symptomRecyclerView.setLayoutManager(linearLayoutManager);

        symptomRecyclerView.setHasFixedSize(true);
        symptomRecyclerView.setItemViewCacheSize(20);
        symptomRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        symptomRecyclerView.setDrawingCacheEnabled(true);
        symptomRecyclerView.swapAdapter(symptomAdapter, true);

        // Snapshot taken after the adapter holds its items, so it matches what the user first
        // sees.
        defaultCheckedSymptoms = convertFromSymptomListToStringComma(symptomAdapter.getCheckedSymptomList());
    }

    public void hideSoftInputFromWindow() {
        final InputMethodManager inputMethodManager = (InputMethodManager) SetBodyTempManActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                rootView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // Clearing focus after hiding the keyboard stops a field from keeping the cursor.
        rootView.clearFocus();
    }

    private void execSetBodyTempManApi() {
        final BodyTemperatureData params = new BodyTemperatureData();
        params.id = bodyTemperatureData.id;
        final long timeInMillis = btDateCalendar.getTimeInMillis();
        // Calendar milliseconds above 2147500000 are divided by 1000 with integer division, e.g.
        // 1700000000123 is sent as "1700000000"; values at or below the bound are sent unchanged.
        params.date = String.valueOf(timeInMillis > 2147500000L ? timeInMillis / 1000 : timeInMillis);
        params.temperature = btText.getText().toString();
        // Every save from this screen is sent with manual_flg "1".
        params.manual_flg = "1";
        // Checked symptoms are sent comma-joined, e.g. two checked entries "a" and "b" give "a,b";
        // none gives "".
        params.symptom = convertFromSymptomListToStringComma(symptomAdapter.getCheckedSymptomList());

        //APIコール
        setBodyTempManApi = new SetBodyTempManApi(this, this, false);
        setBodyTempManApi.execSetBodyTempManApi(params, false);
    }

    @Override
    public void setBodyTempManApiSuccessful() {
        // Success returns RESULT_OK with an empty intent and closes the screen.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void setBodyTempManApiCancel(JSONObject response) {
    }

    @Override
    public void setBodyTempManApiError(ErrorResponse errorResponse) {
    }

    @Override
    public void setBodyTempManApiResponseError(JSONObject response) {
    }

    private void execDelBodyTemperatureApi() {
        //APIコール
        delBodyTemperatureApi = new DelBodyTemperatureApi(this, this, false);
        // Deletes by the loaded record's id, which only update mode sets to a real value, since
        // the footer is hidden otherwise.
        delBodyTemperatureApi.execDelBodyTemperatureApi(bodyTemperatureData.id, false);
    }

    @Override
    public void delBodyTemperatureApiSuccessful() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void delBodyTemperatureApiCancel(JSONObject response) {
    }

    @Override
    public void delBodyTemperatureApiError(ErrorResponse errorResponse) {
    }

    @Override
    public void delBodyTemperatureApiResponseError(JSONObject response) {
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Only records RESULT_CANCELED; the back key itself is handled in onKeyDown through
        // checkData.
        setResult(Activity.RESULT_CANCELED, new Intent());
    }

    @SuppressWarnings("deprecated")
    @Override
    public void onClick(View view) {
        // The tapped view stays disabled until the delayed post below re-enables it, so rapid
        // double taps cannot start two saves, deletes or dialogs.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.footerButton: {
                if (bodyTemperatureData != null) {
                    showConfirmDialog();
                }
                break;
            }
            case R.id.rightTextView: {
                // Saving does not re-check the fields here; it relies on checkRequiredItem having
                // enabled the button.
                execSetBodyTempManApi();
                break;
            }
            case R.id.img_back: {
                // The back arrow takes the same path as the hardware back key.
                checkData();
                break;
            }
        }
        final Handler handler = new Handler(getMainLooper());
        // Posted on the main looper because view state may only change on the UI thread.
        handler.postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * The button is disabled first, and each failed check returns early, leaving it disabled; only
     * when every check passes is it enabled again at the end.
     */
    private void checkRequiredItem() {
        try {
            if (saveBtn != null) {
                saveBtn.setEnabled(false);
                saveBtn.setClickable(false);
                saveBtn.setTextColor(getResources().getColor(R.color.common_text_color));
            }
            if (btDate != null) {
                btDate.setError(null);
                // An empty date label stops validation with saving disabled.
                if (TextUtils.isEmpty(btDate.getText().toString())) {
                    return;
                }
            }
            if (btTime != null) {
                btTime.setError(null);
                // An empty time label stops validation the same way.
                if (TextUtils.isEmpty(btTime.getText().toString())) {
                    return;
                }
            }

            if (btDate != null && btTime != null) {
                // With a German locale the labels are parsed as "dd.MM.yy HH:mm", otherwise as
                // "yyyy/MM/dd HH:mm". Text not matching the chosen pattern throws ParseException,
                // which the catch below absorbs, leaving saving disabled.
                final SimpleDateFormat simpleDateFormat = Locale.GERMAN.equals(Common.getLocale(this)) ? new SimpleDateFormat("dd.MM.yy HH:mm", Common.getLocale(this)) : new SimpleDateFormat("yyyy/MM/dd HH:mm", Common.getLocale(this));
                final Date date = simpleDateFormat.parse(btDate.getText().toString() + " " + btTime.getText().toString());
                // A combined date and time later than now blocks saving, e.g. today with the time
                // set an hour ahead.
                if (date.after(new Date())) {
                    return;
                }
            }

            List<String> allCheckedId = new ArrayList<>();
            if (symptomAdapter != null) {
                allCheckedId = symptomAdapter.getCheckedSymptomList();
            }

            if (btText != null) {
                btText.setError(null);
                // The temperature may be empty only when at least one symptom is checked; an empty
                // field with no symptoms blocks saving.
                if (TextUtils.isEmpty(btText.getText().toString()) && allCheckedId.isEmpty()) {
                    return;
                }

                // Blocks text that starts with a decimal point, e.g. ".5" (index 0); "36.5" has
                // the point at index 2 and "36" gives -1, so both pass.
                if (!(btText.getText().toString().indexOf(".") != 0)) {
                    return;
                }

                final String value = btText.getText().toString();
                if (!(TextUtils.isEmpty(value))) {
                    // "36." parses to 36.0; a value such as "36.5" passes because 32 is not
                    // greater than it.
                    final double currentValue = Double.parseDouble(value);
                    if (BT_NUM_MIN > currentValue) {
                        return;
                    }
                }
            }

            if (saveBtn != null) {
                saveBtn.setEnabled(true);
                saveBtn.setClickable(true);
                saveBtn.setTextColor(getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            // Any exception stops before the enabling step, so the button stays disabled.
            e.printStackTrace();
        }
    }

    /**
     * onBackPressedの処理
     */
    public void checkData() {
        // No change closes with RESULT_CANCELED at once; any change asks first through
        // showCancelDialog.
        if (checkObject()) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else {
            showCancelDialog();
        }
    }

    /**
     * 元データからオブジェクトの中身に変化があるかチェック
     *
     * @return 中身が全て一致している場合True, 比較元のオブジェクトがNull, もしくは一部の中身が異なる場合False
     */
    private boolean checkObject() {
        // A missing baseline counts as changed, so the user is asked before leaving.
        if (bodyTemperatureData == null) {
            return false;
        }
        // Compares the stored date string with the calendar's current milliseconds. Any picker
        // change alters the milliseconds and counts as an edit.
        if (!bodyTemperatureData.date.equals(String.valueOf(btDateCalendar.getTimeInMillis()))) {
            return false;
        }

        // 体温表記形式のチェック
        String temperatureData = Util.ifNumericAddPointZero(bodyTemperatureData.temperature);

        // A formatted "0.0" is compared as an empty field, matching the blank field onCreate
        // leaves for a stored "0".
        if (temperatureData.equals("0.0")) {
            temperatureData = "";
        }

        if (!temperatureData.equals(btText.getText().toString())) {
            return false;
        }

        // 症状の内容をチェック
        final String allCheckedId = convertFromSymptomListToStringComma(symptomAdapter.getCheckedSymptomList());
        // Compares joined strings, so the same symptoms in a different order would count as a
        // change.
        if (!(defaultCheckedSymptoms).equals(allCheckedId)) {
            return false;
        }
        return true;
    }

    public void showCancelDialog() {
        final DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(R.string.Bodytemperature_EndEdit));
        dialogData.setMessage(getResources().getString(R.string.Common_NotSavedMassege));
        // The end button discards edits and closes with RESULT_CANCELED; the cancel button has no
        // listener and just dismisses the dialog.
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle), (dialog, which) -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });
        dialogData.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dialogData.setCanceled(true);
        final MySOSDialogFragment confirmDialog = MySOSDialogFragment.newInstance(dialogData);
        confirmDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to checkData, which either closes or asks, and false is returned
        // instead of calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkData();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Callbacks that arrive while the picker is not on screen are ignored, so only a visible
        // picker changes the date.
        if (!datePicker.isShown()) {
            return;
        }
        // Sets only year, month and day, so the hour and minute chosen with the time picker are
        // kept.
        btDateCalendar.set(year, monthOfYear, dayOfMonth);
        btDate.setText(Util.getFormattedDateYMD(this, btDateCalendar.getTimeInMillis()));
        checkRequiredItem();
    }

    @Override
    public void onRecyclerViewClicked(View view, int position, SelectItem currentItem) {
        // A symptom tap can make an empty temperature valid or invalid, so the save state is
        // recomputed.
        hideSoftInputFromWindow();
        checkRequiredItem();
    }

    /**
     * Joins with commas, e.g. ["a","b","c"] gives "a,b,c" and an empty list gives "". Because the
     * first-item test uses the builder's length, a leading empty string is replaced by the next
     * item: ["", "b"] gives "b".
     */
    private String convertFromSymptomListToStringComma(List<String> symptomList) {
        StringBuilder result = new StringBuilder();

        if (symptomList.isEmpty()) {
            return "";
        }

        for (String item : symptomList) {
            if (result.length() == 0) {
                result = new StringBuilder(item);
            } else {
                result.append(",").append(item);
            }
        }
        return result.toString();
    }

    /**
     * Deletion runs only after the user confirms; the cancel button has no listener and just
     * dismisses the dialog.
     */
    private void showConfirmDialog() {
        final DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> {
            // OK
            execDelBodyTemperatureApi();
        });
        dialogData.setNegativeLabel(getResources().getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);

        final MySOSDialogFragment confirmDialog = MySOSDialogFragment.newInstance(dialogData);
        confirmDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * One unchecked row per entry in R.xml.symptom_list, labelled with the entry's value; row
     * order follows the Bundle's key iteration.
     */
    private ArrayList<SelectItem> makeDefaultSymptomList() {
        final ArrayList<SelectItem> extra = new ArrayList<>();

        // Both list builders read the same resource, so register and update modes show the same
        // rows.
        final Bundle resourcesExtras = GetResourcesKeyValue.getResourcesExtras(getResources(), R.xml.symptom_list);

        for (String key : resourcesExtras.keySet()) {
            SelectItem item = new SelectItem();
            item.setViewType(1);
            item.setChecked(false);
            item.setItemName(resourcesExtras.getString(key));
            extra.add(item);
        }
        return extra;
    }

    private ArrayList<SelectItem> makeCheckedSymptomList(String symptom) {
        final ArrayList<SelectItem> extra = new ArrayList<>();
        final List<String> checkedSymptomList = convertFromStringCommaToList(symptom);

        final Bundle resourcesExtras = GetResourcesKeyValue.getResourcesExtras(getResources(), R.xml.symptom_list);

        for (String key : resourcesExtras.keySet()) {
            SelectItem item = new SelectItem();
            item.setViewType(1);
            // A row is checked when its resource key appears among the stored symptom ids; the
            // displayed name comes from the entry's value, not the key.
            if (checkedSymptomList.contains(key)) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
            item.setItemName(resourcesExtras.getString(key));
            extra.add(item);
        }
        return extra;
    }

    /**
     * Splits the stored string: null or empty gives an empty list, "a" gives ["a"], and "a,b"
     * gives ["a","b"]. Each branch returns a new ArrayList, so callers may change it.
     */
    private List<String> convertFromStringCommaToList(String symptom) {
        if (TextUtils.isEmpty(symptom)) {
            return new ArrayList<>();
        }
        if (!symptom.contains(",")) {
            final List<String> list = new ArrayList<>();
            list.add(symptom);
            return list;
        }
        return new ArrayList<>(Arrays.asList(symptom.split(",")));
    }
}
