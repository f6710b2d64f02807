package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;

import org.json.JSONObject;

/**
 * Shows one error as a dialog over the screen below and closes when it is confirmed. A call
 * screen that has to end on an error starts it and finishes itself (SkyWayBaseActivity).
 */
public class DialogActivity extends BaseFragmentActivity {

    /**
     * What DIALOG_SEND_DATA holds; the sender puts the ordinal under DIALOG_SEND_SW, so the order
     * must not change.
     */
    public enum DIALOG_SELECT {
        /** An error code such as "ERR00002", or a message. */
        STRING,
        /** A server response whose status carries the error code. */
        JSON_OBJECT,
        /** A network or library error. */
        NET_LIB_ERROR
    }

    private static final String KEY_SEND_SW = "DIALOG_SEND_SW";
    private static final String KEY_SEND_DATA = "DIALOG_SEND_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int select = getIntent().getIntExtra(KEY_SEND_SW, DIALOG_SELECT.STRING.ordinal());
        String data = getIntent().getStringExtra(KEY_SEND_DATA);

        new AlertDialog.Builder(this)
                .setMessage(makeMessage(select, data == null ? "" : data))
                .setPositiveButton(R.string.OK, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    /**
     * A code is shown as its text followed by the code in brackets, as WebAPI shows server
     * errors; a code without text falls back to ERR00001, and a string that is no code is shown
     * as it is.
     */
    private String makeMessage(int select, String data) {
        if (select == DIALOG_SELECT.NET_LIB_ERROR.ordinal()) {
            return getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave);
        }
        String code = data;
        if (select == DIALOG_SELECT.JSON_OBJECT.ordinal()) {
            try {
                code = new JSONObject(data).getJSONObject("status").getString("code");
            } catch (Exception e) {
                code = "";
            }
        } else if (!data.startsWith("ERR")) {
            return data;
        }
        String text = code.isEmpty() ? "" : Common.getString(code, this);
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.ERR00001);
        }
        return code.isEmpty() ? text : text + String.format("[%s]", code);
    }
}
