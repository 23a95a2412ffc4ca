/*
 * Turns clicks on RecyclerView row views into item clicks that carry an adapter position. The
 * constructor registers an attach listener on the RecyclerView, and that listener puts one shared
 * click listener on each child view as it is attached. On a click, the shared listener looks up
 * the view's holder and passes the position and view to whatever OnItemClickListener is set at
 * that moment.
 */
package com.mellarel.security.commandcentrecardholderapp;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerViewItemClickSupport reports clicks on the rows of a {@link RecyclerView} together with
 * their adapter position. Each row view gets its click listener when it is attached.
 */
public class RecyclerViewItemClickSupport
{
    public interface OnItemClickListener
    {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The listener is read at click time, so setOnItemClickListener may be called after
            // rows are attached; with a null listener, clicks do nothing.
            if (mOnItemClickListener != null)
            {
                // A row without an adapter position reports RecyclerView.NO_POSITION (-1).
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAbsoluteAdapterPosition(), v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener()
    {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view)
        {
            // Views already attached before addTo ran get no listener from here.
            view.setOnClickListener(mOnClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view)
        {
        }
    };

    private RecyclerViewItemClickSupport(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static RecyclerViewItemClickSupport addTo(RecyclerView view)
    {
        return new RecyclerViewItemClickSupport(view);
    }

    public RecyclerViewItemClickSupport setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
        return this;
    }
}
