/*
 * Shows a list of ECMediaData items as fixed-size thumbnails in a RecyclerView and lets the user
 * delete them. The adapter holds the caller's list by reference: onBindViewHolder reads from it,
 * and the delete button removes from it, notifies the RecyclerView and posts an
 * ECAdapterUpdateEvent on the default EventBus. Each bind sizes the thumbnail view from
 * targetWidth and targetHeight in dp. It prefers the local path over the remote URL, then fills
 * the view by media type: photos through Picasso, videos through ThumbnailUtils and audio with a
 * fixed drawable.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.events.ECAdapterUpdateEvent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ECReportMediaAdapter extends RecyclerView.Adapter<ECReportMediaAdapter.MediaHolder> {

    /**
     * Layout inflated for every row; it must contain the views MediaHolder looks up by id.
     */
    int layoutResourceId;
    Context context;
    /**
     * The caller's own list, not a copy, so deletions made here change it, and the caller's own
     * changes show only after a notify call.
     */
    List<ECMediaData> data;
    /**
     * Thumbnail size in dp when laying out the view, but the same numbers go unconverted to
     * Picasso's resize and to getRoundedShape's bitmap size.
     */
    int targetWidth = 160;
    int targetHeight = 160;
    boolean showDelete = true;

    public ECReportMediaAdapter(Context context, int layoutResourceId, List<ECMediaData> data, int targetWidth, int targetHeight, boolean showDelete) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        this.showDelete = showDelete;
    }

    /**
     * getDimension returns pixels, which are turned back into dp as the constructor takes them, and
     * the cast drops the fraction. The delete button is always shown.
     */
    public static ECReportMediaAdapter initialize(Context context, int layoutResourceId, List<ECMediaData> data) {
        int targetWidth = (int) (context.getResources().getDimension(R.dimen.media_column_width) / context.getResources().getDisplayMetrics().density);
        int targetHeight = (int) (context.getResources().getDimension(R.dimen.media_column_height) / context.getResources().getDisplayMetrics().density);
        return new ECReportMediaAdapter(context, layoutResourceId, data, targetWidth, targetHeight, true);
    }

    /**
     * Scales the whole source bitmap into a new targetWidth by targetHeight bitmap and leaves
     * everything outside the inscribed circle transparent; for 160 by 160 the circle is centred at
     * (79.5, 79.5) with radius 80. The clip must be set before drawing, or the draw would not be
     * clipped. ctx is not read.
     */
    public Bitmap getRoundedShape(Context ctx, Bitmap sourceBitmap) {
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }

    private LayoutInflater mInflater;

    // inflates the row layout from xml when needed
    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's root params are resolved.
        View view = mInflater.inflate(layoutResourceId, parent, false);
        // No media yet; onBindViewHolder assigns it.
        return new MediaHolder(view, null);
    }


    // binds the media to the views in each row
    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {

        ViewGroup.LayoutParams params = holder.hMediaIcon.getLayoutParams();
        // Turns the dp sizes back into pixels: with density 2.0 and a 100dp column, initialize
        // stored 100, and this gives 200 pixels.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetWidth, context.getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetHeight, context.getResources().getDisplayMetrics());
        holder.hMediaIcon.setLayoutParams(params);
        // The listeners are set before hMedia is assigned, but they read holder.hMedia only when
        // clicked, so they see the item bound last. Tapping the thumbnail rebinds its row, with
        // the media passed as payload.
        holder.hMediaIcon.setOnClickListener(view ->
        {
            if (holder != null && holder.hMedia != null) {
                notifyItemChanged(holder.getAdapterPosition(), holder.hMedia);
            }
        });
        holder.hMedia = data.get(position);
        holder.hClearMedia.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        holder.hClearMedia.setTag(holder);
        // The holder travels as the view's tag. The item is removed from data before
        // notifyItemRemoved so that getItemCount already reflects the removal; List.remove drops
        // the first element equal to the media.
        holder.hClearMedia.setOnClickListener(view ->
        {
            MediaHolder tempHolder = (MediaHolder) view.getTag();
            if (tempHolder != null && tempHolder.hMedia != null) {
                data.remove(tempHolder.hMedia);
                notifyItemRemoved(holder.getAdapterPosition());
                EventBus.getDefault().post(new ECAdapterUpdateEvent());
            }
        });
        // A recycled holder drops the tint and the pending load of the item it showed before.
        ImageViewCompat.setImageTintList(holder.hMediaIcon, null);
        Picasso.get().cancelRequest(holder.hMediaIcon);
        // With neither a local path nor a URL there is nothing to load, so the app icon stands in
        // and the type branches are skipped.
        if (holder.hMedia.localUrl == null && holder.hMedia.url == null) {
            holder.hMediaIcon.setImageResource(R.drawable.ic_launcher);
            return;
        }
        try {


            // localFile records which source path holds, because photos load a File for local
            // paths and a string for remote ones.
            String path = holder.hMedia.localUrl;
            boolean localFile = true;
            if (path == null) {
                localFile = false;
                path = holder.hMedia.url;
            }

            // A null type throws here and ends in the outer catch; a type matching none of the
            // three strings sets no new image.
            if (holder.hMedia.type.equalsIgnoreCase("photo")) {
                if (localFile == true) {

                    // centerCrop fills the whole resized box and cuts off the longer side.
                    Picasso.get().load(new File(path)).resize(targetWidth, targetHeight).centerCrop().into(holder.hMediaIcon);
                } else {

                    Picasso.get().load(path).resize(targetWidth, targetHeight).centerCrop().into(holder.hMediaIcon);
                }
                holder.hMediaTypeIcon.setVisibility(View.GONE);

            } else if (holder.hMedia.type.equalsIgnoreCase("video")) {
                holder.hMediaTypeIcon.setVisibility(View.VISIBLE);
                Bitmap bMap = null;

                if (localFile == true && path != null) {
                    // The thumbnail is built synchronously on the binding thread from the local
                    // file.
                    bMap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    holder.hMediaIcon.setImageBitmap(bMap);

                } else {
                    // A remote video hides the view until the block below has tried a thumbnail
                    // and made the view visible again.
                    holder.hMediaIcon.setVisibility(View.GONE);
                }
                if (path != null) {
                    if (localFile == false) {
                        try {
                            // Any exception is swallowed so that the fallback icon below still
                            // runs.
                            bMap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                            holder.hMediaIcon.setImageBitmap(bMap);

                        } catch (Exception e) {
                        }

                        // fall back to a generic video icon when no thumbnail could be made
                        if (bMap == null) {
                            holder.hMediaIcon.setImageResource(R.drawable.ic_has_video);
                            ImageViewCompat.setImageTintList(holder.hMediaIcon, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ec_c_icon)));

                        }
                        holder.hMediaIcon.setVisibility(View.VISIBLE);
                    }
                }


            } else if (holder.hMedia.type.equalsIgnoreCase("audio")) {
                holder.hMediaTypeIcon.setVisibility(View.VISIBLE);
                // centerInside keeps the whole audio drawable inside the box.
                Picasso.get().load(R.drawable.ic_media_audio).resize(targetWidth, targetHeight).centerInside().into(holder.hMediaIcon);

            }
        } catch (Exception e) {
            // Any other failure while loading is logged, and the app icon stands in.
            Timber.log(Log.ERROR, e.getMessage());
            holder.hMediaIcon.setImageResource(R.drawable.ic_launcher);

        }
    }


    // total number of rows
    @Override
    public int getItemCount() {
        // Read from the shared list on every call, so deletions count at once.
        return data.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class MediaHolder extends RecyclerView.ViewHolder {

        /**
         * Item this row currently shows; the click listeners read it when tapped.
         */
        public ECMediaData hMedia;
        ImageView hMediaIcon;
        ImageView hClearMedia;
        ImageView hMediaTypeIcon;

        public MediaHolder(View itemView, ECMediaData media) {
            super(itemView);
            hMedia = media;
            hMediaIcon = itemView.findViewById(R.id.mediaImageButton);
            // Set once when the holder is created; binding never changes the scale type.
            hMediaIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            hClearMedia = itemView.findViewById(R.id.clear_media);
            hMediaTypeIcon = itemView.findViewById(R.id.media_type_icon);
        }

    }
}
