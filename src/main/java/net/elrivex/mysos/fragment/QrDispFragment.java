/*
 * Hosts either a QR camera reader or a QR image display, chosen by the IS_QR_READ flag from the
 * activity's intent or, if absent there, from the fragment arguments. In read mode, each decoded
 * code pauses the camera and is passed to the captureDataProc callback. An accepted code shows a
 * progress overlay when online, while a rejected one shows a confirm dialog whose OK or cancel
 * resumes scanning. In display mode, qrDisp encodes text at high error correction into a square
 * bitmap sized to the shorter screen side. The most recently created instance is kept in the
 * static field me, which serves as dialog target and route to the activity and is cleared in
 * onDestroy.
 */
package net.elrivex.mysos.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.JoinQrActivity;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.ProgressDialogFragment;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

/**
 * QRフラグメント
 */
public class QrDispFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmDialogFragmentCallback {
  // QRコード読み取り／表示の切り替え（true:QRコード読み取り、false:QRコード表示）
  public static final String IS_QR_READ = "IS_QR_READ";

  // QR読み取り確認ダイアログの識別子
  private static final String KEY_JOIN_QR_READ = "KEY_JOIN_QR_READ";

  public static final String TAB_ID = "QR_TAB_ID";

  public static final String KEY_JOIN_QR_DATA_CONSENT = "KEY_JOIN_QR_DATA_CONSENT";

  /**
   * Set in onCreateView and cleared in onDestroy; getFragment returns it.
   */
  public static QrDispFragment me = null;

  // QRコード読み取り＆表示
  CompoundBarcodeView mQrCameraView;
  View rootView = null;
  RelativeLayout nowLayout = null;
  RelativeLayout readLayout = null;
  RelativeLayout writeLayout = null;
  boolean isBarcodeResult = false;
  View teamIdLayout = null;
  TextView teamIdLink = null;
  ImageView mQrDispView = null;

  /**
   * True selects reader mode; only then is mQrCameraView assigned, so onPause and onResume touch
   * the camera only when this is true.
   */
  boolean qrReadWriteSw = false;
  /**
   * Decoded results are ignored while this is false.
   */
  boolean qrReadSw = true;

  // 連結登録画面から呼ばれたのか、連係登録画面から呼ばれたのか
  enum PARENT_FLG {
    CLINIC_REGIST,
    JOIN_COOP,
  }

  /**
   * JOIN_COOP when hosted by JoinQrActivity, otherwise CLINIC_REGIST.
   */
  PARENT_FLG parentSw = null;

  // QR表示
  Bitmap qrBmp = null;
  TextView tv = null;
  String dateStr = "";
  String messageStr = "";
  String htmlStr = "";

  // 処理中表示
  private View darkScreen = null;
  ProgressDialogFragment progress = null;

  /**
   * 読み取ったQRコードのロジック
   */
  public captureDataProc mCaptureDataProc = null;

  public interface captureDataProc {
    /**
     * Returns true when the decoded text was accepted; false leads to the retry dialog.
     */
    boolean qrAnserProc(String s);
  }

  /**
   * @param inflater           レイアウトのインフレーターのインスタンス
   * @param container          親のViewGroup
   * @param savedInstanceState Bundle
   * @return 設定されたレイアウトのView
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // レイアウトの生成
    rootView = inflater.inflate(R.layout.fragment_join_qr, container, false);
    me = this;

    // 呼元が判断できるようにフラグを設定
    parentSw = PARENT_FLG.CLINIC_REGIST;
    if (getActivity() instanceof JoinQrActivity)
      parentSw = PARENT_FLG.JOIN_COOP;

    // 設定値の取得
    Intent intent = getActivity().getIntent();
    qrReadWriteSw = false;
    if (intent.hasExtra(IS_QR_READ)) {
      // The intent extra takes priority over the arguments; a missing key in either source gives
      // false.
      qrReadWriteSw = intent.getBooleanExtra(IS_QR_READ, false);
    } else {
      Bundle arg = this.getArguments();
      if (null != arg)
        qrReadWriteSw = arg.getBoolean(IS_QR_READ);
    }

    // 画面上のオブジェクトを取得
    readLayout = (RelativeLayout) rootView.findViewById(R.id.qrReaderLayout);
    writeLayout = (RelativeLayout) rootView.findViewById(R.id.qrWriterLayout);

    // 処理中の表示
    darkScreen = rootView.findViewById(R.id.darkscreen);

    // 画面の切り替え（イメージ読込／表示）
    if (qrReadWriteSw) {
      // QRコード読み取りイメージ
      nowLayout = (RelativeLayout) rootView.findViewById(R.id.qrReaderLayout);

      // The camera is set up only in read mode, so in display mode mQrCameraView stays null.
      qrRead(rootView);

      readLayout.setVisibility(View.VISIBLE);
      writeLayout.setVisibility(View.GONE);
    } else {
      // QRコードを表示
      nowLayout = (RelativeLayout) rootView.findViewById(R.id.qrWriterLayout);

      readLayout.setVisibility(View.GONE);
      writeLayout.setVisibility(View.VISIBLE);
    }

    return rootView;
  }

  public static QrDispFragment getFragment() {
    return me;
  }

  /**
   * QRコード読み取り
   *
   * @param view ビュー
   */
  void qrRead(View view) {
    mQrCameraView = (CompoundBarcodeView) view.findViewById(R.id.qrReadView);
    // Replaces the scanner's default status text with a blank.
    mQrCameraView.setStatusText("　");

    isBarcodeResult = false;

    // QRコード
    mQrCameraView.decodeContinuous(new BarcodeCallback() {
      @Override
      public void barcodeResult(BarcodeResult result) {
        if (!qrReadSw)
          return;

        // カメラを一時停止
        mQrCameraView.pause();

        isBarcodeResult = true;
        if (null != mCaptureDataProc &&
          mCaptureDataProc.qrAnserProc(result.getText())) {
          // An accepted code shows progress only when online; otherwise nothing is shown and the
          // camera stays paused.
          if (Util.isConnected(getContext()))
            showProgress();
        } else {
          // 読み取り失敗時の確認ダイアログを表示する
          Bundle arg = new Bundle();
          arg.putBoolean(KEY_JOIN_QR_READ, true);
          ConfirmDialogFragment dlg =
            ConfirmDialogFragment.getInstance(getString(R.string.ImageReceiveMessage002), R.string.ResultsImageDeleteConfirmOk, -1, 0, arg);
          dlg.setCancelableForce(true);
          // Targeting the current instance routes the dialog's buttons back to onPositive,
          // onNegative and onCancel.
          dlg.setTargetFragment(me, 0);
          showDialogFragment(dlg, KEY_JOIN_QR_READ);
        }
      }

      @Override
      public void possibleResultPoints(List<ResultPoint> resultPoints) {
      }
    });
  }

  /**
   * QRコード表示
   *
   * @param view ビュー
   * @param data パラメータ
   */
  void qrWrite(View view, String data) {
    mQrDispView = (ImageView) view.findViewById(R.id.qrWriteView);

    Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
    // 文字コード
    hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

    try {
      // QR生成
      ByteMatrix bm = Encoder.encode(data, ErrorCorrectionLevel.H, hintMap).getMatrix();

      // QRをBitmapに加工する
      Bitmap bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
      // Each matrix module becomes one pixel: black for value 1, white otherwise.
      for (int y = 0; y < bm.getHeight(); y++) {
        for (int x = 0; x < bm.getWidth(); x++) {
          if (bm.get(x, y) == 1) {
            // 黒
            bmp.setPixel(x, y, Color.BLACK);
          } else {
            // 白
            bmp.setPixel(x, y, Color.WHITE);
          }
        }
      }

      int[] soz = Common.getScreenSize(getContext().getApplicationContext());
      int wh = -1;
      // The side is the smaller of the two values from Common.getScreenSize, e.g. 1080 and 1920
      // give a 1080×1080 image; scaling without filtering keeps module edges sharp.
      if (soz[0] <= soz[1])
        wh = soz[0];
      else
        wh = soz[1];

      // Bitmap解放
      qrBmpClear();
      // Bitmap作成
      qrBmp = Bitmap.createScaledBitmap(bmp, wh, wh, false);
      // QR作成完了の為作成時Bitmap解放
      bmp.recycle();

      mQrDispView.setImageBitmap(qrBmp);
    } catch (WriterException e) {
      e.printStackTrace();
    }
  }

  void qrBmpClear() {
    // Can be called repeatedly: it skips an already recycled bitmap and always nulls the field.
    if (null != qrBmp) {
      if (!qrBmp.isRecycled())
        qrBmp.recycle();
      qrBmp = null;
    }
  }

  /**
   * QRコード表示
   *
   * @param data 表示パラメータ
   */
  public void qrDisp(String data) {
    // Needs onCreateView to have run, because rootView supplies the image view.
    qrWrite(rootView, data);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (qrReadWriteSw) {
      mQrCameraView.pause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!qrReadWriteSw) {
      // 白背景。
      int colorPurple = Color.argb(255, 0xFF, 0xFF, 0xFF);
      rootView.setBackgroundColor(colorPurple);
    } else {
      mQrCameraView.resume();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // If the host activity implements captureDataProc it becomes the handler; setCaptureDataProc
    // can replace it later.
    if (context instanceof captureDataProc)
      mCaptureDataProc = (captureDataProc) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  public CompoundBarcodeView getMQrCameraView() {
    return mQrCameraView;
  }

  // 処理中表示（ダークスクリーンとプログレス）
  private void showProgress() {
    // Returns if a progress dialog is already showing or the layout has no overlay view.
    if (null != progress)
      return;

    if (null == darkScreen)
      return;

    darkScreen.setVisibility(View.VISIBLE);

    progress = new ProgressDialogFragment();

    // The activity is reached through the static instance and must be a BaseFragmentActivity for
    // the cast to succeed.
    BaseFragmentActivity activity = (BaseFragmentActivity) getFragment().getActivity();
    if (null != activity)
      activity.showDialogFragment(progress, "");
  }

  public void hideProgress() {
    if (null == darkScreen)
      return;

    darkScreen.setVisibility(View.GONE);

    if (null != progress) {
      try {
        progress.dismiss();
      } catch (Exception e) {
        LogEx.d(getClass().getSimpleName(), "progress.dismiss() err");
      }
    }

    progress = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Frees the displayed bitmap and drops the static reference to this instance.
    qrBmpClear();
    me = null;
  }

  @Override
  public void onPositive(Bundle arg) {
    // Confirming the read-failure dialog resumes scanning; onNegative leaves the camera paused.
    mQrCameraView.resume();
  }

  @Override
  public void onNegative(Bundle arg) {
  }

  @Override
  public void onCancel(Bundle arg) {
    mQrCameraView.resume();
  }

  /**
   * @param obj 読み取ったQRコードの処理
   */
  public void setCaptureDataProc(captureDataProc obj) {
    // A null argument fails the instanceof check, so the current handler is kept.
    if (obj instanceof captureDataProc)
      mCaptureDataProc = obj;
  }
}
