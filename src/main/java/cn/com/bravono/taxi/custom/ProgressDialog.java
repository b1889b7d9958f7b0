/*
 * Shows a wait dialog laid out from custom_progress_dialog, with a default message from
 * R.string.dialog_progress. The view references are looked up once in the constructor.
 * setProgressStyle switches between the spinner and the bar, and the bar's indeterminate, max and
 * progress setters have a visible effect only in STYLE_HORIZONTAL.
 */
package cn.com.bravono.taxi.custom;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.garviria.driver.R;

/**
 * The app's wait dialog: an optional title, a spinner (or, with STYLE_HORIZONTAL, a bar) and a
 * message.
 */
public class ProgressDialog extends Dialog {

	public static final int STYLE_HORIZONTAL = 1;

	private final TextView title;
	private final TextView message;
	private final ProgressBar spinner;
	private final ProgressBar bar;

	public ProgressDialog(Context context) {
		super(context);
		// This must come before setContentView, and the findViewById calls below work only after
		// it.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_progress_dialog);
		title = (TextView) findViewById(R.id.custom_progress_title);
		message = (TextView) findViewById(R.id.custom_progress_message);
		spinner = (ProgressBar) findViewById(R.id.custom_progress_spinner);
		bar = (ProgressBar) findViewById(R.id.custom_progress_bar);
		message.setText(R.string.dialog_progress);
	}

	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
		// An empty or null title hides the view instead of leaving a blank line.
		title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int textId) {
		setTitle(getContext().getText(textId));
	}

	public void setMessage(CharSequence text) {
		message.setText(text);
	}

	public void setProgressStyle(int style) {
		// Any style other than STYLE_HORIZONTAL, 0 included, shows the spinner and hides the bar.
		bar.setVisibility(style == STYLE_HORIZONTAL ? View.VISIBLE : View.GONE);
		spinner.setVisibility(style == STYLE_HORIZONTAL ? View.GONE : View.VISIBLE);
	}

	public void setIndeterminate(boolean indeterminate) {
		bar.setIndeterminate(indeterminate);
	}

	public void setMax(int max) {
		bar.setMax(max);
	}

	public void setProgress(int value) {
		bar.setProgress(value);
	}
}
