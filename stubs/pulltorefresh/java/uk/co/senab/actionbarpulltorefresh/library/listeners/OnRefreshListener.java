/*
 * Stand-in for ActionBar-PullToRefresh, which no registry serves: only the members that the app
 * calls. Told when a pull on a PullToRefreshLayout is released far enough down.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
