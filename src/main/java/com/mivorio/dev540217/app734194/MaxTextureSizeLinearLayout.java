/*
 * LinearLayout that, on its first draw, copies the hardware canvas's maximum bitmap width and
 * height into TextureLimits, then turns its own drawing off.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Simple LinearLayout-based class. Used to get maximum available texture size from hardware accelerated canvas
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawing is enabled so onDraw runs at least once.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maximumWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maximumHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is turned off even when the canvas was not accelerated, so the limits are then
		// never read.
		setWillNotDraw(true);
	}

}
