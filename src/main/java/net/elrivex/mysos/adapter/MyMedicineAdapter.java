/*
 * Shows a list of medicines from a Cursor, with each row showing the "name" column and up to two
 * images whose file paths come from "path1" and "path2". getView handles the rows directly, hiding
 * an image when its file path points to a missing file. Tapping an image passes its path, stored
 * as the view's tag, to the ImageDispCallback set through setCallBack, so setCallBack has to be
 * called before any image can be tapped.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.io.File;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.DelayLoadImageView;

public class MyMedicineAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private ImageDispCallback _imageDispCallback;
    private int size;

    public MyMedicineAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        this.inflater = LayoutInflater.from(context);
        // Images are requested at this one pixel size, read once from the dimension resource.
        size = context.getResources().getDimensionPixelOffset(R.dimen.medicineImageSize);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // getView never calls newView or bindView, so these two hold no logic.
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = null;
        // mDataValid and mCursor are CursorAdapter's own fields, and a missing cursor or a
        // position it cannot reach throws.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.mymedicine_row, parent, false);
        }

        cursor = (Cursor)getItem(position);

        TextView medicineTextView = (TextView)convertView.findViewById(R.id.medicineTextView);
        medicineTextView.setText(cursor.getString(cursor.getColumnIndex("name")));

        DelayLoadImageView medicine1ImageView = (DelayLoadImageView)convertView.findViewById(R.id.medicine1ImageView);
        String path1 = cursor.getString(cursor.getColumnIndex("path1"));
        // The view is made visible first so that a reused row hidden for an earlier missing file
        // shows again.
        medicine1ImageView.setVisibility(View.VISIBLE);
        // A path to a file that is gone is hidden and replaced by null, so that null is both the
        // image and the tag passed on a tap.
        if ((path1 != null) && (!new File(path1).exists())) {
            medicine1ImageView.setVisibility(View.INVISIBLE);
            path1 = null;
        }
        medicine1ImageView.setImage(path1, size);
        // The tag carries the path to the click handler, so one listener shape serves both images.
        medicine1ImageView.setTag(path1);
        medicine1ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.delayAlfaBack((DelayLoadImageView) v);
                final String tag = (String) v.getTag();
                _imageDispCallback.adapterImageOpen(tag);
            }
        });

        DelayLoadImageView medicine2ImageView = (DelayLoadImageView)convertView.findViewById(R.id.medicine2ImageView);
        String path2 = cursor.getString(cursor.getColumnIndex("path2"));
        medicine2ImageView.setVisibility(View.VISIBLE);
        // Same check as the first image: a missing file hides the view and nulls the path.
        if ((path2 != null) && (!new File(path2).exists())) {
            medicine2ImageView.setVisibility(View.INVISIBLE);
            path2 = null;
        }
        medicine2ImageView.setImage(path2, size);
        medicine2ImageView.setTag(path2);
        medicine2ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.delayAlfaBack((DelayLoadImageView) v);
                final String tag = (String) v.getTag();
                _imageDispCallback.adapterImageOpen(tag);
            }
        });

        return convertView;
    }

    public void setCallBack(ImageDispCallback callback) {
        _imageDispCallback = callback;
    }

    public interface ImageDispCallback {
        void adapterImageOpen(String path);
    }
}
