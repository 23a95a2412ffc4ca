package com.dorrotro.android.client.utils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Watchdog for fragments created in code.
 *
 * <p>Allows us to actually know whether Fragment UI has already been created before updating states of UI elements
 * within them.  <i>UI update is not automatically a no-op and may even cause an NPE if the UI is not yet
 * created.</i>
 *
 *
 */

public class FragmentTracker {

	private static final String logTag = FragmentData.class.getSimpleName();
	private static FragmentTracker instance = null;

	/**
	 * Ids start at 1. Updates for an id never passed to onCreateViewFragment are dropped, not
	 * queued, because no entry exists for it.
	 */
	private static HashMap<Integer, FragmentData> fragmentDataMap = new HashMap<>();
	private int nextFragmentId = 1;

	/**
	 * Lazy factory method.
	 */
	public static FragmentTracker getFragmentTracker() {
		if (instance == null) {
			instance = new FragmentTracker();
		}
		return instance;
	}

	/**
	 * Stores a {@link Fragment} and performs any pending updates specific to it.
	 *
	 * <p>These updates should only target the Fragment's UI objects.
	 */
	public void onCreateViewFragment(int fragmentId, Fragment fragment) {
		// The first call stores the fragment without running updates; nothing can be pending for
		// an id that had no entry.
		FragmentData data = fragmentDataMap.get(fragmentId);
		if (data == null) {
			// If the Fragment is being created for the first time hence a new FragmentData is logged.
			fragmentDataMap.put(fragmentId, new FragmentData(fragment));
		} else {
			// Replace the Fragment instance
			data.fragment = fragment;
			// Perform any UI update as these are now possible
			for (FragmentUpdater updater : data.pendingUpdaters) {
				// Pending updates run in the order they were queued.
				updater.update(fragment);
			}
			// Once performed they can be discared
			data.pendingUpdaters.clear();
		}
	}

	/**
	 * Records when the Fragment is removed or otherwise unusable.
	 */
	public void onDetachFragment(int fragmentId) {
		FragmentData data = fragmentDataMap.get(fragmentId);
		if (data == null || data.fragment == null) {
			Logger.e(logTag, "onDetachFragment called multiple times");
			return;
		}
		// A fragment that is being removed loses its entry, and later updates are dropped.
		// Otherwise the entry is kept with a null fragment so that updates queue.
		if (data.fragment.isRemoving()) {
			// Permanently remove it from the records
			fragmentDataMap.remove(fragmentId);
		} else {
			// Lose the reference so later updates are queued until the view is recreated
			data.fragment = null;
		}
	}

	/**
	 * Updates the view for the Fragment with {@code fragmentId}.
	 */
	public void updateFragment(int fragmentId, FragmentUpdater updater) {
		FragmentData data = fragmentDataMap.get(fragmentId);
		if (data == null) {
			Logger.w(logTag, "Not updating fragment has been permanently deleted");
		} else if (data.fragment == null) {
			// The Fragment may not have been created yet so UI updates should be posponed!
			data.pendingUpdaters.add(updater);
		} else {
			// The Fragment exists so it's safe to use it
			updater.update(data.fragment);
		}
	}

	/**
	 * Returns an incremental Fragment reference ID.
	 */
	public int generateFragmentId() {
		// Ids are unique only within this tracker instance.
		return nextFragmentId++;
	}

	/**
	 * Constants and data for a particular Fragment.
	 */
	class FragmentData {
		private Fragment fragment;
		private List<FragmentUpdater> pendingUpdaters = new ArrayList<>();

		FragmentData(Fragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Callback object called for safe, delayed UI updates of a {@linkplain Fragment Fragment}.
	 */
	public interface FragmentUpdater {
		void update(Fragment fragment);
	}


}
