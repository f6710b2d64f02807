package net.elrivex.mysos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Locale;

import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.util.Util;

/**
 * Adapter class for the received messages (table receivehistory): the date sent, the message, and
 * a mark on the messages not read yet.
 */
public class ReceiveHistoryAdapter extends CursorAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Locale mLocale;

    /**
     * @param locale 日付表示のロケール
     */
    public ReceiveHistoryAdapter(Context context, Cursor cursor, Locale locale) {
        super(context, cursor, 0);
        mLayoutInflater = LayoutInflater.from(context);
        mLocale = locale;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.row_receive_history, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long sendDate = cursor.getLong(cursor.getColumnIndex("messagesenddate"));
        ((TextView) view.findViewById(R.id.receive_history_date)).setText(Util.getFormattedDateYMDEHM(sendDate, mLocale));
        ((TextView) view.findViewById(R.id.receive_history_message)).setText(cursor.getString(cursor.getColumnIndex("message")));
        // Any flag but READED_TEXT is unread: a received message is stored with Long.MAX_VALUE.
        boolean unread = cursor.getLong(cursor.getColumnIndex("alreadyreadflag")) != MySosDb.READED_TEXT;
        view.findViewById(R.id.icon_already_read).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
    }
}
