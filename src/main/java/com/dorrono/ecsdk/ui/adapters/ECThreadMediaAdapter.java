/*
 * Shows a thread's media as thumbnails in a RecyclerView, with a per-item status icon that follows
 * its upload. It binds from and deletes from the caller's list. At construction it also registers
 * on the default EventBus, and when an ECDBMediaChangeEvent arrives for a listed item it replaces
 * that item and rebinds its row. cleanUp must be called to unregister. Tapping a failed item's
 * status icon offers a retry that saves the media as pending and starts the sender service, while
 * a completed item shows a success icon for three seconds before it is saved as shown and the icon
 * hides.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.ECDatabase;
import com.dorrono.ecsdk.database.events.ECDBMediaChangeEvent;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.events.ECAdapterUpdateEvent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class ECThreadMediaAdapter extends RecyclerView.Adapter<ECThreadMediaAdapter.MediaHolder> {

    int layoutResourceId;
    Context context;
    /**
     * The caller's list by reference; the delete button and onEvent both write into it.
     */
    List<ECMediaData> data;
    int targetWidth = 160;
    int targetHeight = 160;
    boolean showDelete = true;

    public ECThreadMediaAdapter(Context context, int layoutResourceId, List<ECMediaData> data, int targetWidth, int targetHeight, boolean showDelete) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        this.showDelete = showDelete;
        // EventBus keeps a reference to this instance until cleanUp unregisters it, and
        // registering the same object twice throws, so every adapter needs exactly one cleanUp.
        EventBus.getDefault().register(this);
    }

    /**
     * getDimension gives pixels, which are divided back to whole dp, so 200 px at density 2.0
     * gives 100; the delete button is always enabled.
     */
    public static ECThreadMediaAdapter initialize(Context context, int layoutResourceId, List<ECMediaData> data) {
        int targetWidth = (int) (context.getResources().getDimension(R.dimen.media_column_width) / context.getResources().getDisplayMetrics().density);
        int targetHeight = (int) (context.getResources().getDimension(R.dimen.media_column_height) / context.getResources().getDisplayMetrics().density);
        return new ECThreadMediaAdapter(context, layoutResourceId, data, targetWidth, targetHeight, true);
    }

    /**
     * Runs on the main thread, so the list and the RecyclerView change there. The item is found
     * with ECMediaData's equals, and only its row is rebound; events with null media, or media not
     * in this list, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECDBMediaChangeEvent event) {
        if (event.media != null) {
            int index = data.indexOf(event.media);
            if (index >= 0) {
                data.set(index, event.media);
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Undoes the constructor's registration; after it, database changes no longer reach this
     * adapter.
     */
    public void cleanUp() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Scales the source into a targetWidth by targetHeight bitmap clipped to the inscribed circle,
     * so the clip is set before drawing; ctx is not read.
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
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = mInflater.inflate(layoutResourceId, parent, false);
        return new MediaHolder(view, null);
    }


    // binds the media to the views in each row
    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {

        ViewGroup.LayoutParams params = holder.hMediaIcon.getLayoutParams();
        // Converts the stored dp back to pixels: 100 at density 2.0 gives 200.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetWidth, context.getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetHeight, context.getResources().getDisplayMetrics());
        holder.hMediaIcon.setLayoutParams(params);
        // The listeners read holder.hMedia only when tapped, so they see the item bound last even
        // though they are set before the assignment below.
        holder.hMediaIcon.setOnClickListener(view ->
        {
            if (holder != null && holder.hMedia != null) {
                notifyItemChanged(holder.getBindingAdapterPosition(), holder.hMedia);
            }
        });
        holder.hMedia = data.get(position);
        holder.hClearMedia.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        holder.hClearMedia.setTag(holder);
        // The item leaves data before notifyItemRemoved so that the item count already reflects
        // the removal; listeners of the posted event then learn the list changed.
        holder.hClearMedia.setOnClickListener(view ->
        {
            MediaHolder tempHolder = (MediaHolder) view.getTag();
            if (tempHolder != null && tempHolder.hMedia != null) {
                data.remove(tempHolder.hMedia);
                notifyItemRemoved(holder.getBindingAdapterPosition());
                EventBus.getDefault().post(new ECAdapterUpdateEvent());
            }
        });
        holder.hMediaStatusIcon.setTag(holder);
        // Only a failed upload opens the dialog; a tap at any other status is ignored.
        holder.hMediaStatusIcon.setOnClickListener(view ->
        {
            MediaHolder tempHolder = (MediaHolder) view.getTag();
            // sending status 0: upload failed
            if (tempHolder == null || tempHolder.hMedia == null || tempHolder.hMedia.sendingStatus != 0) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.retry_upload_message))
                    .setCancelable(true)
                    .setPositiveButton(context.getResources().getString(R.string.retry_upload), (dialog, which) -> {
                        dialog.dismiss();
                        // Checked again on confirm, because the holder may have been rebound to
                        // another item, or the status may have changed, while the dialog was open.
                        if (tempHolder == null || tempHolder.hMedia == null || tempHolder.hMedia.sendingStatus != 0) {
                            return;
                        }
                        //retry only failed uploads, queueing them again as pending
                        tempHolder.hMedia.sendingStatus = 1;
                        tempHolder.hMedia.retryCount = 0;
                        // The row is not redrawn here; the new pending status appears when the row
                        // is next bound.
                        ECDatabase.saveMedia(context, tempHolder.hMedia);
                        ECSDK.startMediaSenderService();
                    })
                    .setNegativeButton(context.getString(R.string.text_cancel), (dialog, which) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        });

        // sending status: 0 failed, 1 pending, 3 uploading, 2 completed, 4 completion shown
        if (holder.hMedia.sendingStatus == 0) {
            // The icon stays visible for failed uploads so the tap above can reach it.
            holder.hMediaStatusIcon.setVisibility(View.VISIBLE);

            Drawable downIconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_media_upload_failed);
            holder.hMediaStatusIcon.setImageDrawable(downIconDrawable);
            ColorStateList failedDrawableColor = AppCompatResources.getColorStateList(context, R.color.ec_c_media_failed);
            holder.hMediaStatusIcon.setImageTintList(failedDrawableColor);
        } else if (holder.hMedia.sendingStatus == 1 || holder.hMedia.sendingStatus == 3) {
            // Pending and uploading share the upload icon and tint.
            holder.hMediaStatusIcon.setVisibility(View.VISIBLE);
            Drawable upIconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_media_upload);
            holder.hMediaStatusIcon.setImageDrawable(upIconDrawable);
            ColorStateList uploadDrawableColor = AppCompatResources.getColorStateList(context, R.color.ec_c_media_upload);
            holder.hMediaStatusIcon.setImageTintList(uploadDrawableColor);
        } else if (holder.hMedia.sendingStatus == 2 && holder.hMedia.localUrl != null) {
            // A completed item without a local path skips this branch and falls to the final else,
            // which hides the icon.
            Drawable okIcon = AppCompatResources.getDrawable(context, R.drawable.ic_media_success);
            holder.hMediaStatusIcon.setImageDrawable(okIcon);
            ColorStateList successDrawableColor = AppCompatResources.getColorStateList(context, R.color.ec_c_media_success);
            holder.hMediaStatusIcon.setImageTintList(successDrawableColor);

            // Captured because the holder may be rebound before the animation ends; the status
            // change and save apply to this media, and the icon is hidden only if the holder still
            // shows it.
            final ECMediaData shownMedia = holder.hMedia;
            // Animating alpha to 1.0 over 3000 ms acts as a three-second wait when the icon is
            // already opaque; the end listener does the rest.
            holder.hMediaStatusIcon.animate()
                    .alpha(1.0f).setDuration(3000).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (holder != null) {
                                //Save media to db
                                shownMedia.sendingStatus = 4;
                                ECDBLoader.getInstance(context).saveMedia(shownMedia);

                                if (holder.hMediaStatusIcon != null && holder.hMedia == shownMedia) {
                                    holder.hMediaStatusIcon.setVisibility(View.GONE);
                                }

                            }
                        }
                    });

        } else {
            holder.hMediaStatusIcon.setVisibility(View.GONE);
        }
        // Status 2 and 4 draw the thumbnail fully opaque; failed, pending and uploading items are
        // drawn at half alpha.
        if (holder.hMedia.sendingStatus == 2 || holder.hMedia.sendingStatus == 4) {
            holder.hMediaIcon.setAlpha(1.0f);
        } else {
            holder.hMediaIcon.setAlpha(0.5f);
        }

        // A recycled holder drops the tint and the pending load of the item it showed before.
        ImageViewCompat.setImageTintList(holder.hMediaIcon, null);
        Picasso.get().cancelRequest(holder.hMediaIcon);
        // With neither a local path nor a URL, the app icon stands in and the type branches are
        // skipped.
        if (holder.hMedia.localUrl == null && holder.hMedia.url == null) {
            holder.hMediaIcon.setImageResource(R.drawable.ic_launcher);
            return;
        }
        try {


            // localFile records which source path holds, since photos load a File for local paths
            // and a string for remote ones.
            String path = holder.hMedia.localUrl;
            boolean localFile = true;
            if (path == null) {
                localFile = false;
                path = holder.hMedia.url;
            }

            // A null type throws here and ends in the outer catch; an unknown type sets no new
            // image.
            if (holder.hMedia.type.equalsIgnoreCase("photo")) {
                if (localFile == true) {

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
                    // and shown the view again.
                    holder.hMediaIcon.setVisibility(View.GONE);
                }
                if (path != null) {
                    if (localFile == false) {
                        try {
                            // Exceptions are swallowed so that the fallback icon still runs.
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
            // Any other loading failure is logged, and the app icon stands in.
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
         * Item this row currently shows; the listeners and the success animation compare against
         * it.
         */
        public ECMediaData hMedia;
        ImageView hMediaIcon;
        ImageView hClearMedia;
        ImageView hMediaTypeIcon;
        AppCompatButton hRetryButton;
        /**
         * Shows the upload state and, for failed media, opens the retry dialog.
         */
        AppCompatImageButton hMediaStatusIcon;

        public MediaHolder(View itemView, ECMediaData media) {
            super(itemView);
            hMedia = media;
            hMediaIcon = itemView.findViewById(R.id.mediaImageButton);
            hMediaIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            hClearMedia = itemView.findViewById(R.id.clear_media);
            hMediaTypeIcon = itemView.findViewById(R.id.media_type_icon);
            hRetryButton = itemView.findViewById(R.id.media_retry_btn);
            hMediaStatusIcon = itemView.findViewById(R.id.media_status_icon);
        }

    }
}
