/*
 * Provides static helpers for taxi booking records (BookBean). It fills evaluation rows in views
 * from rating codes, filters book lists in place, and turns bits of a flag word into action
 * labels. It also runs a once-per-second countdown per book on the main thread, using two static
 * collections shared by countDown, removeCountDown and onCountDown. createTTS assembles a spoken
 * announcement from getBookType, getBookDate and getBookPriceType, so those three must stay
 * consistent with each other.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.Adapter.DialogListAdapter;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 对预约单的一些操作和零散功能类
 * 
 */
public class BookUtil {

	/**
	 * Listeners for each book that has asked for a countdown. They are added by countDown, read
	 * on every tick and dropped when the book's countdown ends. The map is static, so entries
	 * outlive any single caller.
	 */
	private static HashMap<BookBean, ArrayList<CountDownListener>> countDownListeners = new HashMap<BookBean, ArrayList<CountDownListener>>();
	/**
	 * Books whose countdown chain is running. countDown checks this list, so each book gets at
	 * most one Handler chain at a time; book identity here follows BookBean's equals and hashCode.
	 */
	private static ArrayList<BookBean> countingDownBooks = new ArrayList<BookBean>();

	/**
	 * onDown runs on the main looper once per tick, after the book's reply timeout has been set to
	 * the remaining value.
	 */
	public interface CountDownListener {
		public void onDown(BookBean book);
	}

	/**
	 * Only the codes 10, 100 and 150 pick an icon and a text; the icon is drawn right of the text
	 * and the text is red. A null code or any other value, for example 50, hides the view instead.
	 */
	public static void setEvalueateText(Context ctx, Integer evaluate,
			TextView tv) {
		Drawable draw = null;
		String text = null;
		if (evaluate != null) {
			switch (evaluate) {
			case 10:
				draw = ctx.getResources().getDrawable(R.drawable.poor);
				text = "差评！";
				break;
			case 100:
				draw = ctx.getResources().getDrawable(
						R.drawable.favorable_comment);
				text = "满意！";
				break;
			case 150:
				text = "非常满意！";
				draw = ctx.getResources().getDrawable(
						R.drawable.favorable_very_comment);
				break;

			}

		}
		// The drawable must get bounds before setCompoundDrawables, because that call uses the
		// bounds as they are and does not measure the image.
		if (draw == null || text == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			draw.setBounds(0, 0, draw.getIntrinsicWidth(),
					draw.getIntrinsicHeight());
			tv.setCompoundDrawables(null, null, draw, null);
			tv.setText(text);
			tv.setTextColor(Color.RED);
		}
	}

	/**
	 * Uses the same three codes as setEvalueateText, read from getTaxiEvaluate, but adds a label
	 * prefix and two extra views. When no code matches, stateView and iconView are hidden and
	 * contentTv is left with whatever visibility it already had.
	 */
	public static void setTaxiEvalueate(Context ctx, BookBean book,
			View stateView, TextView iconView, TextView contentTv) {
		Drawable draw = null;
		String text = null;
		if (book.getTaxiEvaluate() != null) {
			switch (book.getTaxiEvaluate()) {
			case 10:
				draw = ctx.getResources().getDrawable(R.drawable.poor);
				text = "司机评价：差评！";
				// The colour is set inside the switch: red for code 10, green rgb(65,120,0) for
				// 100 and 150.
				iconView.setTextColor(Color.RED);
				break;
			case 100:
				draw = ctx.getResources().getDrawable(
						R.drawable.favorable_comment);
				text = "司机评价：满意！";

				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;
			case 150:
				draw = ctx.getResources().getDrawable(
						R.drawable.favorable_very_comment);
				text = "司机评价：非常满意！";
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;

			}

		}
		if (draw == null) {

			stateView.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);

		} else {
			stateView.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
			draw.setBounds(0, 0, draw.getIntrinsicWidth(),
					draw.getIntrinsicHeight());
			iconView.setCompoundDrawables(null, null, draw, null);
			iconView.setText(text);

			// The content row is shown only when there is comment text; the name is prefixed when
			// present, giving "name： text", otherwise just "text".
			if (!TextUtils.isEmpty(book.getTaxiEvaluateContent())) {
				StringBuilder content = new StringBuilder();
				if (!TextUtils.isEmpty(book.getReplyerName())) {
					content.append(book.getReplyerName() + "： ");
				}
				if (!TextUtils.isEmpty(book.getTaxiEvaluateContent())) {
					content.append(book.getTaxiEvaluateContent());
				}
				contentTv.setText(content.toString());
				contentTv.setVisibility(View.VISIBLE);
			} else {
				contentTv.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Mirrors setTaxiEvalueate, but reads the passenger side: getEvaluate, getEvaluateContent and
	 * getPassengerName.
	 */
	public static void setPassenderEvalueate(Context ctx, BookBean book,
			View stateView, TextView iconView, TextView contentTv) {

		Drawable draw = null;
		String text = null;
		if (book.getEvaluate() != null) {
			switch (book.getEvaluate()) {
			case 10:
				draw = ctx.getResources().getDrawable(R.drawable.poor);
				text = "乘客评价：差评！";
				iconView.setTextColor(Color.RED);
				break;
			case 100:
				draw = ctx.getResources().getDrawable(
						R.drawable.favorable_comment);
				text = "乘客评价：满意！";
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;
			case 150:
				draw = ctx.getResources().getDrawable(
						R.drawable.favorable_very_comment);
				text = "乘客评价：非常满意！";
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;

			}

		}
		if (draw == null) {
			stateView.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
		} else {
			stateView.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
			draw.setBounds(0, 0, draw.getIntrinsicWidth(),
					draw.getIntrinsicHeight());
			iconView.setCompoundDrawables(null, null, draw, null);
			iconView.setText(text);
			if (!TextUtils.isEmpty(book.getEvaluateContent())) {
				StringBuilder content = new StringBuilder();
				if (!TextUtils.isEmpty(book.getPassengerName())) {
					content.append(book.getPassengerName() + "： ");
				}
				if (!TextUtils.isEmpty(book.getEvaluateContent())) {
					content.append(book.getEvaluateContent());
				}
				contentTv.setText(content.toString());
				contentTv.setVisibility(View.VISIBLE);
			} else {
				contentTv.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Returns true once the use time is strictly before the current wall-clock time. It needs a
	 * non-null use time, which is why validatePending checks that before calling it.
	 */
	public static boolean isTimeout(BookBean b) {
		return b.getUseTime().getTime() < Calendar.getInstance()
				.getTimeInMillis();
	}

	/**
	 * Filters in place through the iterator's remove, which avoids the
	 * ConcurrentModificationException a plain list.remove inside the loop would cause. A null list
	 * is ignored.
	 */
	public static void validate(List<BookBean> result) {
		if (result != null) {
			for (Iterator<BookBean> itr = result.iterator(); itr.hasNext();) {
				BookBean b = itr.next();
				if (BookUtil.validate(b) == null) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * Same in-place filtering as validate(List), but using the stricter validateHandle check for
	 * each element.
	 */
	public static void validateHandle(List<BookBean> result) {
		if (result != null) {
			for (Iterator<BookBean> itr = result.iterator(); itr.hasNext();) {
				BookBean b = itr.next();
				if (validateHandle(b) == null) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * 判断预约单是否通过验证，不通过则返回null
	 * 
	 * @param result
	 * @return
	 */
	public static BookBean validate(BookBean result) {
		// 判空
		if (result == null) {
			Log.w("BookUtil", "validate,remove null bookbean");
			result = null;
		}
		// 预约单时间不能为null
		else if (result.getUseTime() == null) {
			Log.w("BookUtil", "validate,remove null_usetime bookbean");
			result = null;
		}

		return result;
	}

	/**
	 * 过滤预约单，将已完成的和处理失败的去除，不通过则返回null
	 * 
	 * @param result
	 * @return
	 */
	public static BookBean validateHandle(BookBean result) {
		// 判空
		if (result == null) {
			Log.w("BookUtil", "validate,remove null bookbean");
			result = null;
		}
		// 预约单时间不能为null
		else if (result.getUseTime() == null) {
			Log.w("BookUtil",
					"validate,remove null_usetime bookbean:" + result.getId());
			result = null;
		}
		// 已完成的去掉
		else if (result.getBookState().intValue() == 7) {
			Log.w("BookUtil", "validate,remove completed:" + result.getId());
			result = null;
		}
		// 处理失败的去掉
		else if (result.getBookState().intValue() == 8) {
			Log.w("BookUtil", "validate,remove handle_fail:" + result.getId());
			result = null;
		}
		return result;
	}

	public static void validatePending(List<BookBean> result) {
		if (result != null) {
			for (Iterator<BookBean> itr = result.iterator(); itr.hasNext();) {
				BookBean b = itr.next();
				if (BookUtil.validatePending(b) == null) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * 判断预约单是否为未超时且调度中的单子，不通过则返回null
	 * 
	 * @param result
	 * @return
	 */
	public static BookBean validatePending(BookBean result) {
		// 判空
		if (result == null) {
			Log.w("BookUtil", "validatePending,remove null bookbean");
			result = null;
		}
		// 预约单时间不能为null
		else if (result.getUseTime() == null) {
			Log.w("BookUtil", "validatePending,remove null_usetime bookbean:"
					+ result.getId());
			result = null;
		}
		// 已经超时的单子去掉
		else if (BookUtil.isTimeout(result)) {
			Log.w("BookUtil", "validatePending,remove timeout bookbean:"
					+ result.getId());
			result = null;

		}
		// 只保留调度中的单子
		else if (result.getBookState().intValue() != 1) {
			Log.w("BookUtil",
					"validatePending,remove state!=BookState.SCHEDULING bookbean:"
							+ result.getId());
			result = null;

		}
		return result;
	}

	/**
	 * Tests bit number actionType of bookFlags and picks a label. For types 0–2 and 5–8, a clear
	 * bit gives a "not done" label when showNegtive is true, and null otherwise. The other listed
	 * types give null when the bit is clear, and 3 and 4 are always null. Unlisted types fall
	 * through and return "", not null. Example: flags 5 (binary 101) with type 2 gives the
	 * driver-accepted label; with type 1 the bit is clear, so the result is the negative label or
	 * null.
	 */
	public static String getAction(long bookFlags, int actionType,
			boolean showNegtive) {
		String action = "";
		boolean isDone = getActionFlag(bookFlags, actionType);
		switch (actionType) {

		case 0:
			if (isDone) {
				action = "系统：已调度";
			} else {
				if (showNegtive) {
					action = "未调度";
				} else {
					action = null;
				}
			}

			break;
		case 1:
			if (isDone) {
				action = "乘客：取消订单";
			} else {
				if (showNegtive) {
					action = "乘客未取消订单";
				} else {
					action = null;
				}
			}

			break;
		case 2:
			if (isDone) {
				action = "司机：已接单";
			} else {
				if (showNegtive) {
					action = "无司机接单";
				} else {
					action = null;
				}
			}
			break;
		case 3:
			action = null;
			break;
		case 4:
			action = null;
			break;
		case 5:

			if (isDone) {
				action = "司机：同意终止订单";
			} else {
				if (showNegtive) {
					action = "司机未同意终止订单";
				} else {
					action = null;
				}
			}

			break;
		case 6:
			if (isDone) {
				action = "乘客：同意终止订单";
			} else {
				if (showNegtive) {
					action = "乘客未同意终止订单";
				} else {
					action = null;
				}
			}
			break;
		case 7:
			if (isDone) {
				action = "司机：确认上车";
			} else {
				if (showNegtive) {
					action = "司机未确认上车";
				} else {
					action = null;
				}
			}
			break;
		case 8:
			if (isDone) {
				action = "乘客：确认上车";
			} else {
				if (showNegtive) {
					action = "乘客未确认上车";
				} else {
					action = null;
				}
			}
			break;
		case 9:
			if (isDone) {
				action = "乘客：取消，司机没来";
			} else {
				action = null;
			}

			break;
		case 17:
			if (isDone) {
				action = "司机：取消，乘客违约";
			} else {
				action = null;
			}

			break;
		case 25:
			if (isDone) {
				action = "司机：异议";
			} else {
				action = null;
			}

			break;
		case 26:
			if (isDone) {
				action = "乘客：异议";
			} else {
				action = null;
			}

			break;
		case 10:
			if (isDone) {
				action = "乘客：取消，个人原因";
			} else {
				action = null;
			}

			break;
		case 18:
			if (isDone) {
				action = "司机：取消，个人原因";
			} else {
				action = null;
			}

			break;
		case 28:
			if (isDone) {
				action = "系统：超时";
			} else {
				action = null;
			}
			break;
		case 27:
			if (isDone) {
				action = "司机：已正确输入验证码";
			} else {
				action = null;
			}
			break;
		case 30:
			if (isDone) {
				action = "乘客:已完成支付";
			} else {
				action = null;
			}
			break;
		case 16:
			if (isDone) {
				action = "司机:司机发起收款";
			} else {
				action = null;
			}
			break;
		case 29:
			if (isDone) {
				action = "司机：司机发起催付款";
			} else {
				action = null;
			}
			break;
		}
		return action;
	}

	/**
	 * 判断bookFlags二进制中第offSize位（从低位数起）是否为1
	 */
	public static boolean getActionFlag(long bookFlags, int offSize) {
		// Works on the binary string rather than a shift. Any bit past the string's length is
		// treated as 0, so offSize 5 on flags 5 ("101") returns false at once.
		boolean flag = false;
		String flags = Long.toBinaryString(bookFlags);

		if (TextUtils.isEmpty(flags) || flags.length() <= offSize) {
			return false;
		} else {
			// The string's last character is bit 0, so the index counts back from the end. For
			// "101" and offSize 2, pos = 3 - 2 - 1 = 0, which reads '1'.
			int pos = flags.length() - offSize - 1;
			flag = flags.charAt(pos) == '0' ? false : true;
		}
		return flag;
	}

	/**
	 * The listener is registered even when no new timer starts, so a second caller for a book that
	 * is already counting down receives ticks from the existing chain. A negative reply timeout
	 * starts no chain. Example: a timeout of 3000 ticks with 2000, 1000 and 0 at one-second
	 * intervals; the book is released after the 0 tick.
	 */
	public static void countDown(final BookBean book, CountDownListener listener) {
		if (listener != null) {
			ArrayList<CountDownListener> arr = countDownListeners.get(book);
			if (arr == null) {
				arr = new ArrayList<BookUtil.CountDownListener>();
			}
			arr.add(listener);
			countDownListeners.put(book, arr);
		}
		if (countingDownBooks.contains(book)
				|| book.getReplyTimeout() < 0) {
			return;
		}
		countingDownBooks.add(book);
		try {
			// The Handler is bound to the main looper, so handleMessage and every listener run on
			// the UI thread whichever thread called countDown.
			Handler timer = new Handler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					try {
						book.setReplyTimeout(msg.arg1);
						onCountDown(book);
						// Reaching 0 or below ends the chain and frees the book and its listeners
						// for a later countDown, after they have had this final tick.
						if (msg.arg1 <= 0) {
							removeMessages(0);
							removeCountDown(book);
						} else {
							Message newMsg = obtainMessage(0, msg.arg1 - 1000,
									0);
							sendMessageDelayed(newMsg, 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						BookUtil.removeCountDown(book);
					}

				}

			};
			// The first message is sent one second out and already carries the value one second
			// lower, so the stored timeout keeps pace with real time.
			Message msg = timer.obtainMessage(0,
					(int) (book.getReplyTimeout() - 1000), 0);
			timer.sendMessageDelayed(msg, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			removeCountDown(book);
		}
	}

	/**
	 * Releases the book from the active set so countDown can start a fresh chain for it later. It
	 * also empties and drops its listener list, so old listeners do not carry over to the next
	 * countdown.
	 */
	private static void removeCountDown(BookBean book) {
		countingDownBooks.remove(book);
		ArrayList<CountDownListener> arr = countDownListeners.get(book);
		if (arr != null) {
			arr.clear();
			if (arr.isEmpty()) {
				countDownListeners.remove(book);
			}
		}

	}

	/**
	 * Listeners must not register for the same book from inside onDown, because that adds to the
	 * list being iterated here. The resulting ConcurrentModificationException would be caught in
	 * handleMessage and end the countdown.
	 */
	private static void onCountDown(BookBean book) {
		ArrayList<CountDownListener> arr = countDownListeners.get(book);
		if (arr != null) {
			for (CountDownListener countDownListener : arr) {
				countDownListener.onDown(book);
			}
		}
	}

	/**
	 * Builds the sentence in a fixed order: an opening chosen by getBookType, then the price, then
	 * the start address, then either the end address or an extra description. The date text is
	 * used only in openings 1–3. The price is included only when it is above 0 (shown as price /
	 * 100, so 2500 becomes 25 with the getBookPriceType label) or exactly -1 (a fixed phrase); 0
	 * or other negatives add nothing.
	 */
	public static String createTTS(BookBean book) {
		int bookType = BookUtil.getBookType(book);
		String bookDate = BookUtil.getBookDate(book);
		String priceType = BookUtil.getBookPriceType(book);
		StringBuilder buffer = new StringBuilder();
		switch (bookType) {
		case 0:
			buffer.append("附近马上用车，");
			break;
		case 1:
			buffer.append("预约打车" + bookDate + ",");
			break;
		case 2:
			buffer.append("代驾 " + bookDate + ",");
			break;
		case 3:
			buffer.append("接机送机" + bookDate + ",");
			break;
		}
		if (book.getPrice() > 0) {
			buffer.append(priceType).append(book.getPrice() / 100).append("元。");
		} else if (book.getPrice().equals(-1)) {
			buffer.append("扣表过去，");
		}
		buffer.append("从" + book.getStartAddress());
		// This branch is taken only when the book has an audio name and UtilData.getFile resolves
		// it to a non-empty path. Otherwise the end address is appended with "到", followed by the
		// order-type-"1" description.
		if (!"".equals(book.getAudioName()) && !"".equals(UtilData.getFile(book.getAudioName()))&& book.getAudioName() != null
				&& UtilData.getFile(book.getAudioName()) != null) {
			buffer.append("车型" + book.getEndAddress());
		} else {
			if (book.getEndAddress() != null
					&& !"".equals(book.getEndAddress())) {
				buffer.append("到").append(book.getEndAddress()).append("，");
			}
			if (book.getorder_type().equals("1")
					|| book.getorder_type() == "1") {
				buffer.append(DialogListAdapter.getBanjiaDesc(book));

			}

		}
		return buffer.toString();
	}

	/**
	 * Price mode 0 yields one of two labels, depending on whether getOnlinePayment is the string
	 * "true"; mode 1 yields the total-price label. A price of -1, or any other mode, yields "".
	 */
	public static String getBookPriceType(BookBean book) {
		String priceType = "";
		switch (book.getPriceMode()) {
		case 0:
			if (!book.getPrice().equals(-1)) {
				if ("true".equals(book.getOnlinePayment())) {
					priceType = "已付掉度费";
				} else {
					priceType = "掉度费";
				}
			}
			break;
		case 1:
			if (!book.getPrice().equals(-1)) {
				priceType = "总价";
			}
			break;
		}
		return priceType;
	}

	/**
	 * A date is produced only when the use time is more than 10 minutes away (600000 ms) and the
	 * book type is at least 3; otherwise the fixed "马上用车" text is returned. This is the same test
	 * getBookType uses.
	 */
	public static String getBookDate(BookBean book) {
		String bookDate;
		long dis = book.getUseTime().getTime() - System.currentTimeMillis();
		if (dis > 1000 * 60 * 10 && book.getBookType() >= 3) {

			SimpleDateFormat dateFormat = new SimpleDateFormat(TimeTool.f_no_second);

			// The code expects TimeTool.f_no_second to produce "date time" with the date as
			// year-month-day separated by "-". Index 0 and 1 of the split, and the three date
			// parts, depend on that layout.
			String[] strs = dateFormat.format(book.getUseTime()).split(" ");
			String[] dates = strs[0].split("-");
			Calendar c = Calendar.getInstance();
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH) + 1;
			int d = c.get(Calendar.DAY_OF_MONTH);
			// Tomorrow is computed with Calendar.add, so a month or year rollover still matches
			// correctly. Any later day falls back to "month-day time" without the year.
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			if (Integer.parseInt(dates[0]) == y
					&& Integer.parseInt(dates[1]) == m
					&& Integer.parseInt(dates[2]) == d) {
				bookDate = "今天" + strs[1];

			} else if (Integer.parseInt(dates[0]) == tomorrow.get(Calendar.YEAR)
					&& Integer.parseInt(dates[1]) == tomorrow.get(Calendar.MONTH) + 1
					&& Integer.parseInt(dates[2]) == tomorrow.get(Calendar.DAY_OF_MONTH)) {
				bookDate = "明天" + strs[1];

			} else {
				bookDate = dates[1] + "-" + dates[2] + " " + strs[1];
			}
		} else {
			bookDate = "马上用车";
		}
		return bookDate;
	}

	/**
	 * For a use time more than 10 minutes away, book types 3–5 map to 1, type 6 to 2 and type 7 to
	 * 3; type 8 or above stays 0. Example: type 6 due in 20 minutes gives 2, while the same book
	 * due in 5 minutes gives 0.
	 */
	public static int getBookType(BookBean book) {
		long dis = book.getUseTime().getTime() - System.currentTimeMillis();
		int bookType = 0;
		if (dis > 1000 * 60 * 10 && book.getBookType() >= 3) {

			if (book.getBookType() < 6) {// 预约
				bookType = 1;
			} else if (book.getBookType() < 7) {// 代驾
				bookType = 2;
			} else if (book.getBookType() < 8) {// 接送机
				bookType = 3;
			}
		} else {// 马上用车
			bookType = 0;

		}
		return bookType;
	}

}
