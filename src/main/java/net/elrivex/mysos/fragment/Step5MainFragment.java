/*
 * Shows step 5's caption on the same img2 picture that step 2 uses. onCreateView wraps the
 * Step5ImgMsg string at width 10, renders it at size 75 and composites it into the picture before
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

public class Step5MainFragment extends Fragment {

    public Step5MainFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newstep5main,container,false);

        ImageView img5main = (ImageView)view.findViewById(R.id.img_main);
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();//dp計算用

        Bitmap mainbmp = BitmapFactory.decodeResource(getResources(), R.drawable.img2);
        ImageBuilder img2 = new ImageBuilder(mainbmp);

        int skin_width = 10;
        String msg5 = TextUtil.insertLineBreak(getString(R.string.Step5ImgMsg), skin_width);
        ImageBuilder img5m = new ImageBuilder(msg5, Util.getColorEx(getContext().getApplicationContext(), R.color.primary_medical_img_text_color), 75, 10,false, dispMetrics.scaledDensity);
        Bitmap msg = img5m.getBitmap();
        // Same box as Step2MainFragment: 0.26 to about 0.556 across and 0.0875 to about 0.345
        // down.
        img2.DrawImageUV(msg, 0.26, 0.0875, 0.55625, 0.34464285714285714);

        Bitmap mbmp = img2.getBitmap();
        img5main.setImageBitmap(mbmp);

        // Only the intermediate bitmaps are recycled; the composed one stays in use by the
        // ImageView.
        msg.recycle();
        mainbmp.recycle();

        return view;
    }

}
