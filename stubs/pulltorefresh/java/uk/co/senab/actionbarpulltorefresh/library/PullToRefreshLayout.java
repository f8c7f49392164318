/*
 * Stand-in for ActionBar-PullToRefresh, not served with these classes: only the members that the app
 * calls. A pull down on a child that is at its top shows the header; released far enough down, it
 * starts the refresh listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private final DefaultHeaderTransformer headerTransformer;
    private final View header;
    private final int touchSlop;
    private final float refreshDistance;
    private OnRefreshListener listener;
    private boolean pullable;
    private boolean pulling;
    private float startY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.default_header, this, false);
        headerTransformer = new DefaultHeaderTransformer(header);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = 64 * getResources().getDisplayMetrics().density;
    }

    void setup(OnRefreshListener listener, boolean allChildrenArePullable) {
        this.listener = listener;
        pullable = allChildrenArePullable;
        // The header becomes a child of this layout here, so childCanScrollUp must skip it; the
        // library instead shows its header over the action bar in the activity's window.
        addView(header);
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return headerTransformer;
    }

    public void setRefreshComplete() {
        header.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return pullable && listener != null;
    }

    /** Returns true while a pull is going on, so that the layout takes the gesture over. */
    private boolean track(MotionEvent event) {
        if (!pullable || listener == null) {
            return false;
        }
        float distance = event.getY() - startY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && distance > touchSlop && !childCanScrollUp()) {
                    pulling = true;
                    header.setVisibility(View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = pulling && event.getActionMasked() == MotionEvent.ACTION_UP;
                pulling = false;
                if (release && distance >= refreshDistance) {
                    listener.onRefreshStarted(this);
                } else {
                    header.setVisibility(View.GONE);
                }
                break;
        }
        return pulling;
    }

    private boolean childCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
