/*
 * Wraps a ListView in pull-to-refresh behaviour and adds a second loading layout inside the list,
 * as a header row and a footer row, next to the base class's outer header and footer layouts.
 * createRefreshableView builds the list and both in-list layouts. InternalListView.setAdapter
 * attaches the footer row the first time an adapter is set. When the list has items and the view
 * is shown while refreshing, setRefreshingInternal hides the outer layout, shows the in-list one
 * and scrolls to the list's edge, and resetHeader swaps them back. With no adapter or an empty
 * one, both hand off to the base class.
 */
package cn.com.bravono.taxi.library.pullrefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.garviria.driver.R;

public class PullToRefreshListView extends
		PullToRefreshAdapterViewBase<ListView> {

	private LoadingLayout mHeaderLoadingView;
	private LoadingLayout mFooterLoadingView;
	private FrameLayout mLvFooterLoadingFrame;

	public PullToRefreshListView(Context context) {
		super(context);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context,
			cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase.Mode mode) {
		super(context, mode);
		setDisableScrollingWhileRefreshing(false);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The cast holds only while createListView returns an InternalListView, which the default
		// implementation does.
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	public void setPullLabel(String pullLabel, Mode mode) {
		super.setPullLabel(pullLabel, mode);

		// The mode picks the row to update: pull-down modes update the header row and pull-up
		// modes the footer row. The null checks cover calls made before createRefreshableView has
		// created the rows.
		if (null != mHeaderLoadingView && mode.canPullDown()) {
			mHeaderLoadingView.setPullLabel(pullLabel);
		}

		if (null != mFooterLoadingView && mode.canPullUp()) {
			mFooterLoadingView.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(String refreshingLabel, Mode mode) {
		super.setRefreshingLabel(refreshingLabel, mode);

		if (null != mHeaderLoadingView && mode.canPullDown()) {
			mHeaderLoadingView.setRefreshingLabel(refreshingLabel);
		}

		if (null != mFooterLoadingView && mode.canPullUp()) {
			mFooterLoadingView.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	public void setReleaseLabel(String releaseLabel, Mode mode) {
		super.setReleaseLabel(releaseLabel, mode);

		if (null != mHeaderLoadingView && mode.canPullDown()) {
			mHeaderLoadingView.setReleaseLabel(releaseLabel);
		}

		if (null != mFooterLoadingView && mode.canPullUp()) {
			mFooterLoadingView.setReleaseLabel(releaseLabel);
		}
	}

	/**
	 * Subclasses may supply their own list here, but it must be an InternalListView, or the cast
	 * in getContextMenuInfo fails and the footer row is never attached.
	 */
	protected ListView createListView(Context context, AttributeSet attrs) {
		return new InternalListView(context, attrs);
	}

	@Override
	protected final ListView createRefreshableView(Context context,
			AttributeSet attrs) {
		ListView lv = createListView(context, attrs);

		// The styled attributes are read once, shared by both createLoadingLayout calls and
		// recycled only after the second one.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.PullToRefreshListView);
		FrameLayout frame = new FrameLayout(context);
		mHeaderLoadingView = createLoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, typedArray);
		frame.addView(mHeaderLoadingView, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// The header row starts GONE, so it takes no height until setRefreshingInternal shows it.
		// Wrapping it in a frame lets its visibility change without removing the list header.
		mHeaderLoadingView.setVisibility(View.GONE);
		lv.addHeaderView(frame, null, false);
		// The footer frame is only kept in a field here; InternalListView.setAdapter adds it to
		// the list.
		mLvFooterLoadingFrame = new FrameLayout(context);
		mFooterLoadingView = createLoadingLayout(context, Mode.PULL_UP_TO_REFRESH, typedArray);
		mLvFooterLoadingFrame.addView(mFooterLoadingView, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		mFooterLoadingView.setVisibility(View.GONE);
		typedArray.recycle();
		// Set it to this so it can be used in ListActivity/ListFragment
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected void resetHeader() {
		ListAdapter adapter = mRefreshableView.getAdapter();

		// The in-list swap needs at least one item. Without it, the outer layouts alone are reset.
		if (!getShowViewWhileRefreshing() || null == adapter
				|| adapter.isEmpty()) {
			super.resetHeader();
			return;
		}

		LoadingLayout originalLoadingLayout, listViewLoadingLayout;
		int scrollToHeight, selection;
		boolean scrollLvToEdge;

		// For pull-up with 20 items, selection is 19 and the list counts as at its edge only if
		// row 19 is the last visible one; the scroll offset is +headerHeight. Pull-down uses row 0
		// and -headerHeight.
		switch (getCurrentMode()) {
		case PULL_UP_TO_REFRESH:
			originalLoadingLayout = getFooterLayout();
			listViewLoadingLayout = mFooterLoadingView;
			scrollToHeight = getHeaderHeight();
			selection = mRefreshableView.getCount() - 1;
			scrollLvToEdge = mRefreshableView.getLastVisiblePosition() == selection;
			break;
		default:
			originalLoadingLayout = getHeaderLayout();
			listViewLoadingLayout = mHeaderLoadingView;
			scrollToHeight = -getHeaderHeight();
			selection = 0;
			scrollLvToEdge = mRefreshableView.getFirstVisiblePosition() == selection;
			break;
		}

		originalLoadingLayout.setVisibility(View.VISIBLE);

		// Only when the list already sits at its edge, and the refresh was not manual, is it
		// pinned there and the outer view shifted by one header height, before super.resetHeader
		// runs.
		if (scrollLvToEdge && getState() != MANUAL_REFRESHING) {
			mRefreshableView.setSelection(selection);
			setHeaderScroll(scrollToHeight);
		}

		listViewLoadingLayout.setVisibility(View.GONE);

		// Finally, call parent
		resetSavedLastVisibleIndex();
		super.resetHeader();
	}

	@Override
	protected void setRefreshingInternal(boolean doScroll) {
		ListAdapter adapter = mRefreshableView.getAdapter();

		if (!getShowViewWhileRefreshing() || null == adapter
				|| adapter.isEmpty()) {
			super.setRefreshingInternal(doScroll);
			return;
		}

		// The base class is told not to scroll, because this method does its own scrolling below.
		super.setRefreshingInternal(false);

		final LoadingLayout originalLoadingLayout, listViewLoadingLayout;
		final int scrollToHeight, selection;

		switch (getCurrentMode()) {
		case PULL_UP_TO_REFRESH:
			originalLoadingLayout = getFooterLayout();
			listViewLoadingLayout = mFooterLoadingView;
			selection = mRefreshableView.getCount() - 1;
			// The target is relative to the current scroll: with scrollY 30 and header height 100,
			// pull-down gives 130 and pull-up gives -70.
			scrollToHeight = getScrollY() - getHeaderHeight();
			break;
		default:
			originalLoadingLayout = getHeaderLayout();
			listViewLoadingLayout = mHeaderLoadingView;
			scrollToHeight = getScrollY() + getHeaderHeight();
			selection = 0;
			break;
		}
		// The outer view is first offset by one header height. After the visibility swap, the list
		// is pinned to its first or last row and smoothScrollTo(0) animates back to rest.
		if (doScroll) {
			setHeaderScroll(scrollToHeight);
		}

		// INVISIBLE hides the outer layout but keeps its space, unlike the GONE used for the
		// in-list rows.
		originalLoadingLayout.setVisibility(View.INVISIBLE);
		listViewLoadingLayout.setVisibility(View.VISIBLE);
		listViewLoadingLayout.refreshing();

		if (doScroll) {
			mRefreshableView.setSelection(selection);
			smoothScrollTo(0);
		}
	}

	/**
	 * A ListView that sends setEmptyView to the outer view and attaches the footer loading frame
	 * on its first setAdapter.
	 */
	protected class InternalListView extends ListView implements
			EmptyViewMethodAccessor {

		/**
		 * Keeps the footer frame from being added twice when setAdapter is called again.
		 */
		private boolean mAddedLvFooter = false;

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void draw(Canvas canvas) {
			// Drawing errors are logged instead of crashing the list
			try {
				super.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Overridden as public so the outer getContextMenuInfo can reach ListView's protected
		 * method.
		 */
		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			// The footer loading view goes last, below the footers added before the adapter
			if (!mAddedLvFooter) {
				addFooterView(mLvFooterLoadingFrame, null, false);
				mAddedLvFooter = true;
			}
			super.setAdapter(adapter);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Calls from outside go to the wrapper's setEmptyView; setEmptyViewInternal is the way
			// to reach ListView's own setEmptyView.
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
