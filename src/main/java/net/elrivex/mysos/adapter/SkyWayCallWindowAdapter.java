/*
 * Shows one tile per remote participant and draws that participant's MediaStream into the tile's
 * SkyWay Canvas. Because tiles are recycled, each bind first detaches the stream the holder
 * rendered last and then attaches the current participant's stream. A tap marks that participant
 * as selected, clears the flag on all others by comparing peer ids, whitens the tapped tile and
 * reports the position to the listener. Any exception during binding is printed, and the tile is
 * left as far as it got.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaStream;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.SkyWayBaseActivity;
import net.elrivex.mysos.dto.SkyWayMediaHolder;
import net.elrivex.mysos.util.TextUtil;
import android.text.TextUtils;

public class SkyWayCallWindowAdapter extends RecyclerView.Adapter<SkyWayCallWindowAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private OnRecyclerListener recyclerListener;
    /**
     * Public and shared by reference; the tap handler changes the selected flag of every entry in
     * it.
     */
    public List<SkyWayMediaHolder> remoteInfoSet;

    public SkyWayCallWindowAdapter(Context context, List<SkyWayMediaHolder> remoteInfoSet, OnRecyclerListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.remoteInfoSet = remoteInfoSet;
        this.recyclerListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.activity_sky_way_call_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        try {
            if (remoteInfoSet != null) {
                // Positions outside the list, or with a null entry, leave the tile untouched.
                if (remoteInfoSet.size() > position && remoteInfoSet.get(position) != null) {
                    SkyWayMediaHolder remoteInfo = remoteInfoSet.get(position);

                    FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.skyWayCallWindowRoot);
                    SkyWayBaseActivity.screenSizeAdjustment(context, frameLayout);

                    // Detaches the stream this holder last attached, so a reused tile does not
                    // keep drawing another participant's video. Renderer index 0 is used for both
                    // detaching and attaching.
                    if (holder.stream != null && holder.canvas != null) {
                        holder.stream.removeVideoRenderer(holder.canvas, 0);
                    }

                    if (remoteInfo.getStream() != null) {
                        holder.stream = remoteInfo.getStream();
                        holder.stream.addVideoRenderer(holder.canvas, 0);
                        // Media-overlay z-order is turned on only below Android O (API 26).
                        boolean isMediaOverlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
                        holder.canvas.setZOrderMediaOverlay(isMediaOverlay);
                        holder.canvas.requestLayout();
                        holder.canvas.invalidate();
                    }

                    // A video-enable value of "0" shows the hide image over the video; any other
                    // value, null included, hides that image.
                    holder.windowHideImageView.setVisibility(("0".equals(remoteInfo.getVideoEnable())) ? View.VISIBLE : View.GONE);

                    String peerName = remoteInfo.getPeerName();

                    holder.peerName.setText(peerName);
                    // The name is set but always left invisible; it is only ellipsized when it is
                    // non-empty.
                    holder.peerName.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(peerName)) {
                        TextUtil.ellipsize(holder.peerName);
                    }

                    // The selected participant's tile is white, and all other tiles use the
                    // remote-view background color.
                    int backgroundColor = (remoteInfo.isSelected()) ?
                            android.R.color.white : R.color.sky_way_remote_view_back_color;
                    holder.itemView.setBackgroundResource(backgroundColor);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 選択した一つのみbackgroundを変更する
                            // 選択していた別のを選択したら元のtrueを false
                            for (SkyWayMediaHolder mediaHolder : remoteInfoSet) {
                                // Every entry must have a non-null peer id, or equals throws
                                // inside this loop. Only the tapped view is repainted here; other
                                // tiles show their cleared flag only when they are bound again.
                                if (mediaHolder.getPeerId().equals(remoteInfo.getPeerId())) mediaHolder.setSelected(true);
                                else mediaHolder.setSelected(false);
                            }
                            v.setBackgroundResource(R.color.white);
                            recyclerListener.onRecyclerClicked(v, position);
                        }
                    });
                    // Runs only after the canvas has been laid out, because its size is 0 before
                    // that, and only when the canvas is taller than it is wide. For example, a
                    // 360×640 canvas resizes the frame to 360×640. The cast assumes the frame's
                    // parent is a ConstraintLayout.
                    if (holder.canvas.getHeight() > 0 && holder.canvas.getWidth() > 0
                            && holder.canvas.getHeight() > holder.canvas.getWidth()) {
                        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layoutParams;

                        params.width = holder.canvas.getWidth();
                        params.height = holder.canvas.getHeight();
                        frameLayout.setLayoutParams(params);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no tiles.
        if (remoteInfoSet != null) return remoteInfoSet.size();
        else return 0;
    }

    public int indexOf(SkyWayMediaHolder mediaHolder) {
        return this.remoteInfoSet.indexOf(mediaHolder);
    }

    /**
     * Keeps the stream it last rendered so that the next bind can detach it from the canvas.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private Canvas canvas;
        private MediaStream stream;
        private TextView peerName;
        private ImageView windowHideImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.canvas = (Canvas) itemView.findViewById(R.id.skyWayCallWindow);
            this.peerName = (TextView) itemView.findViewById(R.id.skyWayPeerName);
            this.windowHideImageView = (ImageView) itemView.findViewById(R.id.skyWayRemoteWindowHide);
        }
    }
}
