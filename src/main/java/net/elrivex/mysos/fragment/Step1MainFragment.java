/*
 * Shows step 1's picture with its caption drawn in. onCreateView decodes img1, wraps the
 * Step1ImgMsg string, renders it as a text bitmap and composites it into the picture before
 * setting the result on the img_main view, so the picture is rebuilt each time the view is
 * created.
 */
package net.elrivex.mysos.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.ImageBuilder;

public class Step1MainFragment extends Fragment {

    public Step1MainFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newstep1main,container,false);

        ImageView img1main = (ImageView)view.findViewById(R.id.img_main);
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();//dp計算用

        Bitmap mainbmp = BitmapFactory.decodeResource(getResources(), R.drawable.img1);
        ImageBuilder img1 = new ImageBuilder(mainbmp);

        // A width of 8 is narrower than the 10 used by the other step screens, and the caption is
        // rendered at 88 rather than 75.
        int skin_width = 8;
        String msg1 = TextUtil.insertLineBreak(getString(R.string.Step1ImgMsg), skin_width); //指定文字数で改行する
        ImageBuilder img1m = new ImageBuilder(msg1, Util.getColorEx(getContext().getApplicationContext(), R.color.primary_medical_img_text_color), 88, 10,false, dispMetrics.scaledDensity);
        Bitmap msg = img1m.getBitmap();
        // The caption box is given as fractions of the picture: about 2% to 44% across and 3% to
        // 55% down.
        img1.DrawImageUV(msg, 0.02125, 0.03214285714285714, 0.44, 0.5482142857142858);

        Bitmap mbmp = img1.getBitmap();
        img1main.setImageBitmap(mbmp);

        // Only the intermediate bitmaps are recycled; the composed one stays in use by the
        // ImageView.
        msg.recycle();
        mainbmp.recycle();

        return view;
    }

}
