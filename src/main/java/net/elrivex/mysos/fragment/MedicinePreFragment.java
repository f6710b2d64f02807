/*
 * Collects prescription details in a form, checks the required fields, and passes a filled
 * PrescriptionItem to MedicinePreAddFragment. onAttach stores the host activity, and
 * onActivityCreated uses it to set the header title and the cancel and next buttons when the host
 * is a MedicinePrescriptionActivity. onClick handles the header, date and save clicks. Each date
 * picker stores the chosen time in milliseconds in its TextView's tag, and createMedicine later
 * reads those tags. checkData compares a clone filled from the form with the stored item to decide
 * whether to finish at once or ask before discarding.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MedicinePrescriptionActivity;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.EditTextUtil;
import net.elrivex.mysos.view.animation.ResizeAnimation;
import net.elrivex.mysos.viewholder.PrescriptionItem;

/**
 * Medicine PreRegistration screen.
 * We need check the mandatory fields here
 */
public class MedicinePreFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Milliseconds used by both the detail-section resize animation and the arrow rotation, so the
     * two finish together.
     */
    private static final int DURATION = 300;
    public static final String TAG = "MedicinePreFragment";
    /**
     * Created empty in onCreateView. The save path fills this same instance, and checkData
     * compares it with a filled clone to detect input that has not been saved.
     */
    private PrescriptionItem prescriptionItem;
    /**
     * Milliseconds a clicked view stays disabled in onClick, which drops rapid repeated taps.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    private TextView prescriptionDrugDateTv;
    private EditText hospitalEt;
    private EditText departmentEt;
    private TextView startDataTv;
    private TextView endDataTv;
    private EditText doctorEt;
    private EditText pharmacyEt;
    private EditText pharmacistEt;
    private EditText takecommentEd;
    /**
     * Each calendar starts at the current date in onCreateView and keeps the last picked date, so
     * reopening a picker shows the previous choice.
     */
    private Calendar prescriptionDateCal;
    private Calendar startDataCal;
    private Calendar endDataCal;
    private EditText medicineFeeEd;
    /**
     * Takes focus after the fee is formatted, which pulls focus off the fee field and closes its
     * editing.
     */
    private RelativeLayout rootView;

    private View view;
    /**
     * Set in onAttach. The header setup helpers return early while it is null.
     */
    private Activity activity;

    public MedicinePreFragment() {
    }

    /**
     * Creates the fragment with the given fragment as target, request code 100, and an empty
     * arguments bundle.
     */
    public static MedicinePreFragment newInstance(final Fragment targetFragment){
        MedicinePreFragment medicinePreFragment = new MedicinePreFragment();
        medicinePreFragment.setTargetFragment(targetFragment, 100);
        medicinePreFragment.setArguments(new Bundle());
        return medicinePreFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.medicine_prescription_view, container, false);
        rootView = view.findViewById(R.id.viewRoot);
        prescriptionItem = new PrescriptionItem();

        final ScrollView sv = view.findViewById(R.id.scrollView);
        // Touching the scroll area hides the keyboard. Returning false leaves the touch to the
        // ScrollView, so scrolling still works.
        sv.setOnTouchListener((v, event) -> {
            hideSoftInputFromWindow(activity);
            return false;
        });

        Button saveImageFileBtn = view.findViewById(R.id.saveImageFileBtn);
        saveImageFileBtn.setOnClickListener(this);

        prescriptionDrugDateTv = view.findViewById(R.id.prescriptionDrugDate);
        prescriptionDrugDateTv.setOnClickListener(this);
        hospitalEt = view.findViewById(R.id.hospital);
        departmentEt = view.findViewById(R.id.dispense);
        startDataTv = view.findViewById(R.id.startData);
        startDataTv.setOnClickListener(this);
        endDataTv = view.findViewById(R.id.endData);
        endDataTv.setOnClickListener(this);
        doctorEt = view.findViewById(R.id.doctor);
        pharmacyEt = view.findViewById(R.id.pharmacy);
        pharmacistEt = view.findViewById(R.id.pharmacist);
        takecommentEd = view.findViewById(R.id.takecomment);
        medicineFeeEd = view.findViewById(R.id.medicineFee);

        // Passes the same limit of 6 that medicineFeeChangeFormat checks before formatting.
        EditTextUtil.lengthFilter(medicineFeeEd, 6);

        // On focus gain, commas are stripped so the user edits raw digits, e.g. "12,300" becomes
        // "12300", and the keyboard is shown. On focus loss, the text is reformatted with grouping
        // commas.
        medicineFeeEd.setOnFocusChangeListener((v, hasFocus) -> {
            String medicineFeeFr = medicineFeeEd.getText().toString();
            if (hasFocus) {
                if(!TextUtils.isEmpty(medicineFeeFr) && 0 < medicineFeeFr.length()){
                    medicineFeeEd.setText(medicineFeeFr.replaceAll(",", ""));
                    final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(v, 0);
                }
            } else {
                medicineFeeChangeFormat(medicineFeeFr);
            }
        });

        // The keyboard's Done action formats the fee. The formatter returns true, so the action is
        // consumed.
        medicineFeeEd.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                final String medicineFeeEnd = v.getText().toString();
                return medicineFeeChangeFormat(medicineFeeEnd);
            }
            return false;
        });

        final LinearLayout prescriptionInfoDetailLayout = view.findViewById(R.id.prescriptionInfoDetailLayout);
        // UNSPECIFIED specs measure the layout at its full natural height, whatever its visibility
        // or parent. That height is the distance used by every expand and collapse animation
        // below.
        prescriptionInfoDetailLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int height = prescriptionInfoDetailLayout.getMeasuredHeight();
        final ImageView consentArrow = view.findViewById(R.id.consentArrow);
        // If the detail layout starts visible, it is collapsed and set GONE at once, so the form
        // opens with the details hidden.
        if(prescriptionInfoDetailLayout.getVisibility() == View.VISIBLE) {
            ResizeAnimation a = new ResizeAnimation(prescriptionInfoDetailLayout, -height, height);
            prescriptionInfoDetailLayout.startAnimation(a);
            prescriptionInfoDetailLayout.setVisibility(View.GONE);
        }

        final LinearLayout prescriptionInfoDetailSection = view.findViewById(R.id.prescriptionInfoDetailSection);
        // Tapping the section header toggles the details. When visible, the arrow turns from 90 to
        // 0 degrees and the layout is set GONE only when the animation ends, so the shrink stays
        // on screen. Otherwise the arrow turns from 0 to 90 and the layout is made VISIBLE at
        // animation start, so the growth is drawn.
        prescriptionInfoDetailSection.setOnClickListener(v -> {
            if(prescriptionInfoDetailLayout.getVisibility() == View.VISIBLE){
                startRotateAnim(consentArrow, 90.0f, 0.0f);
                final ResizeAnimation a = new ResizeAnimation(prescriptionInfoDetailLayout, -height, height);
                a.setDuration(DURATION);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        prescriptionInfoDetailLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                prescriptionInfoDetailLayout.startAnimation(a);
            } else {
                startRotateAnim(consentArrow, 0.0f, 90.0f);
                final ResizeAnimation a = new ResizeAnimation(prescriptionInfoDetailLayout,height,0);
                a.setDuration(DURATION);
                prescriptionInfoDetailLayout.startAnimation(a);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        prescriptionInfoDetailLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });

        // All three calendars start at the current date and time. Picking a date replaces only the
        // date part.
        prescriptionDateCal = new GregorianCalendar();
        startDataCal = new GregorianCalendar();
        endDataCal = new GregorianCalendar();

        return view;
    }

    /**
     * Strips commas, parses the digits and reformats them with grouping, e.g. "12300" becomes
     * "12,300". Text longer than 6 characters is left untouched. Empty text changes nothing,
     * including focus. Every path returns true. Parsing expects the text to hold only digits and
     * commas. Running it again on "12,300" gives the same result, which matters because moving
     * focus to rootView fires the fee field's focus-loss branch, which calls this method again.
     */
    private boolean medicineFeeChangeFormat(final String medicineFeeFr) {
        if(!TextUtils.isEmpty(medicineFeeFr)){
            if(6 < medicineFeeFr.length()){
                return true;
            }
            medicineFeeEd.setText(String.format(Locale.JAPANESE,"%,d", Integer.parseInt(medicineFeeFr.replaceAll(",", ""))));
            rootView.setFocusable(true);
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
        }
        return true;
    }


    /**
     * Rotates around the view's centre. setFillAfter keeps the final angle, so the arrow stays
     * turned after the animation ends.
     */
    private void startRotateAnim(final View animationTarget, final float fromDegrees, final float toDegrees) {
        RotateAnimation rotateAnimation = new RotateAnimation(
                fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(DURATION);
        rotateAnimation.setFillAfter(true);
        animationTarget.startAnimation(rotateAnimation);
    }

    /**
     * Set Title
     */
    private void setHeaderTitle() {
        // Acts only when the host is a MedicinePrescriptionActivity, whose header title view this
        // screen reuses.
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MedicinePrescriptionActivity)) {
            return;
        }
        MedicinePrescriptionActivity medicinePrescriptionActivity =
                (MedicinePrescriptionActivity) activity;

        TextView headerTitle = medicinePrescriptionActivity.getHeaderTitleTv();
        headerTitle.setText(R.string.Prescription_Information);
    }

    /**
     * Shows the host's cancel button and routes its clicks to onClick.
     */
    private void setCancelButton() {
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MedicinePrescriptionActivity)) {
            return;
        }
        MedicinePrescriptionActivity medicinePrescriptionActivity =
                (MedicinePrescriptionActivity) activity;

        ImageButton cancelButton = medicinePrescriptionActivity.getCancelButtonIb();
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Shows the host's next button with the common next label and routes its clicks to onClick.
     */
    private void setNextButton() {
        if (activity == null) {
            return;
        }
        if (!(activity instanceof MedicinePrescriptionActivity)) {
            return;
        }
        MedicinePrescriptionActivity medicinePrescriptionActivity =
                (MedicinePrescriptionActivity) activity;

        TextView nextButton = medicinePrescriptionActivity.getNextButtonTv();
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.Common_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Runs after onAttach has stored the activity, so the three header helpers can reach the
        // host.
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle();
        setCancelButton();
        setNextButton();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onClick(final View v) {
        // The view is disabled first and re-enabled after EXECUTABLE_INTERVAL. This stops a double
        // tap from opening two pickers or pushing two fragments.
        v.setEnabled(false);
        final int id = v.getId();
        switch (id) {
            // Back from the header: finishes directly or asks for confirmation, depending on
            // whether the form differs from the stored item.
            case R.id.img_back:
                checkData();
                break;
            case R.id.prescriptionDrugDate:
                // The picker opens at the last chosen date. On selection, the calendar's date is
                // updated, the text is shown via Common.toApiDateString and Util.getFormattedDate
                // with the pattern yyyy/MM/dd, and the tag keeps the milliseconds that
                // createMedicine reads.
                DatePickerDialog prescriptionDrugDatePickerDialog = new DatePickerDialog(activity, (datePicker, year, month, day) -> {
                    prescriptionDateCal.set(year, month, day);
                    prescriptionDrugDateTv.setText(
                            Util.getFormattedDate(activity, Common.toApiDateString(prescriptionDateCal.getTime()), "yyyy/MM/dd"));
                    prescriptionDrugDateTv.setTag(prescriptionDateCal.getTimeInMillis());
                }, prescriptionDateCal.get(Calendar.YEAR),
                        prescriptionDateCal.get(Calendar.MONTH),
                        prescriptionDateCal.get(Calendar.DAY_OF_MONTH));

                prescriptionDrugDatePickerDialog.show();
                break;
            case R.id.startData:
                // Same flow as the prescription date, backed by startDataCal and the start
                // TextView's tag.
                DatePickerDialog startDataPickerDialog = new DatePickerDialog(activity, (datePicker, year, month, day) -> {
                    startDataCal.set(year, month, day);
                    startDataTv.setText(Util.getFormattedDate(activity, Common.toApiDateString(startDataCal.getTime()), "yyyy/MM/dd"));
                    startDataTv.setTag(startDataCal.getTimeInMillis());
                }, startDataCal.get(Calendar.YEAR),
                        startDataCal.get(Calendar.MONTH),
                        startDataCal.get(Calendar.DAY_OF_MONTH));

                startDataPickerDialog.show();

                break;
            case R.id.endData:
                // Same flow again, backed by endDataCal and the end TextView's tag.
                DatePickerDialog endDataPickerDialog = new DatePickerDialog(activity, (datePicker, year, month, day) -> {
                    endDataCal.set(year, month, day);
                    endDataTv.setText(Util.getFormattedDate(activity, Common.toApiDateString(endDataCal.getTime()), "yyyy/MM/dd"));
                    endDataTv.setTag(endDataCal.getTimeInMillis());
                }, endDataCal.get(Calendar.YEAR),
                        endDataCal.get(Calendar.MONTH),
                        endDataCal.get(Calendar.DAY_OF_MONTH));

                endDataPickerDialog.show();

                break;
            case R.id.rightTextView:
            case R.id.saveImageFileBtn:
                // If validation fails, nothing is created. The error markers set by checkInputData
                // stay on the empty fields.
                if (checkInputData()) {
                    // Fills the stored prescriptionItem itself rather than a copy. After a later
                    // return to this screen, checkData therefore compares against the values saved
                    // here.
                    PrescriptionItem prescriptionItemNew = createMedicine(prescriptionItem);
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction fragmentTransaction =
                                fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right);
                        // Adding to the back stack lets back navigation return to this form, with
                        // the reverse slide animations.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.replace(
                                R.id.container,
                                MedicinePreAddFragment.newInstance(this, prescriptionItemNew, false),
                                TAG);
                        fragmentTransaction.commit();
                    }
                }
                break;
        }

        // Uses the looper of the calling thread, which for click callbacks is the main thread, so
        // re-enabling runs on the UI thread.
        final Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);

        v.setOnClickListener(this);
    }

    /**
     * Sets the dialog's earliest selectable date to the given milliseconds, so earlier dates
     * cannot be picked.
     */
    private void setDatePickerDialogRange(final DatePickerDialog datePickerDialog, long calMilliSeconds) {
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(calMilliSeconds);

    }

    /**
     * Copies each non-empty form value onto the given item and returns that same instance. An
     * empty field leaves the item's existing value unchanged. Dates come from the TextView tags as
     * millisecond strings, not from the displayed text.
     */
    private PrescriptionItem createMedicine(final PrescriptionItem prescriptionItem) {
        String prescriptionDrugDate = prescriptionDrugDateTv.getTag() != null ?  prescriptionDrugDateTv.getTag().toString() : null;
        if (!TextUtils.isEmpty(prescriptionDrugDate)) {
            prescriptionItem.setPrescriptionDate(prescriptionDrugDate);
        }
        String hospital = hospitalEt.getText().toString();
        if (!TextUtils.isEmpty(hospital)) {
            prescriptionItem.setHospital(hospital);
        }
        String department = departmentEt.getText().toString();
        if (!TextUtils.isEmpty(department)) {
            prescriptionItem.setDepartment(department);
        }
        String startDate = startDataTv.getTag() != null ?  startDataTv.getTag().toString() : null;
        if (!TextUtils.isEmpty(startDate)) {
            prescriptionItem.setDataTakeStart(startDate);
        }
        String endDate = endDataTv.getTag() != null ?  endDataTv.getTag().toString() : null;
        if (!TextUtils.isEmpty(endDate)) {
            prescriptionItem.setDataTakeEnd(endDate);
        }
        String doctor = doctorEt.getText().toString();
        if (!TextUtils.isEmpty(doctor)) {
            prescriptionItem.setDoctor(doctor);
        }
        String pharmacy = pharmacyEt.getText().toString();
        if (!TextUtils.isEmpty(pharmacy)) {
            prescriptionItem.setPharmacy(pharmacy);
        }
        String pharmacist = pharmacistEt.getText().toString();
        if (!TextUtils.isEmpty(pharmacist)) {
            prescriptionItem.setPharmacist(pharmacist);
        }
        String takeComment = takecommentEd.getText().toString();
        if (!TextUtils.isEmpty(takeComment)) {
            prescriptionItem.setTakecomment(takeComment);
        }

        // Commas are removed before parsing, e.g. "12,300" becomes 12300. The fee is set only when
        // the field has text.
        String medicineFee = medicineFeeEd.getText().toString();
        int medFee = 0;
        if (!TextUtils.isEmpty(medicineFee)) {
            medicineFee = medicineFee.replaceAll(",", "");
            medFee = Integer.parseInt(medicineFee);
            prescriptionItem.setMedicineFee(medFee);
        }
        return prescriptionItem;
    }

    /**
     * Input check
     */
    private boolean checkInputData() {
        // Checks all five required fields without stopping at the first failure, so every empty
        // field shows its error at once. Clearing each error first removes markers from fields
        // that are now filled. The date fields are judged by their displayed text, not by their
        // tags.
        boolean result = true;
        // Prescription date
        if (this.prescriptionDrugDateTv != null) {
            prescriptionDrugDateTv.setError(null);
            if (TextUtils.isEmpty(this.prescriptionDrugDateTv.getText().toString())) {
                prescriptionDrugDateTv.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }
        if (this.hospitalEt != null) {
            hospitalEt.setError(null);
            if (TextUtils.isEmpty(this.hospitalEt.getText().toString())) {
                hospitalEt.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }
        if (this.departmentEt != null) {
            departmentEt.setError(null);
            if (TextUtils.isEmpty(this.departmentEt.getText().toString())) {
                departmentEt.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }
        if (this.startDataTv != null) {
            startDataTv.setError(null);
            if (TextUtils.isEmpty(this.startDataTv.getText().toString())) {
                startDataTv.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }
        if (this.endDataTv != null) {
            endDataTv.setError(null);
            if (TextUtils.isEmpty(this.endDataTv.getText().toString())) {
                endDataTv.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }
        return result;
    }

    public void checkData() {
        // The clone is filled with the current input, and the stored item stays untouched as the
        // baseline. If checkObject reports the two equal, there is nothing to lose, so the screen
        // closes without a prompt.
        PrescriptionItem prescriptionItemNew = createMedicine(prescriptionItem.clone());
        boolean isDataSame = PrescriptionItem.checkObject(prescriptionItem, prescriptionItemNew);
        if(isDataSame){
            appFinish();
        } else {
            showCancelDialog();
        }
    }


    /**
     * Popup to confirm Registration termination
     */
    public void showCancelDialog() {
        // The positive button finishes the whole activity and discards the input. The negative
        // button has no listener, so it only closes the dialog and leaves the form as it was.
        final DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Medicine_EndDrugRegistration));
        dialogData.setMessage(getResources().getString(R.string.Common_NotSavedMassege));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle), (dialog, which) -> activity.finish());
        dialogData.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * Removes this fragment from its manager, then finishes the host activity.
     */
    private void appFinish() {
        getFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
        activity.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the screen stops, so it does not stay open over whatever appears
        // next.
        hideSoftInputFromWindow(activity);
    }
}
