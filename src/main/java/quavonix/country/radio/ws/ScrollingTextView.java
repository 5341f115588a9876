/*
 * A TextView that always reports itself as focused and ignores focus-loss events, so any behaviour
 * tied to focus stays active.
 */
package quavonix.country.radio.ws;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  public ScrollingTextView(Context context) {
    super(context);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() {
    // Returns true whether or not the view really has focus.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    // Focus-loss events are dropped here, so the focused state set up by the superclass is never
    // cleared through this path.
    if (gainFocus) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Losing window focus is ignored in the same way. Only a gain of window focus reaches the
    // superclass.
    if (hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
  }

}
