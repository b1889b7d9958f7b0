package cn.com.bravono.taxi.library.pullrefresh;

import android.view.View;

/**
 * Implemented by a refreshable view whose setEmptyView is routed through the pull-to-refresh
 * wrapper; setEmptyViewInternal reaches the view's own implementation.
 */
public interface EmptyViewMethodAccessor {

	void setEmptyViewInternal(View emptyView);
}
