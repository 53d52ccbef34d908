// Stand-in for baoyz's PullRefreshLayout (com.baoyz.widget.PullRefreshLayout), which is not
// served: no registry this build can reach has it. Written from HomeFragment's and GroupFragment's
// calls: a FrameLayout around one content child. A downward drag that starts while the child cannot
// scroll up slides the child down; released far enough, it starts refreshing (a small spinner shows
// in the gap above the child) and calls onRefresh(). setRefreshing(false) slides the child back.
// While disabled (setEnabled(false)) it does not react to drags. It has no XML attributes.
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Drag distance (after damping) that starts a refresh, and the child's offset while refreshing. */
    private final int refreshOffset;
    /** Farthest the child follows the finger. */
    private final int maxOffset;
    private final int touchSlop;
    private final ProgressBar indicator;

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int activePointerId = -1;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        refreshOffset = Math.round(56 * density);
        maxOffset = Math.round(96 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        int size = Math.round(32 * density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (refreshOffset - size) / 2;
        indicator.setVisibility(GONE);
        // Added first, so it is drawn under the content child and shows once the child slides down.
        addView(indicator, lp);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refreshing state; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            indicator.setVisibility(VISIBLE);
            moveTarget(refreshOffset, true);
        } else {
            indicator.setVisibility(GONE);
            moveTarget(0, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || target() == null || target().canScrollVertically(-1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index >= 0 && ev.getY(index) - downY > touchSlop) {
                    dragging = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = -1;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || target() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch; keep the gesture to watch for a pull.
                activePointerId = ev.getPointerId(0);
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return true;
                }
                float dy = ev.getY(index) - downY;
                if (!dragging && dy > touchSlop && !target().canScrollVertically(-1)) {
                    dragging = true;
                }
                if (dragging) {
                    float offset = Math.max(0, Math.min((dy - touchSlop) / 2, maxOffset));
                    moveTarget(offset, false);
                    indicator.setVisibility(offset > 0 ? VISIBLE : GONE);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int index = ev.findPointerIndex(activePointerId);
                boolean release = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP && index >= 0
                        && (ev.getY(index) - downY - touchSlop) / 2 >= refreshOffset;
                boolean wasDragging = dragging;
                dragging = false;
                activePointerId = -1;
                if (release) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (wasDragging) {
                    indicator.setVisibility(GONE);
                    moveTarget(0, true);
                }
                return true;
            }
        }
        return true;
    }

    /** The content child: the first child that is not the indicator. */
    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator) {
                return child;
            }
        }
        return null;
    }

    private void moveTarget(float y, boolean animate) {
        View target = target();
        if (target == null) {
            return;
        }
        target.animate().cancel();
        if (animate) {
            target.animate().translationY(y).setDuration(200).start();
        } else {
            target.setTranslationY(y);
        }
    }
}
