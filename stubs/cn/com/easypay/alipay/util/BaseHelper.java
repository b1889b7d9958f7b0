// Stand-in for the Alipay helper's progress dialog (cn.com.easypay.alipay.util.BaseHelper).
package cn.com.easypay.alipay.util;

import android.content.Context;

import cn.com.bravono.taxi.custom.ProgressDialog;

/**
 * Shows the app's progress dialog while a payment order is made.
 */
public class BaseHelper {
	/** Shows a progress dialog and returns it. */
	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
