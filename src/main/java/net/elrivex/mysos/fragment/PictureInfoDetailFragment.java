/*
 * Shows one picture record from MySosDb and keeps it in step with the server. onResume reads the
 * fragment's arguments and calls load, which turns the stored DTO into a PictureInfoItem with
 * toItem and draws it with show. The first load, and the first after an "update" result, also
 * starts GetPictureApi. Its success replaces pictureInfo, writes it back through save, and queues
 * thumbnail downloads on one background thread whose results are applied on the main thread. A
 * grid tap opens a local PDF or the image fragment, or starts GetPictureItemApi, whose result the
 * adapter's download task passes back to the callbacks below. The downloading field marks the
 * image being fetched, and taps are ignored until a callback clears it.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.PictureInfoDetailActivity;
import net.elrivex.mysos.adapter.PictureInfoImageGridAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.api.GetPictureApi;
import net.elrivex.mysos.network.api.GetPictureItemApi;
import net.elrivex.mysos.network.data.GetPictureData;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;
import net.elrivex.mysos.viewholder.PictureInfoItem;

import org.json.JSONObject;

/**
 * One picture record (image information or shared information): its date, category, hospital
 * and its images. Online, the image list is refreshed from the server and missing thumbnails are
 * fetched; tapping an image downloads its original once (then shows it), a PDF opens in a viewer.
 * The header button opens the editor. The editor and the image view answer through this
 * fragment's arguments: "delete" closes the screen, "update" reloads from the server, "cancel"
 * reloads what is stored.
 */
public class PictureInfoDetailFragment extends BaseFragment implements View.OnClickListener,
        GetPictureApi.GetPictureApiCallback, GetPictureItemApi.DelPictureApiCallback,
        PictureInfoImageGridAdapter.DownloadPictureTaskCallback, PictureInfoImageGridAdapter.FileDownloadTaskCallback {

    /**
     * Tag given to the editor and image fragments when they replace this one in R.id.container.
     */
    public static final String TAG = PictureInfoDetailFragment.class.getSimpleName();
    /**
     * Milliseconds a tapped header view stays disabled in onClick, so a second tap within that
     * time does nothing.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * Width and height passed to resizeBitmap for each stored thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 100;
    /** Key of stored images and of their file paths. */
    private static final String ENCRYPTION_KEY = "YOUR_16_BYTE_KEY";

    /**
     * Set in onAttach; used as the Context, and to set the result or close the screen.
     */
    private Activity activity;
    /**
     * Taken from BaseFragment in onCreateView; load reads the record from it and save writes the
     * record back.
     */
    private MySosDb mySosDb;
    /**
     * The record on screen, replaced by load and by getPictureApiSuccessful; fetchThumbnails
     * compares against it by identity to drop results for a record that has since been replaced.
     */
    private PictureInfoItem pictureInfo;
    private PictureInfoImageGridAdapter adapter;
    private ProgressBar progressBar;
    private TextView dateTv;
    private TextView categoryTv;
    private TextView hospitalTv;
    private TextView departmentTv;
    /** The image whose original is being fetched, or null. */
    private PictureInfoImageItem downloading;
    /**
     * Set before the server request is sent, so the server is asked at most once until an "update"
     * result clears it. A failed request is not retried on later resumes.
     */
    private boolean isServerChecked;
    /**
     * Created on first use in fetchThumbnails; with one thread, thumbnails download one after
     * another. onDestroy shuts it down and interrupts a running download.
     */
    private ExecutorService thumbnailExecutor;

    /**
     * The record id is stored under key_intent_param, and onResume reads it every time, so the
     * record is reloaded whenever the screen comes back to the front. The target is set with
     * request code 100.
     */
    public static PictureInfoDetailFragment newInstance(Fragment target, String pictureInfoId) {
        PictureInfoDetailFragment fragment = new PictureInfoDetailFragment();
        fragment.setTargetFragment(target, 100);
        Bundle args = new Bundle();
        args.putString("key_intent_param", pictureInfoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture_info_detail_view, container, false);
        mySosDb = getMySosDb();
        dateTv = view.findViewById(R.id.pictureDetailDate);
        categoryTv = view.findViewById(R.id.pictureDetailCategory);
        hospitalTv = view.findViewById(R.id.pictureDetailHospital);
        departmentTv = view.findViewById(R.id.pictureDetailDepartment);
        progressBar = view.findViewById(R.id.pictureDetailProgress);
        GridView gridView = view.findViewById(R.id.pictureDetailGrid);
        // The grid starts empty and is filled by show once load has read the record.
        adapter = new PictureInfoImageGridAdapter(activity, new ArrayList<>());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, v, position, id) -> onImageClicked(position));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header's back and edit controls belong to PictureInfoDetailActivity, so they are
        // wired only when that activity hosts this fragment. Both use this fragment as listener,
        // and onClick tells them apart by id.
        if (activity instanceof PictureInfoDetailActivity) {
            PictureInfoDetailActivity host = (PictureInfoDetailActivity) activity;
            ImageButton back = host.getBackButton();
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(this);
            TextView edit = host.getRightTextView();
            edit.setText(R.string.Edit);
            edit.setOnClickListener(this);
            // The edit control is hidden while the lock-screen flag is set.
            edit.setVisibility(PictureInfoDetailActivity.isLockScreenExecFlg ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // The delete check comes before load, so a deleted record is never read again; the key is
        // left in place because the screen closes.
        if (args.containsKey("delete")) {
            // The record was deleted in the editor.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return;
        }
        // An "update" result clears isServerChecked, so the load below asks the server again.
        if (args.containsKey("update")) {
            isServerChecked = false;
        }
        // Both keys are removed so that a later resume does not act on them again. A "cancel"
        // result simply re-reads the stored record through the load below.
        args.remove("update");
        args.remove("cancel");
        load(args.getString("key_intent_param"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor exists only if a server load has succeeded.
        if (thumbnailExecutor != null) {
            thumbnailExecutor.shutdownNow();
        }
    }

    @Override
    public void onClick(View v) {
        // Disabling the view and re-enabling it after EXECUTABLE_INTERVAL drops repeated taps. For
        // example, a second tap 200 ms after the first is ignored.
        v.setEnabled(false);
        if (v.getId() == R.id.img_back) {
            activity.finish();
        } else if (v.getId() == R.id.rightTextView && pictureInfo != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null)
                    .replace(R.id.container, PictureInfoEditFragment.newInstance(this, pictureInfo.getId()), TAG)
                    .commit();
        }
        // Click handlers run on the main thread, so myLooper here is the main looper.
        new Handler(Looper.myLooper()).postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);
    }

    /** Shows the stored record; the first time online, asks the server for its images too. */
    private void load(String id) {
        // A record that is no longer in the table, such as one deleted elsewhere, closes the
        // screen.
        PictureInfoDto dto = mySosDb.selectPictureInfo(id);
        if (dto == null) {
            activity.finish();
            return;
        }
        // The stored data is shown first; the server answer, if any, replaces it later.
        pictureInfo = toItem(dto);
        show();
        // The flag is set before the request is sent, so a resume while the request is running
        // does not start a second one.
        if (!isServerChecked && Util.isConnected(activity)) {
            isServerChecked = true;
            progressBar.setVisibility(View.VISIBLE);
            new GetPictureApi(activity, this, false).execGetPictureApi(pictureInfo, false);
        }
    }

    private void show() {
        String date = pictureInfo.getSharingDate();
        if (!TextUtils.isEmpty(date)) {
            // For example, 1600000000 is not above the threshold and becomes 1600000000000
            // milliseconds. 1600000000000 is already above it and is used unchanged.
            long millis = Long.parseLong(date);
            // Dates are stored in seconds or milliseconds.
            if (millis <= 2147500000L) {
                millis *= 1000L;
            }
            // The date is turned into the API string form and then formatted as yyyy/MM/dd for
            // display. An empty date leaves the text view unchanged.
            dateTv.setText(Util.getFormattedDate(activity, Common.toApiDateString(new Date(millis)), "yyyy/MM/dd"));
        }
        categoryTv.setText(pictureInfo.getCategory());
        hospitalTv.setText(pictureInfo.getHospitalName());
        departmentTv.setText(pictureInfo.getDepartment());
        if (activity instanceof PictureInfoDetailActivity) {
            ((PictureInfoDetailActivity) activity).getHeaderTitle().setText(
                    "1".equals(pictureInfo.getPictureInfoType()) ? R.string.Common_Share : R.string.GetImageTitle);
        }
        adapter.setItems(pictureInfo.getSharedInfoImageList());
        adapter.notifyDataSetChanged();
    }

    private void onImageClicked(int position) {
        List<PictureInfoImageItem> items = pictureInfo.getSharedInfoImageList();
        // Positions past the list are ignored. So is any tap while an original is still being
        // fetched.
        if (position >= items.size() || downloading != null) {
            return;
        }
        PictureInfoImageItem item = items.get(position);
        // Type "1" images are PDFs. Their stored path is a file URI string (see
        // fileDownloadTaskSuccessful), so its path part gives the file. A missing or deleted file
        // falls through to fetching it again.
        if ("1".equals(item.getType())) {
            File pdf = TextUtils.isEmpty(item.getPdfFilePath()) ? null : new File(Uri.parse(item.getPdfFilePath()).getPath());
            if (pdf != null && pdf.exists()) {
                openPdf(pdf);
                return;
            }
        } else if (!TextUtils.isEmpty(item.getPictureOriginal())) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null)
                    .replace(R.id.container, PictureInfoImageFragment.newInstance(this, pictureInfo.getId(), item), TAG)
                    .commit();
            return;
        }
        // Not on this phone yet: fetching needs the network, and is not offered on the lock screen.
        if (PictureInfoDetailActivity.isLockScreenExecFlg) {
            return;
        }
        if (!Util.isConnected(activity)) {
            showErrorDialog();
            return;
        }
        // downloading is set before the request so that further taps are ignored and the callbacks
        // below know which image the answer belongs to.
        downloading = item;
        progressBar.setVisibility(View.VISIBLE);
        new GetPictureItemApi(activity, this, false).execGetPictureItemApi(item.getId(), false);
    }

    @Override
    public void getPictureItemApiSuccessful(String url) {
        progressBar.setVisibility(View.GONE);
        // The position is looked up in the current list and passed to the adapter task along with
        // the copy below.
        int position = pictureInfo.getSharedInfoImageList().indexOf(downloading);
        // The task reads the address of the original from the item it is given.
        PictureInfoImageItem source = new PictureInfoImageItem();
        source.setId(downloading.getId());
        source.setType(downloading.getType());
        source.setSize(downloading.getSize());
        source.setPictureOriginal(url);
        // PDFs and pictures use different adapter tasks, which answer through
        // fileDownloadTaskSuccessful or downloadPictureTaskSuccessful.
        if ("1".equals(downloading.getType())) {
            adapter.startPdfDownloadPictureTask(this, position, source);
        } else {
            adapter.startDownloadPictureTask(this, position, source);
        }
    }

    @Override
    public void downloadPictureTaskSuccessful(String pictureBase64) {
        PictureInfoImageItem item = downloading;
        // downloading is cleared first, so a failure below still lets the user tap again.
        downloading = null;
        File file = TextUtils.isEmpty(pictureBase64) ? null
                : FileUtil.createFile(activity, "picture_" + item.getId(), pictureBase64);
        // The stored original is the file path, encrypted and then Base64-encoded. An empty
        // download, a file that was not created or a failed encryption all give null here.
        byte[] path = file == null ? null : Util.encryptFromByte(ENCRYPTION_KEY, file.getPath().getBytes());
        if (path == null) {
            adapter.updateView(false);
            showErrorDialog();
            return;
        }
        // Once the original is set, the next tap on this image opens it directly instead of
        // fetching it again.
        item.setPictureOriginal(Util.encodeBase64(path));
        save();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void fileDownloadTaskSuccessful(String pictureBase64) {
        PictureInfoImageItem item = downloading;
        downloading = null;
        // The PDF file is named by the image id; an empty download counts as a failure.
        File file = TextUtils.isEmpty(pictureBase64) ? null : FileUtil.createPdfFile(activity, item.getId(), pictureBase64);
        if (file == null) {
            fileDownloadTaskError();
            return;
        }
        // Stored as a file URI string, which onImageClicked parses back into a File.
        item.setPdfFilePath(Uri.fromFile(file).toString());
        save();
        adapter.notifyDataSetChanged();
        // A freshly downloaded PDF opens at once.
        openPdf(file);
    }

    @Override
    public void fileDownloadTaskError() {
        downloading = null;
        adapter.updateView(false);
        showErrorDialog();
    }

    @Override
    public void getPictureItemApiResponseError(JSONObject result) {
        // A response error is handled like a network error: the tap is released and the error
        // dialog is shown.
        getPictureItemApiError(null);
    }

    @Override
    public void getPictureItemApiError(ErrorResponse error) {
        downloading = null;
        progressBar.setVisibility(View.GONE);
        showErrorDialog();
    }

    @Override
    public void getPictureItemApiCancel(JSONObject result) {
        // Cancelling releases the tap without showing a dialog.
        downloading = null;
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void getPictureApiSuccessful(PictureInfoItem item, ArrayList<GetPictureData> result) {
        progressBar.setVisibility(View.GONE);
        // The server's item replaces the stored one, is written to the table and is shown. Its
        // thumbnails may still be addresses, which fetchThumbnails downloads afterwards.
        pictureInfo = item;
        save();
        show();
        fetchThumbnails(item);
    }

    @Override
    public void getPictureApiResponseError(JSONObject result) {
        // On failure only the progress bar is hidden; the stored record stays on screen.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void getPictureApiError(ErrorResponse error) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void getPictureApiCancel(JSONObject result) {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The server lists images with the address of their thumbnail: each image thumbnail is
     * fetched once and kept (encrypted, Base64) in place of its address. PDFs show an icon.
     */
    private void fetchThumbnails(PictureInfoItem item) {
        if (thumbnailExecutor == null) {
            thumbnailExecutor = Executors.newSingleThreadExecutor();
        }
        // Worker results are posted back to the main thread, which owns the views, pictureInfo and
        // the database calls in save.
        Handler main = new Handler(Looper.getMainLooper());
        for (PictureInfoImageItem image : item.getSharedInfoImageList()) {
            String address = image.getPictureThumbnail();
            // An address beginning with "http" also covers https. Entries that already hold stored
            // data are skipped, so each thumbnail is downloaded once.
            if ("1".equals(image.getType()) || address == null || !address.startsWith("http")) {
                continue;
            }
            // Each image is its own task; the single thread runs them in order.
            thumbnailExecutor.execute(() -> {
                String thumbnail = downloadThumbnail(address);
                main.post(() -> {
                    // A result is dropped if the download failed, if pictureInfo was replaced by a
                    // later server load, or if the fragment is no longer added.
                    if (thumbnail != null && item == pictureInfo && isAdded()) {
                        // The address is replaced with the stored form and saved, so the next
                        // fetchThumbnails skips this image.
                        image.setPictureThumbnail(thumbnail);
                        save();
                        adapter.notifyDataSetChanged();
                    }
                });
            });
        }
    }

    private static String downloadThumbnail(String address) {
        // try-with-resources closes the stream, whether decoding succeeds or throws.
        try (InputStream in = new URL(address).openStream()) {
            // decodeStream gives null when the data is not an image; null is returned and the
            // address stays in place.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            // The bitmap is resized to THUMBNAIL_SIZE by THUMBNAIL_SIZE, then its bytes are
            // encrypted and Base64-encoded.
            Bitmap thumbnail = BitmapUtil.resizeBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            byte[] encrypted = Util.encryptFromByte(ENCRYPTION_KEY, BitmapUtil.getBytes(thumbnail));
            return encrypted == null ? null : Util.encodeBase64(encrypted);
        } catch (Exception e) {
            // Any failure yields null, so the address stays and the thumbnail is tried again after
            // the next server load.
            return null;
        }
    }

    /** Writes the record, with its images, back to the local table. */
    private void save() {
        PictureData data = new PictureData();
        // The record id must be numeric, or parseInt throws.
        data.id = Integer.parseInt(pictureInfo.getId());
        data.type = pictureInfo.getPictureInfoType();
        data.hospitalFlg = pictureInfo.getHospitalFlg();
        data.date = pictureInfo.getSharingDate();
        // The table keeps the category code; the item shows its text.
        data.category = GetResourcesKeyValue.convCharToCode(GetResourcesKeyValue.getResourcesExtras(
                activity.getResources(), R.xml.sharing_category), pictureInfo.getCategory());
        data.hospitalName = pictureInfo.getHospitalName();
        data.department = pictureInfo.getDepartment();
        data.sharedInfoImageList = pictureInfo.getSharedInfoImageList();
        // The same PictureInfoItem image list goes back into the table's image slots through
        // createPictureInfoDto.
        mySosDb.updatePictureInfo(mySosDb.createPictureInfoDto(activity, data));
        // RESULT_OK tells the caller that the record may have changed.
        activity.setResult(Activity.RESULT_OK);
    }

    /** The record of the table as shown: the category as text, the five image slots as a list. */
    private PictureInfoItem toItem(PictureInfoDto dto) {
        PictureInfoItem item = new PictureInfoItem();
        item.setViewType(1);
        item.setId(dto.getId());
        item.setPictureInfoType(dto.getPictureInfoType());
        item.setHospitalFlg(dto.getHospitalFlg());
        item.setSharingDate(dto.getDate());
        item.setCategory(GetResourcesKeyValue.convCodeToChar(GetResourcesKeyValue.getResourcesExtras(
                activity.getResources(), R.xml.sharing_category), dto.getCategory()));
        item.setHospitalName(dto.getHospitalName());
        item.setDepartment(dto.getDepartment());
        // Each row follows the same column order: id, type, original, thumbnail, PDF path,
        // comment, size. The indexes below rely on it.
        String[][] slots = {
                {dto.getPictureId_1(), dto.getPictureType_1(), dto.getPictureOriginal_1(), dto.getPictureThumbnail_1(), dto.getPdfFilePath_1(), dto.getComment_1(), dto.getSize_1()},
                {dto.getPictureId_2(), dto.getPictureType_2(), dto.getPictureOriginal_2(), dto.getPictureThumbnail_2(), dto.getPdfFilePath_2(), dto.getComment_2(), dto.getSize_2()},
                {dto.getPictureId_3(), dto.getPictureType_3(), dto.getPictureOriginal_3(), dto.getPictureThumbnail_3(), dto.getPdfFilePath_3(), dto.getComment_3(), dto.getSize_3()},
                {dto.getPictureId_4(), dto.getPictureType_4(), dto.getPictureOriginal_4(), dto.getPictureThumbnail_4(), dto.getPdfFilePath_4(), dto.getComment_4(), dto.getSize_4()},
                {dto.getPictureId_5(), dto.getPictureType_5(), dto.getPictureOriginal_5(), dto.getPictureThumbnail_5(), dto.getPdfFilePath_5(), dto.getComment_5(), dto.getSize_5()}};
        List<PictureInfoImageItem> images = new ArrayList<>();
        for (String[] slot : slots) {
            // A slot is used when it holds an image, its address or a comment.
            if (TextUtils.isEmpty(slot[2]) && TextUtils.isEmpty(slot[3]) && TextUtils.isEmpty(slot[5])) {
                continue;
            }
            PictureInfoImageItem image = new PictureInfoImageItem();
            image.setViewType(1);
            // An empty id becomes 0.
            image.setId(TextUtils.isEmpty(slot[0]) ? 0 : Integer.parseInt(slot[0]));
            image.setType(slot[1]);
            image.setPictureOriginal(slot[2]);
            image.setPictureThumbnail(slot[3]);
            image.setPdfFilePath(slot[4]);
            image.setComment(slot[5]);
            image.setSize(slot[6]);
            images.add(image);
        }
        item.setSharedInfoImageList(images);
        return item;
    }

    private void openPdf(File pdf) {
        // The authority string must match a FileProvider declared by the app; the content URI lets
        // another app open a file private to this one.
        Uri uri = FileProvider.getUriForFile(activity, "net.elrivex.mysos.forme.provider", pdf);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the viewer open the content URI without its own file access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to show PDFs, only a short toast appears.
            Toast.makeText(activity, R.string.noApplications, Toast.LENGTH_SHORT).show();
        }
    }

    private void showErrorDialog() {
        DialogData dialogData = new DialogData();
        // The two message strings are joined with a newline into one dialog message.
        dialogData.setMessage(getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave));
        dialogData.setPositiveLabel(getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }
}
