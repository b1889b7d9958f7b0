/*
 * Builds a dialog from the app's own layout instead of the platform alert. Builder only records
 * what its setters receive; create() inflates custom_alert_dialog, fills or hides the title,
 * message, custom view, item list and button row, and wires the clicks. getButton then returns the
 * button views made during create(). Call create() or show() once all setters are done, because
 * later setter calls do not reach a dialog that already exists.
 */
package cn.com.bravono.taxi.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.garviria.driver.R;

/**
 * The app's alert dialog, made by its Builder: a title, then a message, a custom view or a list
 * of items, then a positive and a negative button (BUTTON_* of DialogInterface).
 */
public class AlertDialog extends Dialog {

	private View positiveButton;
	private View negativeButton;

	protected AlertDialog(Context context) {
		super(context);
		// The no-title feature must be requested before any content view is set, and create() sets
		// the content only after this constructor has run.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	}

	/**
	 * The button for BUTTON_POSITIVE or BUTTON_NEGATIVE, whose label is its R.id.button_layout_text;
	 * null if it was not set.
	 */
	public View getButton(int which) {
		// Both fields are null until create() fills them, and they stay null for a button that had
		// no text.
		if (which == BUTTON_POSITIVE) {
			return positiveButton;
		} else if (which == BUTTON_NEGATIVE) {
			return negativeButton;
		}
		return null;
	}

	/**
	 * Collects the parts of an AlertDialog. A button click calls its listener, then dismisses the
	 * dialog unless setDismissOnClick(false); an item click always dismisses.
	 */
	public static class Builder {

		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private CharSequence[] items;
		private DialogInterface.OnClickListener itemsListener;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * The dialog can be cancelled with back by default; create() copies this value onto the
		 * dialog.
		 */
		private boolean cancelable = true;
		private boolean dismissOnClick = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.itemsListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * With false, the buttons leave the dialog open; their listeners dismiss it themselves.
		 */
		public Builder setDismissOnClick(boolean dismissOnClick) {
			this.dismissOnClick = dismissOnClick;
			return this;
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View root = inflater.inflate(R.layout.custom_alert_dialog, null);

			TextView titleView = (TextView) root.findViewById(R.id.custom_alert_title);
			titleView.setText(title);
			// A null or empty title hides the header, so it takes no space.
			titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

			TextView messageView = (TextView) root.findViewById(R.id.custom_alert_message);
			messageView.setText(message);
			messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

			LinearLayout content = (LinearLayout) root.findViewById(R.id.custom_alert_content);
			if (view != null) {
				// A view may have only one parent, so a view reused from an earlier dialog is
				// detached before it is added here.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				content.addView(view);
			} else {
				// Without a custom view the container is hidden, so no blank gap is left between
				// the message and the buttons.
				content.setVisibility(View.GONE);
			}

			ListView list = (ListView) root.findViewById(R.id.custom_alert_list);
			if (items != null) {
				list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						if (itemsListener != null) {
							itemsListener.onClick(dialog, position);
						}
						// Dismissal comes after the listener and does not depend on
						// dismissOnClick, so choosing an item always closes the dialog.
						dialog.dismiss();
					}
				});
			} else {
				list.setVisibility(View.GONE);
			}

			LinearLayout buttons = (LinearLayout) root.findViewById(R.id.custom_alert_buttons);
			// The positive button is added before the negative one, so it comes first in the
			// button row.
			dialog.positiveButton = addButton(inflater, buttons, dialog, positiveText, positiveListener,
					BUTTON_POSITIVE);
			dialog.negativeButton = addButton(inflater, buttons, dialog, negativeText, negativeListener,
					BUTTON_NEGATIVE);
			// With neither button text set, addButton added nothing, so the empty row is hidden.
			if (buttons.getChildCount() == 0) {
				buttons.setVisibility(View.GONE);
			}

			dialog.setContentView(root);
			dialog.setCancelable(cancelable);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}

		private View addButton(LayoutInflater inflater, LinearLayout buttons, final AlertDialog dialog,
				CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
			// A null text means the button was never set; nothing is inflated, and getButton
			// returns null for it.
			if (text == null) {
				return null;
			}
			View button = inflater.inflate(R.layout.custom_alert_button, buttons, false);
			((TextView) button.findViewById(R.id.button_layout_text)).setText(text);
			// The flag is copied when the button is built, so setDismissOnClick calls after
			// create() do not change dialogs already made.
			final boolean dismiss = dismissOnClick;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					if (dismiss) {
						dialog.dismiss();
					}
				}
			});
			buttons.addView(button);
			return button;
		}
	}
}
