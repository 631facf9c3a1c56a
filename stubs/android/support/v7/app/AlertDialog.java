/*
 * Stand-in for the support library's AlertDialog and its Builder (their one-letter members as the
 * app calls them), over the framework AlertDialog: b(String) sets the message, a(View) the view,
 * a(OnClickListener) the OK button, b(OnClickListener) the Cancel button, a(OnCancelListener) the
 * cancel listener, a() makes the dialog cancelable, b() creates it.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder b(String message) {
			this.message = message;
			return this;
		}

		public Builder a(View view) {
			this.view = view;
			return this;
		}

		public Builder a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		public Builder b(DialogInterface.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		public Builder a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public Builder a() {
			cancelable = true;
			return this;
		}

		public AlertDialog b() {
			return fill(new AlertDialog(context));
		}

		<D extends AlertDialog> D fill(D dialog) {
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			dialog.setCancelable(cancelable || cancelListener != null);
			return dialog;
		}
	}
}
