package com.mellarel.security.commandcentrecardholderapp.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAction
import com.mellarel.security.mobileaccess.ReaderActionType
import rx.Observable
import rx.subjects.PublishSubject

/**
 * A fragment presenting a list of Reader Actions mapped to [ReaderActionViewModel]s.
 *
 * The fragment manager recreates it with no arguments; such a list removes itself, and the
 * [DoorActionsFragment] shows a new one in its place.
 */
class DoorActionListFragment() : Fragment() {
    private lateinit var parent : DoorActionsFragment
    private lateinit var reader : Reader
    private lateinit var actions : List<ReaderAction>

    /**
     * @param[parent] A reference to the [DoorActionsFragment] that is presenting this fragment.
     * @param[reader] The [Reader] that represents the door that was selected to generate the list of actions from.
     * @param[actions] A list of Reader Actions that can be performed on the [Reader].
     */
    constructor(parent : DoorActionsFragment, reader : Reader, actions : List<ReaderAction>) : this() {
        this.parent = parent
        this.reader = reader
        this.actions = actions
    }

    /**
     * The mobile access instance is read from the locator once, when the fragment is constructed.
     */
    private var mMobileAccess = ServiceLocator.sharedLocator.mobileAccess
    private val mItemSelectedSubject = PublishSubject.create<ReaderActionViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated without its parent, reader and actions: it goes before it has a view
        if (!::reader.isInitialized) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /**
     * Creates the view for the Reader Action list dialog.
     *
     * Converts the [ReaderAction]s in [actions] into [ReaderActionViewModel]s and presents them
     * in a [RecyclerView]. A Reader Action for requesting access to the [reader] is added to the list.
     *
     * @param[inflater] The inflater responsible for inflating the views.
     * @param[container] The optional container of the views.
     * @param[savedInstanceState] The optional saved instance state.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The activity is required below to load drawables and to build the layout manager, so a
        // missing one is treated as fatal.
        val activity = activity ?: throw FatalError("No activity was provided to the DoorActionListFragment")
        // Inflate layout
        val view = inflater.inflate(R.layout.fragment_door_actions_list, container, false)

        // Set the name of the selected door
        view.findViewById<TextView>(R.id.device_name).text = reader.name

        // Set up close button
        val closeBtn = view.findViewById<ImageButton>(R.id.close_btn)
        closeBtn.setOnClickListener {
            // This assumes the fragment is hosted inside a DialogFragment. Otherwise the cast
            // throws.
            val dialog = parentFragment as DialogFragment
            dialog.dismiss()
        }

        // Convert ReaderActions into ReaderActionViewModels
        @SuppressLint(value = ["UseCompatLoadingForDrawables"])
        val actionModels = actions.map {
            // If the drawable cannot be loaded, the entry becomes null. It is still subscribed
            // with a null check and removed before the adapter is built.
            activity.getDrawable(getDrawable(it))?.let { drawable ->
                ReaderActionViewModel(
                        it.name,
                        drawable,
                        Runnable {
                            // The listener is fetched from the parent each time the action is
                            // invoked, not when the list is built.
                            mMobileAccess.requestReaderAction(reader, it, parent.readerActionListener)
                        }
                )
            }
        }.toMutableList()

        // Every invocation is forwarded to the subject, so observers of getItemSelected learn
        // which action was chosen.
        actionModels.forEach { action ->
            action?.getInvoked()?.subscribe {
                mItemSelectedSubject.onNext(action)
            }
        }

        // Add request access action to ViewModel list
        @SuppressLint("UseCompatLoadingForDrawables")
        val requestAccessAction = activity.getDrawable(R.drawable.ic_lock_open_black)?.let {
            ReaderActionViewModel(
                    getString(R.string.access_door_action),
                    it,
                    Runnable {
                        mMobileAccess.requestAccess(reader, parent.accessListener)
                    }
            )
        }

        if (requestAccessAction != null) {
            requestAccessAction.getInvoked().subscribe {
                mItemSelectedSubject.onNext(requestAccessAction)
            }
        }
        // The request access action always goes last in the list. It may be null here, and a null
        // is dropped by the next step.
        actionModels.add(requestAccessAction)

        // Drop the entries whose drawable could not be loaded
        actionModels.removeAll(listOf(null))

        // Set action list adapter
        val actionList = view.findViewById<RecyclerView>(R.id.door_action_list)
        // The default vertical orientation is also passed to the divider, so the dividers separate
        // rows.
        val layoutManager = LinearLayoutManager(activity)
        val dividerDecoration =
                DividerItemDecoration(actionList.context, layoutManager.orientation)
        actionList.layoutManager = layoutManager
        actionList.adapter = DoorActionsFragment.ActionViewRecycler(actionModels.filterNotNull())
        actionList.addItemDecoration(dividerDecoration)

        return view
    }

    /**
     * Emits the [ReaderActionViewModel] the user selects from this [DoorActionListFragment].
     */
    fun getItemSelected() : Observable<ReaderActionViewModel> {
        // A PublishSubject does not replay, so a subscriber only receives selections made after it
        // subscribes.
        return mItemSelectedSubject
    }

    /**
     * Gets the drawable for the ReaderAction's type.
     */
    @DrawableRes
    private fun getDrawable(action : ReaderAction) : Int {
        // Because this is an exhaustive `when` with no else branch, a new ReaderActionType will
        // not compile until it is mapped here.
        return when (action.type) {
            ReaderActionType.ARM -> R.drawable.ic_alarm_on_black
            ReaderActionType.DISARM -> R.drawable.ic_alarm_off_black
            ReaderActionType.SCHEDULE -> R.drawable.ic_schedule_black
            ReaderActionType.MODE1 -> R.drawable.ic_looks_one_black
            ReaderActionType.MODE2 -> R.drawable.ic_looks_two_black
            ReaderActionType.ARM_MODE1 -> R.drawable.ic_alarm_on_one_black
            ReaderActionType.ARM_MODE2 -> R.drawable.ic_alarm_on_two_black
            ReaderActionType.DISARM_MODE1 -> R.drawable.ic_alarm_off_one_black
            ReaderActionType.DISARM_MODE2 -> R.drawable.ic_alarm_off_two_black
            ReaderActionType.OUTPUT -> R.drawable.ic_lightbulb_outline_toggle_black
            // These two types share the stop-scan icon.
            ReaderActionType.REQUEST_ACCESS, ReaderActionType.ENUMERATE -> R.drawable.ic_stop_scan
        }
    }
}
