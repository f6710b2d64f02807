/*
 * Shows step 3's picture with its caption drawn in. onCreateView decodes img3, wraps the
 * Step3ImgMsg string at width 10, renders it at size 75 and composites it into the picture before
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

public class Step3MainFragment extends Fragment {

    public Step3MainFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newstep3main,container,false);

        ImageView img3main = (ImageView)view.findViewById(R.id.img_main);
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();//dp計算用

        Bitmap mainbmp = BitmapFactory.decodeResource(getResources(), R.drawable.img3);
        ImageBuilder img3 = new ImageBuilder(mainbmp);

        int skin_width = 10;
        String msg3 = TextUtil.insertLineBreak(getString(R.string.Step3ImgMsg), skin_width); //最初の10文字で改行する
        ImageBuilder img3m = new ImageBuilder(msg3, Util.getColorEx(getContext().getApplicationContext(), R.color.primary_medical_img_text_color), 75, 10,false, dispMetrics.scaledDensity);
        Bitmap msg = img3m.getBitmap();
        // The caption box is given as fractions of the picture, in its upper right: 0.5625 to
        // 0.9825 across and about 0.032 to 0.368 down.
        img3.DrawImageUV(msg, 0.5625, 0.03214285714285714, 0.9825, 0.3678571428571429);

        Bitmap mbmp = img3.getBitmap();
        img3main.setImageBitmap(mbmp);

        // Only the intermediate bitmaps are recycled; the composed one stays in use by the
        // ImageView.
        msg.recycle();
        mainbmp.recycle();

        return view;
    }

}
