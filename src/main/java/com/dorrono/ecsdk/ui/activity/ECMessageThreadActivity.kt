/*
 * Shows one message thread from the local database in a list anchored to its end, with a details
 * header and a chat bar built from the first loaded message. onCreate wires the views and passes
 * the launching intent to onNewIntent, which picks a thread id, a parcelled event or a stored
 * message id and calls loadMessagesFromDB. That method fills or replaces the adapter, then calls
 * displayMessageInfo to set the title, the type-specific header, the map button and the chat bar.
 * Later changes arrive as EventBus events on the main thread: list results stop the spinner,
 * database changes update the adapter, and a sent event switches thread and reloads. Registration
 * in onCreate is paired with unregistering in onDestroy.
 */
package com.dorrono.ecsdk.ui.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorrono.ecsdk.api.model.event.ECAlertEventData
import com.dorrono.ecsdk.api.model.event.ECEventBaseData
import com.dorrono.ecsdk.api.model.event.ECMessageEventData
import com.dorrono.ecsdk.api.model.event.ECReportEventData
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData
import com.dorrono.ecsdk.database.ECDBLoader
import com.dorrono.ecsdk.database.events.ECDBEventChangeEvent
import com.dorrono.ecsdk.database.events.ECDBEventsChangeEvent
import com.dorrono.ecsdk.events.ECAPIEventListEvent
import com.dorrono.ecsdk.events.ECAPIEventSendEvent
import com.dorrono.ecsdk.ui.R
import com.dorrono.ecsdk.ui.adapters.ECMessageThreadAdapter
import com.dorrono.ecsdk.ui.fragments.ECChatBarFragment
import com.dorrono.ecsdk.ui.utility.ECUIUtils
import com.dorrono.ecsdk.utils.ECOrganizationHelper
import com.dorrono.ecsdk.utils.ECSDKHelper
import com.dorrono.ecsdk.utils.ECUtils
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class ECMessageThreadActivity : ECBaseActivity(), ECChatBarFragment.OnFragmentInteractionListener  {

    /**
     * Thread whose messages are listed; it comes from the intent, a loaded message or a sent
     * event, and while it is null only a single event can be shown.
     */
    var mThread: String? = null
    /**
     * Last loaded list; while null or empty, the next load builds a new adapter instead of
     * replacing the contents of the current one.
     */
    private var mMessages: List<ECEventBaseData>? = null
    private var mRecyclerview: RecyclerView? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    var mEvent: ECEventBaseData? = null
    private var mCanReply = true
    private var mEscanner = false
    /**
     * Toolbar map button; it is created at most once, and once set it blocks any further button.
     */
    private var mMapButton: ImageView? = null
    /**
     * Set after one retry on a 400 error and cleared when a list arrives, so repeated 400s cause
     * at most one extra request.
     */
    private var mRetriedList = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecmessage_thread)
        EventBus.getDefault().register(this)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        findViewById<LinearLayout>(R.id.message_details_container).visibility = View.GONE
        mSwipeRefreshLayout = findViewById(R.id.swipe_container)
        mSwipeRefreshLayout!!.setColorSchemeResources(
            R.color.ec_c_alert_refresh_1,
            R.color.ec_c_alert_refresh_2,
            R.color.ec_c_alert_refresh_3,
            R.color.ec_c_alert_refresh_4
        )
        mSwipeRefreshLayout!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { initiateRefresh() })
        mRecyclerview = findViewById(R.id.message_thread_recycler_view)
        val layoutManager = LinearLayoutManager(this)
        // Items are laid out from the bottom, so a short thread sits next to the chat bar.
        layoutManager.setStackFromEnd(true)
        mRecyclerview?.layoutManager = layoutManager
        // The launch intent takes the same path as intents delivered later, so both kinds of start
        // load the same way.
        onNewIntent(getIntent())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras
        // Extras are checked in order (thread, parcelled event, stored id) and only the first
        // match is used; an intent carrying both "thread" and "item_message" loads the thread, and
        // one with none of the three keys loads nothing.
        if (extras != null && extras.containsKey("thread")) {
            mThread = extras.getString("thread")
            loadMessagesFromDB()
        } else if (extras != null && extras.containsKey("item_message")) {
            // Android 13 and later use the typed getParcelable overload; older versions use the
            // untyped one.
            mEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("item_message", ECEventBaseData::class.java)
            } else {
                extras.getParcelable<ECEventBaseData>("item_message")
            }
            loadMessagesFromDB()
        } else if (extras != null && extras.containsKey("item_message_id")) {
            // The message type defaults to "alert" when the intent gives only an id.
            val messageType = extras.getString("item_message_type", "alert")
            val messageId = extras.getInt("item_message_id")
            mEvent = ECDBLoader.getInstance(this).loadMessage(messageId, messageType)
            // Taking the thread from the stored message makes loadMessagesFromDB list the whole
            // thread rather than just this one message.
            mThread = mEvent?.thread

            loadMessagesFromDB()
        }
    }

    override fun onDestroy() {
        // Unregistering first stops bus events from reaching the screen while it is torn down;
        // clearing the adapter detaches it from the list.
        EventBus.getDefault().unregister(this)
        mRecyclerview?.adapter = null
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The parent comes from the activity's declared parent; CLEAR_TOP removes screens
            // above an existing parent instance, and without a parent the back action is used.
            val upIntent = NavUtils.getParentActivityIntent(this)
            if (upIntent != null) {
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                NavUtils.navigateUpTo(this, upIntent)
            } else {
                onBackPressedDispatcher.onBackPressed()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A successful list response resets the retry flag and stops the spinner; the rows themselves
     * are refreshed through the database change events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ECAPIEventListEvent?) {
        if (event?.error != null) {
            Timber.log(Log.ERROR, event.error.errorMessage)
            // Only a 400 error requests the list again, once until a list arrives. Other errors are
            // just logged.
            if (event.error.errorCode == 400 && !mRetriedList) {
                mRetriedList = true
                initiateRefresh()
            }
        } else {
            mRetriedList = false
            onRefreshComplete(null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ECDBEventChangeEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ECDBEventsChangeEvent) {
        // An empty batch is ignored, because its first element decides below whether the batch
        // belongs to this thread.
        if (event.messages.isEmpty()) {
            return
        }
        if (mThread != null && event.messages.first().thread == mThread) {
            val adapter = mRecyclerview?.adapter as ECMessageThreadAdapter
            adapter.update(event.messages)
            // Scrolls to the newest row; max(..., 0) keeps the position at 0 for an empty adapter.
            mRecyclerview?.scrollToPosition(Math.max(adapter.itemCount - 1, 0))
        }
        // A single item means the thread was loaded from one message
        if ((mRecyclerview?.adapter as ECMessageThreadAdapter?)?.itemCount == 1) {
            displayMessageInfo((mRecyclerview?.adapter as ECMessageThreadAdapter).getItem(0))
        }
    }

    /**
     * Requests the event list from the server; the response comes back as ECAPIEventListEvent and
     * is handled above.
     */
    private fun initiateRefresh() {
        ECSDKHelper.getInstance().apiEventList(this)
    }

    private fun loadMessagesFromDB() {
        // Returns early unless there is a thread id or an event; an event without a thread is
        // loaded by its id.
        if (mThread == null && mEvent == null) {
            return
        }
        // Expired messages are deleted before reading, so they are not shown.
        ECDBLoader.getInstance(this).deleteExpiredMessages()
        var messages: List<ECEventBaseData> = ArrayList()
        if (mThread != null) {
            messages = ECDBLoader.getInstance(this).loadThreadMessages(0, mThread)
        } else if (mEvent != null) {
            // The parcelled event supplies only an id and a type; the row shown is the one stored
            // in the database.
            val fullEvent: ECEventBaseData = ECDBLoader.getInstance(this).loadMessage(mEvent!!.id, mEvent!!.eventType)
            messages = arrayListOf(fullEvent)
        }
        Timber.d("Alerts Loaded: %s", messages.size)
        // The first load creates and attaches the adapter, and later loads replace the contents of
        // the adapter that is already attached.
        if (mMessages == null || mMessages!!.isEmpty()) {
            mMessages = messages
            val adapter = ECMessageThreadAdapter(messages as ArrayList<ECEventBaseData>, this)
            mRecyclerview?.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            mMessages = messages
            val adapter = mRecyclerview?.adapter as ECMessageThreadAdapter
            adapter.replace(messages as ArrayList<ECEventBaseData>)
        }
        // The header, title and chat bar all follow the first message in the loaded list.
        if (mMessages != null && mMessages!!.isNotEmpty()) {
            Timber.log(Log.DEBUG, "Messages: " + ECUtils.getAsJSONString(mMessages))
            val message = mMessages!!.first()
            displayMessageInfo(message)
        }
        mRecyclerview?.scrollToPosition(mMessages!!.size - 1)
        // Rebuilds the options menu so it matches the newly loaded messages.
        invalidateOptionsMenu()


        // Also stops the swipe spinner when the load comes from the database instead of a pull.
        onRefreshComplete(null)
    }

    /**
     * Sets the title, fills the header for the message type, adds the map button when there is a
     * location, and decides whether to show the chat bar and how.
     */
    private fun displayMessageInfo(message: ECEventBaseData) {
        supportActionBar?.setTitle(getTitle(message))
        // "message" and "report" share the report header, and any other type is cast to an alert,
        // so an event object must match its type string.
        when (message.eventType) {
            "trigger" -> configureForTrigger(message as ECTriggerEventData)
            "message" -> configureForReport(message as ECMessageEventData)
            "report" -> configureForReport(message as ECMessageEventData)
            else -> configureForAlert(message as ECAlertEventData)
        }
        // check for location data and available actions
        if (message.gps != null && message.gps!!.lat != 0.0 && message.gps!!.lon != 0.0) {
            showMapButton(message)
        }

        val organization = ECOrganizationHelper.getOrganization(this, message.organizationId)
        val escanner = organization?.escanner == 2
        // Replying is allowed when the message permits it, or when it is the user's own message or
        // report, meaning not incoming.
        val canReply =
            message.allowReply || (message is ECMessageEventData || message is ECReportEventData) && !message.incoming
        // The bar is hidden only when replying is not allowed and the message is outgoing or the
        // organization's escanner value is not 2; an incoming alert with allowReply false in such
        // an organization still gets a bar, created with canReply false.
        if (!canReply && (!message.incoming || !escanner)) {
            findViewById<View>(R.id.chat_bar_fragment).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.chat_bar_fragment).visibility = View.VISIBLE
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val chatBarFragment = ECChatBarFragment.newInstanceFor(message, canReply)
            // replace swaps out any bar from an earlier call, so repeated loads never stack
            // fragments.
            fragmentTransaction.replace(R.id.chat_bar_fragment, chatBarFragment)
            // Events also arrive while the screen is stopped and its state saved; a recreated
            // screen builds the bar again.
            fragmentTransaction.commitAllowingStateLoss()
        }

        findViewById<LinearLayout>(R.id.message_details_container).visibility = View.VISIBLE

    }

    /**
     * The organization name is the default, or an empty string when the organization is unknown;
     * incoming reports use the author name instead, or the anonymous label when there is none.
     */
    fun getTitle(message: ECEventBaseData): String {
        val organization = ECOrganizationHelper.getOrganization(
            this, message.organizationId
        )
        var title = organization?.name ?: ""
        if (message is ECReportEventData) {
            if (message.incoming) {
                title = message.authorName
                    ?: getString(com.dorrono.ecsdk.R.string.event_author_anonymous)
            }
        }
        return title
    }

    /**
     * Triggers show only the title row: the expiry, type, location and organization rows are
     * hidden, and the title uses the trigger accent colours.
     */
    private fun configureForTrigger(message: ECTriggerEventData?) {
        val vContainer = findViewById<LinearLayout>(R.id.message_title_container)
        val vTitleText = findViewById<TextView>(R.id.detail_title_text)
        val detailExpires = findViewById<LinearLayout>(R.id.detail_expires_container)
        val detailReportType = findViewById<LinearLayout>(R.id.detail_report_type_container)
        val detailReportLocation = findViewById<LinearLayout>(R.id.detail_report_location_container)
        val detailOrganization = findViewById<LinearLayout>(R.id.detail_organization_container)

        detailExpires.visibility = View.GONE
        detailReportType.visibility = View.GONE
        detailReportLocation.visibility = View.GONE
        detailOrganization.visibility = View.GONE

        ViewCompat.setBackgroundTintList(
            vContainer, ContextCompat.getColorStateList(
                this, R.color.ec_c_trigger_accent
            )
        )
        vTitleText.setTextColor(getColor(R.color.ec_c_trigger_accent_text))

        // The type name is used when present; otherwise the title is looked up from the type id.
        vTitleText.text = message!!.typeName ?: ECUIUtils.getTriggerName(
            this, message.typeId
        )
    }

    /**
     * Only ECReportEventData fills the type and location rows, and each row is hidden when its
     * data is empty; only the name of the first location is shown.
     */
    private fun configureForReport(message: ECMessageEventData) {
        val vContainer = findViewById<LinearLayout>(R.id.message_title_container)
        val vTitleText = findViewById<TextView>(R.id.detail_title_text)
        val detailExpires = findViewById<LinearLayout>(R.id.detail_expires_container)
        val detailReportType = findViewById<TextView>(R.id.detail_report_type_text)
        val detailReportTypeContainer =
            findViewById<LinearLayout>(R.id.detail_report_type_container)
        val detailReportLocation = findViewById<TextView>(R.id.detail_report_location_text)
        val detailReportLocationContainer =
            findViewById<LinearLayout>(R.id.detail_report_location_container)
        val detailOrganizationContainer =
            findViewById<LinearLayout>(R.id.detail_organization_container)
        val detailOrganization = findViewById<TextView>(R.id.detail_organization_text)

        detailExpires.visibility = View.GONE
        if (message is ECReportEventData) {
            val reportType = message.typeName
            if (reportType.isNullOrEmpty()) {
                detailReportTypeContainer.visibility = View.GONE
            } else {
                detailReportType.text = reportType
            }
            val locations = message.locations
            if (!locations.isNullOrEmpty()) {
                detailReportLocation.text = locations.first().name
            } else {
                detailReportLocationContainer.visibility = View.GONE
            }

        } else {
            detailReportLocationContainer.visibility = View.GONE
            detailReportTypeContainer.visibility = View.GONE
        }
        // The organization row is shown only for incoming messages, with an empty name when the
        // organization is unknown.
        if (message.incoming) {
            val organization = ECOrganizationHelper.getOrganization(
                this, message.organizationId
            )
            detailOrganization.text = organization?.name ?: ""
        } else {
            detailOrganizationContainer.visibility = View.GONE
        }
        // Anonymous messages get the anonymous accent, title and icon tint; for all others the
        // whole title container is hidden.
        if (message.anonymous) {
            val accentColor = getColor(R.color.ec_c_report_anonymous_accent)
            ViewCompat.setBackgroundTintList(
                vContainer, ContextCompat.getColorStateList(
                    this, R.color.ec_c_report_anonymous_accent
                )
            )
            vTitleText.setTextColor(getColor(R.color.ec_c_report_accent_text))
            vTitleText.text = getString(com.dorrono.ecsdk.R.string.event_author_anonymous)
            val detailReportTypeIcon = findViewById<ImageView>(R.id.detail_report_type_icon)
            val detailReportLocationIcon = findViewById<ImageView>(R.id.detail_report_location_icon)

            detailReportTypeIcon.setColorFilter(accentColor)
            detailReportLocationIcon.setColorFilter(accentColor)

        } else {
            vContainer.visibility = View.GONE
        }
    }

    /**
     * Alerts hide the organization, location and type rows, and show their title on the alert
     * accent with the expiry timestamp as raw text.
     */
    private fun configureForAlert(message: ECAlertEventData?) {
        val vContainer = findViewById<LinearLayout>(R.id.message_title_container)
        val vTitleText = findViewById<TextView>(R.id.detail_title_text)
        val detailExpires = findViewById<TextView>(R.id.detail_expires_text)
        val detailReportTypeContainer =
            findViewById<LinearLayout>(R.id.detail_report_type_container)
        val detailReportLocationContainer =
            findViewById<LinearLayout>(R.id.detail_report_location_container)
        val detailOrganizationContainer =
            findViewById<LinearLayout>(R.id.detail_organization_container)

        detailOrganizationContainer.visibility = View.GONE
        detailReportLocationContainer.visibility = View.GONE
        detailReportTypeContainer.visibility = View.GONE

        vTitleText.text = message!!.title
        ViewCompat.setBackgroundTintList(
            vContainer, ContextCompat.getColorStateList(
                this, R.color.ec_c_alert_accent
            )
        )

        // The timestamp is shown exactly as toString gives it, without date formatting.
        detailExpires.text = message.expiresTimestamp.toString()
    }

    /**
     * Adds a toolbar button that opens the map for the message; after the first call it returns at
     * once, so the button keeps the message it was built with.
     */
    fun showMapButton(message: ECEventBaseData) {
        if (mMapButton != null){
            return
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        mMapButton = ImageView(this)
        mMapButton?.setImageDrawable(getDrawable(R.drawable.more_map_icon))
        mMapButton?.setPadding(0,0,0,0)
        mMapButton?.isClickable = true
        mMapButton?.contentDescription = getString(R.string.map_map)
        mMapButton?.setBackgroundColor(getColor(R.color.transparent))
        mMapButton?.setColorFilter(getColor(R.color.ec_c_primary))
        // Toolbar.LayoutParams sizes are in pixels, so the button is 100 by 100 pixels on every
        // screen density.
        val layoutParams = Toolbar.LayoutParams(100, 100)
        layoutParams.marginEnd = 32 // Adjust the margin to position the button properly
        layoutParams.gravity = Gravity.END
        mMapButton?.layoutParams = layoutParams

        mMapButton?.setOnClickListener {
            val intent = Intent(this, ECMessageDetailMapsActivity::class.java)
            // Uses the same "item_message" key that onNewIntent reads; the cast requires the event
            // to be Parcelable.
            intent.putExtra("item_message", message as Parcelable)
            startActivity(intent)
        }
        toolbar.addView(mMapButton)

    }

    /**
     * The result argument is ignored; this only stops the swipe spinner.
     */
    private fun onRefreshComplete(result: List<String>?) {
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * Failed sends are ignored; on success the first returned event's thread becomes the current
     * thread, and the list is reloaded even when no events come back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ECAPIEventSendEvent?) {
        if (event?.error != null) return
        if (event!!.events?.isNotEmpty() == true) {
            mThread = event.events!!.first().thread
        }
        loadMessagesFromDB()
    }

    override fun onChatBarFragmentInteraction(code: Int) {

    }


}
