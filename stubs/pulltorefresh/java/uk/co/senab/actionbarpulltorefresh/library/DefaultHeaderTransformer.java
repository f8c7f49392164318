/*
 * Stand-in for ActionBar-PullToRefresh, not served with these classes: only the members that the app
 * calls. Holds the header view (ptr_text and a progress bar) that a pull shows.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;

public class DefaultHeaderTransformer {
    private final View headerView;
    private final ProgressBar progressBar;

    DefaultHeaderTransformer(View headerView) {
        this.headerView = headerView;
        progressBar = (ProgressBar) headerView.findViewById(R.id.ptr_progress);
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setProgressBarColor(int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setProgressBarHeight(int height) {
        progressBar.getLayoutParams().height = height;
        progressBar.requestLayout();
    }
}
