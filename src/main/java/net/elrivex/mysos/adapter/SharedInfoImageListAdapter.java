/*
 * Lists picture entries, each with an image and an editable comment, plus a footer row used as
 * blank space. Every row, the footer included, is an entry in items, and its own getViewType picks
 * the layout. When binding, the image comes either from a base64 thumbnail, which is decrypted
 * into image bytes, or from the original value, which is decrypted into a file path and read from
 * disk. Type "1" shows a PDF placeholder instead. Taps on an empty slot call onClickRegisterImage
 * and taps on a filled one call onClickUpdateImage. Comment edits are written straight into the
 * item.
 */
package net.elrivex.mysos.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.util.BitmapUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MySOSViewHolder;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

public class SharedInfoImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int ITEM = 1;
    public static final int FOOTER = 2;
    public List<PictureInfoImageItem> items;
    private ImageListEventListener listener;
    private Context context;
    /**
     * Minimum height of the footer row. It starts at the constant default and is replaced by the
     * activity's value when the context is a MyKarteActivity.
     */
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;
    private static final long EXECUTABLE_INTERVAL = 1000;

    public interface ImageListEventListener {
        void onClickRegisterImage(View v, int position, PictureInfoImageItem data);
        void onClickUpdateImage(View v, int position, PictureInfoImageItem data);
    }

    public SharedInfoImageListAdapter(Context context, ImageListEventListener listener, List<PictureInfoImageItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        // The context must be an Activity or null; any other Context type makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        if (activity != null) {
            if (activity instanceof MyKarteActivity) {
                MyKarteActivity myKarteActivity = (MyKarteActivity) activity;
                fabSpaceHeight = myKarteActivity.getFabSpaceHeight();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Only ITEM and FOOTER map to a layout. Any other viewType leaves layoutId at 0, which is
        // not a valid layout resource.
        int layoutId = 0;
        switch (viewType) {
            case ITEM: {
                layoutId = R.layout.picture_info_image_item_view;
                break;
            }
            case FOOTER: {
                layoutId = R.layout.recycler_view_footer_item_view;
                break;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MySOSViewHolder holder = new MySOSViewHolder(inflater.inflate(layoutId, parent, false));

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The item is read before the type switch, so the footer also has to be a real entry in
        // items.
        final PictureInfoImageItem item = items.get(position);

        switch (getItemViewType(position)) {
            case ITEM: {
                MySOSViewHolder viewHolder = (MySOSViewHolder) holder;
                // 29: data binding variable id of the picture info image item
                viewHolder.getBinding().setVariable(29, item);
                viewHolder.getBinding().executePendingBindings();

                boolean isImagePath = false;
                ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.imageFile);
                // Hidden until a bitmap is set, so a recycled row shows no stale image; in the
                // empty case it stays hidden.
                imageView.setVisibility(View.INVISIBLE);

                // Without a thumbnail, the original holds an encrypted file path
                String encodeThumb = item.getPictureThumbnail();
                if (TextUtils.isEmpty(encodeThumb)) {
                    encodeThumb = item.getPictureOriginal();
                    isImagePath = true;
                }

                // When both thumbnail and original are empty, the slot is shown as empty and a tap
                // registers a new image instead of updating one.
                if (TextUtils.isEmpty(encodeThumb)) {
                    RelativeLayout fileLayout = (RelativeLayout) holder.itemView.findViewById(R.id.imageFileLayout);
                    fileLayout.setVisibility(View.GONE);
                    RelativeLayout emptyLayout = (RelativeLayout) holder.itemView.findViewById(R.id.emptyImageFileLayout);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setOnClickListener(v -> listener.onClickRegisterImage(v, position, item));
                } else {
                    RelativeLayout fileLayout = (RelativeLayout) holder.itemView.findViewById(R.id.imageFileLayout);
                    fileLayout.setVisibility(View.VISIBLE);
                    fileLayout.setOnClickListener(v -> listener.onClickUpdateImage(v, position, item));
                    RelativeLayout emptyLayout = (RelativeLayout) holder.itemView.findViewById(R.id.emptyImageFileLayout);
                    emptyLayout.setVisibility(View.GONE);

                    String type = item.getType();

                    Bitmap bitmapImage = null;
                    // Only types "0" and "1" produce a bitmap. Any other type leaves bitmapImage
                    // null, so the image view is cleared but still made visible.
                    if ("0".equals(type)) {
                        byte[] base64Decoded = net.elrivex.mysos.util.Util.decodeBse64(encodeThumb);
                        if (base64Decoded != null) {
                            // The decoded bytes are decrypted with a fixed key string. A null
                            // result from decoding or from decrypting leaves the bitmap null.
                            byte[] imageByte = net.elrivex.mysos.util.Util.decryptToByte("ENCRYPTION_KEY_PLACEHOLDER", base64Decoded);
                            if (imageByte != null) {
                                if (isImagePath) {
                                    BufferedInputStream bis = null;
                                    try {
                                        // The decrypted bytes are read as text in the platform
                                        // default charset, parsed as a URI, and the URI's path is
                                        // opened as a file. If the file is missing, no bitmap is
                                        // made.
                                        String imagePath = new String(imageByte);
                                        Uri imageUri = Uri.parse(imagePath);
                                        File imageFile = new File(imageUri.getPath());
                                        if (imageFile.exists()) {
                                            bis = new BufferedInputStream(
                                                    new FileInputStream(imageFile));
                                            bitmapImage = BitmapFactory.decodeStream(bis);
                                        }
                                    } catch (Exception e) {
                                        // Any failure while parsing or reading is printed and
                                        // leaves bitmapImage null; the stream is still closed in
                                        // finally.
                                        e.printStackTrace();
                                    } finally {
                                        if (bis != null) {
                                            try {
                                                bis.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                } else {
                                    // Thumbnail case: the decrypted bytes are image data, not a
                                    // path.
                                    bitmapImage = BitmapUtil.getImage(imageByte);
                                }
                            }
                        }
                    } else if ("1".equals(type)) {
                        bitmapImage = BitmapUtil.drawableToBitmap(context.getResources().getDrawable(R.drawable.empty_gry_pdf));
                    }
                    imageView.setImageBitmap(bitmapImage);
                    imageView.setVisibility(View.VISIBLE);
                }

                EditText comment = holder.itemView.findViewById(R.id.comment);
                // The watcher from this view's previous bind is kept in its tag under
                // R.id.comment. It must be removed before setText, because setText fires
                // afterTextChanged, and the old watcher would write this row's comment into the
                // item the view showed before.
                TextWatcher oldWatcher = (TextWatcher) comment.getTag(R.id.comment);
                if (oldWatcher != null) {
                    comment.removeTextChangedListener(oldWatcher);
                }
                comment.setText(item.getComment());
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        item.setComment(editable.toString());
                    }
                };
                comment.addTextChangedListener(watcher);
                // Stored so the next bind of this recycled view can remove it.
                comment.setTag(R.id.comment, watcher);

                holder.itemView.findViewById(R.id.sharingLayout).setBackgroundColor(Color.WHITE);

                View dividerView = holder.itemView.findViewById(R.id.divider);
                dividerView.setVisibility(View.VISIBLE);

                break;
            }
            case FOOTER: {
                // The footer adds blank space of fabSpaceHeight after the last item and hides its
                // divider.
                holder.itemView.setMinimumHeight(fabSpaceHeight);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                View dividerView = holder.itemView.findViewById(R.id.divider);
                dividerView.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOf(PictureInfoImageItem item) {
        return this.items.indexOf(item);
    }

    /**
     * Replaces the list only when one is already set. With a null current list the call does
     * nothing.
     */
    public void addImageList(List<PictureInfoImageItem> items) {
        if (this.items != null) {
            this.items = items;
        }
    }

    public List<PictureInfoImageItem> getImageItems() { return this.items; }

    public void clearImageList() {
        if (this.items != null) {
            this.items.clear();
        }
    }
}
