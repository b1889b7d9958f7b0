package cn.com.bravono.taxi.library.datelibrary;

import android.app.Dialog;
import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

/**
 * A dialog with a date picker and an OK button; OK hands the picked date (month from 0) to the
 * OnDateSetListener and closes the dialog.
 */
public class DatePickerDialog extends Dialog {

	/** Told the date picked when OK is pressed; month counts from 0. */
	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}

	private final DatePicker mDatePicker;
	private final OnDateSetListener mListener;

	private DatePickerDialog(Context context, OnDateSetListener listener, int year, int month,
			int day, final boolean vibrate) {
		super(context);
		mListener = listener;
		setTitle("选择日期");

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		mDatePicker = new DatePicker(context);
		mDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int y, int m, int d) {
				if (vibrate) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			}
		});
		root.addView(mDatePicker, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDatePicker.clearFocus();
				if (mListener != null) {
					mListener.onDateSet(DatePickerDialog.this, mDatePicker.getYear(),
							mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
				}
				dismiss();
			}
		});
		root.addView(ok, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(root);
	}

	/** A dialog showing the given date (month from 0); vibrate makes each change tick. */
	public static DatePickerDialog newInstance(Context context, OnDateSetListener listener,
			int year, int month, int day, boolean vibrate) {
		return new DatePickerDialog(context, listener, year, month, day, vibrate);
	}
}
