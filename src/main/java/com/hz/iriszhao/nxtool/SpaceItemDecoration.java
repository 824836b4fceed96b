/*
 * Adds mSpace pixels below every RecyclerView item, and above the item at adapter position 0 as
 * well, so the first item has the same gap above it as each item has below.
 */
package com.hz.iriszhao.nxtool;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

//spaceItemDecoration用来往RecyclerView中的每个item的底部添加空白
class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int mSpace;
    public SpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = mSpace;
        // Only position 0 receives the top gap; any other position, including -1 for a view with
        // no adapter position, gets only the bottom gap.
        if (parent.getChildAdapterPosition(view) == 0) {//Take effect on the first
            outRect.top = mSpace;
        }
    }
}
