/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads two scaling
 * flags, an ancestor id and two ratios from styled attributes. onMeasure turns the measure specs
 * into a content-size target and may cap it by that ancestor's size times the ratios. It then
 * picks a scaling path by the flags and passes exact specs to super.onMeasure. With no drawable,
 * no flag or a non-positive intrinsic size, the specs go through unchanged.
 */
package quavonix.country.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean scaleWidthToHeight;
	private final boolean scaleHeightToWidth;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray properties = context.obtainStyledAttributes(attrs, ViewAttributes.StyleableAttrs.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is read as bit flags: 1 sets only the first flag, 2 only the second, and 3
		// both, which selects uniform scaling in onMeasure.
		scaleWidthToHeight = ((properties.getInt(0, 0) & 1) == 1);
		scaleHeightToWidth = ((properties.getInt(0, 0) & 2) == 2);
		// -1 means no reference ancestor and switches the ancestor search off.
		referenceViewId = properties.getResourceId(2, -1);
		// Both ratios default to 1; if neither changes, the ancestor search is skipped even when
		// an id is set.
		widthRatio = properties.getFloat(3, 1);
		heightRatio = properties.getFloat(1, 1);
		properties.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();

		double constraintWidth;
		double constraintHeight;
		// Targets exclude padding and can go negative when padding exceeds the spec size.
		double targetWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double targetHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// walk up the ancestors until the reference view is found or the view root is reached
			ViewParent viewParent = getParent();
			View parent = viewParent instanceof View ? (View) viewParent : null;
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (null != params) {
						// A fixed layout size wins; non-positive values fall back to the
						// ancestor's last measured size. E.g. width 400, widthRatio 0.5 and
						// padding 20 give a cap of 180.
						constraintWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth());
						constraintWidth = (constraintWidth * widthRatio) - paddingW;
						constraintHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight());
						constraintHeight = (constraintHeight * heightRatio) - paddingH;
						// A cap only shrinks the target, and a non-positive cap is ignored.
						if ((constraintWidth > 0) && (targetWidth > constraintWidth))
							targetWidth = constraintWidth;
						if ((constraintHeight > 0) && (targetHeight > constraintHeight))
							targetHeight = constraintHeight;
					}
					// Only the nearest ancestor with the id is used.
					break;
				}
				viewParent = parent.getParent();
				parent = viewParent instanceof View ? (View) viewParent : null;
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (scaleWidthToHeight && scaleHeightToWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// An UNSPECIFIED axis with no positive size sets no limit. Taking the smaller
					// scale makes the image fit both axes: a 300x200 target with a 100x100
					// drawable gives 3 and 2, so 200x200.
					double mtw = widthMode == View.MeasureSpec.UNSPECIFIED && targetWidth <= 0 ? Double.MAX_VALUE : Math.abs(targetWidth / intrinsicWidth);
					double mth = heightMode == View.MeasureSpec.UNSPECIFIED && targetHeight <= 0 ? Double.MAX_VALUE : Math.abs(targetHeight / intrinsicHeight);
					double multiplier = Math.min(mtw , mth);
					if (multiplier == Double.MAX_VALUE)
						multiplier = 1;
					intrinsicWidth *= multiplier;
					intrinsicHeight *= multiplier;
					// Adding 0.5 before the cast rounds to the nearest pixel; padding is added
					// back because specs cover the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth + 0.5) + paddingW , MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicHeight + 0.5) + paddingH , MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleWidthToHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec is kept and the height follows the ratio: a 300 px target
					// with a 200x100 drawable gives 150.
					double height = targetWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height + 0.5) + paddingH , MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleHeightToWidth) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Skipped when the height is UNSPECIFIED with no positive size.
				if (intrinsicHeight > 0 && (heightMode != View.MeasureSpec.UNSPECIFIED || targetHeight > 0)) {
					double width = targetHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + paddingW , MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
