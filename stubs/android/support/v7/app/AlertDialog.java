/*
 * Stand-in for the support library's AlertDialog and its Builder, over the framework AlertDialog:
 * a message or a view, positive and negative buttons, a cancel listener, and whether the dialog
 * can be cancelled (it can unless told otherwise).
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
		private CharSequence message;
		private View view;
		private int positiveTextId;
		private DialogInterface.OnClickListener positiveListener;
		private int negativeTextId;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveTextId = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeTextId = textId;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			// A button is added only when a listener is given. The support library's Builder adds
			// it whenever its text is set, and a null listener there just dismisses the dialog.
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
