package com.lansaLin;

/**
 * The drag-and-drop list adapter of the served draglistview library, under the name this
 * package's adapters use.
 */
public abstract class DragItemAdapter<T, VH extends com.woxthebox.draglistview.DragItemAdapter.ViewHolder>
        extends com.woxthebox.draglistview.DragItemAdapter<T, VH> {
}
