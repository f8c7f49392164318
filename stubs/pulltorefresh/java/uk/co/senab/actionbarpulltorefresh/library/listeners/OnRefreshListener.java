/*
 * Stand-in for ActionBar-PullToRefresh, not served with these classes: only the members that the app
 * calls. Told when a pull on a PullToRefreshLayout is released far enough down.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
