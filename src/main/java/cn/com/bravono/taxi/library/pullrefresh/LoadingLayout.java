/*
 * A horizontal strip holding a small spinner and a text label that shows one of three labels,
 * chosen by the state number kept in mShown. reset and pullToRefresh show the pull label,
 * releaseToRefresh shows the release label, and refreshing also reveals the spinner. The label
 * setters rewrite the text at once, so a new label appears immediately if it is the one on screen.
 * The mode given to the constructor only picks the wording of the pull label, and the styled
 * attributes may set the text colour and the background.
 */
package cn.com.bravono.taxi.library.pullrefresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.garviria.driver.R;

/**
 * The strip shown above (or below) a pull-to-refresh view: a spinner that turns while refreshing
 * and a label that reads "pull", "release" or "refreshing".
 */
public class LoadingLayout extends LinearLayout {

	/** Height of the strip in dp. */
	static final int HEIGHT_DP = 60;

	private final ProgressBar mProgress;
	private final TextView mLabel;

	private String mPullLabel;
	private String mRefreshingLabel;
	private String mReleaseLabel;
	/** The label on show: 0 pull, 1 release, 2 refreshing. */
	private int mShown;

	public LoadingLayout(Context context, PullToRefreshBase.Mode mode, TypedArray attrs) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Converts 60 dp to pixels, rounding to the nearest pixel: at density 1.5 this is (int)
		// (90 + 0.5) = 90.
		setMinimumHeight((int) (HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f));

		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setIndeterminate(true);
		// Stays hidden until refreshing(); reset hides it again.
		mProgress.setVisibility(View.GONE);
		addView(mProgress, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mLabel = new TextView(context);
		// This padding is in raw pixels, not dp.
		mLabel.setPadding(16, 0, 16, 0);
		addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Without attributes, the label keeps its default colour and the strip has no background.
		if (attrs != null) {
			if (attrs.hasValue(R.styleable.PullToRefreshListView_ptrHeaderTextColor)) {
				ColorStateList color = attrs
						.getColorStateList(R.styleable.PullToRefreshListView_ptrHeaderTextColor);
				if (color != null) {
					mLabel.setTextColor(color);
				}
			}
			if (attrs.hasValue(R.styleable.PullToRefreshListView_ptrHeaderBackground)) {
				Drawable background = attrs
						.getDrawable(R.styleable.PullToRefreshListView_ptrHeaderBackground);
				if (background != null) {
					setBackgroundDrawable(background);
				}
			}
		}

		// Only PULL_UP_TO_REFRESH gets the pull-up wording; BOTH and the other modes get the
		// pull-down text.
		mPullLabel = mode == PullToRefreshBase.Mode.PULL_UP_TO_REFRESH ? "上拉刷新" : "下拉刷新";
		mReleaseLabel = "松开刷新";
		mRefreshingLabel = "正在刷新…";
		// reset reads mPullLabel, so all three labels must be set before this call.
		reset();
	}

	/** Back to the idle look: no spinner, the pull label. */
	public void reset() {
		mProgress.setVisibility(View.GONE);
		show(0);
	}

	public void pullToRefresh() {
		show(0);
	}

	public void releaseToRefresh() {
		show(1);
	}

	public void refreshing() {
		mProgress.setVisibility(View.VISIBLE);
		show(2);
	}

	public void setPullLabel(String pullLabel) {
		mPullLabel = pullLabel;
		// Re-sets the text from mShown, so the change shows only when the pull label is the one on
		// display.
		show(mShown);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		show(mShown);
	}

	public void setReleaseLabel(String releaseLabel) {
		mReleaseLabel = releaseLabel;
		show(mShown);
	}

	/**
	 * 2 picks the refreshing label, 1 the release label, and any other value the pull label.
	 */
	private void show(int which) {
		mShown = which;
		mLabel.setText(which == 2 ? mRefreshingLabel : which == 1 ? mReleaseLabel : mPullLabel);
	}
}
