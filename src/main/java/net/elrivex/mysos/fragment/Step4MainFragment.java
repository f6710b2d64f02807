/*
 * Shows step 4's picture with its caption drawn in. onCreateView decodes img4d, wraps the
 * Step4ImgMsg1 string at width 10, renders it at size 75 and composites it into the picture before
 * setting the result on the img_main view.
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

public class Step4MainFragment extends Fragment {

    public Step4MainFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newstep4main,container,false);

        ImageView img4main = (ImageView)view.findViewById(R.id.img_main);
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();//dp計算用

        Bitmap mainbmp = BitmapFactory.decodeResource(getResources(), R.drawable.img4d);
        ImageBuilder img4 = new ImageBuilder(mainbmp);

        int skin_width = 10;
        String msg4_1 = TextUtil.insertLineBreak(getString(R.string.Step4ImgMsg1), skin_width); //最初の10文字で改行する
        ImageBuilder img4m_1 = new ImageBuilder(msg4_1, Util.getColorEx(getContext().getApplicationContext(), R.color.primary_medical_img_text_color), 75, 10,false, dispMetrics.scaledDensity);
        Bitmap msg_1 = img4m_1.getBitmap();
        // The caption box is given as fractions of the picture: about 0.494 to 0.978 across and
        // about 0.032 to 0.361 down.
        img4.DrawImageUV(msg_1, 0.49375, 0.03214285714285714, 0.9775, 0.3607142857142857);

        Bitmap mbmp = img4.getBitmap();
        img4main.setImageBitmap(mbmp);

        // Only the intermediate bitmaps are recycled; the composed one stays in use by the
        // ImageView.
        msg_1.recycle();
        mainbmp.recycle();


        return view;
    }

}
