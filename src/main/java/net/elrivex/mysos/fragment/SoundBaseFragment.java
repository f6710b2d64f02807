/*
 * Abstract fragment base that turns a play button into a looping start animation and, once the
 * user confirms, plays a looping sound at full music volume. onCreateView draws text labels onto
 * five animation frames and onto a stop image, then binds them to the button through a
 * selection-state drawable: unselected shows the animation, selected shows the stop image. A click
 * on the idle button only asks the host activity, through SoundBaseFragmentCallback, to confirm,
 * and onPositive then selects the button, saves and maximises the music volume and starts
 * playback. stopSound, reached by a second click or by onPause, releases the player and restores
 * the saved volume. Subclasses supply the layout, and DrawPressureMsg draws step text onto a
 * chosen image.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.ImageBuilder;

public abstract class SoundBaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Values accepted by DrawPressureMsg as pTbl to pick its image and first message.
     */
    public static final int SELECT_STEP8 = 8;
    public static final int SELECT_STEP9 = 9;
    public static final int SELECT_STEP10 = 10;

    /**
     * Font sizes passed to ImageBuilder for the first and second message in DrawPressureMsg.
     */
    public static final int PRESSURE_FONT_SIZE = 75;
    public static final int PRESSURE_FONT_SIZE2 = 60;

    /**
     * Line widths passed to TextUtil.insertLineBreak in DrawPressureMsg; the LATIN pair is used
     * when Common.localeIsLatin is true, the NOT_LATIN pair otherwise.
     */
    public static final int LINE_FEED_LATIN1 = -30;
    public static final int LINE_FEED_LATIN2 = -25;
    public static final int LINE_FEED_NOT_LATIN1 = -17;
    public static final int LINE_FEED_NOT_LATIN2 = -8;

    /**
     * Divisors that place the first message in DrawPressureMsg: each edge is the image size
     * divided by the constant, taken as a fraction of that size, so LEFT1 2.1 puts the left edge
     * at about 0.476 and HEIGHT1 2.5 puts the bottom at 0.4.
     */
    public static final double LEFT1 = 2.1;
    public static final double TOP1 = 8.3;
    public static final double WIDTH1 = 1;
    public static final double HEIGHT1 = 2.5;

    /**
     * Same scheme for the second message: left about 0.588, top about 0.725, right and bottom at
     * 1.
     */
    public static final double LEFT2 = 1.7;
    public static final double TOP2 = 1.38;
    public static final double WIDTH2 = 1;
    public static final double HEIGHT2 = 1;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick calls it to ask for
     * confirmation.
     */
    private SoundBaseFragmentCallback callback;

    public SoundBaseFragment() {
        // -1 marks that no volume has been saved, so stopSound leaves the stream volume alone
        // until onPositive stores one.
        currentVolume = -1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callback; otherwise the failed cast is rethrown
            // with a message naming the activity and the required interface.
            callback = (SoundBaseFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + SoundBaseFragmentCallback.class.getName());
        }
    }


    @Override
    public void onDetach(){
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the subclass and must contain a view with id btn_play_long, which
        // is looked up below.
        View view = inflater.inflate(getLayoutId(), container, false);

        //アニメーション生成
        Resources res = getResources();
        // Frames are keyed by their resource id so each can be fetched again, first for
        // compositing and then for adding to the animation.
        SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>(5);
        bitmaps.put(R.drawable.start_1, BitmapFactory.decodeResource(res, R.drawable.start_1));
        bitmaps.put(R.drawable.start_2, BitmapFactory.decodeResource(res, R.drawable.start_2));
        bitmaps.put(R.drawable.start_3, BitmapFactory.decodeResource(res, R.drawable.start_3));
        bitmaps.put(R.drawable.start_4, BitmapFactory.decodeResource(res, R.drawable.start_4));
        bitmaps.put(R.drawable.start_5, BitmapFactory.decodeResource(res, R.drawable.start_5));

        Bitmap orgbmp = bitmaps.get(R.drawable.start_1);
        // Blank overlay the size of the first frame; the labels are drawn onto it once and then
        // laid over every frame.
        Bitmap onebmp = Bitmap.createBitmap(orgbmp.getWidth(), orgbmp.getHeight(), Bitmap.Config.ARGB_4444);

        //1行目
        ImageBuilder img1 = new ImageBuilder(onebmp, true);
        ImageBuilder img1m = new ImageBuilder(getString(R.string.TapHere),Color.WHITE,88,Color.rgb(56, 121, 186),10, false, 1);
        Bitmap mbmp = img1m.getBitmap();
        // Positions are fractions of the overlay, written over 142 for width and 164 for height;
        // this label spans from 10/142 to the right edge and from 3/164 down to 52/164.
        img1.DrawImageUV(mbmp, 10/142.0, 3/164.0,142/142.0,(3+49)/164.0);
        // Each temporary text bitmap is recycled as soon as it has been drawn, to free its pixel
        // memory.
        mbmp.recycle();

        //2行目
        img1m = new ImageBuilder(TextUtil.insertLineBreak(getString(R.string.CompressionsRhythm), 9),Color.WHITE,88,Color.rgb(56, 121, 186),10, false, 1);
        mbmp = img1m.getBitmap();
        img1.DrawImageUV(mbmp, 26/142.0, 80/164.0, (142-23)/142.0, (80+50)/164.0);
        mbmp.recycle();

        mbmp = img1.getBitmap();
        //START1（押せる状態）
        ImageBuilder img4 = new ImageBuilder(mbmp, true);
        // START is drawn through a separate builder seeded from img1's output rather than through
        // img1 itself, which later takes the STOP label in this same rectangle.
        ImageBuilder img4m = new ImageBuilder(getString(R.string.START),Color.rgb(146, 199, 236),88,Color.rgb(56, 121, 186),10, false, 1);
        Bitmap mmbmp = img4m.getBitmap();
        img4.DrawImageUV(mmbmp, 26 / 142.0, 129 / 164.0, (142 - 23) / 142.0, (129 + 36) / 164.0);
        mmbmp.recycle();
        mbmp = img4.getBitmap();

        //green
        SparseArray<Drawable> drawables = new SparseArray<Drawable>(5);
        // Each frame is copied into a builder, covered with the full-size overlay (0,0 to 1,1) and
        // then recycled, so only the composited drawables are kept and the bitmaps array must not
        // be read after this loop.
        int count = bitmaps.size();
        for (int i = 0; i < count; i++) {
            int id_original = bitmaps.keyAt(i);
            Bitmap bmp_original = bitmaps.get(id_original);
            ImageBuilder greeibg = new ImageBuilder(bmp_original, true);
            greeibg.DrawImageUV(mbmp, 0, 0, 1, 1);
            bmp_original.recycle();
            drawables.put(id_original, new BitmapDrawable(res, greeibg.getBitmap()));
        }
        mbmp.recycle();

        // Frames run 1 to 5 and back to 1 at 100 ms each, nine frames or 900 ms per cycle; because
        // the loop restarts at frame 1, that frame shows for 200 ms at each turn.
        animationDrawable = new AnimationDrawable();
        animationDrawable.addFrame(drawables.get(R.drawable.start_1), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_2), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_3), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_4), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_5), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_4), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_3), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_2), 100);
        animationDrawable.addFrame(drawables.get(R.drawable.start_1), 100);
        animationDrawable.setOneShot(false);

        //STOP（選択状態）
        orgbmp = BitmapFactory.decodeResource(res, R.drawable.stop);

        ImageBuilder img2m = new ImageBuilder("STOP",Color.rgb(255, 179, 179),88,Color.rgb(134, 30, 19),10, false, 1);
        mbmp = img2m.getBitmap();
        img1.DrawImageUV(mbmp, 26 / 142.0, 129 / 164.0, (142 - 23) / 142.0, (129 + 36) / 164.0);
        mbmp.recycle();
        mbmp = img1.getBitmap();

        ImageBuilder img2 = new ImageBuilder(orgbmp, true);
        img2.DrawImageUV(mbmp, 0, 0, 1, 1);
        mbmp.recycle();
        mbmp = img2.getBitmap();

        BitmapDrawable stop = new BitmapDrawable(res, mbmp);
        // Order matters: a StateListDrawable uses the first entry that matches, and the empty
        // state set matches every state, so it has to come after state_selected.
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_selected}, stop);
        sd.addState(new int[]{}, animationDrawable);

        imageButton = (ImageButton) view.findViewById(R.id.btn_play_long);

        // setBackground exists only from API 16; older releases have only setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            imageButton.setBackgroundDrawable(sd); //API 15
        } else {
            imageButton.setBackground(sd); //API 16
        }

        imageButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // audioManager is first set here, so onPositive and the volume restore in stopSound rely
        // on the activity having been created.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Supplies the layout inflated by onCreateView.
     */
    protected abstract int getLayoutId();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play_long) {
            // The selected state doubles as the playing flag: unselected means idle.
            boolean state = !v.isSelected();
            // The button stays unselected here; onPositive selects it once playback has been
            // confirmed.
            if (state) {
                //メトロノームを開始する前に、確認を求める
                callback.onConfirmSound();
            }
            else {
                // Deselecting switches the background back to the animation before the sound
                // stops.
                v.setSelected(state);
                stopSound();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    //起動時にもアニメーションにする
        imageButton.setSelected(false);
        // onPause stops the sound but leaves the selection as it was, so forcing unselected here
        // shows the animation again; any frame callback still queued for the drawable is dropped
        // before start().
        animationDrawable.unscheduleSelf(null);
        animationDrawable.start();
    }
    @Override
    public void onPause() {
        super.onPause();
        //アニメーションを止める
        animationDrawable.stop();
        //音も消す
        stopSound();
    }

    /**
     * Selects the button, swaps the stream volume and starts the looping sound; meant to follow
     * the confirmation that onClick asks for.
     */
    public void onPositive() {
        //ここでメトロノームを開始する
        imageButton.setSelected(true);

        //音量調整
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume before the change is kept so stopSound can put it back; flag 0 changes it
        // without showing the system volume UI.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        AssetFileDescriptor afd = null;
        try {
            Resources resources = getResources();
            // A raw resource sits inside the app package, so the player gets the shared file
            // descriptor together with the resource's start offset and length.
            afd = resources.openRawResourceFd(R.raw.affex_0001_cut);
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            player.setAudioStreamType(AudioManager.STREAM_MUSIC); //ストリーム・ミュージック
            player.setLooping(true);
            // prepare() is synchronous, so start() can follow directly.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On failure the error is only logged; the volume stays raised and the button stays
            // selected until stopSound runs.
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    /**
     * Can run more than once: the player and the saved volume are each cleared after use, so a
     * second call changes nothing.
     */
    private void stopSound() {
        //メトロノームを終了する
        if (player != null) {
            // stop() is called only while playing, while release() frees the player in any state.
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        if (currentVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            currentVolume = -1;
        }
    }

    private AudioManager audioManager;
    private MediaPlayer player;
    private int currentVolume;

    private ImageButton imageButton;
    private AnimationDrawable animationDrawable;

    /**
     * Implemented by the host activity; onConfirmSound is called when the user taps the idle
     * button.
     */
    public interface SoundBaseFragmentCallback {
        void onConfirmSound();
    }

    /**
     * Draws two messages onto an image chosen by pTbl and shows the result in the img_main view
     * inside v. SELECT_STEP8 and any unknown value use img4 with Step4ImgMsg2, SELECT_STEP9 swaps
     * in anime_9, and SELECT_STEP10 uses anime_10 with Step4ImgMsg2c; the second message is always
     * Step4ImgMsg3.
     */
    public void DrawPressureMsg(View v, int pTbl)
    {
        Context ctx = getActivity();
        DisplayMetrics dispMetrics = v.getResources().getDisplayMetrics();

        int imgid = R.drawable.img4;
        int msgid1 = R.string.Step4ImgMsg2;

        int line_feed = LINE_FEED_LATIN1;
        int line_feed2 = LINE_FEED_LATIN2;
        if (!Common.localeIsLatin(ctx)){
            line_feed = LINE_FEED_NOT_LATIN1;
            line_feed2 = LINE_FEED_NOT_LATIN2;
        }

        switch (pTbl) {
            case SoundBaseFragment.SELECT_STEP8:
                break;
            case SoundBaseFragment.SELECT_STEP9:
                imgid = R.drawable.anime_9;
                break;
            case SoundBaseFragment.SELECT_STEP10:
                imgid = R.drawable.anime_10;
                msgid1 = R.string.Step4ImgMsg2c;
                break;
            default:
                break;
        }

        ImageView img4main = (ImageView)v.findViewById(R.id.img_main);

        // This first decode reads only the image's unscaled size, without allocating pixels.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(v.getResources(), imgid, options);
        int Owidth = options.outWidth;
        int Oheight = options.outHeight;

        Bitmap mainbmp = BitmapFactory.decodeResource(v.getResources(), imgid);
        ImageBuilder img4 = new ImageBuilder(mainbmp);

        String msg4 = TextUtil.insertLineBreak(ctx.getString(msgid1), line_feed);
        ImageBuilder img4m = new ImageBuilder(msg4, Util.getColorEx(ctx, R.color.primary_medical_img_text_color), PRESSURE_FONT_SIZE, 10,false, dispMetrics.scaledDensity);
        Bitmap mbmp = img4m.getBitmap();
        // The measured size cancels out, so each coordinate is the reciprocal of its constant:
        // left 1/2.1 ≈ 0.476, top 1/8.3 ≈ 0.120, right 1, bottom 1/2.5 = 0.4; the double constants
        // keep the division in floating point.
        img4.DrawImageUV(mbmp, Owidth/LEFT1/Owidth, Oheight/TOP1/Oheight, Owidth/WIDTH1/Owidth, Oheight/HEIGHT1/Oheight);

        mbmp.recycle();

        String msg4_2 = TextUtil.insertLineBreak(ctx.getString(R.string.Step4ImgMsg3), line_feed2);
        img4m = new ImageBuilder(msg4_2, Util.getColorEx(ctx, R.color.primary_medical_img_text_color), SoundBaseFragment.PRESSURE_FONT_SIZE2, 10,false, dispMetrics.scaledDensity);
        mbmp = img4m.getBitmap();
        img4.DrawImageUV(mbmp, Owidth/LEFT2/Owidth, Oheight/TOP2/Oheight, Owidth/WIDTH2/Owidth, Oheight/HEIGHT2/Oheight);

        mbmp.recycle();

        mbmp = img4.getBitmap();
        img4main.setImageBitmap(mbmp);
        // Only the decoded source is recycled; the bitmap given to the ImageView is left alone.
        mainbmp.recycle();

    }


}
