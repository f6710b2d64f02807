/*
 * Sends a picture-save request through a WebAPI instance and turns the JSON reply into a
 * PictureData for the caller. The constructor builds the WebAPI once and attaches responseListener
 * to it. execSetPictureApi then issues the request, and each reply, error or cancel comes back
 * through that listener to a SetPictureApiCallback method. When the status check passes, the
 * reply's pictureid and up to five non-zero item ids become a PictureData whose
 * sharedInfoImageList holds one PictureInfoImageItem per kept id.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPictureApi {
    private static final String TAG = "SetPictureApi";

    /**
     * Item ids equal to this value are skipped in onResponse instead of becoming list entries.
     */
    private static final int DEFAULT_NUM = 0; // 添付されていない場合のNo.

    public WebAPI webApi;
    private Context context;
    private SetPictureApiCallback callback;
    /**
     * Fixed at construction; it is handed to WebAPI in init and also decides which status check
     * checkResponseStatus runs.
     */
    private boolean isSimpleCheck = false;

    /**
     * Reply keys read in onResponse; item1_id through item5_id are checked in that order, so the
     * resulting list keeps that order.
     */
    private static final String JTAG_PICTURE_ID = "pictureid";
    private static final String JTAG_ITEM1_ID = "item1_id";
    private static final String JTAG_ITEM2_ID = "item2_id";
    private static final String JTAG_ITEM3_ID = "item3_id";
    private static final String JTAG_ITEM4_ID = "item4_id";
    private static final String JTAG_ITEM5_ID = "item5_id";


    public SetPictureApi(Context context, SetPictureApiCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        // Field initializers run before this body, so responseListener is already non-null when
        // init attaches it; webApi is still null here, so every construction creates its own
        // WebAPI.
        init();
    }

    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execSetPictureApi(PictureData pictureData, boolean msg) {
        // The re-send listener is stored before the request goes out so that, if WebAPI invokes
        // it, the same pictureData and msg are sent again; each call replaces the listener left by
        // the previous one.
        webApi.refreshTokenListener = code -> webApi.setPicture(pictureData, msg);
        webApi.setPicture(pictureData, msg);
    }


    /**
     * Every outcome of the request arrives here; failures while checking status or parsing are
     * caught and reported as setPictureApiError(null), so callers must accept a null
     * ErrorResponse.
     */
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.setPictureApiResponseError(Response);
                    return;
                }

                PictureData pictureData = new PictureData();
                if (Response.has(JTAG_PICTURE_ID)) {
                    // The id arrives as a string and is parsed; a non-numeric value throws
                    // NumberFormatException and ends in the catch below, while an absent key
                    // leaves id as PictureData initialised it.
                    pictureData.id = Integer.parseInt(Response.getString(JTAG_PICTURE_ID));
                }
                // Example: item1_id "12", item2_id "0", item3_id absent, item4_id "7" yields two
                // items with ids 12 and 7; item2 is dropped because 0 equals DEFAULT_NUM.
                List<PictureInfoImageItem> pictureInfoImageItemList = new ArrayList<>();
                if (Response.has(JTAG_ITEM1_ID)) {
                    PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
                    if (Integer.parseInt(Response.getString(JTAG_ITEM1_ID)) != DEFAULT_NUM) {
                        pictureInfoImageItem.setId(Integer.parseInt(Response.getString(JTAG_ITEM1_ID)));
                        pictureInfoImageItemList.add(pictureInfoImageItem);
                    }
                }
                if (Response.has(JTAG_ITEM2_ID)) {
                    PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
                    if (Integer.parseInt(Response.getString(JTAG_ITEM2_ID)) != DEFAULT_NUM) {
                        pictureInfoImageItem.setId(Integer.parseInt(Response.getString(JTAG_ITEM2_ID)));
                        pictureInfoImageItemList.add(pictureInfoImageItem);
                    }
                }
                if (Response.has(JTAG_ITEM3_ID)) {
                    PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
                    if (Integer.parseInt(Response.getString(JTAG_ITEM3_ID)) != DEFAULT_NUM) {
                        pictureInfoImageItem.setId(Integer.parseInt(Response.getString(JTAG_ITEM3_ID)));
                        pictureInfoImageItemList.add(pictureInfoImageItem);
                    }
                }
                if (Response.has(JTAG_ITEM4_ID)) {
                    PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
                    if (Integer.parseInt(Response.getString(JTAG_ITEM4_ID)) != DEFAULT_NUM) {
                        pictureInfoImageItem.setId(Integer.parseInt(Response.getString(JTAG_ITEM4_ID)));
                        pictureInfoImageItemList.add(pictureInfoImageItem);
                    }
                }
                if (Response.has(JTAG_ITEM5_ID)) {
                    PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
                    if (Integer.parseInt(Response.getString(JTAG_ITEM5_ID)) != DEFAULT_NUM) {
                        pictureInfoImageItem.setId(Integer.parseInt(Response.getString(JTAG_ITEM5_ID)));
                        pictureInfoImageItemList.add(pictureInfoImageItem);
                    }
                }
                // Assigned even when no item passed, so on the success path sharedInfoImageList is
                // an empty list rather than null.
                pictureData.sharedInfoImageList = pictureInfoImageItemList;
                callback.setPictureApiSuccessful(pictureData);
            } catch (Exception e) {
                e.printStackTrace();
                callback.setPictureApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            // Passes WebAPI's ErrorResponse through unchanged; this is the only path in the class
            // that can hand the callback a non-null one.
            callback.setPictureApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.setPictureApiCancel(Response);
        }
    };

    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        // A JSONException from either check propagates into onResponse's catch and becomes
        // setPictureApiError(null).
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    /**
     * setPictureApiResponseError receives the whole reply when the status check fails, whereas
     * setPictureApiError receives WebAPI's ErrorResponse or null after a local failure.
     */
    public interface SetPictureApiCallback {
        void setPictureApiSuccessful(PictureData setPictureData);
        void setPictureApiResponseError(JSONObject Response);
        void setPictureApiError(ErrorResponse errorResponse);
        void setPictureApiCancel(JSONObject Response);
    }

}
