/*
 * Shows a thread of events as chat rows in a RecyclerView. The adapter holds a mutable list:
 * replace swaps it wholesale, while update merges incoming events by id or echo id and then
 * re-sorts by timestamp. Every bind runs configureForEvent, which restores the row's inflated
 * constraints, applies shared styling in configureForBase, then adjusts alignment and colors for
 * the event type. Binding also marks unseen events as viewed, saves them and clears their
 * notification. Media is shown in a nested horizontal list whose adapter is released when the row
 * leaves the window.
 */
package com.dorrono.ecsdk.ui.adapters

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.SparseBooleanArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorrono.ecsdk.ECSDKConfig
import com.dorrono.ecsdk.api.model.event.ECEventBaseData
import com.dorrono.ecsdk.api.model.event.ECMediaData
import com.dorrono.ecsdk.api.model.event.ECMessageEventData
import com.dorrono.ecsdk.api.model.event.ECReportEventData
import com.dorrono.ecsdk.database.ECDBLoader
import com.dorrono.ecsdk.ui.R
import com.dorrono.ecsdk.ui.utility.CirclePageIndicatorDecoration
import com.dorrono.ecsdk.ui.utility.ECUIUtils
import com.dorrono.ecsdk.utils.ECNotificationUtils
import com.dorrono.ecsdk.utils.ECOrganizationHelper
import com.squareup.picasso.Picasso

import java.util.Date

/**
 * mList is the single source for positions, counts and binds, so replace and update must finish
 * with notifyDataSetChanged to keep rows in step.
 */
class ECMessageThreadAdapter(private var mList: ArrayList<ECEventBaseData>, val context: Context) :
    RecyclerView.Adapter<ECMessageThreadAdapter.ViewHolder>() {

    private var isEditing = false
    private val mSelectedItemsIds = SparseBooleanArray()

    fun replace(eventList: List<ECEventBaseData>) {
        // The cast needs the caller's list to be an ArrayList at runtime, or it throws
        // ClassCastException; the adapter then holds that list itself, so later update calls
        // change it in place.
        mList = eventList as ArrayList<ECEventBaseData>
        notifyDataSetChanged()
    }

    fun update(eventList: List<ECEventBaseData>) {
        // Replace entries with the same id or echo id, add unknown ones at the top
        var exist: Boolean
        // Example: held [A(id 5), B(echo "x")] and incoming [B2(id 7, echo "x"), C(id 0, echo
        // null)]. B2 matches B by echo id and takes index 1; C can match nothing, because id 0 and
        // a null echo id are never compared, so it is inserted at index 0 before the sort.
        for (data in eventList) {
            exist = false
            var index = 0
            for (heldEvent in mList) {
                println("Value at Index $index is: $heldEvent")
                // index is bumped before the comparison, so index - 1 is the current entry; every
                // held entry that matches is overwritten, not just the first.
                index++
                if ((data.id != 0 && data.id == heldEvent.id) || (data.echoId != null && data.echoId == heldEvent.echoId)) {
                    mList[index - 1] = data
                    exist = true
                }
            }
            if (!exist) mList.add(0, data)
        }
        //Sorting by date
        if (mList.size > 1) {
            // sortBy orders ascending, so the oldest event comes first; it is stable, so events
            // with equal timestamps keep their order after the merge.
            mList.sortBy { it.timestamp }
        }
        // Every row is rebound, so configureForBase runs again for each visible event.
        notifyDataSetChanged()
    }

    fun getItem(index: Int): ECEventBaseData {
        return mList[index]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // All event types use this one layout; the differences come from configureForEvent
        // changing constraints, gravity, colors and visibility.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.view_message_thread_base_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mList[position]
        // configureForEvent sets eventData as well, so updateDate and the other helpers read the
        // same item.
        holder.eventData = item
        holder.configureForEvent(context, item)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        //Release the image adapter of the detached holder
        holder.cleanUp()
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Rows are recycled, so each configure path has to reset whatever another event type may have
     * changed in this view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var headerTV: TextView = itemView.findViewById(R.id.message_thread_card_header_tv)
        private var footerTV: TextView
        private var footerCard: CardView
        private var extraContainer: ConstraintLayout
        private val messageTV: TextView
        private val timestampLabel: TextView
        private val senderContainer: CardView
        private val senderIcon: ImageView
        private var chatBubble: CardView
        private var chatBubbleContainer: LinearLayout
        private var imageBubble: CardView
        private var constraintLayout: ConstraintLayout = itemView as ConstraintLayout
        var eventData: ECEventBaseData? = null
        private var mImageRV: RecyclerView
        private var mImageAdapter: ECThreadMediaAdapter? = null
        private var mImageAdapterDataObserver: RecyclerView.AdapterDataObserver? = null
        /**
         * Working copy that is cloned from the layout on each bind and then has per-type
         * constraints cleared before it is applied.
         */
        private val constraintSet = ConstraintSet()
        /**
         * Snapshot of the constraints as inflated, taken on the first bind only; later binds apply
         * it first so constraints cleared for an earlier event do not carry over.
         */
        private var originalConstraintSet: ConstraintSet? = null

        init {

            footerTV = itemView.findViewById(R.id.message_thread_card_footer_tv)
            footerCard = itemView.findViewById(R.id.message_thread_card_footer)
            extraContainer = itemView.findViewById(R.id.message_thread_custom_cl)
            messageTV = itemView.findViewById(R.id.message_thread_card_tv)
            timestampLabel = itemView.findViewById(R.id.message_thread_card_timestamp)
            senderContainer = itemView.findViewById(R.id.message_thread_card_in_profile_card)
            senderIcon = itemView.findViewById(R.id.message_thread_card_in_profile_iv)
            chatBubble = itemView.findViewById(R.id.message_thread_card)
            chatBubbleContainer = itemView.findViewById(R.id.message_thread_card_container)
            imageBubble = itemView.findViewById(R.id.message_thread_image_card)
            mImageRV = itemView.findViewById(R.id.message_thread_card_image_container)
        }

        /**
         * Status 3 shows the sending text instead of a time; otherwise events from today show only
         * the time, e.g. "3:05 PM", and older ones add month/day/two-digit year.
         */
        fun updateDate(context: Context) {
            if(eventData == null) return
            if (eventData?.timestamp != null) {
                if (eventData is ECMessageEventData && (eventData as ECMessageEventData).sendingStatus == 3) {
                    timestampLabel.text = context.getString(R.string.text_sending)
                    return
                }
                if (DateUtils.isToday(eventData!!.timestamp.time)) timestampLabel.text =
                    DateFormat.format("h:mm a", eventData!!.timestamp) else timestampLabel.text = DateFormat.format("M/d/yy, h:mm a", eventData!!.timestamp)
            }
        }

        fun configureForEvent(context: Context, event: ECEventBaseData) {
            this.eventData = event

            // On the first bind this clone already matches the inflated layout; later binds clone
            // again after the restore below.
            constraintSet.clone(constraintLayout)

            if (originalConstraintSet == null) {
                originalConstraintSet = ConstraintSet().apply { clone(constraintLayout) }
            } else {
                // Restores the original constraints, then re-clones so the working set starts from
                // that state before the type handlers clear anything.
                originalConstraintSet!!.applyTo(constraintLayout)
                constraintSet.clone(constraintLayout)
                constraintSet.applyTo(constraintLayout)
            }
            // Reset to END because alerts set START and the holder may be reused for another type.
            timestampLabel.gravity = Gravity.END
            configureForBase(context)
            // Event types that are not listed are styled as alerts.
            when (eventData!!.eventType) {
                "alert" -> {
                    configureForAlert(context)
                }

                "message" -> {
                    configureForMessage(context)
                }

                "report" -> {
                    configureForReport(context)
                }

                "trigger" -> {
                    configureForTrigger(context)
                }

                else -> {
                    configureForAlert(context)
                }
            }
        }

        private fun configureForBase(context: Context) {
            // Only the first bind of an event with a timestamp marks it viewed; the save runs only
            // when the loader instance exists, and after that viewedTimestamp is non-null, so
            // rebinds skip this block.
            if (eventData!!.viewedTimestamp == null && eventData!!.timestamp != null) {
                eventData!!.viewedTimestamp = Date()
                if (ECDBLoader.getInstance(context) != null) ECDBLoader.getInstance(context)!!.saveMessage(eventData)
                clearNotificationIfExists(context)
            }
            //Dim own events that have not been sent successfully yet
            if (eventData!!.echoId != null) {
                // Status 2 is the value this file also treats as sent, and it gives full opacity;
                // incoming events are never dimmed.
                if (eventData!!.sendingStatus != 2 && !eventData!!.incoming) {
                    chatBubble.alpha = 0.5f
                } else {
                    chatBubble.alpha = 1f
                }
            } else {
                chatBubble.alpha = 1f
            }
            chatBubbleContainer.gravity = Gravity.END

            // && binds tighter than ||, so the bubble shows when there is a message, or when media
            // has more than one item; an event with no message and one image hides the text bubble
            // and shows only the image list.
            if (eventData!!.message != null || eventData!!.media != null && eventData!!.media.size > 1) {
                chatBubble.visibility = View.VISIBLE
                chatBubbleContainer.visibility = View.VISIBLE
                // A null message with several media items gives an empty, colored bubble above the
                // images.
                messageTV.text = if (eventData!!.message == null) "" else eventData!!.message.trim()
                val cardColor: Int
                val textColor: Int
                cardColor = if (eventData!!.incoming) {
                    context.getColor(R.color.ec_c_message_thread_chat_bubble_incoming)
                } else {
                    context.getColor(R.color.ec_c_message_thread_chat_bubble_outgoing)
                }
                textColor = if (eventData!!.incoming) {
                    context.getColor(R.color.ec_c_message_thread_chat_bubble_incoming_text)
                } else {
                    context.getColor(R.color.ec_c_message_thread_chat_bubble_outgoing_text)
                }
                chatBubble.setCardBackgroundColor(cardColor)
                // The image card takes the bubble color so text and media look like one message.
                imageBubble.setCardBackgroundColor(cardColor)
                messageTV.setTextColor(textColor)
            } else {
                chatBubbleContainer.visibility = View.GONE
            }

            // Header and footer are cleared because only reports set them, and a reused row may
            // still show a report's text.
            headerTV.visibility = View.VISIBLE
            headerTV.text = ""
            footerCard.visibility = View.GONE
            // The sender card follows the incoming flag here; message, report and trigger handlers
            // may hide it again.
            senderContainer.visibility = if (eventData!!.incoming) View.VISIBLE else View.GONE
            senderIcon.visibility = View.VISIBLE
            updateDate(context)
            configureMedia(context)
        }

        private fun configureForAlert(context: Context) {
            //Remove end constraint
            constraintSet.clear(R.id.message_thread_card_container, ConstraintSet.END)
            constraintSet.applyTo(constraintLayout)
            //Move label to the left side
            timestampLabel.gravity = Gravity.START
            //Move chat bubble container to the left
            chatBubbleContainer.gravity = Gravity.START
            // The organization badge is loaded at 30x30 with a placeholder while loading; a null
            // or empty URL sets the placeholder directly.
            val organization = ECOrganizationHelper.getOrganization(context, eventData!!.organizationId)
            if (organization?.badgeImageUrl != null && organization.badgeImageUrl.length > 0) {
                Picasso.get().load(organization.badgeImageUrl).placeholder(R.drawable.image_placeholder).resize(30, 30)
                    .centerInside().into(senderIcon)
            } else {
                senderIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.image_placeholder))
            }
        }

        private fun configureForMessage(context: Context) {
            // A "message" event must be an ECMessageEventData, or this cast throws
            // ClassCastException.
            val message = eventData!! as ECMessageEventData
            if (!eventData!!.incoming) {
                // For outgoing messages this color replaces the outgoing bubble color set in
                // configureForBase.
                val reportColor = ECUIUtils.reportColor(context, message)
                chatBubble.setCardBackgroundColor(reportColor)
                imageBubble.setCardBackgroundColor(reportColor)
            }
            // When escanner is false, the cleared start constraint pins the bubble to the end side
            // without a sender card.
            if (!eventData!!.escanner) {

                //Hide profile card
                //Remove start constraint
                constraintSet.clear(R.id.message_thread_card_container, ConstraintSet.START)
                constraintSet.applyTo(constraintLayout)
                senderContainer.visibility = View.GONE
                senderIcon.visibility = View.GONE
            }
        }

        private fun configureForReport(context: Context) {
            // A "report" event must be an ECReportEventData, or this cast throws.
            val report = eventData!! as ECReportEventData
            if (!eventData!!.incoming) {
                val reportColor = ECUIUtils.reportColor(context, report)
                chatBubble.setCardBackgroundColor(reportColor)
                imageBubble.setCardBackgroundColor(reportColor)
            }

            var headerText = ""
            // A report with id 0 gets the not-sent prefix; in debug builds the retry count
            // follows, so retryCount 3 gives the not-sent text, " 3 ", then the title.
            if (report.id == 0) {
                var debugSuffix = ""

                if (ECSDKConfig.getIsDebug()) debugSuffix = " " + eventData!!.retryCount
                headerText = context.getString(R.string.event_not_sent) + debugSuffix + " "
            }

            headerText += if (eventData!!.escanner) {
                context.getString(R.string.event_incoming_report)
            } else {
                context.getString(R.string.event_my_report_title)
            }
            headerTV.text = headerText

            // escanner reports sit on the start side with the sender card, like alerts.
            if (eventData!!.escanner) {
                senderContainer.visibility = View.VISIBLE
                senderIcon.visibility = View.VISIBLE
                //Remove end constraint
                constraintSet.clear(R.id.message_thread_card_container, ConstraintSet.END)
                constraintSet.applyTo(constraintLayout)
                //Move chat bubble container to the left
                chatBubbleContainer.gravity = Gravity.START
            } else {
                senderContainer.visibility = View.GONE
                senderIcon.visibility = View.GONE

                //Removing start constraint
                constraintSet.clear(R.id.message_thread_card_container, ConstraintSet.START)
                constraintSet.applyTo(constraintLayout)

                val organization = ECOrganizationHelper.getOrganization(context, report.organizationId)

                //Show the send result below the latest report
                if (absoluteAdapterPosition == (bindingAdapter?.itemCount ?: 0) - 1) {
                    footerCard.visibility = View.GONE
                    // Status 0 shows the failure footer and 2 the success footer; any other
                    // status, such as 3 while sending, leaves it hidden.
                    when (report.sendingStatus) {
                        0 -> {
                            footerCard.visibility = View.VISIBLE
                            footerCard.setCardBackgroundColor(
                                context.getColor(R.color.ec_c_report_prompt_failure)
                            )
                            // The organization's own error text is used when present, else the
                            // bundled message.
                            footerTV.text = organization?.eventErrorMessage ?: context.getString(R.string.error_report_alert_message_send_failed)
                        }

                        2 -> {
                            footerCard.visibility = View.VISIBLE
                            footerCard.setCardBackgroundColor(context.getColor(R.color.ec_c_report_prompt_success))
                            footerTV.text = if (organization?.eventSuccessMessage != null) {
                                organization.eventSuccessMessage
                            } else {
                                context.getString(R.string.event_success_detail_message)
                            }
                        }

                        else -> {}
                    }
                } else {

                    footerCard.visibility = View.GONE
                }
            }
        }

        /**
         * Triggers always sit on the end side with no sender card, whatever the incoming flag.
         */
        private fun configureForTrigger(context: Context) {

            //Hide profile card
            senderContainer.visibility = View.GONE
            senderIcon.visibility = View.GONE

            //Remove start constraint
            constraintSet.clear(R.id.message_thread_card_container, ConstraintSet.START)
            constraintSet.applyTo(constraintLayout)
        }

        private fun configureMedia(context: Context) {
            //Drop unusable media entries
            if (eventData!!.media != null && !eventData!!.media.isEmpty()) eventData!!.media.removeAll { it == null }
            if (eventData!!.media != null && !eventData!!.media.isEmpty()) {
                // A new media adapter is made on every bind with this event's list and replaces
                // the one from the previous bind.
                mImageAdapter = ECThreadMediaAdapter(
                    context,
                    R.layout.adapter_ecthread_media,
                    eventData!!.media,
                    260,
                    260,
                    false
                )
                // The media adapter reports a tap as a range change carrying the tapped
                // ECMediaData, and this observer opens the preview.
                mImageAdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
                    // A change with an ECMediaData payload is a tap asking to preview that item.
                    override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                        if (payload is ECMediaData) ECUIUtils.previewMedia(context, payload)
                    }
                }
                mImageAdapter!!.registerAdapterDataObserver(mImageAdapterDataObserver!!)
                mImageRV.adapter = mImageAdapter
                // A new horizontal layout manager is set on each bind along with the new adapter.
                val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                mImageRV.layoutManager = linearLayoutManager
                mImageRV.visibility = View.VISIBLE
                // The page dots appear only when there are at least two media items and both GPS
                // coordinates are non-zero.
                // A recycled row keeps the dots of its earlier binds, so they are removed first.
                while (mImageRV.itemDecorationCount > 0) mImageRV.removeItemDecorationAt(0)
                if (eventData!!.media.size > 1 && eventData!!.gps != null && eventData!!.gps.lat != 0.0 && eventData!!.gps.lon != 0.0) {
                    mImageRV.addItemDecoration(CirclePageIndicatorDecoration())
                }
            } else {
                // With no usable media the list is hidden, so a reused row does not show the
                // previous event's images.
                mImageRV.visibility = View.GONE
            }
        }

        /**
         * Only the most recent media adapter is released; onViewDetachedFromWindow calls this for
         * each detached row.
         */
        fun cleanUp() {
            if (mImageAdapter != null) mImageAdapter!!.cleanUp()
        }

        fun clearNotificationIfExists(ctx: Context?) {
            // ctx must be non-null here because of !!; the notification is looked up by the
            // event's id.
            if (eventData != null) ECNotificationUtils.clearNotification(ctx!!, eventData!!.id)
        }
    }

}
