/*
 * Requests the file list for one PictureInfoItem and brings that item's local image list in line
 * with the server's list. execGetPictureApi sends the request for the item's id, keeps the item,
 * and installs a refresh hook that repeats the request. On a response that passes the status
 * check, a first pass builds a new image list from the server items and carries over each matching
 * local item's stored original and, for type "1", its PDF path. A second pass deletes the local
 * file of every old item that has no match on the server. The item then receives the new list and
 * is passed to the callback together with the raw server data.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.GetPictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;
import net.elrivex.mysos.viewholder.PictureInfoItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPictureApi {
    private static final String TAG = GetPictureApi.class.getSimpleName();

    private static final String JTAG_ITEMS = "items";

    /**
     * Created once in init and shared by the request, the retry hook and checkResponseStatus.
     */
    public WebAPI webApi;
    private Context context;
    private GetPictureApiCallback callback;

    /**
     * Holds the item from the latest execGetPictureApi call. onResponse reads its old image list
     * and then replaces that list.
     */
    private PictureInfoItem sharedInfoItem;
    private boolean isSimpleCheck;

    public interface GetPictureApiCallback {
        void getPictureApiResponseError(JSONObject result);
        void getPictureApiError(ErrorResponse error);
        void getPictureApiCancel(JSONObject result);
        void getPictureApiSuccessful(PictureInfoItem sharedInfoItem, ArrayList<GetPictureData> result);
    }

    public GetPictureApi(Context context, GetPictureApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Runs from the constructor after the field initializers, so responseListener is already set.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetPictureApi(PictureInfoItem sharedInfoItem, boolean isShowLoading) {
        // The lambda captures the argument, so a retry after a token refresh asks for the same
        // item's id.
        webApi.refreshTokenListener = code -> {
            webApi.getPicture(sharedInfoItem.getId(), isShowLoading);
        };
        webApi.getPicture(sharedInfoItem.getId(), isShowLoading);

        this.sharedInfoItem = sharedInfoItem;
    }

    private boolean checkResponseStatus(JSONObject result) throws JSONException {
        // true uses checkStatusCode and false uses CheckStatus. A false result sends the response
        // to getPictureApiResponseError, and the local list is left unchanged.
        return isSimpleCheck? webApi.checkStatusCode(result) : webApi.CheckStatus(result);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs key, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                // レスポンスステータスチェック（レスポンスエラー）
                if (!checkResponseStatus(response)) {
                    callback.getPictureApiResponseError(response);
                    return;
                }

                Gson gson = new Gson();
                String jsonString = response.getString(JTAG_ITEMS);
                // Gson's default for a Collection type is ArrayList, and the assignment to
                // ArrayList depends on that.
                ArrayList<GetPictureData> pictureDataList = gson.fromJson(jsonString,
                        new TypeToken<Collection<GetPictureData>>(){}.getType());

                // サーバにない不要なファイルを削除するため、ローカルにある画像リストを更新
                List<PictureInfoImageItem> mSharedInfoImageList = new ArrayList<>();
                // A null or empty server list leaves the new list empty, so the second pass treats
                // every old item as absent from the server.
                if (pictureDataList != null && pictureDataList.size() > 0) {
                    for (GetPictureData pictureData : pictureDataList) {
                        PictureInfoImageItem mPictureInfoImageItem = new PictureInfoImageItem();
                        mPictureInfoImageItem.setViewType(0);
                        // The server id is a string. parseInt throws on a non-numeric id, which
                        // sends the whole response to the outer catch and reports an error.
                        mPictureInfoImageItem.setId(Integer.parseInt(pictureData.id));
                        mPictureInfoImageItem.setPictureOriginal("");// 以前保存したbase64データを消す
                        // Matching compares the server string with String.valueOf of the local int
                        // id. For example, "12" matches local id 12, while "012" matches nothing
                        // and keeps the empty original.
                        for (PictureInfoImageItem sharedInfoImageItem : sharedInfoItem.getSharedInfoImageList()) {
                            if (pictureData.id.equals(String.valueOf(sharedInfoImageItem.getId()))) {
                                // PictureOriginalを古いデータにする
                                mPictureInfoImageItem.setPictureOriginal(sharedInfoImageItem.getPictureOriginal());
                                if ("1".equals(pictureData.type)) {// 古いPDFローカルパスを復元する
                                    mPictureInfoImageItem.setPdfFilePath(sharedInfoImageItem.getPdfFilePath());
                                }
                            }
                        }
                        // PDFについてローカルにファイルが存在するかどうかを判断して、存在していない場合はサーバのURLを設定する
                        if ("1".equals(pictureData.type)) {
                            String filePath = mPictureInfoImageItem.getPdfFilePath();
                            if (!TextUtils.isEmpty(filePath)) {
                                Uri imageUri = Uri.parse(filePath);
                                File imageFile = new File(imageUri.getPath());
                                if (!imageFile.exists()) {
                                    mPictureInfoImageItem.setPdfFilePath(pictureData.url);
                                }
                            }
                        }

                        mPictureInfoImageItem.setPictureThumbnail(pictureData.url);// 画像リンク
                        mPictureInfoImageItem.setSize(pictureData.size);// 画像サイズ
                        mPictureInfoImageItem.setType(pictureData.type);// ファイル種別
                        mPictureInfoImageItem.setComment(pictureData.comment);// 画像のコメント
                        mSharedInfoImageList.add(mPictureInfoImageItem);
                    }
                }

                // サーバにない不要なファイルを削除
                for (PictureInfoImageItem sharedInfoImageItem : sharedInfoItem.getSharedInfoImageList()) {
                    boolean isLocalFileExist = false;
                    int id = sharedInfoImageItem.getId();
                    Iterator<PictureInfoImageItem> iterator = mSharedInfoImageList.iterator();
                    // The loop does not stop at the first match. It only records whether any new
                    // item has the same id.
                    while (iterator.hasNext()) {
                        if (id == iterator.next().getId()) {
                            isLocalFileExist = true;
                        }
                    }
                    if (!isLocalFileExist) {// ローカルファイルを消す
                        try {
                            // エンコード後データ（base64）
                            String base64Data = sharedInfoImageItem.getPictureOriginal();

                            // Items with no stored original, or with id 0, are skipped, so nothing
                            // is decrypted or deleted for them.
                            if (!TextUtils.isEmpty(base64Data) && sharedInfoImageItem.getId() != 0) {// ローカルファイルがある場合
                                // 画像ファイルを削除
                                byte[] decodeBytes = Util.decodeBse64(base64Data);
                                if (decodeBytes != null) {
                                    // The decoded original is passed through Util.decryptToByte
                                    // with the file key, and the bytes returned are read as the
                                    // file URI to delete.
                                    byte[] dataByte = Util.decryptToByte("YOUR_FILE_KEY_HERE", decodeBytes);
                                    if (dataByte != null) {
                                        // The decrypted bytes are decoded with the platform
                                        // default charset and then parsed as a URI, whose path
                                        // locates the file.
                                        String filePath = new String(dataByte);
                                        Uri fileUri = Uri.parse(filePath);
                                        File file = new File(fileUri.getPath());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The list is replaced only after both passes have finished. The callback gets the
                // updated item and the unmodified parsed server list, which may be null.
                sharedInfoItem.setSharedInfoImageList(mSharedInfoImageList);
                callback.getPictureApiSuccessful(sharedInfoItem, pictureDataList);
            } catch (Exception e) {
                e.printStackTrace();
                callback.getPictureApiError(null);
            }

        }

        @Override
        public void onError(WebAPI.WebAPIs key, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getPictureApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.getPictureApiCancel(response);
        }
    };
}
