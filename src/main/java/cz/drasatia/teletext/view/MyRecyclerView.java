/*
 * A RecyclerView that hands its measured width and height to one registered listener after each
 * measure pass. The callback runs at the end of onMeasure, after the superclass has stored the
 * measured size, so the listener sees the final values for that pass.
 */
package cz.drasatia.teletext.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {

    public static interface OnMeasuredListener {
        public void onMeasured(int w, int h);
    }

    /**
     * Holds a single listener, so setting a new one replaces the old one and null stops the
     * callbacks.
     */
    private OnMeasuredListener measuredListener;

    public void setOnRecyclerViewMeasuredListener(OnMeasuredListener listener) {
        this.measuredListener = listener;
    }


    public MyRecyclerView(final Context context) {
        super(context);
    }

    public MyRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // Must run first because getMeasuredWidth and getMeasuredHeight are only valid after it.
        super.onMeasure(widthSpec, heightSpec);
        if (measuredListener != null) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            // Android may call onMeasure several times per layout, so the listener can fire
            // repeatedly.
            measuredListener.onMeasured(width, height);
        }
    }

}
