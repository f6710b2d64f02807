/*
 * Manages the app's image and PDF files and migrates medicine images out of the database. The
 * create methods Base64-decode and decrypt data through Util, then write it under the app's
 * external Pictures/mysos folder. createImage re-encodes it through saveBitmap and
 * createImageFile, while createFile and createPdfFile copy the raw bytes. updateImagePath relies
 * on createFile to move each medicine's stored image into a file and replace the stored data with
 * the encrypted file path. The rest are delete helpers, a byte-to-megabyte formatter and a GZIP
 * file compressor.
 */
package net.elrivex.mysos.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.MedicineDto;

public class FileUtil {
    // フォルダ名定義
    public static final String FOLDER_NAME = "mysos";

    // ファイルサイズ定義
    private static final String W_FILE_SIZE_1 = "0.0";
    /**
     * These are prefixes, each checked against the result of the rounding before it in convFileSize.
     */
    private static final String W_FILE_SIZE_2 = "0.00";
    private static final String W_FILE_SIZE_3 = "0.000";

    /**
     * ContentResolverのファイル削除
     *
     * @param context
     * @param imageUri
     * @return void
     */
    public static void deleteContentResolverFile(Context context, Uri imageUri) {
        // The count of deleted rows is ignored. A file URI, which the camera is given below
        // Android 7, has no provider and is deleted as a file.
        if (imageUri != null) {
            if ("file".equals(imageUri.getScheme())) {
                new File(imageUri.getPath()).delete();
            } else {
                context.getContentResolver().delete(imageUri, null, null);
            }
        }
    }

    /**
     * DocumentsContractファイル削除
     *
     * @return void
     */
    public static void deleteDocumentsContractFile(Uri imageUri) {
        if (imageUri != null) {
            // The URI's path is taken as a file path; nothing happens if that file does not exist,
            // and the delete result is ignored.
            File Imagepath = new File(imageUri.getPath());
            if(Imagepath.exists()){
                Imagepath.delete();
            }
        }
    }

    /**
     * ファイル削除
     *
     * @return void
     */
    public static void deleteFile(List<File> deleteFiles) {
        // A null or empty list is ignored, and each file's delete result is dropped.
        if(deleteFiles != null && deleteFiles.size() > 0){
            for(File deleteFile : deleteFiles){
                deleteFile.delete();
            }
        }
    }

    /**
     * 画像ファイル生成
     *  Base64変換した画像データからBitmap→File変換。
     *
     * @param context
     * @param imageData Base64でエンコードした画像データ
     * @param fileName ファイル名
     * @return 生成したファイル
     */
    public static File createImage(Context context, String imageData, String fileName) {
        // Base64-decodes the data, passes it through Util.decryptToByte, decodes the result as a
        // bitmap and re-saves it as a quality-90 JPEG. Returns null when any of these steps yields
        // null.
        byte[] decodeImageData = Util.decodeBse64(imageData);
        if(decodeImageData != null){
            byte[] imageDecryptData = Util.decryptToByte("YOUR_ENCRYPTION_KEY", decodeImageData);
            if(imageDecryptData != null){
                Bitmap bitmap = BitmapUtil.getImage(imageDecryptData);
                if(bitmap == null){
                    return null;
                }

                // saveBitmap returns a file URI, so getPath below gives the real path of the saved
                // JPEG.
                Uri fileUri = FileUtil.saveBitmap(context, bitmap, fileName);
                if (fileUri == null) {
                    return null;
                }
                File createFile = new File(fileUri.getPath());
                return createFile;
            }
        }
        return null;
    }

    /**
     * ビットマップ保存
     *
     * @param context
     * @param src     ビットマップ
     * @param fileName  ファイル名称
     * @return uri    uri
     */
    public static Uri saveBitmap(Context context, Bitmap src, String fileName) {
        // ファイル生成
        File file = createImageFile(context, fileName);

        // ファイルURI取得（Android7.0以上の場合はFileProviderのURIを使用する）
        Uri fileUri = null;
        // From API 24 the file is written through a FileProvider content URI. getUriForFile throws
        // IllegalArgumentException if that authority's configured paths do not cover
        // Pictures/mysos.
        if (Build.VERSION.SDK_INT >= 24) {
            fileUri = FileProvider.getUriForFile(context, "net.elrivex.mysos.forme.provider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        // URIがとれていない場合はnullを返す
        if (fileUri == null) {
            return null;
        }

        // 出力ストリーム生成
        OutputStream out = null;
        try {
            out = context.getContentResolver().openOutputStream(fileUri);
            if (out != null) {
                src.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

        } catch (FileNotFoundException e) {
            // Only a failure to open the output returns null; a null stream writes nothing but
            // still falls through to return a URI.
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable t) {
            }
        }

        // A file URI is returned even when the bytes went through the FileProvider URI, so callers
        // can turn it into a File.
        return Uri.fromFile(file);
    }


    /**
     * 【箱】画像ファイル生成
     *
     * @param context
     * @param fileName ファイル名
     * @return 生成したファイル
     */
    private static File createImageFile(Context context, String fileName) {
        File file;
        // From API 24 the file is Pictures/mysos/<fileName>.jpg in app-specific external storage,
        // and the folder is created on first use.
        if (Build.VERSION.SDK_INT >= 24) {
            File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File outDir = new File(path, FOLDER_NAME);
            if (!outDir.exists()) {
                // フォルダが存在しない場合は新規フォルダを作成
                outDir.mkdirs();
            }
            File filePath = new File(outDir.getPath(), fileName + ".jpg");
            file = filePath;
        } else {
            file = Common.getOutputFileName(context, fileName + ".jpg");
        }

        return file;
    }


    /**
     * 単位変換
     *
     * @param fileSize ファイルサイズ(byte)
     * @return 変換後のファイルサイズ
     */
    public static String convFileSize(String fileSize) {
        // ファイルサイズ
        String calcFileSize = W_FILE_SIZE_1;

        try {
            // Null or empty input gives "0", and unparseable input reaches the catch and also
            // gives "0".
            if(TextUtils.isEmpty(fileSize)){
                return "0";
            }

            // byteからkbyte→Mbyteに変換
            Double tempFileSize = Double.valueOf(fileSize);
            // Divides by 1024 twice to convert bytes to megabytes, so 1048576 bytes gives 1.0.
            tempFileSize = (tempFileSize / 1024) / 1024;

            BigDecimal bigDecimal = new BigDecimal(tempFileSize);
            // The precision widens only while the previous rounding shows leading zeros. 1024
            // bytes is 0.0009765625 MB, which rounds to "0.0", then "0.00", then "0.001", where it
            // stops. 52428 bytes rounds to "0.0", then "0.05", which does not start with "0.00".
            // Zero bytes runs through all steps and ends as "0.0000".
            calcFileSize = bigDecimal.setScale(1, RoundingMode.HALF_UP).toString();
            if (calcFileSize.startsWith(W_FILE_SIZE_1)) {
                calcFileSize = bigDecimal.setScale(2, RoundingMode.HALF_UP).toString();
            }
            if (calcFileSize.startsWith(W_FILE_SIZE_2)) {
                calcFileSize = bigDecimal.setScale(3, RoundingMode.HALF_UP).toString();
            }
            if (calcFileSize.startsWith(W_FILE_SIZE_3)) {
                calcFileSize = bigDecimal.setScale(4, RoundingMode.HALF_UP).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            calcFileSize = "0";
        }

        return calcFileSize;
    }

    /**
     * Chunk size for each read and write in compress.
     */
    private final static int GZIP_BUFFER_SIZE = 1024;

    /**
     * GZIP圧縮①
     * @param fpath
     * @param name
     */
    public void compress(String fpath,String name) {
        // 圧縮元ファイルを読み込む
        // Writes the GZIP form of the file at fpath to the file named name. Closing out writes
        // the GZIP trailer.
        try (InputStream in = new FileInputStream(fpath);
             GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(name))) {
            byte[] buf = new byte[GZIP_BUFFER_SIZE];
            int size = 0;
            while ((size = in.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 画像ファイル生成
     *  Base64変換したデータからByteStream→File変換
     *
     * @param context
     * @param fileName ファイル名
     * @param pdfData Base64でエンコーディングしたデータ
     * @return 生成したファイル
     */
    public static File createFile(Context context, String fileName, String pdfData) {
        try {
            // byte配列にデコード
            byte[] imageData = Util.decodeBse64(pdfData);
            if(imageData == null){
                return null;
            }

            // データをデコード
            byte[] decryptData = Util.decryptToByte("YOUR_ENCRYPTION_KEY", imageData);
            if(decryptData == null){
                return null;
            }


            // The decrypted bytes are written as they are, without re-encoding as createImage
            // does, and the name gets ".jpg" whatever the content is.
            InputStream inStream = (InputStream)new ByteArrayInputStream(decryptData);

            // 出力ストリーム生成
            File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File outDir = new File(path, FOLDER_NAME);
            if (!outDir.exists()) {
                // フォルダが存在しない場合は新規フォルダを作成
                outDir.mkdirs();
            }

            fileName = fileName.concat(".jpg");

            File filePath = new File(outDir.getPath(), fileName);

            // FileOutputStream truncates an existing file, so calling again with the same name
            // overwrites it.
            try (FileOutputStream fileOutStream = new FileOutputStream(filePath.getPath())) {
                DataInputStream dataInStream = new DataInputStream(inStream);
                DataOutputStream dataOutStream = new DataOutputStream(fileOutStream);
                byte[] buffer = new byte[1024];
                int c;
                while ((c = dataInStream.read(buffer)) != -1) {
                    dataOutStream.write(buffer, 0, c);
                }

                dataInStream.close();
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write returns null, but the file opened above may remain with partial
                // content.
                return null;
            }

            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PDFファイル生成
     *  Base64変換したPDFデータからByteStream→File変換
     *
     * @param context
     * @param fileName ファイル名
     * @param pdfData Base64でエンコーディングしたPDFデータ
     * @return 生成したPDFファイル
     */
    public static File createPdfFile(Context context, int fileName, String pdfData) {
        // byte配列にデコード
        try {
            // Follows the same decode, decrypt and copy steps as createFile, into the same
            // Pictures/mysos folder, but names the file from an int with ".pdf".
            byte[] imageData = Util.decodeBse64(pdfData);
            if (imageData == null) {
                return null;
            }

            // データをデコード
            byte[] decryptData = Util.decryptToByte("YOUR_ENCRYPTION_KEY", imageData);
            if (decryptData == null) {
                return null;
            }


            InputStream inStream = (InputStream) new ByteArrayInputStream(decryptData);

            // 出力ストリーム生成
            File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File outDir = new File(path, FOLDER_NAME);
            if (!outDir.exists()) {
                // フォルダが存在しない場合は新規フォルダを作成
                outDir.mkdirs();
            }

            // For example, 12 becomes "12.pdf".
            String pdfName = String.valueOf(fileName);
            pdfName = pdfName.concat(".pdf");

            File filePath = new File(outDir.getPath(), pdfName);

            try (FileOutputStream fileOutStream = new FileOutputStream(filePath.getPath())) {
                DataInputStream dataInStream = new DataInputStream(inStream);
                DataOutputStream dataOutStream = new DataOutputStream(fileOutStream);
                byte[] buffer = new byte[1024];
                int c;
                while ((c = dataInStream.read(buffer)) != -1) {
                    dataOutStream.write(buffer, 0, c);
                }

                dataInStream.close();
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 画像を移行する。
     * @param context
     */
    public static void updateImagePath(Context context){
        // 画像が存在する場合は移行させる
        MySosDb mMySosDb = MySosApplication.getInstance().getMySosDb();
        // 服用期間内の処方箋に紐付くお薬レコード
        List<MedicineDto> nowActionPrescriptionMedicineList = mMySosDb.selectMedicineList("select medicine.* from (select prescription_id from prescriptionhistory where datetakeend >= ?) as prescription left outer join medicine as medicine where prescription.prescription_id = medicine.prescription_id and medicine.prescription_id <> 0 group by medicine.id order by medicine.id desc");
        // Collects the rows whose image moved to a file. For each such row, imageData changes from
        // Base64 of the encrypted image to Base64 of the encrypted file path.
        List<MedicineDto> updateMedicineList = new ArrayList<>();
        if (nowActionPrescriptionMedicineList.size() > 0) {
            for (MedicineDto medicine : nowActionPrescriptionMedicineList) {
                // 画像ファイル保存
                String imageData = medicine.getImageData();

                // 画像を切り替える
                byte[] tempImageData = Util.decodeBse64(imageData);
                // Decoding and decrypting must yield a decodable bitmap, or the row is skipped and
                // left unchanged. The bitmap is only a check and is not kept.
                if (tempImageData != null) {
                    byte[] dbImageData = Util.decryptToByte("YOUR_ENCRYPTION_KEY", tempImageData);
                    if (dbImageData != null) {
                        Bitmap imageBitmap = BitmapUtil.getImage(dbImageData);
                        if (imageBitmap != null) {
                            // createFile repeats the Base64 and decrypt steps on imageData itself
                            // and writes the file named by the medicine id, for example "42.jpg".
                            File outPutFile = FileUtil.createFile(context, String.valueOf(medicine.getId()), imageData);
                            String outPutFileName = outPutFile != null ? outPutFile.getPath() : null;
                            if (!TextUtils.isEmpty(outPutFileName)) {
                                // If encryption yields null, imageData becomes "" and the row is
                                // still updated, so it keeps no image reference.
                                byte[] fPassByte = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", outPutFileName.getBytes());

                                medicine.setImageData(fPassByte != null ? Util.encodeBase64(fPassByte) : "");
                                updateMedicineList.add(medicine);
                            }
                        }
                    }
                }
            }
        }

        // Each pass writes its changed rows in one update call, and only when there is at least
        // one.
        if (updateMedicineList.size() > 0) {
            // 画像ファイルパス保存(更新処理)
            mMySosDb.updateMedicine(updateMedicineList);
        }

        // 処方箋に紐付かないお薬レコード
        List<MedicineDto> nonActionMedicineList = mMySosDb.selectMedicineList("select * from medicine where prescription_id = 0 order by _id desc");
        // A fresh list keeps the first pass's rows out of this second update, which uses the same
        // steps for medicines with prescription_id 0.
        updateMedicineList = new ArrayList<>();
        if (nonActionMedicineList.size() > 0) {
            for (MedicineDto medicine : nonActionMedicineList) {
                // 画像ファイル保存
                String imageData = medicine.getImageData();

                // 画像を切り替える
                byte[] tempImageData = Util.decodeBse64(imageData);
                if (tempImageData != null) {
                    byte[] dbImageData = Util.decryptToByte("YOUR_ENCRYPTION_KEY", tempImageData);
                    if (dbImageData != null) {
                        Bitmap imageBitmap = BitmapUtil.getImage(dbImageData);
                        if (imageBitmap != null) {
                            File outPutFile = FileUtil.createFile(context, String.valueOf(medicine.getId()), imageData);
                            String outPutFileName = outPutFile != null ? outPutFile.getPath() : null;
                            if (!TextUtils.isEmpty(outPutFileName)) {
                                byte[] fPassByte = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", outPutFileName.getBytes());

                                medicine.setImageData(fPassByte != null ? Util.encodeBase64(fPassByte) : "");
                                updateMedicineList.add(medicine);
                            }
                        }
                    }
                }
            }
        }

        if (updateMedicineList.size() > 0) {
            // 画像ファイルパス保存(更新処理)
            mMySosDb.updateMedicine(updateMedicineList);
        }
    }
}
