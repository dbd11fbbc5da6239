/*
 * Shows event records (alerts, chats, messages, reports, triggers) as RecyclerView rows and
 * supports a multi-select editing mode. The adapter keeps its own mutable copy of the events in
 * data and a set of selected event ids, and it routes every row click to the listener callback.
 * Each ViewHolder fills itself through configureForEvent: configureForBase sets the shared parts
 * (unread marker, detail text, organization, date, thumbnail), a type-specific method sets the
 * title, and accent colors are applied last. Selection is keyed by event id rather than by
 * position, and getSelectedItems and deleteItems read or clear it.
 */
package com.dorrono.ecsdk.ui.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.format.DateUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorrono.ecsdk.ECSDKConfig
import com.dorrono.ecsdk.api.model.event.ECAlertEventData
import com.dorrono.ecsdk.api.model.event.ECEventBaseData
import com.dorrono.ecsdk.api.model.event.ECEventData
import com.dorrono.ecsdk.api.model.event.ECMessageEventData
import com.dorrono.ecsdk.api.model.event.ECReportEventData
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData
import com.dorrono.ecsdk.database.ECDBLoader
import com.dorrono.ecsdk.ui.R
import com.dorrono.ecsdk.ui.events.ECReplyMessageEvent
import com.dorrono.ecsdk.ui.utility.ECUIUtils
import com.dorrono.ecsdk.utils.ECNotificationUtils
import com.dorrono.ecsdk.utils.ECOrganizationHelper
import com.dorrono.ecsdk.utils.ECUtils
import com.squareup.picasso.Picasso

import java.io.File
import java.util.Date

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Only copies eventList into data at construction; listener is invoked with the bound event on
 * every row click, in editing mode too.
 */
class ECThreadListAdapter(private val eventList: List<ECEventBaseData>, val context: Context, private val listener: (ECEventBaseData) -> Unit) :
    RecyclerView.Adapter<ECThreadListAdapter.ViewHolder>() {

    /**
     * Replaced wholesale by update and shrunk in place by deleteItems and the delete option, so it
     * can drift from the list passed to the constructor.
     */
    var data             :  MutableList<ECEventBaseData> = eventList.toMutableList()

    /**
     * Controls checkbox visibility and whether a row click toggles selection; change it only
     * through setEditing so the selection is reset and rows redraw.
     */
    private var isEditing        :  Boolean                      = false
    /**
     * Keys are event ids and a key's presence (indexOfKey >= 0) means selected; only true values
     * are ever stored.
     */
    private val mSelectedItemsIds: SparseBooleanArray      = SparseBooleanArray()


    /**
     * Redraws every row but keeps the selected ids, so an event selected before the update is
     * still shown checked if its id is in the new list.
     */
    fun update(eventList: List<ECEventBaseData>){
        this.data = eventList.toMutableList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_thread_list_item, parent, false)
        return ViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Starts from the first event so that an out-of-range position, which is logged below,
        // still binds a row with the first event.
        var item = data[0]

        try {
            item = data[position]
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e)
        }

        holder.eventData = item



        // Rebuilt on each bind because it captures this row's item. While editing, a click flips
        // membership: with id 7 selected the click removes 7 and unchecks the row, otherwise it
        // adds 7 and checks it; the listener runs afterwards in both modes.
        holder.itemView.setOnClickListener {
            if (isEditing) {
                if (mSelectedItemsIds.indexOfKey(item.id) >= 0) {
                    mSelectedItemsIds.delete(item.id)
                    selectItem(item.id, false)
                    holder.setChecked(false)
                } else {
                    selectItem(item.id, true)
                    holder.setChecked(true)
                }
                listener(item)
            } else {
                listener(item)
            }
        }

        // The checkbox itself does not take clicks, so the row click above is the only thing that
        // changes its state.
        holder.checkBox.visibility = if (isEditing) View.VISIBLE else View.GONE
        holder.checkBox.isClickable = false
        holder.checkBox.isEnabled = isEditing

        // The tag lets the shared listener reach the holder's current event; when run, it deletes
        // that event from the database, removes it from data and redraws all rows. Its button
        // stays disabled here and again in setOptionButtonsClickable(false).
        holder.deleteOption.tag = holder
        holder.deleteOption.isEnabled = false
        holder.deleteOption.isClickable = false
        holder.deleteOption.setOnClickListener(View.OnClickListener { v ->
            val vh = v.tag as ECMessageListAdapter.MessageHolder
            if (vh.eventData != null) {
                val events = mutableListOf<ECEventBaseData>()
                events.add(vh.eventData!!)
                ECDBLoader.getInstance(this.context).deleteMessages(events)
                data.remove(vh.eventData)
                notifyDataSetChanged()
            }
        })

        // A recycled holder keeps the previous row's check state, so it is reset from the id set
        // on every bind.
        holder.setChecked(mSelectedItemsIds.indexOfKey(item.id) >= 0)



        // Order matters: configureForEvent sets eventData, which the row actions read through the
        // tag, and the last call leaves delete, reply and share disabled.
        holder.configureForEvent(context, item)
        holder.configureRowActions()
        holder.setOptionButtonsClickable(false)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Clearing the selection also calls notifyDataSetChanged, which makes every row show or hide
     * its checkbox for the new mode.
     */
    fun setEditing(editing: Boolean) {
        isEditing = editing
        clearSelectedItems()
    }

    /**
     * Null does nothing. Rows are removed by equality with the given objects, and the whole
     * selection is cleared even if it held ids not in deleteMessages.
     */
    fun deleteItems(deleteMessages: List<ECEventBaseData>?) {
        if (deleteMessages != null) {
            ECDBLoader.getInstance(this.context).deleteMessages(deleteMessages)
            this.data.removeAll(deleteMessages)
            this.mSelectedItemsIds.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * Does not notify the adapter; the caller updates the holder itself, as the row click does
     * with setChecked.
     */
    fun selectItem(eventId: Int, selected: Boolean) {
        if (selected) mSelectedItemsIds.put(eventId, true)
        else mSelectedItemsIds.delete(eventId)
    }

    fun clearSelectedItems() {
        this.mSelectedItemsIds.clear()
        notifyDataSetChanged()
    }

    /**
     * Walks the selected ids in SparseBooleanArray key order, which is ascending, and finds each
     * event in data by id. Example: selected ids 3 and 9 with only id 9 still in data returns just
     * event 9; the result follows id order, not row order.
     */
    fun getSelectedItems(): ArrayList<ECEventBaseData> {

        if (this.mSelectedItemsIds.size() == 0)
            return ArrayList()

        val selectedList = ArrayList<ECEventBaseData>()
        val count = mSelectedItemsIds.size()
        for (i in 0 until count) {
            val k = mSelectedItemsIds.keyAt(i)
            if (this.mSelectedItemsIds.valueAt(i)) {
                val selected = this.data.firstOrNull { it.id == k }
                if(selected != null)
                    selectedList.add(selected)
            }
        }

        return selectedList
    }

    /**
     * Looks up all child views once when created. eventData is set by configureForEvent, and every
     * method here except updateDate and clearNotificationIfExists dereferences it with !!, so they
     * need a bound event.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardView: CardView = itemView.findViewById(R.id.cardView)

        val imgIcon: ImageView = itemView.findViewById(R.id.row_icon_iv)
        val detailLabel: TextView = itemView.findViewById(R.id.row_detail_tv)
        val titleLabel: TextView = itemView.findViewById(R.id.row_title_tv)
        val dateLabel: TextView = itemView.findViewById(R.id.row_date_tv)
        val orgLabel: TextView = itemView.findViewById(R.id.row_org_tv)
        val orgIcon: ImageView = itemView.findViewById(R.id.row_author_icon_iv)

        val senderLabel: TextView = itemView.findViewById(R.id.row_sender_tv)
        val senderIcon: ImageView = itemView.findViewById(R.id.row_sender_icon_iv)

        var replyOption: ImageView = itemView.findViewById(R.id.row_option_reply)
        var shareOption: ImageView = itemView.findViewById(R.id.row_option_share)
        var deleteOption: ImageView = itemView.findViewById(R.id.row_option_delete)
        var multiImageIcon: ImageView = itemView.findViewById(R.id.row_icon_multi_iv)
        var rowInnerContainer: RelativeLayout =
            itemView.findViewById(R.id.row_inner_container)
        var checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
        var chevronIcon: ImageView = itemView.findViewById(R.id.thread_arrow)
        val unreadIcon: ImageView = itemView.findViewById(R.id.unread_iv)

        val titleContainer: LinearLayout = itemView.findViewById(R.id.cardView_title_ll)
        var eventData: ECEventBaseData? = null

        /**
         * Enables or disables delete, reply and share together; the adapter passes false after
         * every bind.
         */
        fun setOptionButtonsClickable(clickable: Boolean) {
            deleteOption?.isEnabled = clickable
            deleteOption?.isClickable = clickable
            replyOption?.isEnabled = clickable
            replyOption?.isClickable = clickable
            shareOption?.isEnabled = clickable
            shareOption?.isClickable = clickable
        }

        /**
         * Previews the first media item only, and does nothing when the event has no media.
         */
        fun openImage() {
            if (this.eventData!!.media != null && !this.eventData!!.media.isEmpty()) {
                ECUIUtils.previewMedia(imgIcon.context, this.eventData!!.media[0])
            }
        }

        /**
         * Formats the timestamp relative to ECUtils.getGMTDateTime with second resolution and
         * abbreviated units, so a timestamp 90 seconds earlier gives a one-minute-ago string. With
         * no event or no timestamp the label keeps whatever text it had.
         */
        fun updateDate() {
            if (this.eventData != null) {
                if (this.eventData!!.timestamp != null) {
                    this.dateLabel.text =
                        DateUtils.getRelativeTimeSpanString(
                            this.eventData!!.timestamp.time,
                            ECUtils.getGMTDateTime().time,
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE
                        )
                }
            }
        }

        /**
         * configureForBase runs first because it hides the sender views and resets the image,
         * which configureForReport may then show again; an eventType outside the five handled
         * strings, or a null event, goes through configureForAlert. Accent colors are applied last
         * so they win over any earlier styling.
         */
        fun configureForEvent(context: Context, event: ECEventBaseData) {
            this.eventData = event

            configureForBase(context)
            imgIcon.setOnClickListener { openImage() }
            if (eventData != null) {
                when (eventData!!.eventType) {
                    "alert" -> configureForAlert(context)
                    "chat" -> configureForChat(context)
                    "message" -> configureForMessage(context)
                    "report" -> configureForReport(context)
                    "trigger" -> configureForTrigger(context)
                    else -> configureForAlert(context)
                }
            }
            else {
                configureForAlert(context)
            }
            // bgColor from accentAndTextColor is used as the text and tint color of the date,
            // organization, sender and chevron.
            val accentColor = ECUIUtils.accentAndTextColor(context, eventData)
            dateLabel.setTextColor(accentColor.bgColor)
            orgLabel.setTextColor(accentColor.bgColor)
            senderLabel.setTextColor(accentColor.bgColor)

            senderIcon.setColorFilter(accentColor.bgColor)
            orgIcon.setColorFilter(accentColor.bgColor)

            chevronIcon.setColorFilter(accentColor.bgColor)
        }

        /**
         * On the first bind of an event that has a timestamp, it sets viewedTimestamp to now,
         * saves the event, shows the unread icon and clears its notification. Later binds find
         * viewedTimestamp set and hide the icon, so the marker appears only on that first display;
         * events without a timestamp are never marked.
         */
        fun configureForBase(context: Context) {
            if (eventData!!.viewedTimestamp == null) {

                if (eventData!!.timestamp != null) {
                    //label new
                    eventData!!.viewedTimestamp = Date()

                    if (ECDBLoader.getInstance(context) != null) {
                        ECDBLoader.getInstance(context).saveMessage(eventData)
                    }
                    unreadIcon.visibility = View.VISIBLE
                    clearNotificationIfExists(context)
                } else {
                    unreadIcon.visibility = View.GONE
                }
            } else {
                unreadIcon.visibility = View.GONE
            }

            // The detail line is hidden only when there is no message and at most one media item.
            // With no message and three media items it shows with empty text.
            if (eventData!!.message == null && (eventData!!.media == null || eventData!!.media.size <= 1)) {
                detailLabel.visibility = View.GONE
            } else {
                detailLabel.visibility = View.VISIBLE
                val detail =
                    if (eventData!!.message != null) eventData!!.message else ""

                detailLabel.text = detail.trim()
            }

            // Stays empty when no organization matches organizationId or its name is null.
            var orgName = ""
            val organization =
                ECOrganizationHelper.getOrganization(context, eventData!!.organizationId)
            if (organization != null) {
                orgName = organization.name ?: ""
            }
            orgLabel.text = orgName

            //default
            senderLabel.visibility = View.GONE
            // Sender views are hidden by default; only configureForReport shows them, for inbound
            // reports.
            senderIcon.visibility = View.GONE

            updateDate()
            replyOption.visibility = View.GONE
            shareOption.visibility = View.GONE

            // Thumbnail setup runs on every bind so that nothing from a recycled row's media
            // remains.
            configureMedia(context)
        }

        /**
         * INVISIBLE rather than GONE keeps the title's space, so row height matches the other
         * event types.
         */
        fun configureForChat(context: Context?) {
            titleLabel.visibility = View.INVISIBLE
        }

        /**
         * Casts eventData to ECAlertEventData; a null title hides the label but keeps its space.
         */
        fun configureForAlert(context: Context) {
            val alert = eventData as ECAlertEventData

            if (alert.title != null) {
                titleLabel.visibility = View.VISIBLE
                titleLabel.text = alert.title
            } else {
                titleLabel.visibility = View.INVISIBLE
            }
        }

        /**
         * An id of 0 marks a message created locally and not yet sent. Example: id 0 in a debug
         * build with retryCount 2 gives the not-sent string, " 2 ", then the incoming or own title
         * depending on escanner. Anonymous messages replace the organization label.
         */
        fun configureForMessage(context: Context) {
            var title: String? = ""
            val message = eventData as ECMessageEventData?
            if (message != null) {
                //create local report title if posted AND not yet sent
                if (message.id == 0) {
                    title = context.getString(R.string.event_not_sent)
                    if (ECSDKConfig.getIsDebug()) {
                        title += " " + eventData!!.retryCount
                    }
                    title += " "
                }
                title += if (eventData!!.escanner) {
                    context.getString(R.string.event_incoming_message)
                } else {
                    context.getString(R.string.event_my_report_title)
                }

                if (title!!.isNotEmpty()) {
                    titleLabel.visibility = View.VISIBLE
                    titleLabel.text = title
                } else {
                    titleLabel.visibility = View.INVISIBLE
                }

                if (message.anonymous) {
                    orgLabel.text = context.getString(com.dorrono.ecsdk.R.string.event_author_anonymous)
                }
            } else {
                titleLabel.visibility = View.INVISIBLE
            }
        }

        /**
         * Builds the title like configureForMessage, using the incoming-report string for inbound
         * events. For inbound reports it also shows the sender: authorName, the unknown-author
         * string when null, or the anonymous string, which takes precedence.
         */
        fun configureForReport(context: Context) {
            var title: String? = ""
            val report = eventData as ECReportEventData?
            if (report != null) {
                //create local report title if posted AND not yet sent
                if (report.id == 0) {
                    title = context.getString(R.string.event_not_sent)
                    if (ECSDKConfig.getIsDebug()) {
                        title += " " + eventData!!.retryCount
                    }
                    title += " "
                }

                title += if (eventData!!.escanner) {
                    context.getString(R.string.event_incoming_report)
                } else {
                    context.getString(R.string.event_my_report_title)
                }

                //show the report author for inbound events.
                if (eventData!!.escanner) {
                    senderLabel.visibility = View.VISIBLE
                    senderIcon.visibility = View.VISIBLE

                    if (eventData!!.authorName != null) {
                        senderLabel.text = eventData!!.authorName
                    } else {
                        senderLabel.text = context.getString(R.string.author_unknown)
                    }

                    if (report.anonymous) {
                        senderLabel.text = context.getString(com.dorrono.ecsdk.R.string.event_author_anonymous)
                    }
                } else {
                    senderLabel.visibility = View.GONE
                    senderIcon.visibility = View.GONE
                }

                if (!title!!.isEmpty()) {
                    titleLabel.visibility = View.VISIBLE
                } else {
                    titleLabel.visibility = View.INVISIBLE
                }
                // Text is assigned even when the label is hidden, so an empty title leaves it
                // blank.
                titleLabel.text = title

            } else {
                titleLabel.visibility = View.INVISIBLE
            }
        }

        /**
         * Uses the trigger's own typeName and falls back to ECUIUtils.getTriggerName by typeId
         * only when that is null.
         */
        fun configureForTrigger(context: Context?) {
            val trigger = eventData as ECTriggerEventData
            var triggerName = trigger.typeName
            if (triggerName == null) {
                triggerName = ECUIUtils.getTriggerName(context, trigger.typeId)
            }

            if (triggerName!!.isEmpty()) {
                titleLabel.visibility = View.INVISIBLE
            } else {
                titleLabel.visibility = View.VISIBLE
            }

            titleLabel.text = triggerName

        }

        /**
         * Picks the thumbnail from the first media item only; the multi-image badge appears when
         * there are two or more items.
         */
        fun configureMedia(context: Context) {
            multiImageIcon.visibility = View.INVISIBLE
            // Clears a placeholder tint, the video icon's tint and a pending photo load left by a
            // previous bind of this recycled holder.
            imgIcon.setColorFilter(0)
            ImageViewCompat.setImageTintList(imgIcon, null)
            Picasso.get().cancelRequest(imgIcon)

            if (eventData!!.media != null && !eventData!!.media.isEmpty()) {
                imgIcon.visibility = View.VISIBLE
                multiImageIcon
                    .visibility = if (eventData!!.media.size > 1) View.VISIBLE else View.INVISIBLE

                val media = eventData!!.media[0]

                // Becomes true once a local file has been shown, so the remote url is not loaded
                // on top of it.
                var handled = false;

                when (media.type) {
                    "photo" -> {
                        if (media.localUrl != null) {
                            val localFile = File(media.localUrl.toString())

                            if (localFile.exists()) {
                                // Both dimensions are the column width and centerInside keeps the
                                // aspect ratio, so a 1600x900 photo is scaled to fit inside that
                                // square.
                                Picasso.get().load(localFile).placeholder(R.drawable.image_placeholder)
                                    .resize(
                                        context.resources.getDimensionPixelSize(R.dimen.message_list_report_column_width),
                                        context.resources.getDimensionPixelSize(R.dimen.message_list_report_column_width)
                                    )
                                    .centerInside()
                                    .into(imgIcon)
                                handled = true
                            }
                        }


                        if (media.url != null) {
                            if (!handled) {
                                Picasso.get().load(media.url).placeholder(R.drawable.image_placeholder)
                                    .resize(
                                        context.resources.getDimensionPixelSize(R.dimen.message_list_report_column_width),
                                        context.resources.getDimensionPixelSize(R.dimen.message_list_report_column_width)
                                    )
                                    .centerInside()
                                    .into(imgIcon)
                                return
                            }
                        } else {
                            if (!handled) {
                                imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_main_action_profile))
                                // Tints the generic placeholder with the default color of the
                                // placeholder color list; the setColorFilter(0) at the top removes
                                // this tint on the next bind.
                                imgIcon.setColorFilter(
                                    AppCompatResources.getColorStateList(
                                        context,
                                        R.color.ec_c_list_image_placeholder
                                    ).defaultColor
                                )
                            }
                        }
                    }
                    "video" -> {
                        if (media.localUrl != null) {
                            handled = true
                            // A local video's thumbnail is decoded from its path during binding;
                            // MINI_KIND asks for the smaller thumbnail size.
                            val videoThumb =
                                ThumbnailUtils.createVideoThumbnail(
                                    media.localUrl.toString(),
                                    MediaStore.Video.Thumbnails.MINI_KIND
                                )
                            imgIcon.setImageBitmap(videoThumb)
                        }

                        if (media.url != null) {
                            if (!handled) {
                                var videoThumb: Bitmap? = null
                                // The remote url is passed as a path string; any exception is
                                // ignored, and a null thumbnail is replaced below by the tinted
                                // generic video icon.
                                try {
                                    videoThumb =
                                        ThumbnailUtils.createVideoThumbnail(
                                            media.url.toString(),
                                            MediaStore.Video.Thumbnails.MINI_KIND
                                        )
                                    imgIcon.setImageBitmap(videoThumb)
                                } catch (ex: Exception) {
                                    //ignore error.
                                }
                                if (videoThumb == null) {
                                    imgIcon.setImageResource(R.drawable.ic_has_video)
                                    ImageViewCompat.setImageTintList(
                                        imgIcon, ColorStateList.valueOf(
                                            ContextCompat.getColor(
                                                context,
                                                R.color.ec_c_icon
                                            )
                                        )
                                    )
                                }
                                return
                            }
                        } else {
                            if (!handled) {
                                imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_main_action_profile))
                                imgIcon.setColorFilter(
                                    AppCompatResources.getColorStateList(
                                        context,
                                        R.color.ec_c_list_image_placeholder
                                    ).defaultColor
                                )
                                return
                            }
                        }
                    }
                }
            } else {
                // No media at all gets the same tinted placeholder as a photo with no usable
                // source.
                imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_main_action_profile))
                imgIcon.setColorFilter(
                    AppCompatResources.getColorStateList(
                        context,
                        R.color.ec_c_list_image_placeholder
                    ).defaultColor
                )
            }
        }

        /**
         * Tags both buttons with this holder and leaves them disabled; when enabled, reply posts
         * an ECReplyMessageEvent carrying the event, cast to ECEventData, on the default EventBus.
         */
        fun configureRowActions() {
            replyOption.tag = this
            replyOption.isEnabled = false
            replyOption.isClickable = false
            replyOption.setOnClickListener(View.OnClickListener { v ->
                val vh = v.tag as ECMessageListAdapter.MessageHolder
                if (vh.eventData != null) {
                    EventBus.getDefault()
                        .post(ECReplyMessageEvent( vh.eventData as ECEventData))
                }
            })

            shareOption.tag = this
            shareOption.isEnabled = false
            shareOption.isClickable = false
            shareOption.setOnClickListener(View.OnClickListener { v ->
                val vh = v.tag as ECMessageListAdapter.MessageHolder
                if (vh.eventData != null) {
                }
            })
        }

        /**
         * Uses the event id as the notification id; ctx must be non-null whenever eventData is
         * set.
         */
        fun clearNotificationIfExists(ctx: Context?) {
            if (eventData != null) {
                ECNotificationUtils.clearNotification(ctx!!, eventData!!.id)
            }
        }

        /**
         * Checked rows get the selection background on both the inner and title containers,
         * unchecked rows are made transparent, and the checkbox mirrors the same flag.
         */
        fun setCheckedView() {
            if (rowInnerContainer == null) return

            if (isChecked()) {
                rowInnerContainer.setBackgroundColor(
                    ContextCompat.getColorStateList(
                        rowInnerContainer.context,
                        R.color.ec_c_alert_list_selection_background
                    )!!.defaultColor
                )
                titleContainer.setBackgroundColor(
                    ContextCompat.getColorStateList(
                        rowInnerContainer.context,
                        R.color.ec_c_alert_list_selection_background
                    )!!.defaultColor
                )
            } else {
                rowInnerContainer.setBackgroundColor(
                    rowInnerContainer.context.getColor(
                        R.color.transparent
                    )
                )
                titleContainer.setBackgroundColor(
                    rowInnerContainer.context.getColor(
                        R.color.transparent
                    )
                )
            }
            checkBox.isChecked = isChecked()
        }

        /**
         * Stores the flag and redraws at once; this is how the adapter pushes its id-based
         * selection into a holder.
         */
        fun setChecked(checked: Boolean) {
            isChecked = checked
            setCheckedView()
        }

        /**
         * Holder-local copy of the selection state; it matches mSelectedItemsIds only because
         * onBindViewHolder calls setChecked on every bind.
         */
        private var isChecked = false

        fun isChecked(): Boolean {
            return isChecked
        }

        /**
         * Flips the flag only; call setCheckedView afterwards or the background and checkbox keep
         * showing the old state.
         */
        fun toggle() {
            isChecked = !isChecked
        }
    }


}
