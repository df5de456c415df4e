package com.lansaLin;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-and-drop list of the served draglistview library, under the name the layouts use.
 */
public class DragListView extends com.woxthebox.draglistview.DragListView {
    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
