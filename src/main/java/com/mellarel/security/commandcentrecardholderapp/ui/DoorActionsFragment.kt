package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.AccessListener
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAction
import com.mellarel.security.mobileaccess.ReaderActionEnumerationListener
import com.mellarel.security.mobileaccess.ReaderActionListener
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subjects.PublishSubject

/**
 * A bottom sheet showing the actions (overrides) available for a selected Reader.
 */
class DoorActionsFragment() : BottomSheetDialogFragment() {
    private lateinit var mReader: Reader

    constructor(reader: Reader) : this() {
        mReader = reader
    }

    /**
     * Holds the last enumeration result. It stays null until the result arrives, and onViewCreated
     * shows the loading view while it is null.
     */
    private var mAvailableActions: List<ReaderAction?>? = null

    /**
     * Relays the child list's selection to subscribers of itemSelected. A PublishSubject only
     * delivers to subscribers already present when it emits.
     */
    private val mSelectedPublishSubject = PublishSubject.create<ReaderActionViewModel>()

    private val mMobileAccess: MobileAccess = ServiceLocator.sharedLocator.mobileAccess

    var accessListener: AccessListener = object: AccessListener {
        override fun onAccessStarted(reader: Reader) {}

        override fun onAccessCompleted(
            reader: Reader,
            accessResult: AccessResult?,
            error: ReaderConnectionError?,
        ) {}
    }

    /**
     * This listener is told only about enumeration errors. Successful results
     * go to handleNewActions.
     */
    var readerActionEnumerationListener: ReaderActionEnumerationListener =
        ReaderActionEnumerationListener { _: Reader, _: List<ReaderAction>?, _: ReaderConnectionError? -> }

    var readerActionListener: ReaderActionListener =
        ReaderActionListener { _: Reader, _: ReaderAction, _: ReaderConnectionError? -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Automatic access stays disabled while this fragment exists; it is re-enabled in onDestroy.
        mMobileAccess.setAutomaticAccessEnabled(false)

        // retaining the instance keeps the pending enumeration result across configuration changes
        retainInstance = true

        // Recreated by the fragment manager after the process ended, without its reader and the
        // listeners of the screen that opened it: the sheet closes.
        if (!::mReader.isInitialized) {
            dismissAllowingStateLoss()
            return
        }

        fetchOverrides()
    }

    /**
     * Enumerate the actions available on this reader.
     */
    private fun fetchOverrides() {
        // An error is reported, then the sheet is dismissed; once the sheet is gone (closed, or
        // with its activity) there is neither. A callback with neither an error nor actions is
        // ignored.
        val enumerationListener =
            ReaderActionEnumerationListener { readerArg: Reader, actions, error: ReaderConnectionError? ->
                if (error != null) {
                    if (!isAdded) {
                        return@ReaderActionEnumerationListener
                    }
                    readerActionEnumerationListener.onReaderActionEnumerationCompleted(readerArg, actions, error)
                    // fast fail always
                    dismissAllowingStateLoss()
                    return@ReaderActionEnumerationListener
                }
                if (actions != null) {
                    handleNewActions(actions)
                }
            }

        mMobileAccess.enumerateReaderActions(mReader, enumerationListener)
    }

    private fun handleNewActions(actions: List<ReaderAction?>) {
        // The result is stored even when the fragment is detached. onViewCreated then shows it
        // once the view exists again.
        mAvailableActions = actions
        if (!isAdded) {
            // We're either not attached yet or detached (like screen rotate)
            LOG.debug("The fragment was not attached to the activity when the result came in")
            return
        }
        showActionListView()
    }

    private fun showActionListView() {
        // This throws if called before any enumeration result has been stored.
        val actions = mAvailableActions ?: throw FatalError("No available actions")

        // This can run from an async callback after state is saved, so the transaction uses
        // commitAllowingStateLoss; a plain commit would throw there.
        val doorActionFragment = DoorActionListFragment(this, mReader, actions.filterNotNull())
        // The sheet is dismissed before the selection is emitted, so subscribers act on it after
        // the sheet starts closing.
        doorActionFragment.getItemSelected().subscribe { model ->
            dismiss()
            mSelectedPublishSubject.onNext(model)
        }

        // Show the action list as the child content of this fragment
        childFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(R.id.fragment_content, doorActionFragment)
            .commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up navigation closes the sheet
            dismiss()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the disable in onCreate, so automatic access stays off for the whole life of
        // this retained fragment.
        mMobileAccess.setAutomaticAccessEnabled(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.fragment_door_actions,
            container,
            false
        )
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clear the dismiss message of the retained dialog before its view is destroyed
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val actions = mAvailableActions
        // Until the result arrives the loading view shows; an empty list shows the list's own
        // access action, as when it arrived.
        if (actions == null) {
            showLoadingView()
            return
        }
        showActionListView()
    }

    private fun showLoadingView() {
        // No actions yet; show a connecting message while they are enumerated.
        val readerName = mReader.name
        val connectingLabel = getString(R.string.actions_connecting)
        val progressMessageFragment =
            VisualMessageFragment.newProgressMessage(readerName, connectingLabel)
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, progressMessageFragment)
            .commit()
    }

    /**
     * Emits the action the user selected.
     */
    val itemSelected: Observable<ReaderActionViewModel>
        get() = mSelectedPublishSubject

    class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mIcon: ImageView = view.findViewById(R.id.icon)
        val mTitle: TextView = view.findViewById(R.id.title)
    }

    class ActionViewRecycler(private val mActions: List<ReaderActionViewModel>) :
        RecyclerView.Adapter<ActionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_image_icon_row, parent, false)
            return ActionViewHolder(view)
        }

        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val model = mActions[position]
            holder.mTitle.text = model.name
            holder.mIcon.setImageDrawable(model.drawable)
            // Tapping a row runs the model's own action. The adapter does no selection handling
            // itself.
            holder.itemView.setOnClickListener { model.run() }
        }

        /**
         * Return the item count
         *
         * @return the count
         */
        override fun getItemCount(): Int {
            return mActions.size
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(DoorActionsFragment::class.java)
    }
}
