package net.elrivex.mysos.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.util.LogEx;

/**
 * Shows a checkup image's address (KEY_SELECT_URI) as a QR code for another device to read, with
 * the clinic (KEY_SELECT_NAME) and the kind of image (KEY_SELECT_MODALITY).
 */
public class QrWriteActivity extends BaseFragmentActivity {

    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_write);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.qr_write_clinic)).setText(getIntent().getStringExtra(ExaminationDicomListActivity.KEY_SELECT_NAME));
        ((TextView) findViewById(R.id.qr_write_modality)).setText(getString(R.string.Kind) + " "
                + getIntent().getStringExtra(ExaminationDicomListActivity.KEY_SELECT_MODALITY));

        String uri = getIntent().getStringExtra(ExaminationDicomListActivity.KEY_SELECT_URI);
        if (uri == null) {
            finish();
            return;
        }
        qrBitmap = makeQrBitmap(uri);
        ((ImageView) findViewById(R.id.qr_write_image)).setImageBitmap(qrBitmap);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.sendTrackingData(this, Constants.TRACKING_NAME.IMAGE_TRANSMISSION_STR);
    }

    /**
     * Encodes the text as QrDispFragment does: UTF-8, high error correction, one pixel per module,
     * then scaled up without smoothing so the modules stay sharp.
     */
    private Bitmap makeQrBitmap(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            ByteMatrix matrix = Encoder.encode(text, ErrorCorrectionLevel.H, hints).getMatrix();
            Bitmap modules = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    modules.setPixel(x, y, matrix.get(x, y) == 1 ? Color.BLACK : Color.WHITE);
                }
            }
            int[] screen = Common.getScreenSize(getApplicationContext());
            int size = Math.min(screen[0], screen[1]);
            Bitmap scaled = Bitmap.createScaledBitmap(modules, size, size, false);
            modules.recycle();
            return scaled;
        } catch (WriterException e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        super.onDestroy();
    }
}
