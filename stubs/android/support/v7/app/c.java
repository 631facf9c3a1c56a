/*
 * Stand-in for the support library's AlertDialog under its one-letter name c, with its Builder a;
 * the members are those of the AlertDialog stand-in beside it.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	public static class a extends AlertDialog.Builder {
		private final Context context;

		public a(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public a b(String message) {
			super.b(message);
			return this;
		}

		@Override
		public a a(View view) {
			super.a(view);
			return this;
		}

		@Override
		public a a(DialogInterface.OnClickListener listener) {
			super.a(listener);
			return this;
		}

		@Override
		public a b(DialogInterface.OnClickListener listener) {
			super.b(listener);
			return this;
		}

		@Override
		public a a(DialogInterface.OnCancelListener listener) {
			super.a(listener);
			return this;
		}

		@Override
		public a a() {
			super.a();
			return this;
		}

		@Override
		public c b() {
			return fill(new c(context));
		}
	}
}
