package com.mellarel.security.commandcentrecardholderapp;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.IntStream;

/**
 * RecyclerViewTableAdapter is a configurable {@link RecyclerView.Adapter} for {@link androidx.recyclerview.widget.RecyclerView} that supplies a table
 * format widget where every cell is dynamic.
 * This Table Adapter will pass {@link RecyclerView.ViewHolder}'s onto a {@link RecyclerViewTableAdapterInterface} as they are requested, rather than creating all
 * returned views up front.
 * NOTE: When using the Table Adapter make sure that all logic is stateless, as different views maybe bound multiple times
 * with different types of data.
 */
public class RecyclerViewTableAdapter extends RecyclerView.Adapter implements RecyclerViewItemClickSupport.OnItemClickListener
{
    /**
     * Sections are numbered from 0, and their rows are laid out one after another in section order
     * as flat adapter positions.
     */
    public interface RecyclerViewTableAdapterInterface
    {
        void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter tableAdapter);

        void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                IndexPath path);

        int numberOfRowsInSection(RecyclerView recyclerView, int section);

        int numberOfSectionsInRecyclerView(RecyclerView recyclerView);

        void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                IndexPath path);
    }

    public interface RecyclerViewTableAdapterSwipeInterface
    {
        /**
         * A method to retrieve the corresponding View from a ViewHolder at an IndexPath.
         * @param recyclerView The RecyclerView the ViewHolder is presented to.
         * @param holder The ViewHolder in which to retrieve the swipeable subView.
         * @param path The IndexPath which correlates to the provided ViewHolder.
         * @return The View on the ViewHolder to swipe.
         */
        View swipeViewForViewHolderAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                IndexPath path);

        /**
         * A method to specify the allowed swipe directions.
         * @param recyclerView the RecyclerView in which to allow swipe directions for.
         * @return The combination of swipe directions to allow.
         */
        int allowedSwipeDirections(RecyclerView recyclerView);

        /**
         * A callback to notify when a View has been swiped out of the native swipe zone.
         * @param recyclerView the RecyclerView in which this occurred.
         * @param viewHolder the ViewHolder which was swiped out.
         * @param indexPath the IndexPath which correlates to the provided ViewHolder.
         */
        void onViewHolderSwipedOut(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath);
    }

    public interface RecycleViewTableItemRemovedListener
    {
        void itemRemoved(RecyclerView recyclerView, RecyclerView.ViewHolder holder);
    }

    /**
     * Used to implement appropriate logic to inflate specifc {@link RecyclerView.ViewHolder}'s.
     */
    @FunctionalInterface
    public interface ViewHolderCreator
    {
        RecyclerView.ViewHolder create(View view);
    }

    /**
     * A model for Table positions.
     */
    public static class IndexPath
    {
        /**
         * The row within its section, not the flat adapter position.
         */
        private final int mRow;
        private final int mSection;

        public IndexPath(final int row, final int section)
        {
            mRow = row;
            mSection = section;
        }

        public int getRow()
        {
            return mRow;
        }

        public int getSection()
        {
            return mSection;
        }

        @Override
        public boolean equals(@Nullable Object o)
        {
            if (o instanceof IndexPath)
            {
                IndexPath rhs = (IndexPath) o;
                return mRow == rhs.getRow() && mSection == rhs.getSection();
            }
            return super.equals(o);
        }

        @Override
        public int hashCode()
        {
            // Row 2 in section 1 gives (7 * 31 + 1) * 31 + 2 = 6760. Equal paths give equal
            // hashes, matching equals.
            int result = 7;
            result = 31 * result + mSection;
            result = 31 * result + mRow;

            return result;
        }
    }

    private static class ViewHolderConfiguration
    {
        private final int mId;
        private final ViewHolderCreator mViewHolderCreator;

        ViewHolderConfiguration(final int id, final ViewHolderCreator viewHolderCreator)
        {
            mId = id;
            mViewHolderCreator = viewHolderCreator;
        }

        RecyclerView.ViewHolder inflateViewHolder(final ViewGroup parent)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(mId, parent, false);
            return mViewHolderCreator.create(view);
        }
    }

    /**
     * Keyed by section number, which is also the view type. Each section has one layout, and a
     * later registration for the same section replaces the earlier one.
     */
    private SparseArray<ViewHolderConfiguration> mRegisteredViewHolders = new SparseArray<>();
    private RecyclerViewTableAdapterInterface mRecyclerInterface;
    private RecyclerViewTableAdapterSwipeInterface mSwipeInterface;

    private RecyclerView mRecyclerView;

    private RecycleViewTableItemRemovedListener mRecyclerRemovalListener;

    public RecyclerViewTableAdapter(RecyclerView recyclerView, RecyclerViewTableAdapterInterface recyclerInterface)
    {
        this(recyclerView, recyclerInterface, null);
    }

    /**
     * Sets the listener for removal of items from the mTableAdapter.
     * @param listener A listener to notify when an item has been removed and an appropriate callback time.
     */
    public void setItemRemovedListener(final RecycleViewTableItemRemovedListener listener)
    {
        mRecyclerRemovalListener = listener;
    }

    /**
     * Creates an instance of a RecyclerViewTableAdapter
     * @param recyclerView The RecyclerView to display the adapted data.
     * @param recyclerInterface The TableAdapter data source mayn only implement this interface, as the swipeInterface is Optional.
     * @param swipeInterface The TableAdpter delegate which will receive swipe callbacks.
     */
    public RecyclerViewTableAdapter(RecyclerView recyclerView, RecyclerViewTableAdapterInterface recyclerInterface,
            RecyclerViewTableAdapterSwipeInterface swipeInterface)
    {
        mRecyclerView = recyclerView;
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 1));
        mRecyclerView.setAdapter(this);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onItemRangeRemoved(final int positionStart, final int itemCount)
            {
                super.onItemRangeRemoved(positionStart, itemCount);
                if (mRecyclerRemovalListener != null)
                {
                    // Positions run from positionStart up to but not including positionStart +
                    // itemCount. The lookup happens after the removal was notified, so holder can
                    // be null when no view is laid out at that position.
                    IntStream.range(positionStart, positionStart + itemCount).forEach(pos -> {
                        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(pos);
                        mRecyclerRemovalListener.itemRemoved(mRecyclerView, holder);
                    });
                }
            }
        });
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this);

        mRecyclerInterface = recyclerInterface;

        mSwipeInterface = swipeInterface;

        // This runs after both interface fields are set, so the data source can call the register
        // methods on this adapter. Swipe directions are read only once, here.
        mRecyclerInterface.registerViewHolders(recyclerView, this);
        // The touch helper is attached only when a swipe interface is given; without one, rows
        // cannot be swiped.
        if(mSwipeInterface != null)
        {
            RecyclerViewSwipeSupport swipeSupport = new RecyclerViewSwipeSupport(this, mSwipeInterface.allowedSwipeDirections(mRecyclerView));

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeSupport);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    public void registerViewHolderForSections(
            final int layoutId, final Class<? extends RecyclerView.ViewHolder> viewHolderClass, int... sections)
    {
        for (int section : sections)
        {
            registerViewHolderForSection(layoutId, viewHolderClass, section);
        }
    }

    public void registerViewHolderForSection(final int layoutId,
            final Class<? extends RecyclerView.ViewHolder> viewHolderClass, final int section)
    {
        mRegisteredViewHolders.put(section, new ViewHolderConfiguration(
                layoutId,
                view -> {
                    try
                    {
                        // The class needs a constructor taking a single View. A failure surfaces
                        // as FatalError when a holder is first created, not at registration.
                        return viewHolderClass.getDeclaredConstructor(View.class).newInstance(view);
                    }
                    catch (Exception e)
                    {
                        throw new FatalError("Was unable to instantiate a registered ViewHolder " + viewHolderClass.toString(), e);
                    }
                })
        );
    }

    public void registerViewHolderForSection(
            final int layoutId, final ViewHolderCreator viewHolderCreator, final int section)
    {
        mRegisteredViewHolders.put(section, new ViewHolderConfiguration(layoutId, viewHolderCreator));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        // viewType is the section number. A section whose rows are shown without a registration
        // makes get return null here.
        return mRegisteredViewHolders.get(viewType).inflateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        // A negative position means the holder has no adapter position, so binding is skipped.
        if (position < 0)
            return;

        mRecyclerInterface.bindViewHolderForRowAtIndexPath(mRecyclerView, holder, getIndexPathFromPosition(position));
    }

    @Override
    public int getItemCount()
    {
        return getTotalNumberOfItems();
    }

    @Override
    public int getItemViewType(final int position)
    {
        return getSectionFromPosition(position);
    }

    @Override
    public void onItemClicked(final RecyclerView parent, final int position, final View v)
    {
        // Clicks on a row without a valid adapter position are ignored.
        if (position < 0)
            return;

        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(v);
        mRecyclerInterface.didSelectRowAtIndexPath(parent, holder, getIndexPathFromPosition(position));
    }

    public void invalidateSection(final int section)
    {
        // Start and row count are both read from the data source when this is called. The source
        // must report the row count that matches the range being notified.
        notifyItemRangeChanged(getStartPositionFromSection(section),
                mRecyclerInterface.numberOfRowsInSection(mRecyclerView, section));
    }

    public void removeSection(final int section)
    {
        notifyItemRangeRemoved(getStartPositionFromSection(section),
                mRecyclerInterface.numberOfRowsInSection(mRecyclerView, section));
    }

    public void addSection(final int section)
    {
        notifyItemRangeInserted(getStartPositionFromSection(section),
                mRecyclerInterface.numberOfRowsInSection(mRecyclerView, section));
    }

    public void invalidateItemAtIndexPath(final IndexPath path)
    {
        notifyItemChanged(getStartPositionFromSection(path.getSection()) + path.getRow());
    }

    public void removeItemAtIndexPath(final IndexPath path)
    {
        notifyItemRemoved(getStartPositionFromSection(path.getSection()) + path.getRow());
    }

    public void insertItemAtIndexPath(final IndexPath path)
    {
        notifyItemInserted(getStartPositionFromSection(path.getSection()) + path.getRow());
    }

    public void moveItemAtIndexPath(final IndexPath from, final IndexPath to)
    {
        // Each position is offset from the start of its own section. With row counts [3, 2],
        // moving row 0 of section 0 to row 1 of section 1 gives 0 to 4.
        int start    = getStartPositionFromSection(from.getSection()),
            fromPost = start + from.getRow(),
            toPost   = getStartPositionFromSection(to.getSection()) + to.getRow();

        notifyItemMoved(fromPost, toPost);

        // Explicitly refresh the destination row so it does not show stale data.
        notifyItemChanged(toPost);
    }

    @Nullable
    public RecyclerView.ViewHolder viewholderAtIndexPath(final IndexPath path)
    {
        int pos = getStartPositionFromSection(path.getSection()) + path.getRow();

        return mRecyclerView.findViewHolderForAdapterPosition(pos);
    }

    // Implementation

    private int getTotalNumberOfItems()
    {
        // This is recomputed from the data source on every call, so its cost grows with the number
        // of sections.
        int total = 0;
        for (int i = 0; i < mRecyclerInterface.numberOfSectionsInRecyclerView(mRecyclerView); ++i)
        {
            total += mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);
        }
        return total;
    }

    /**
     * Linear scan in section order, re-querying the data source each time. Empty sections never
     * match and are skipped. With row counts [2, 0, 3], position 4 is in section 2; a position
     * past the total throws FatalError.
     */
    private int getSectionFromPosition(final int position)
    {
        int pos = 0;
        for (int i = 0; i < mRecyclerInterface.numberOfSectionsInRecyclerView(mRecyclerView); ++i)
        {
            int s = mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);
            if (position >= pos && position < pos + s)
            {
                return i;
            }
            pos += s;
        }
        throw new FatalError("getSectionFromPosition can't find a section for position " + position);
    }

    /**
     * Same scan as getSectionFromPosition, with the row taken relative to the section start. With
     * row counts [2, 0, 3], position 4 gives row 2 in section 2.
     */
    private IndexPath getIndexPathFromPosition(final int position)
    {
        int pos = 0;
        for (int i = 0; i < mRecyclerInterface.numberOfSectionsInRecyclerView(mRecyclerView); ++i)
        {
            int s = mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);
            if (position >= pos && position < pos + s)
            {
                return new IndexPath(position - pos, i);
            }
            pos += s;
        }
        throw new FatalError("getIndexPathFromPosition can't find an indexPath for position " + position);
    }

    /**
     * This is the sum of the row counts of all earlier sections. With row counts [3, 2], section 1
     * starts at 3, so IndexPath(row 1, section 1) maps to position 4.
     */
    private int getStartPositionFromSection(final int section)
    {
        int pos = 0;
        for (int i = 0; i < section; ++i)
        {
            pos += mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);
        }
        return pos;
    }

    protected void onSwipe(final RecyclerView.ViewHolder viewHolder, float dX)
    {
        if(mSwipeInterface != null)
        {
            // Layout position, not adapter position, is mapped to an IndexPath. It is negative
            // while the row is not laid out, and then nothing is moved.
            int postiont = viewHolder.getLayoutPosition();
            if (postiont >= 0)
            {
                IndexPath indexPath = getIndexPathFromPosition(postiont);

                View view = mSwipeInterface.swipeViewForViewHolderAtIndexPath(mRecyclerView, viewHolder, indexPath);
                // A null view means the row has no swipeable part, so the drag has no visible
                // effect.
                if (view != null)
                {
                    view.setTranslationX(dX);
                }
            }
        }
    }

    protected void onSwipedOut(final RecyclerView.ViewHolder viewHolder, final int direction)
    {
        if(mSwipeInterface != null)
        {
            final int postiont = viewHolder.getLayoutPosition();
            if (postiont < 0)
                return;

            final IndexPath indexPath = getIndexPathFromPosition(postiont);

            final View view = mSwipeInterface.swipeViewForViewHolderAtIndexPath(mRecyclerView, viewHolder, indexPath);
            if (view != null)
            {
                // The reset is posted to the main looper, so it runs after onViewHolderSwipedOut
                // below has already been called. Until then the view keeps its swiped offset.
                new Handler(Looper.getMainLooper()).post(() -> {
                    view.setTranslationX(0);
                });
            }

            mSwipeInterface.onViewHolderSwipedOut(mRecyclerView, viewHolder, indexPath);
        }
    }
}
