/*
 * Reads the contact's name, id, relation, auto-SMS flag, tenant flag, phones and mail addresses
 * from MyContactActivity's intent extras. The editable relation and auto-SMS flag live in fields
 * that are saved across recreation. A row is built at runtime for each phone and address: a phone
 * row opens an action dialog whose callbacks call, dial or start the SMS dialog, and a mail row
 * opens a mail app. Edit's dialog leads to the phone book editor or to a removal confirmation. On
 * back, the fields are compared with the original extras to choose the result.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.MyContactEditActionDialogFragment;
import net.elrivex.mysos.dialog.MyContactRelationDialogFragment;
import net.elrivex.mysos.dialog.MyContactSmsDialogFragment;
import net.elrivex.mysos.dialog.MyContactTelActionDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.util.PreferenceUtil;

/**
 * One emergency contact of MyContactActivity: its name, relation, whether an SOS sends it an
 * SMS automatically, and its phone numbers and mail addresses. A number can be called or sent an
 * SMS with the current location, an address mailed. The relation and the automatic SMS are
 * changed here and go back with RET_UPDATE; Edit opens the contact in the phone book or takes it
 * off the list (RET_DELETE). The tenant's contact is not in the phone book and has no Edit.
 */
public class MyContastTelEmailActivity extends BaseFragmentActivity implements
        MyContactRelationDialogFragment.MyContactRelationDialogFragmentCallback,
        MyContactTelActionDialogFragment.MyContactTelActionDialogFragmentCallback,
        MyContactSmsDialogFragment.MyContactSmsDialogFragmentCallback,
        MyContactEditActionDialogFragment.MyContactEditActionDialogFragmentCallback {

    /** Result: the relation or the automatic SMS changed. */
    public static final int RET_UPDATE = Activity.RESULT_FIRST_USER + 1;
    /** Result: the contact is taken off the emergency contacts. */
    public static final int RET_DELETE = Activity.RESULT_FIRST_USER + 2;

    /**
     * Fragment tags passed to showDialogFragment, one per dialog kind.
     */
    private static final String TAG_RELATION = "TAG_RELATION";
    private static final String TAG_TEL_ACTION = "TAG_TEL_ACTION";
    private static final String TAG_SMS = "TAG_SMS";
    private static final String TAG_EDIT_ACTION = "TAG_EDIT_ACTION";
    /**
     * Bundle keys under which the edited values survive recreation.
     */
    private static final String KEY_RELATION = "KEY_RELATION";
    private static final String KEY_AUTO_SMS = "KEY_AUTO_SMS";

    /**
     * Current relation id; it starts from the intent extra and is compared with that extra again
     * on back.
     */
    private String relationId;
    private boolean autoSms;
    private TextView relationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contact_tel_email);
        Intent intent = getIntent();

        relationId = intent.getStringExtra(MyContactActivity.SEND_ZOKUGARA);
        autoSms = intent.getBooleanExtra(MyContactActivity.SEND_AUTO_SMS, false);
        // Saved values override the extras, so edits made before recreation are kept, while the
        // intent itself still holds the originals that onBackPressed compares against.
        if (savedInstanceState != null) {
            relationId = savedInstanceState.getString(KEY_RELATION);
            autoSms = savedInstanceState.getBoolean(KEY_AUTO_SMS);
        }

        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra(MyContactActivity.SEND_NAME));
        // The header arrow goes through onBackPressed so that it chooses the same result as the
        // system back key.
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        // Defaults to 0 when the extra is absent.
        long contactId = intent.getLongExtra(MyContactActivity.SEND_CONTACT_ID, 0);
        View edit = findViewById(R.id.rightTextView);
        // A tenant contact gets no Edit action, since it is not in the phone book.
        edit.setVisibility(intent.getBooleanExtra(MyContactActivity.SEND_TENANT_FLAG, false) ? View.GONE : View.VISIBLE);
        edit.setOnClickListener(v -> showDialogFragment(MyContactEditActionDialogFragment.getInstande(contactId), TAG_EDIT_ACTION));

        // Must be found before the row loops below, because addRow copies its padding.
        relationText = findViewById(R.id.contact_relation);
        showRelation();
        // A chosen relation comes back through onReletionClick, which stores it and redraws the
        // row.
        findViewById(R.id.contact_relation_row).setOnClickListener(v ->
                showDialogFragment(MyContactRelationDialogFragment.getInstance(null), TAG_RELATION));

        Switch autoSmsSwitch = findViewById(R.id.contact_auto_sms);
        autoSmsSwitch.setChecked(autoSms);
        // The listener is attached after setChecked, so the initial state sends no tracking event;
        // each toggle only updates the field, which is returned on back.
        autoSmsSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            autoSms = isChecked;
            Common.sendTrackingEvent(this, Constants.TRACKING_NAME.MY_CONTACT_CAT_STR, "", Constants.TRACKING_NAME.MY_CONTACT_AUTO_SMS_LAB_STR);
        });

        LinearLayout phones = findViewById(R.id.contact_phones);
        String[] phoneList = intent.getStringArrayExtra(MyContactActivity.SEND_TEL_LIST);
        // A missing list is treated as empty, so no rows are added.
        for (String phone : phoneList == null ? new String[0] : phoneList) {
            addRow(phones, phone, v -> showDialogFragment(MyContactTelActionDialogFragment.getInstance(phone), TAG_TEL_ACTION));
        }
        LinearLayout mails = findViewById(R.id.contact_emails);
        String[] mailList = intent.getStringArrayExtra(MyContactActivity.SEND_EMAIL_LIST);
        for (String mail : mailList == null ? new String[0] : mailList) {
            // Each lambda captures its own address, which builds a mailto URI for that row.
            addRow(mails, mail, v -> openExternal(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null))));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two editable values are saved; everything else is reread from the intent.
        outState.putString(KEY_RELATION, relationId);
        outState.putBoolean(KEY_AUTO_SMS, autoSms);
    }

    /**
     * Rows copy the relation row's vertical padding so that all the rows line up.
     */
    private void addRow(LinearLayout parent, String text, View.OnClickListener listener) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(18);
        row.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        row.setPadding(0, relationText.getPaddingTop(), 0, relationText.getPaddingBottom());
        row.setOnClickListener(listener);
        parent.addView(row);
    }

    /**
     * The text comes from the relation dialog's static lookup of the current id.
     */
    private void showRelation() {
        relationText.setText(MyContactRelationDialogFragment.getZokugaraStr(this, relationId));
    }

    @Override
    public void onReletionClick(String zokugara, Bundle args) {
        // No result is set yet; the change is compared and returned only on back.
        relationId = zokugara;
        showRelation();
    }

    @Override
    public void onCallClick(String phoneNumber) {
        Common.sendTrackingEvent(this, Constants.TRACKING_NAME.MY_CONTACT_CAT_STR, "", Constants.TRACKING_NAME.MY_CONTACT_TEL_LAB_STR);
        // Without the call permission the dialer opens with the number instead.
        boolean canCall = checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        // The number is appended to the tel scheme prefix to form the URI.
        openExternal(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(Constants.SCHEME_TEL + phoneNumber)));
    }

    @Override
    public void onSmsClick(String phoneNumber) {
        Common.sendTrackingEvent(this, Constants.TRACKING_NAME.MY_CONTACT_CAT_STR, "", Constants.TRACKING_NAME.MY_CONTACT_SMS_LAB_STR);
        // The dialog finds the current location and sends it by SMS.
        showDialogFragment(MyContactSmsDialogFragment.getInstance(phoneNumber), TAG_SMS);
    }

    @Override
    public void onSmsLocationFail(String phoneNumber) {
        // Only a toast is shown; the screen and its edited values stay as they were.
        Toast.makeText(this, R.string.GetNG, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEditContact(long contactID) {
        // Opens the system contact editor for this id via the Contacts content URI.
        openExternal(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID)));
    }

    @Override
    public void onDeleteContact(long contactID) {
        // Removal is confirmed first; RET_DELETE carries no extras, and the removal itself is left
        // to the caller.
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.act_contact_delete_confirm));
        dialogData.setPositiveLabel(getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> {
            setResult(RET_DELETE, new Intent());
            finish();
        });
        dialogData.setNegativeLabel(getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    private void openExternal(Intent intent) {
        try {
            // Returning from the other app does not ask for the passcode.
            PreferenceUtil.setOpeningExternalAppFlag(this, true);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent nothing was left, so the flag is cleared again.
            PreferenceUtil.setOpeningExternalAppFlag(this, false);
            Toast.makeText(this, R.string.noApplications, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes go back to the list, which stores them; without changes nothing is returned.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // A null-aware comparison: a change is when exactly one side is null, or both are set and
        // differ. For example, extra "2" and current "2" gives unchanged, while extra null and
        // current "1" gives changed.
        boolean relationChanged = relationId == null ? intent.getStringExtra(MyContactActivity.SEND_ZOKUGARA) != null
                : !relationId.equals(intent.getStringExtra(MyContactActivity.SEND_ZOKUGARA));
        // A change to either value returns both, so the caller always gets the full current state.
        if (relationChanged || autoSms != intent.getBooleanExtra(MyContactActivity.SEND_AUTO_SMS, false)) {
            Intent data = new Intent();
            data.putExtra(MyContactActivity.SEND_ZOKUGARA, relationId);
            data.putExtra(MyContactActivity.SEND_AUTO_SMS, autoSms);
            setResult(RET_UPDATE, data);
        } else {
            // Nothing changed, so the result is RESULT_CANCELED with no data.
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
