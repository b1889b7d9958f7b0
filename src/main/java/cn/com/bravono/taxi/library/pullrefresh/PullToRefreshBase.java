package cn.com.bravono.taxi.library.pullrefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import cn.garviria.driver.R;

/**
 * A vertical layout that holds a refreshable view between a header and a footer LoadingLayout,
 * both hidden by negative padding. Pulling the view down at its top (or up at its bottom)
 * scrolls the layout to reveal the strip; released past the strip's height it turns to the
 * refreshing state and calls the OnRefreshListener, and onRefreshComplete scrolls it away again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls start a refresh; the int values are those of the ptrMode attribute. */
	public static enum Mode {
		DISABLED(0), PULL_DOWN_TO_REFRESH(1), PULL_UP_TO_REFRESH(2), BOTH(3);

		private final int mIntValue;

		Mode(int intValue) {
			mIntValue = intValue;
		}

		public static Mode mapIntToMode(int modeInt) {
			for (Mode mode : values()) {
				if (mode.mIntValue == modeInt) {
					return mode;
				}
			}
			return PULL_DOWN_TO_REFRESH;
		}

		public boolean canPullDown() {
			return this == PULL_DOWN_TO_REFRESH || this == BOTH;
		}

		public boolean canPullUp() {
			return this == PULL_UP_TO_REFRESH || this == BOTH;
		}
	}

	/** Told when a pull is released past the strip's height. */
	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Told when the last row of the list comes into view. */
	public static interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;
	static final int MANUAL_REFRESHING = 3;

	/** The finger moves this many pixels for each pixel the strip moves. */
	static final float FRICTION = 2.0f;
	static final int SCROLL_DURATION_MS = 250;

	protected T mRefreshableView;

	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private int mHeaderHeight;

	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private Mode mCurrentMode = Mode.PULL_DOWN_TO_REFRESH;
	private int mState = PULL_TO_REFRESH;
	private boolean mShowViewWhileRefreshing = true;
	private boolean mDisableScrollingWhileRefreshing = true;

	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged;

	private OnRefreshListener<T> mOnRefreshListener;
	private ValueAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshListView);
		if (a.hasValue(R.styleable.PullToRefreshListView_ptrMode)) {
			mMode = Mode.mapIntToMode(a.getInteger(R.styleable.PullToRefreshListView_ptrMode, 1));
		}
		mCurrentMode = mMode == Mode.PULL_UP_TO_REFRESH ? mMode : Mode.PULL_DOWN_TO_REFRESH;

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		mHeaderLayout = createLoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, a);
		mFooterLayout = createLoadingLayout(context, Mode.PULL_UP_TO_REFRESH, a);
		a.recycle();

		mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		addView(mHeaderLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
		// Both strips sit outside the visible area until the layout is scrolled.
		setPadding(0, -mHeaderHeight, 0, -mHeaderHeight);
	}

	/** The list (or other view) that this layout wraps. */
	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		if (mode == Mode.PULL_DOWN_TO_REFRESH || mode == Mode.PULL_UP_TO_REFRESH) {
			mCurrentMode = mode;
		}
	}

	/** The direction of the pull in progress, or of the last one. */
	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final boolean getShowViewWhileRefreshing() {
		return mShowViewWhileRefreshing;
	}

	/** Whether touches are swallowed while refreshing, so the list cannot scroll meanwhile. */
	public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		mDisableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING || mState == MANUAL_REFRESHING;
	}

	/** Ends the refreshing state and hides the strip again. */
	public final void onRefreshComplete() {
		if (mState != PULL_TO_REFRESH) {
			resetHeader();
		}
	}

	public void setPullLabel(String pullLabel, Mode mode) {
		if (mode.canPullDown()) {
			mHeaderLayout.setPullLabel(pullLabel);
		}
		if (mode.canPullUp()) {
			mFooterLayout.setPullLabel(pullLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel, Mode mode) {
		if (mode.canPullDown()) {
			mHeaderLayout.setRefreshingLabel(refreshingLabel);
		}
		if (mode.canPullUp()) {
			mFooterLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel, Mode mode) {
		if (mode.canPullDown()) {
			mHeaderLayout.setReleaseLabel(releaseLabel);
		}
		if (mode.canPullUp()) {
			mFooterLayout.setReleaseLabel(releaseLabel);
		}
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first row at the top, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	/** True when the view shows its last row at the bottom, so a pull up may start. */
	protected abstract boolean isReadyForPullUp();

	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		return new LoadingLayout(context, mode, attrs);
	}

	protected final LoadingLayout getHeaderLayout() {
		return mHeaderLayout;
	}

	protected final LoadingLayout getFooterLayout() {
		return mFooterLayout;
	}

	protected final int getHeaderHeight() {
		return mHeaderHeight;
	}

	/** 0 pull to refresh, 1 release to refresh, 2 refreshing, 3 refreshing set by code. */
	protected final int getState() {
		return mState;
	}

	/** Scrolls the layout at once: negative shows the header, positive the footer. */
	protected final void setHeaderScroll(int y) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		scrollTo(0, y);
	}

	protected final void smoothScrollTo(int y) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
			mScrollAnimator = null;
		}
		if (getScrollY() == y) {
			return;
		}
		mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
		mScrollAnimator.setDuration(SCROLL_DURATION_MS);
		mScrollAnimator.setInterpolator(new DecelerateInterpolator());
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}

	/** Back to the idle state with the strips scrolled out of sight. */
	protected void resetHeader() {
		mState = PULL_TO_REFRESH;
		mIsBeingDragged = false;
		mHeaderLayout.reset();
		mFooterLayout.reset();
		smoothScrollTo(0);
	}

	/** Shows the refreshing strip; with doScroll it is scrolled fully into view. */
	protected void setRefreshingInternal(boolean doScroll) {
		LoadingLayout layout = mCurrentMode == Mode.PULL_UP_TO_REFRESH ? mFooterLayout
				: mHeaderLayout;
		layout.refreshing();
		if (doScroll) {
			if (mShowViewWhileRefreshing) {
				smoothScrollTo(mCurrentMode == Mode.PULL_UP_TO_REFRESH ? mHeaderHeight
						: -mHeaderHeight);
			} else {
				smoothScrollTo(0);
			}
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED && !mIsBeingDragged) {
			return false;
		}
		if (isRefreshing()) {
			return mDisableScrollingWhileRefreshing;
		}
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			startTouch(event);
		} else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
			checkStartDrag(event);
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// A pull under way is followed to its end even if the mode was switched off meanwhile.
		if (mMode == Mode.DISABLED && !mIsBeingDragged) {
			return false;
		}
		if (isRefreshing()) {
			return mDisableScrollingWhileRefreshing;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPull()) {
				startTouch(event);
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				// No child took the down event, so no intercept saw the move.
				checkStartDrag(event);
			}
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				pullEvent();
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null
						&& mMode != Mode.DISABLED) {
					mState = REFRESHING;
					setRefreshingInternal(true);
					mOnRefreshListener.onRefresh(this);
				} else {
					// Let go too early: the strip slides back, nothing refreshes.
					mState = PULL_TO_REFRESH;
					mHeaderLayout.reset();
					mFooterLayout.reset();
					smoothScrollTo(0);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isReadyForPull() {
		return (mMode.canPullDown() && isReadyForPullDown())
				|| (mMode.canPullUp() && isReadyForPullUp());
	}

	private void startTouch(MotionEvent event) {
		mInitialMotionY = mLastMotionY = event.getY();
		mLastMotionX = event.getX();
		mIsBeingDragged = false;
	}

	private void checkStartDrag(MotionEvent event) {
		final float y = event.getY();
		final float dy = y - mLastMotionY;
		final float ady = Math.abs(dy);
		if (ady <= mTouchSlop || ady <= Math.abs(event.getX() - mLastMotionX)) {
			return;
		}
		if (dy > 0 && mMode.canPullDown() && isReadyForPullDown()) {
			mCurrentMode = Mode.PULL_DOWN_TO_REFRESH;
		} else if (dy < 0 && mMode.canPullUp() && isReadyForPullUp()) {
			mCurrentMode = Mode.PULL_UP_TO_REFRESH;
		} else {
			return;
		}
		mInitialMotionY = mLastMotionY = y;
		mIsBeingDragged = true;
	}

	/** Follows the finger: moves the strip and flips between pull and release labels. */
	private void pullEvent() {
		final int scroll;
		final LoadingLayout layout;
		if (mCurrentMode == Mode.PULL_UP_TO_REFRESH) {
			scroll = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			layout = mFooterLayout;
		} else {
			scroll = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			layout = mHeaderLayout;
		}
		setHeaderScroll(scroll);
		if (mState == PULL_TO_REFRESH && Math.abs(scroll) > mHeaderHeight) {
			mState = RELEASE_TO_REFRESH;
			layout.releaseToRefresh();
		} else if (mState == RELEASE_TO_REFRESH && Math.abs(scroll) <= mHeaderHeight) {
			mState = PULL_TO_REFRESH;
			layout.pullToRefresh();
		}
	}
}
