/*
 * Adds swipe-only gestures to a table adapter's RecyclerView as an ItemTouchHelper callback, while
 * the row itself stays in place. While a row is dragged, onChildDraw hands the horizontal offset
 * to the adapter, which moves the swipe subview chosen by the adapter's swipe interface. Once the
 * swipe passes the threshold, onSwiped asks the adapter to reset that subview and notify the
 * interface.
 */
package com.mellarel.security.commandcentrecardholderapp;

import android.graphics.Canvas;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentrecardholderapp.ui.NotificationRowViewHolder;

/**
 * RecyclerViewSwipeSupport is a class to provide swipe support to RecyclerViews that implement {@link RecyclerViewTableAdapter.RecyclerViewTableAdapterSwipeInterface}
 */
public class RecyclerViewSwipeSupport extends ItemTouchHelper.SimpleCallback
{
    private static final String TAG = RecyclerViewSwipeSupport.class.getSimpleName();

    /**
     * Owns the swipe interface; onSwipe and onSwipedOut do nothing when the adapter has none.
     */
    private RecyclerViewTableAdapter mTableAdapter;
    private RecyclerView.ViewHolder mPreviousSwipedViewHolder;

    public RecyclerViewSwipeSupport(RecyclerViewTableAdapter tableAdapter, int swipeDirs)
    {
        // Zero drag directions means rows can only be swiped, never reordered; swipeDirs comes
        // from the interface's allowedSwipeDirections.
        super(0, swipeDirs);
        mTableAdapter = tableAdapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target)
    {
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Only NotificationRowViewHolder rows get their swipe view reset by the default UI helper;
        // other holder types are left untouched here.
        if(viewHolder instanceof NotificationRowViewHolder) {
            NotificationRowViewHolder holder = (NotificationRowViewHolder) viewHolder;
            getDefaultUIUtil().clearView(holder.getSwipeView());
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        if(viewHolder instanceof NotificationRowViewHolder) {
            NotificationRowViewHolder holder = (NotificationRowViewHolder) viewHolder;
            getDefaultUIUtil().onSelected(holder.getSwipeView());
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
    {
        // The switch only logs; the direction is passed on to the adapter unchanged.
        switch (direction)
        {
            case ItemTouchHelper.UP:
                break;
            case ItemTouchHelper.DOWN:
                break;
            case ItemTouchHelper.RIGHT:
                Log.d(TAG, "Swiped Right");
                break;
            case ItemTouchHelper.LEFT:
                Log.d(TAG, "Swiped Left");
                break;
            case ItemTouchHelper.START:
                Log.d(TAG, "Swiped Left");
                break;
            case ItemTouchHelper.END:
                Log.d(TAG, "Swiped Right");
                break;
        }

        Log.d("TAG", "Swipe " + direction);

        //Let the mTableAdapter reset the swiped view and notify its swipe interface.
        mTableAdapter.onSwipedOut(viewHolder, direction);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive)
    {
        // Passing zero offsets keeps the whole itemView from being translated, so only the subview
        // moved by the adapter follows the finger.
        super.onChildDraw(c, recyclerView, viewHolder, 0, 0, actionState, isCurrentlyActive);
        ViewCompat.setElevation(viewHolder.itemView, 0);
        // For example, dX of -120 sets the swipe view's translationX to -120, provided the holder
        // still has a layout position.
        mTableAdapter.onSwipe(viewHolder, dX);
    }
}
