package com.mivorio.dev540217.app734194;

/**
 * A track-info lookup a screen may cancel; AsyncTask's own cancel(boolean) meets it.
 */
public interface Loadable {
	boolean cancel(boolean mayInterruptIfRunning);
}
