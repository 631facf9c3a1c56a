/*
 * Stand-in for Glide's GlideModule (named d.a in the app's build): a module that sets Glide's
 * options on the builder before Glide is created.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
