package com.mivorio.dev540217.app734194;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation            animation;

	/**
	 * Constructs a new AnimationStarter to be run on the given View, using the given Animation
	 * parameters.
	 *
	 * @param view      The View to start the animation on.
	 * @param animation The Animation to start on the given view.
	 */
	public AnimationStarter(final View view, final Animation animation) {
		// Held weakly so a pending run does not keep the view alive; run() does nothing once it is
		// collected.
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View view           = viewRef.get();
		final Animation animation = this.animation;
		// Gone views are skipped, but invisible ones still start the animation.
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}
}
