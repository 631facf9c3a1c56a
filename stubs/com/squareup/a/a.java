/*
 * Stand-in for the Otto event bus (Bus, named a in the app's build): the app keeps the shared
 * instance and posts nothing through it.
 */
package com.squareup.a;

public class a {
	public static final a a = new a();
}
