package net.elrivex.mysos.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.DatePickerDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.util.Util;

/**
 * Form shared by the screens that enter, edit or delete one measurement by hand, in the manner of
 * SetBodyTempManActivity: the date and time of the measurement, up to three values, Save in the
 * header (enabled only while the input is valid and not in the future), a delete footer in edit
 * mode and a discard question on back. Subclasses check the values and call the server; they
 * return RESULT_OK once it accepted the change.
 */
public abstract class ManualMeasurementActivity extends BaseFragmentActivity implements DatePickerDialog.OnDateSetListener {

    private static final String TAG_DATE_PICKER = "TAG_DATE_PICKER";
    /** Millisecond times above this are sent in seconds, as everywhere in the app. */
    private static final long SECONDS_LIMIT = 2147500000L;
    private static final int[] LABEL_IDS = {R.id.measure_label_1, R.id.measure_label_2, R.id.measure_label_3};
    private static final int[] VALUE_IDS = {R.id.measure_value_1, R.id.measure_value_2, R.id.measure_value_3};
    private static final int[] UNIT_IDS = {R.id.measure_unit_1, R.id.measure_unit_2, R.id.measure_unit_3};

    protected final Calendar measureCalendar = Calendar.getInstance();
    private final EditText[] values = new EditText[VALUE_IDS.length];
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.JAPAN);
    private TextView dateView;
    private TextView timeView;
    private TextView saveButton;
    private String initialState;

    /**
     * Builds the form with one value row per label; the values start from initialValues.
     *
     * @param date epoch milliseconds of a stored measurement, or empty for now
     * @param editMode shows the delete footer
     */
    protected void setUpForm(int titleId, int[] labelIds, int[] unitIds, InputFilter[][] filters, int inputType,
                             String date, String[] initialValues, boolean editMode) {
        setContentView(R.layout.activity_manual_measurement);
        ((TextView) findViewById(R.id.title)).setText(titleId);
        findViewById(R.id.img_back).setOnClickListener(v -> checkData());
        saveButton = findViewById(R.id.rightTextView);
        saveButton.setOnClickListener(v -> save());

        if (date != null && !date.isEmpty()) {
            measureCalendar.setTimeInMillis(Long.parseLong(date));
        }
        dateView = findViewById(R.id.measure_date);
        dateView.setOnClickListener(v -> showDialogFragment(
                DatePickerDialogFragment.getInstance(measureCalendar.getTime(), SECONDS_LIMIT), TAG_DATE_PICKER));
        timeView = findViewById(R.id.measure_time);
        timeView.setOnClickListener(v -> new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            measureCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            measureCalendar.set(Calendar.MINUTE, minute);
            showDate();
        }, measureCalendar.get(Calendar.HOUR_OF_DAY), measureCalendar.get(Calendar.MINUTE), true).show());
        showDate();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        };
        for (int i = 0; i < VALUE_IDS.length; i++) {
            values[i] = findViewById(VALUE_IDS[i]);
            if (i >= labelIds.length) {
                // Only the third row is optional.
                findViewById(R.id.measure_row_3).setVisibility(View.GONE);
                continue;
            }
            ((TextView) findViewById(LABEL_IDS[i])).setText(labelIds[i]);
            ((TextView) findViewById(UNIT_IDS[i])).setText(unitIds[i]);
            values[i].setInputType(inputType);
            values[i].setFilters(filters[i]);
            values[i].setText(initialValues[i]);
            values[i].addTextChangedListener(watcher);
        }

        View deleteButton = findViewById(R.id.measure_delete);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> showDeleteDialog());

        initialState = currentState();
        updateSaveButton();
    }

    /** Whether the values entered can be saved. */
    protected abstract boolean isValid();

    /** Sends the measurement to the server. */
    protected abstract void save();

    /** Deletes the measurement on the server. */
    protected abstract void delete();

    /** The trimmed text of value row i. */
    protected String value(int i) {
        return values[i].getText().toString().trim();
    }

    /** The measurement time as the server takes it: seconds, as SetBodyTempManActivity sends it. */
    protected String dateParam() {
        long millis = measureCalendar.getTimeInMillis();
        return String.valueOf(millis > SECONDS_LIMIT ? millis / 1000 : millis);
    }

    /** Closes the screen after the server accepted a save or a delete. */
    protected void finishSaved() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /** Parses a number, or NaN when the text is none. */
    protected static double number(String text) {
        if (text == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void showDate() {
        dateView.setText(Util.getFormattedDateYMD(this, measureCalendar.getTimeInMillis()));
        timeView.setText(timeFormat.format(measureCalendar.getTime()));
        updateSaveButton();
    }

    private void updateSaveButton() {
        if (saveButton == null || values[0] == null) {
            return;
        }
        boolean enabled = measureCalendar.getTimeInMillis() <= System.currentTimeMillis() && isValid();
        saveButton.setEnabled(enabled);
        saveButton.setAlpha(enabled ? 1f : 0.4f);
    }

    private String currentState() {
        StringBuilder state = new StringBuilder().append(measureCalendar.getTimeInMillis());
        for (EditText value : values) {
            state.append('\n').append(value.getText().toString().trim());
        }
        return state.toString();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Hour and minute are kept.
        measureCalendar.set(year, monthOfYear, dayOfMonth);
        showDate();
    }

    private void showDeleteDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        dialogData.setPositiveLabel(getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> delete());
        dialogData.setNegativeLabel(getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    /**
     * Leaves at once when nothing changed, otherwise asks before the input is dropped.
     */
    private void checkData() {
        if (initialState.equals(currentState())) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            return;
        }
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.Common_NotSavedMassege));
        dialogData.setPositiveLabel(getString(R.string.Common_endButtonTitle), (dialog, which) -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });
        dialogData.setNegativeLabel(getString(R.string.Cancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    @Override
    public void onBackPressed() {
        checkData();
    }
}
