/*
 * Stand-in for the pull-to-refresh library (com.lee.pullrefresh), written for this project from
 * its callers: a layout around one refreshable view. A drag down at the view's top (pull refresh
 * on) or up at its bottom (pull load on), past a threshold, calls the listener once until the
 * matching ...Complete().
 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final float mThreshold;
    private OnRefreshListener<T> mListener;
    private boolean mPullRefreshEnabled = false;
    private boolean mPullLoadEnabled = false;
    private boolean mPullingDown = false;
    private boolean mPullingUp = false;
    private float mDownY;
    private boolean mTopAtDown;
    private boolean mBottomAtDown;

    public PullToRefreshBase(Context context) {
        super(context);
        mThreshold = 60 * context.getResources().getDisplayMetrics().density;
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void onPullDownRefreshComplete() {
        mPullingDown = false;
    }

    public void onPullUpRefreshComplete() {
        mPullingUp = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mTopAtDown = isReadyForPullDown();
                mBottomAtDown = isReadyForPullUp();
                break;
            // Any move past the threshold (60 dp, so 120 px at density 2) fires the listener at
            // once, before the finger lifts, while the real layout refreshes only on release past
            // its header's height.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - mDownY;
                if (dy > mThreshold && mTopAtDown && mPullRefreshEnabled && !mPullingDown && mListener != null) {
                    mPullingDown = true;
                    mListener.onPullDownToRefresh(this);
                } else if (-dy > mThreshold && mBottomAtDown && mPullLoadEnabled && !mPullingUp && mListener != null) {
                    mPullingUp = true;
                    mListener.onPullUpToRefresh(this);
                }
                break;
            default:
                break;
        }
        // Every event still reaches the child, so the page scrolls as usual and nothing follows
        // the drag, unlike the real layout, which draws a header or footer and slides it back when
        // refreshing completes.
        return super.dispatchTouchEvent(ev);
    }
}
