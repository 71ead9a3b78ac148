/*
 * A LinearLayout that keeps its own checked flag and repaints its background to match it. Each
 * call to setChecked or toggle stores the flag and then swaps the background between the
 * semitransparent accent colour and transparent.
 */
package cz.drasatia.teletext.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import cz.drasatia.teletext.R;

/**
 * LinearLayout that shows a highlighted background while checked.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * Starts unchecked, but no background is applied until the first setChecked or toggle, so the
     * layout's own background shows until then.
     */
    private boolean checked = false;
    private final int backgroundColorRes = R.color.accent_semitransparent;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes a colour resource id rather than a colour value.
     */
    private void updateBackground() {
        int colorRes = checked ? backgroundColorRes : android.R.color.transparent;
        setBackgroundResource(colorRes);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        checked = !checked;
        updateBackground();
    }
}
