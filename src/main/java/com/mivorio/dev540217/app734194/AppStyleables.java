package com.mivorio.dev540217.app734194;

/**
 * Attribute arrays for the app's custom views, read by index in their constructors.
 */
final class AppStyleables {
	private AppStyleables() {
	}

	static final class styleable {
		private styleable() {
		}

		/**
		 * AspectRatioImageView's attributes in the order its constructor reads them: ratio usage
		 * flags, the capping ancestor's id, width ratio, height ratio. The ids ascend in this order.
		 */
		static final int[] AspectRatioImageView = {
				R.attr.ratioUsage, R.attr.ratioViewId, R.attr.widthRatio, R.attr.heightRatio
		};
	}
}
