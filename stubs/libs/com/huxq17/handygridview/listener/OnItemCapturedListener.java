// Stand-in for HandyGridView (com.huxq17.handygridview), which no registry here serves.
package com.huxq17.handygridview.listener;

import android.view.View;

public interface OnItemCapturedListener {
    void onItemCaptured(View v, int position);
    void onItemReleased(View v, int position);
}
