package cn.com.bravono.taxi.library.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull to refresh around a list: a pull may start when the list shows its first (or last) row
 * edge to edge, and a listener hears once per new last row when the end of the list comes into
 * view.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends
		PullToRefreshBase<T> implements AbsListView.OnScrollListener {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private View mEmptyView;
	/** The last visible position already reported, -1 when none. */
	private int mSavedLastVisibleIndex = -1;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		mRefreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode) {
		super(context, mode);
		mRefreshableView.setOnScrollListener(this);
	}

	@Override
	public abstract ContextMenu.ContextMenuInfo getContextMenuInfo();

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/** Lets the next sight of the last row be reported again, e.g. after the rows were replaced. */
	protected final void resetSavedLastVisibleIndex() {
		mSavedLastVisibleIndex = -1;
	}

	/** Puts the view in this layout's place of the list while the list is empty. */
	public final void setEmptyView(View newEmptyView) {
		if (mEmptyView != null) {
			removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			newEmptyView.setClickable(true);
			if (newEmptyView.getParent() instanceof ViewGroup) {
				((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
			}
			addView(newEmptyView, indexOfChild(mRefreshableView) + 1, new LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 1.0f));
		}
		if (mRefreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
		} else {
			mRefreshableView.setEmptyView(newEmptyView);
		}
		mEmptyView = newEmptyView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Rows of the adapter only: with none, header and footer rows report nothing.
		if (mOnLastItemVisibleListener == null || isEmpty() || visibleItemCount <= 0) {
			return;
		}
		int lastVisible = firstVisibleItem + visibleItemCount - 1;
		if (lastVisible == totalItemCount - 1 && lastVisible != mSavedLastVisibleIndex) {
			mSavedLastVisibleIndex = lastVisible;
			mOnLastItemVisibleListener.onLastItemVisible();
		}
	}

	private boolean isEmpty() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		return adapter == null || adapter.isEmpty();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected boolean isReadyForPullDown() {
		if (isEmpty()) {
			return true;
		}
		// Header rows above the first visible one are taken as folded away: a ListView puts its
		// selection on the first selectable row, below the empty header frame.
		int headers = mRefreshableView instanceof ListView ? ((ListView) mRefreshableView)
				.getHeaderViewsCount() : 0;
		if (mRefreshableView.getFirstVisiblePosition() > headers) {
			return false;
		}
		View first = mRefreshableView.getChildAt(0);
		return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		if (isEmpty()) {
			return true;
		}
		int count = mRefreshableView.getCount();
		int last = mRefreshableView.getLastVisiblePosition();
		if (last != count - 1) {
			return false;
		}
		View lastView = mRefreshableView.getChildAt(last - mRefreshableView.getFirstVisiblePosition());
		return lastView == null
				|| lastView.getBottom() <= mRefreshableView.getHeight()
						- mRefreshableView.getPaddingBottom();
	}
}
