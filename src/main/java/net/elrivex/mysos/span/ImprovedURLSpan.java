/*
 * A clickable URL span that opens its link with an ACTION_VIEW intent only when some installed
 * activity can handle it, and otherwise shows a short toast.
 */
package net.elrivex.mysos.span;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import net.elrivex.mysos.R;

/**
 * <p>onClickメソッドオーバーライド(開けるアプリがない場合はトースト表示)</p>
 */
public class ImprovedURLSpan extends URLSpan {

    public ImprovedURLSpan(Parcel src) {
        super(src);
    }

    public ImprovedURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        final Context context = widget.getContext();
        final Uri uri = Uri.parse(getURL());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no activity matches; that check keeps startActivity
        // from being called with an intent nothing can handle.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, R.string.noApplications, Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(intent);
        }
    }
}
