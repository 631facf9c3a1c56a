/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable under different ratio
 * attributes, measure modes and ancestors. Each test builds the view with view(), measures it
 * against a 300-pixel spec through measure() or a real window, and reads the measured size.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void widthBasisGivesTheDrawableRatio() {
		// With usage "1" and an exact 300-pixel width, the height follows the drawable's ratio:
		// 300 * 100 / 200 = 150.
		AspectRatioImageView view = view("1", null, "1.0");
		measure(view, MeasureSpec.EXACTLY);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void bothBasesFitTheDrawableInside() {
		// Under AT_MOST 300x300 with usage "3", the drawable scaled to the full 300 width is 150
		// high, which still fits inside the 300 height.
		AspectRatioImageView view = view("3", null, "1.0");
		measure(view, MeasureSpec.AT_MOST);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// A height left unspecified, as in a vertical scroll, leaves the width as the bound.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void ancestorSizeCapsIt() {
		AspectRatioImageView view = view("3", "@id/list", "0.5");
		view.setPadding(10, 10, 10, 10);
		FrameLayout ancestor = new FrameLayout(view.getContext());
		// The id matches the ratioViewId attribute, and the assertions expect the frame's
		// 400-pixel layout size, not the 300 spec, to set the cap.
		ancestor.setId(R.id.list);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		measure(view, MeasureSpec.AT_MOST);
		// The cap is 400 * 0.5 - 20 = 180, so the 200x100 drawable is drawn at 180x90, plus padding.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(110, view.getMeasuredHeight());
	}

	@Test
	public void ancestorMissingUpToTheWindowLeavesItUncapped() {
		// The view sits straight in an activity window with no view of the id list above it, and
		// the test expects the same 300x150 as an uncapped view.
		AspectRatioImageView view = view("3", "@id/list", "0.5");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
		// Idling the main looper runs the window's layout pass, which is what measures the view
		// here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	/**
	 * The attributes go in as strings, as a layout file would give them. The ShapeDrawable is used
	 * only for its 200x100 intrinsic size.
	 */
	private static AspectRatioImageView view(String usage, String ancestorId, String widthRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ratioUsage, usage)
				.addAttribute(R.attr.widthRatio, widthRatio);
		if (ancestorId != null) {
			attrs.addAttribute(R.attr.ratioViewId, ancestorId);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int mode) {
		view.measure(MeasureSpec.makeMeasureSpec(300, mode), MeasureSpec.makeMeasureSpec(300, mode));
	}
}
