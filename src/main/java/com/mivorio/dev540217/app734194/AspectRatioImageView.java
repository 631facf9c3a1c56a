/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads a usage
 * bitmask, an optional ancestor id and two ratios from styled attributes. onMeasure first trims
 * the space left after padding to a fraction of that ancestor's size. It then derives one or both
 * dimensions from the drawable's intrinsic size and hands them to ImageView's own measuring as
 * EXACTLY specs. With no drawable, no usage bits or no usable intrinsic size, ImageView measures
 * from the original specs.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor whose size, times the ratios below, caps the space available to the
     * image.
     */
    private final int ratioViewId;
    /**
     * Fraction of the ancestor's width allowed; defaults to 1.0, and the ancestor cap is skipped
     * when both ratios are 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Set from bit 1 of the usage value: height follows the available width.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indices 0 to 3 below are positions in the AspectRatioImageView styleable array: usage,
        // ancestor id, width ratio, height ratio.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, AppStyleables.styleable.AspectRatioImageView, defStyle, 0);
        // Usage 1 derives height from width, 2 derives width from height, and 3 fits both; the
        // default 0 leaves measuring to ImageView.
        final int ratioUsage = attributes.getInt(0, 0);
        useWidthRatio = (ratioUsage & 1) == 1;
        useHeightRatio = (ratioUsage & 2) == 2;
        // View.NO_ID means no ancestor cap.
        ratioViewId = attributes.getResourceId(1, View.NO_ID);
        widthRatio = attributes.getFloat(2, 1.0f);
        heightRatio = attributes.getFloat(3, 1.0f);
        // Returns the TypedArray for reuse, so it must not be read after this point.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPad = getPaddingLeft() + getPaddingRight();
        final int vPad = getPaddingTop() + getPaddingBottom();
        // Space for content is the spec size minus padding; in UNSPECIFIED mode the size can be 0,
        // making this zero or negative.
        double widthRemaining = MeasureSpec.getSize(widthMeasureSpec) - hPad;
        double heightRemaining = MeasureSpec.getSize(heightMeasureSpec) - vPad;
        // The ancestor cap runs only with an ancestor id set and at least one ratio other than
        // 1.0.
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            double maxWidthWithinRatio = -1;
            double maxHeightWithinRatio = -1;
            // Traverse the parents looking for the "ratioViewId", up to the root view.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                final View currView = (View) parent;
                if (currView.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = currView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. E.g. a 400 px ancestor, widthRatio 0.5 and 20 px padding give a
                        // 180 px cap.
                        maxWidthWithinRatio = (lp.width > 0) ?
                                lp.width * widthRatio - hPad :
                                currView.getMeasuredWidth() * widthRatio - hPad;
                        maxHeightWithinRatio = (lp.height > 0) ?
                                lp.height * heightRatio - vPad :
                                currView.getMeasuredHeight() * heightRatio - vPad;
                    }
                    // Stops at the nearest ancestor with the id; with null layout params both caps
                    // stay -1 and nothing is capped.
                    break;
                }
            }
            // Caps only ever shrink the available space, and a cap of zero or less is ignored.
            if (maxHeightWithinRatio > 0 && heightRemaining > maxHeightWithinRatio) {
                heightRemaining = maxHeightWithinRatio;
            }
            if (maxWidthWithinRatio > 0 && widthRemaining > maxWidthWithinRatio) {
                widthRemaining = maxWidthWithinRatio;
            }
        }
        Drawable d = getDrawable();

        // Without a drawable there is no aspect ratio to keep, so ImageView measures from the
        // original specs.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (useWidthRatio && useHeightRatio) {
            // Constrain to both.
            final double dw = d.getIntrinsicWidth();
            final double dh = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so they fall back to default
            // measuring.
            if (dw > 0 && dh > 0) {
                // The smaller scale wins so both sides fit. A 200x100 drawable in 300x300 gives
                // min(1.5, 3) = 1.5, so 300x150 plus padding; the + 0.5 rounds to the nearest
                // pixel.
                // An unspecified height with no room (as in a vertical scroll) bounds nothing.
                final double ratio = Math.min(Math.abs(widthRemaining / dw),
                        heightMode == MeasureSpec.UNSPECIFIED && heightRemaining <= 0 ? Double.MAX_VALUE : Math.abs(heightRemaining / dh));
                // Both specs are EXACTLY, so ImageView takes these sizes as given.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (dw * ratio + 0.5) + hPad, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (ratio * dh + 0.5) + vPad, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (useWidthRatio) { // basis is available width
            final double dw = d.getIntrinsicWidth();
            // The width spec passes through unchanged; height is the available width scaled by
            // dh/dw, e.g. 300 px and a 200x100 drawable give 150 plus vertical padding.
            if (dw > 0) {
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (widthRemaining * d.getIntrinsicHeight() / dw + 0.5) + vPad, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (useHeightRatio) { // basis is available height
            final double dh = d.getIntrinsicHeight();
            // Mirror of the width case: width is the available height times dw/dh, e.g. 150 px and
            // a 200x100 drawable give 300 plus horizontal padding.
            if (dh > 0) {
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * heightRemaining / dh + 0.5) + hPad, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No usage bit set, so plain ImageView measuring applies and any ancestor cap has no
            // effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
