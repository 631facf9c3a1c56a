/*
 * Uses Robolectric's native graphics so a RenderNode gives a real RecordingCanvas, then draws the
 * layout once on a bitmap canvas and once on that recording canvas. Only the second draw may store
 * the canvas's maximum bitmap width and height in TextureLimits.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaxTextureSizeLinearLayoutTest {

	@Test
	public void recordsTheLimitsOfAHardwareCanvasOnly() {
		// The limits are static, so they are reset to 0, the value the bitmap draw must leave
		// alone.
		TextureLimits.maximumWidth = 0;
		TextureLimits.maximumHeight = 0;
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureLimits.maximumWidth);

		RenderNode node = new RenderNode("layout");
		RecordingCanvas canvas = node.beginRecording();
		layout.draw(canvas);
		node.endRecording();
		assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maximumWidth);
		assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maximumHeight);
	}
}
