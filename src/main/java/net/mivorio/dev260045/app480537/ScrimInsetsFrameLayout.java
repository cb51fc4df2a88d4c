/*
 * FrameLayout that paints a drawable over the system-window insets it receives, such as the area
 * behind a translucent status bar. init reads the drawable from the first attribute of the
 * ScrimInsetsFrameLayout styleable. fitSystemWindows copies the insets, turns drawing on when a
 * drawable exists and schedules a redraw. draw then paints the four inset strips on top of the
 * children. The drawable is registered for callbacks only while the view is attached.
 */
package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable statusBarBackground;
    /**
     * Null until fitSystemWindows runs, and draw paints no strips while it is null.
     */
    private Rect insets;
    /**
     * Reused for every strip, so draw allocates nothing per frame.
     */
    private Rect scratchRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null)
            return;
        statusBarBackground = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing starts off; fitSystemWindows turns it on once insets arrive and a drawable is
        // set.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && statusBarBackground != null) {
            // Draw relative to the current scroll position
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible area of a scrolled
            // view.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);
            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);
            // Left
            scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);
            // Right
            scratchRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so later changes to the passed Rect do not change what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed, so they are not passed on to the
        // children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering this view as the callback lets a changing drawable invalidate it; the
        // callback is cleared on detach, so the drawable keeps no reference to a detached view.
        if (statusBarBackground != null)
            statusBarBackground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null)
            statusBarBackground.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
