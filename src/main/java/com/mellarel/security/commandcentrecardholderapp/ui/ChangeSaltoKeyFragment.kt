package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import rx.Observable
import rx.subjects.PublishSubject

/**
 *
 * Bottom sheet to allow for user selection of a Salto key from a list of available keys.
 * Can be cancelled by user via the cancel button.
 *
 * To use this an object should be created with the list of available salto keys and added
 * subscription.
 *
 * *val fragment = ChangeSaltoKeyFragment(saltoKeys)*
 * *fragment.getKeySelected().subscribe { onSaltoKeySelected(it) }*
 * *fragment.show(supportFragmentManager, changeSaltoKeyFragmentTag)*
 *
 */
class ChangeSaltoKeyFragment(private val mSaltoKeyIdentifiers: List<SaltoKeyIdentifier>): BottomSheetDialogFragment() {

    /**
     * For the fragment manager, which recreates a shown sheet with its activity. Keys and
     * subscribers are not kept, so the sheet comes back empty; MainActivity removes it then.
     */
    constructor() : this(emptyList())

    /**
     * PublishSubject replays nothing, so a subscriber attached after a key is chosen never
     * receives it. Subscribe through getKeySelected() before showing the sheet.
     */
    private val mKeySelectedSubject: PublishSubject<SaltoKeyIdentifier> = PublishSubject.create()

    private lateinit var mCancelButton: ImageButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The non-null assertions on lateinit-free activity below depend on this check
        // having passed.
        if (activity == null) {

            throw FatalError("No activity was provided to the ChangeSaltoKeyFragment")
        }

        val view = inflater.inflate(R.layout.fragment_change_salto_key, container, false)

        //set up cancel button listener
        mCancelButton = view.findViewById(R.id.change_salto_cancel_button)

        mCancelButton.setOnClickListener {

            dismiss()
        }

        //set up recycler view
        val recycler = view.findViewById(R.id.change_salto_recycler_view) as RecyclerView
        val layoutManager = LinearLayoutManager(activity!!)
        val dividerItemDecoration: DividerItemDecoration = DividerItemDecoration(activity!!, layoutManager.orientation)
        val recyclerViewAdapter = SaltoKeyViewRecycler(mSaltoKeyIdentifiers)

        //notify subscribers on row select
        recyclerViewAdapter.getListKeySelected().subscribe {

            // Emits before dismissing, so subscribers receive the key while the fragment is still
            // shown.
            mKeySelectedSubject.onNext(it)
            dismiss()
        }

        recycler.layoutManager = layoutManager
        recycler.adapter = recyclerViewAdapter
        recycler.addItemDecoration(dividerItemDecoration)

        return view
    }

    /**
     * Emits at most one key per shown list. Cancelling dismisses without emitting, and this
     * subject is never completed, so subscribers get no signal on cancel.
     */
    fun getKeySelected(): Observable<SaltoKeyIdentifier> {
        return mKeySelectedSubject
    }

    class SaltoKeyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mSiteName: TextView = view.findViewById(R.id.salto_site_name)
    }

    /**
     * A new adapter, and a new click subject, is created on every onCreateView.
     */
    class SaltoKeyViewRecycler(private val mSaltoKeys: List<SaltoKeyIdentifier>) : RecyclerView.Adapter<SaltoKeyViewHolder>() {

        private val mSaltoKeyClickedSubject: PublishSubject<SaltoKeyIdentifier> = PublishSubject.create()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaltoKeyViewHolder {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.salto_key_row, parent, false)

            return SaltoKeyViewHolder(view)
        }

        override fun onBindViewHolder(holder: SaltoKeyViewHolder, position: Int) {

            val saltoKey = mSaltoKeys[position]

            holder.mSiteName.text = saltoKey.name

            holder.itemView.setOnClickListener {

                mSaltoKeyClickedSubject.onNext(saltoKey)
                // Completing after the first click makes the subject ignore any later clicks, so a
                // quick second tap before dismissal cannot emit a second key.
                mSaltoKeyClickedSubject.onCompleted()
            }
        }

        override fun getItemCount(): Int {
            return mSaltoKeys.size
        }

        fun getListKeySelected(): Observable<SaltoKeyIdentifier> {
            return mSaltoKeyClickedSubject
        }
    }
}
