package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour an attribute holds, or 0 when the theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	/**
	 * The resource (a theme or style) an attribute points at, or 0 when there is none.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, or fallbackColor when the theme has none.
	 */
	public static int getSecondaryTextColor(Context context, int fallbackColor) {
		return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getColor(Context context, int attr, int fallbackColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		ColorStateList colors = values.getColorStateList(0);
		values.recycle();
		return colors != null ? colors.getDefaultColor() : fallbackColor;
	}
}
