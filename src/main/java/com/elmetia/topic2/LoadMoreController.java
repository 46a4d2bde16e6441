/*
 * Starts incremental page loads for a Gallery or AbsListView as the user nears the end of its
 * items, and tracks paging progress in a PageState. The constructor installs a selection or scroll
 * listener that calls tryLoadMore, which sets loading and asks the LoadMoreListener for the next
 * page. The caller must then report back through onPageLoaded, which clears loading, counts the
 * page, decides whether paging has ended and passes that to onLoadResult. For lists, the same
 * scroll listener also tracks scroll direction and whether the list is at the top, posting a
 * kt.scrolltop notification when the top state changes.
 */
package com.elmetia.topic2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.model.Paginator;
import com.elmetia.sdk.R;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

public class LoadMoreController {

	/**
	 * onLoadMore asks for the next page; onLoadResult reports the outcome once onPageLoaded
	 * receives a non-null paginator.
	 */
	public interface LoadMoreListener {

		public void onLoadMore();

		public void onLoadResult(boolean everythingDone, boolean noData);

	}

	private LoadMoreListener listener;
	private boolean enabled = true;
	/**
	 * Set in tryLoadMore before onLoadMore is called and cleared at the end of onPageLoaded, so
	 * scroll events arriving in between do not request the same page twice.
	 */
	private boolean loading;
	
	/**
	 * Previous first-visible index and that row's screen y, compared on each scroll event to
	 * decide scrollingUp.
	 */
	private int lastFirstVisible = 0;
	private int lastChildTop = 0;
	private boolean reportedScrollUp = false;
	boolean scrollingUp = false;
	
	/**
	 * Last atTop value posted, so a notification goes out only when atTop changes.
	 */
	private boolean reportedAtTop = false;
	boolean atTop = false;

	public class PageState {
		private int count = 0;
		private boolean pending;
		/**
		 * Starts false and is set only by setRefreshed(true), so canLoadMore stays false until
		 * then.
		 */
		private boolean hasMore;
		private boolean ended;
		/**
		 * Set when onPageLoaded receives a null paginator, after which isRecentlyRequested blocks
		 * loading for one second. While it is still zero the elapsed time is large, so nothing is
		 * blocked.
		 */
		private long lastRequestTime;
		private long startTime;
		public int pageSize = 20;
		/**
		 * 0 makes getPageCount count pages and any other value makes it count items; 1 also
		 * changes how onPageLoaded decides noData.
		 */
		public int mode = 0;

		private void setStartTimeIfUnset(long startTime) {
			if (this.startTime <= 0) {
				this.startTime = startTime;
			}
		}

		private void increment() {
			this.count++;
		}

		private void markEnded() {
			this.ended = true;
		}

		private void markRequested() {
			this.lastRequestTime = System.currentTimeMillis();
		}

		private boolean isRecentlyRequested() {
			long elapsed = System.currentTimeMillis() - this.lastRequestTime;
			return elapsed < 1000;
		}

		public int getPageCount() {
			// With count 3 and pageSize 20, mode 0 gives 3 and any other mode gives 60.
			return (mode==0)? count : count * pageSize;
		}
		
		public int getItemCount() {
			return count * pageSize;
		}

		public long getStartTime() {
			return startTime;
		}

		/**
		 * Clears count, startTime and ended, and leaves hasMore, pending, lastRequestTime,
		 * pageSize and mode unchanged.
		 */
		public void reset() {
			count = 0;
			startTime = 0;
			ended = false;
		}
	}

	private PageState baseState;
	private PageState state;

	private AdapterView adapterView;

	public LoadMoreController(AdapterView adapterView, LoadMoreListener listener) {
		this.adapterView = adapterView;
		this.listener = listener;
		init();
	}

	private void onScrollDirectionChanged(boolean newState) {
	}
	
	private void init() {
		baseState = new PageState();
		state = baseState;
		bindScrollListener();
	}

	private synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}

	private void bindScrollListener() {
		if (listener != null) {
			if (adapterView instanceof Gallery) {
				final Gallery gallery = (Gallery) adapterView;
				// Keeps the existing selection listener and forwards each event to it, so
				// installing this controller does not replace the caller's handling.
				final AdapterView.OnItemSelectedListener previous = gallery.getOnItemSelectedListener();
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (previous != null) {
							previous.onItemSelected(parent, view, position, id);
						}
						// Loads when the selection is within three items of the end; with 10
						// items, positions 7, 8 and 9 trigger.
						if ((gallery.getCount() - position) <= 3) {
							tryLoadMore();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if (previous != null) {
							previous.onNothingSelected(parent);
						}
					}

				});
			} else if (adapterView instanceof AbsListView) {
				final AbsListView absList = (AbsListView) adapterView;
				absList.setOnScrollListener(new ItemAdapter.ScrollListener() {

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						
						super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
						
						// load more when close to the end of the list
						if (totalItemCount > 2 && (totalItemCount - (firstVisibleItem + visibleItemCount)) < 2) {
							// Fires when fewer than two items lie below the visible ones. With 30
							// items, first index 20 and 9 visible, one item remains, so loading is
							// tried. Lists of two or fewer items never trigger.
							tryLoadMore();
						}

						// Stops before reading child 0, which would not exist for an empty list.
						// After release adapterView is null, so only the load check above runs.
						if (adapterView == null || adapterView.getChildCount() <= 0) {
							return;
						}

						// child view top
						View firstVisibleChild = view.getChildAt(0);
						int[] location = new int[2]; // note that x is ignored but y is used
						firstVisibleChild.getLocationOnScreen(location);
						// When the first index changes, direction comes from the index. Otherwise
						// the first child's screen y is compared, so a drag within one row still
						// counts. scrollingUp is true when content moves toward later items.
						if (firstVisibleItem != lastFirstVisible) {
							if (firstVisibleItem > lastFirstVisible) {
								scrollingUp = true;
							} else {
								scrollingUp = false;
							}
							lastFirstVisible = firstVisibleItem;
							lastChildTop = location[1];
						} else {
							if (lastChildTop > location[1]) {
								scrollingUp = true;
							} else if (lastChildTop < location[1]) {
								scrollingUp = false;
							}
							lastChildTop = location[1];
						}
						
						// Index 0 sets atTop, an index above 1 clears it, and index 1 keeps the
						// previous value, so the flag does not flip back and forth around the
						// second row.
						if (firstVisibleItem == 0) {
							scrollingUp = false;
							atTop = true;
						} else if (firstVisibleItem > 1) {
							atTop = false;
						}
						
						if (atTop != reportedAtTop) {
							reportedAtTop = atTop;
							Notification n = new Notification("kt.scrolltop");
							// The notification carries the new atTop value as its obj.
							n.obj = atTop;
							NotificationCenter.post(n);
						}
						
						if (reportedScrollUp != scrollingUp) {
							reportedScrollUp = scrollingUp;
							onScrollDirectionChanged(scrollingUp);
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						super.onScrollStateChanged(view, scrollState);
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							// Only the start of a touch drag acts here; the list's child focus is
							// cleared then.
							PageUtils.clearChildFocus((ViewGroup) view);
							break;
						default:
							break;
						}
					}

				});
				absList.setTag(R.id.kt_tag_list_tounchcontroller_set, true);
			}
		}
	}

	private void tryLoadMore() {
		// state is null after release, which makes this a no-op.
		if (state != null && canLoadMore()) {
			setLoading(true);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	/**
	 * After release, state is null, so later calls to onPageLoaded or canLoadMore throw; later
	 * scroll events load nothing.
	 */
	public void release() {
		adapterView = null;
		baseState = null;
		listener = null;
		this.state = null;
	}

	/**
	 * A null paginator only stamps lastRequestTime, so canLoadMore refuses for one second; both
	 * paths clear loading.
	 */
	public void onPageLoaded(Paginator p, int pageSize) {
		if (p != null) {
			state.increment();
			state.setStartTimeIfUnset(p.time);
			state.pending = false;
			int len = p.getCount();
			int total = p.total;
			// ended equal to 1 always finishes paging. -10 finishes only if this page is empty,
			// the total is zero, or the total fits in one page, e.g. total 15 with pageSize 20.
			boolean ended = (p.ended == 1) || ((p.ended == -10) && (len == 0 || total == 0 || total <= pageSize));
			if (ended) {
				state.markEnded();
			}
			if (this.listener != null) {
				boolean noData = false;
				if (state.mode == 0) {
					// count was already incremented above, so count <= 1 limits noData to the
					// first page loaded since the last reset. Modes other than 0 and 1 never
					// report noData.
					noData = ((total == 0) && (len == 0)) && getState().count <= 1;
				} else if (state.mode == 1) {
					if (p.ended == 1) {
						noData = ((len == 0)) && getState().count <= 1;
					} else {
						noData = (total == 0) && getState().count <= 1;
					}					
				}
				this.listener.onLoadResult(ended, noData);
			}
		} else {
			state.markRequested();
		}
		setLoading(false);
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRefreshed(boolean sticky) {
		// Only a sticky refresh reopens paging and clears pending; with sticky false nothing
		// changes.
		if (sticky) {
			this.state.hasMore = true;
			this.state.pending = false;
		}
	}

	public boolean canLoadMore() {
		// All five conditions must hold. ended stays set until PageState.reset.
		return enabled && !loading && !state.ended && !state.isRecentlyRequested() && state.hasMore;
	}

	public PageState getState() {
		return state;
	}

}
