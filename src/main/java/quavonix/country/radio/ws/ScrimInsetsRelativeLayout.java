/*
 * Draws a scrim drawable over the system window insets along each edge of this relative layout, on
 * top of its children. The drawable comes from the same styleable attribute set the frame variant
 * uses. Drawing is skipped until fitSystemWindows supplies insets while a drawable exists, and
 * then draw paints four bands that do not overlap.
 */
package quavonix.country.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative Layout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    /**
     * Stays null until the first fitSystemWindows call, and no scrim is drawn before then.
     */
    private Rect insets;

    /**
     * One Rect is reused for all four bands on every frame.
     */
    private Rect scrimRect = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);

    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);

    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 in the line below is the first attribute of this styleable array.
        TypedArray a = context.obtainStyledAttributes(
                attrs, ResourceIds.StyleableAttrs.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing is skipped until fitSystemWindows switches it back on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offsets pins the bands to the visible edges of the view.
            // restoreToCount removes the translation.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Left band example: insets.top 63, insets.bottom 126 and height 1920 give a vertical
            // span from 63 to 1794, which avoids the corners already painted.
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied into a new Rect, so changes to the caller's object do not affect
        // them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so no padding is taken from the insets. Returning true marks them
        // as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable ask for a redraw. It is removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    static public interface InsetsCallback {
    }

}
