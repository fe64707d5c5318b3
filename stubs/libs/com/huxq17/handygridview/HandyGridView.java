// Stand-in for HandyGridView (com.huxq17.handygridview), which no registry here serves: a GridView
// whose items can be dragged. In TOUCH mode the pressed item is captured, dragging it over another
// item moves it there through the adapter (an OnItemMovedListener), and release ends the drag.
package com.huxq17.handygridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import com.huxq17.handygridview.listener.OnItemCapturedListener;
import com.huxq17.handygridview.listener.OnItemMovedListener;

public class HandyGridView extends GridView {
    public enum MODE { TOUCH, LONG_PRESS, NONE }

    private MODE mode = MODE.LONG_PRESS;
    private OnItemCapturedListener capturedListener;
    private int downPosition = INVALID_POSITION;
    private int capturedPosition = INVALID_POSITION;

    public HandyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(MODE mode) { this.mode = mode; }
    public boolean isTouchMode() { return mode == MODE.TOUCH; }
    public boolean isNoneMode() { return mode == MODE.NONE; }

    public void setOnItemCapturedListener(OnItemCapturedListener listener) {
        capturedListener = listener;
    }

    private View itemView(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downPosition = position;
        // Only TOUCH mode drags items in this stub: in LONG_PRESS and NONE modes every touch goes
        // straight to GridView, while the library starts a drag after a long press in LONG_PRESS
        // mode.
        if (mode != MODE.TOUCH) return super.onTouchEvent(ev);
        OnItemMovedListener mover = getAdapter() instanceof OnItemMovedListener
                ? (OnItemMovedListener) getAdapter() : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (capturedPosition == INVALID_POSITION) {
                    if (downPosition == INVALID_POSITION || (mover != null && mover.isFixed(downPosition))) break;
                    capturedPosition = downPosition;
                    View v = itemView(capturedPosition);
                    if (capturedListener != null && v != null) capturedListener.onItemCaptured(v, capturedPosition);
                }
                if (position != INVALID_POSITION && position != capturedPosition && mover != null
                        && !mover.isFixed(position)) {
                    mover.onItemMoved(capturedPosition, position);
                    capturedPosition = position;
                    layoutChildren();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                View released = itemView(capturedPosition);
                if (capturedPosition != INVALID_POSITION && capturedListener != null && released != null) {
                    capturedListener.onItemReleased(released, capturedPosition);
                }
                capturedPosition = INVALID_POSITION;
                downPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
