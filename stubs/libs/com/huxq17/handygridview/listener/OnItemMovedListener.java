// Stand-in for HandyGridView (com.huxq17.handygridview), which no registry here serves.
// The grid's adapter implements this to move its items while one is dragged.
package com.huxq17.handygridview.listener;

public interface OnItemMovedListener {
    void onItemMoved(int from, int to);
    boolean isFixed(int position);
}
