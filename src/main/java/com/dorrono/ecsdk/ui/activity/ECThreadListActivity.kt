/*
 * Shows stored message threads in a list, split by tabs into three loader types, and lets the user
 * select and delete threads in an edit mode. Server refreshes start through
 * ECSDKHelper.apiEventList. Their results and any database changes arrive as EventBus events on
 * the main thread, and each one reloads the list from ECDBLoader instead of using the event data.
 * loadMessagesFromDB is the one path that fills the ECThreadListAdapter, creating it on first use,
 * and it also rebuilds the options menu and stops the swipe spinner.
 */
package com.dorrono.ecsdk.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dorrono.ecsdk.api.model.event.ECEventBaseData
import com.dorrono.ecsdk.database.ECDBLoader
import com.dorrono.ecsdk.database.events.ECDBEventsChangeEvent
import com.dorrono.ecsdk.events.ECAPIEventListEvent
import com.dorrono.ecsdk.ui.ECMainActivity
import com.dorrono.ecsdk.ui.ECUISDK
import com.dorrono.ecsdk.ui.R
import com.dorrono.ecsdk.ui.adapters.ECThreadListAdapter
import com.dorrono.ecsdk.utils.ECNotificationUtils
import com.dorrono.ecsdk.utils.ECSDKHelper
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList
import java.util.Timer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class ECThreadListActivity: ECBaseActivity() {
    private var mRecyclerview: RecyclerView? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mTabView: TabLayout? = null
    private var editMode = false
    private var mUpdateTimeHandler: Timer? = null
    /**
     * The loader type passed to loadThreads follows the selected tab and is 1, 2 or 3. It starts
     * at 1, matching the first tab.
     */
    private var mListTypeLoaded = 1
    /**
     * Set once a 400 error has triggered a retry refresh, and cleared by the next list event
     * without an error, so each run of 400 errors retries only once.
     */
    private var mRetriedList = false
    private val MENU_ITEM_EDIT = Menu.FIRST
    private val MENU_ITEM_DONE = Menu.FIRST + 1
    private val MENU_ITEM_DELETE = Menu.FIRST + 2

    private val mSelectedMessages: MutableList<ECEventBaseData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ecthread_list)
        // Paired with unregister in onDestroy. Both onEvent subscribers depend on this
        // registration.
        EventBus.getDefault().register(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mTabView = findViewById(R.id.thread_list_tabview)
        if(mTabView != null){
            mTabView!!.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        // The tab position maps to a loader type: position 0 loads type 1,
                        // position 1 loads type 2, and any other position loads type 3.
                        mListTypeLoaded = when(tab.position) {
                            0 -> {
                                1
                            }
                            1 -> {
                                2
                            }
                            // 2
                            else -> {
                                3
                            }
                        }
                        (mRecyclerview?.adapter as ECThreadListAdapter?)?.update(ArrayList<ECEventBaseData>())
                        // The adapter is emptied first, so rows from the previous tab are cleared
                        // before the threads of the new type are loaded.
                        loadMessagesFromDB(mListTypeLoaded)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

            })
        }

        mSwipeRefreshLayout = findViewById(R.id.swipe_container)
        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout!!.setColorSchemeResources(
            R.color.ec_c_alert_refresh_1,
            R.color.ec_c_alert_refresh_2,
            R.color.ec_c_alert_refresh_3,
            R.color.ec_c_alert_refresh_4
        )
        // A swipe only asks the server for new events. The spinner stops when loadMessagesFromDB
        // runs after the resulting event.
        mSwipeRefreshLayout!!.setOnRefreshListener { initiateRefresh() }

        // Setup the adapter to use the alert list
        mRecyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        if (mRecyclerview !== null) {
            val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
            mRecyclerview!!.layoutManager = mLayoutManager
        }

        // This first load sets the adapter that selectedItems and the menu handlers cast to
        // ECThreadListAdapter.
        loadMessagesFromDB(mListTypeLoaded)
    }

    override fun onResume() {
        super.onResume()
        ECNotificationUtils.clearAllNotifications(this)
        // Clears notifications and fetches from the server every time the screen comes to the
        // foreground, including right after onCreate.
        initiateRefresh()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // invalidateOptionsMenu rebuilds this menu. Edit mode shows Done, plus Delete with the
        // selection count when items are selected, so three selected rows read Delete (3). Outside
        // edit mode only Edit is shown.
        if (editMode) {
            menu.add(0, MENU_ITEM_DONE, 0, getString(R.string.text_done))
            menu.findItem(MENU_ITEM_DONE).setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT
            )

            val list = selectedItems
            if (!list.isEmpty()) {
                menu.add(
                    0, MENU_ITEM_DELETE, 0, getString(R.string.text_delete) + " (" + list.size + ")"
                )
                menu.findItem(MENU_ITEM_DELETE).setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT
                )
            }
        } else {
            menu.add(0, MENU_ITEM_EDIT, 0, getString(R.string.text_edit))
            menu.findItem(MENU_ITEM_EDIT).setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT
            )
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This is called when the Home (Up) button is pressed in the action bar.
                NavUtils.navigateUpFromSameTask(this)

                return true
            }
        }
        if (item.itemId == MENU_ITEM_DELETE) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.delete_messages_message)
                .setPositiveButton(
                    R.string.text_delete
                ) { dialog, id ->
                    val list = selectedItems
                    (mRecyclerview?.adapter as ECThreadListAdapter).deleteItems(list)
                    // Rebuilds the menu so the Delete entry is recounted from the adapter's
                    // selection after deleteItems.
                    invalidateOptionsMenu()
                }.setNegativeButton(
                    R.string.text_cancel
                ) { dialog, id -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
            return true
        }
        if (item.itemId == MENU_ITEM_EDIT) {
            // Entering edit mode rebuilds the menu, turns on editing in the adapter and reloads
            // the current tab.
            editMode = true
            invalidateOptionsMenu()
            (mRecyclerview?.adapter as ECThreadListAdapter).setEditing(editMode)
            loadMessagesFromDB(mListTypeLoaded)
            return true
        }
        if (item.itemId == MENU_ITEM_DONE) {
            editMode = false
            (mRecyclerview?.adapter as ECThreadListAdapter).setEditing(editMode)
            (mRecyclerview?.adapter as ECThreadListAdapter).clearSelectedItems()
            // Leaving edit mode clears the adapter's selection before reloading, so the next Edit
            // starts with nothing selected.
            loadMessagesFromDB(mListTypeLoaded)
            invalidateOptionsMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    val selectedItems: ArrayList<ECEventBaseData>
        get() {
            // Reads the selection from the adapter on each access.
            return (mRecyclerview?.adapter as ECThreadListAdapter).getSelectedItems()
        }

    /**
     * Alert List event listener
     * @param ecAlertListEvent The event object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ecAlertListEvent: ECAPIEventListEvent?) {
        val error = ecAlertListEvent?.error

        if (error != null) {
            val errorCode = error.errorCode
            val errorMessage = error.errorMessage
            Timber.e(errorMessage)
            // A 400 error starts another server refresh, once until a list arrives. Either way the
            // stored threads are shown below.
            if (errorCode == 400 && !mRetriedList) {
                mRetriedList = true
                initiateRefresh()
            }
        } else {
            // A list that arrives without an error re-arms the single retry for a 400 error.
            mRetriedList = false
        }
        loadMessagesFromDB(mListTypeLoaded)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ECDBEventsChangeEvent) {
        // Any database change reloads the current tab from the database.
        loadMessagesFromDB(mListTypeLoaded)
    }

    private fun initiateRefresh() {
        // Only starts the request. The results come back through the ECAPIEventListEvent
        // subscriber.
        ECSDKHelper.getInstance().apiEventList(this)
    }

    private fun loadMessagesFromDB(loaderType: Int) {
        // Expired messages are purged before each load so they never reach the list.
        ECDBLoader.getInstance(this).deleteExpiredMessages()
        val threads: List<ECEventBaseData> = ECDBLoader.getInstance(this).loadThreads(0, loaderType)
        Timber.d("Alerts Loaded: %s", threads.size)

        // If there is no adapter then create one
        var adapter = mRecyclerview?.adapter as ECThreadListAdapter?
        if (adapter == null) {
            // The first call builds the adapter with the click handler. Later calls pass the new
            // threads to update.
            adapter = ECThreadListAdapter(
                threads,
                this@ECThreadListActivity
            ) { alertItem ->
                if (!editMode) {
                    // Open the message details, by thread when the item belongs to one
                    val alertIntent = Intent(this, ECUISDK.getMessageDetailsClass())
                    // A non-empty thread id opens the details by thread. Otherwise the item itself
                    // is sent as a Parcelable extra, and that cast needs the item to be Parcelable
                    // at runtime.
                    if (alertItem.thread != null && alertItem.thread != "") {
                        alertIntent.putExtra("thread", alertItem.thread)
                    } else {
                        alertIntent.putExtra("item_message", alertItem as Parcelable)
                    }
                    startActivity(alertIntent)
                } else {
                    // In edit mode a tap only rebuilds the menu, which recounts the adapter's
                    // selection for the Delete entry.
                    invalidateOptionsMenu()
                }
            }
            mRecyclerview?.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            adapter.update(threads)
        }
        invalidateOptionsMenu()
        // Stops the swipe spinner after every load, whether or not a refresh was started.
        onRefreshComplete(null)
    }

    private fun onRefreshComplete(result: List<String?>?) {
        // The result argument is ignored.
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    override fun getSupportParentActivityIntent(): Intent? {
        return parentActivityIntentImpl
    }

    override fun getParentActivityIntent(): Intent? {
        return parentActivityIntentImpl
    }

    /**
     * Both parent-intent overrides return this intent. Up navigation goes to the main activity
     * registered with ECUISDK if there is one, and to ECMainActivity otherwise. CLEAR_TOP together
     * with SINGLE_TOP reuses an existing instance on the back stack rather than starting a new
     * one.
     */
    private val parentActivityIntentImpl: Intent
        private get() {
            val i: Intent
            if (ECUISDK.mainActivity != null) {
                i = Intent(
                    this,
                    ECUISDK.mainActivity.javaClass
                )
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } else {
                i = Intent(this, ECMainActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return i
        }
}
