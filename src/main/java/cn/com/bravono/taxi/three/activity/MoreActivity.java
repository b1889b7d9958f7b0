/*
 * Builds the More screen as one flat list of group headers and menu entries, in display order, and
 * shows it through an inline adapter that lets each row draw itself. Each menu entry wraps a
 * MenuBean. A tap hands that bean to the parent TabGroup. Switch entries instead store a new
 * session value and rename their own row.
 */
package cn.com.bravono.taxi.three.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.MenuBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.deltaupdate.DeltaUpdate;
import cn.com.bravono.taxi.three.adapter.CategoryListItem;
import cn.com.bravono.taxi.three.adapter.MenuChild;
import cn.com.bravono.taxi.three.adapter.MenuGroup;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多：分类菜单。点击交给主界面的 handleMenuClick（1 网页，2 指定界面，3 回调）。
 */
public class MoreActivity extends BaseActivity {

	/**
	 * Adapter positions index straight into this list, so headers take up positions too.
	 */
	private List<CategoryListItem<?>> items = new ArrayList<CategoryListItem<?>>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		items.add(new MenuGroup("订单"));
		addMenu(getString(R.string.menu_history), 2, OrderHistory.class.getName());
		addMenu(getString(R.string.menu_evaluate), 2, EvaluateActivity.class.getName());
		items.add(new MenuGroup("账户"));
		addMenu("财务中心", 2, MyAccountActivity.class.getName());
		addMenu("充值", 2, RechargeActivity.class.getName());
		items.add(new MenuGroup("服务"));
		addMenu(getString(R.string.menu_feedback), 2, Feedback.class.getName());
		addMenu("投诉建议", 2, ComplaintsEvaluate.class.getName());
		addMenu(getString(R.string.menu_honor), 1, Config.MORE_HONORS);
		items.add(new MenuGroup("设置"));
		addSwitch("语音播报", "_voice_player", "1", "0");
		addSwitch("切换动画", "_animation_switch", "1", "0");
		addSwitch("横屏显示", "screen_orientation", "h", "v");
		addMenu("检查更新", 3, new Callback<Context>() {
			@Override
			public void handle(Context ctx) {
				DeltaUpdate.update((Activity) ctx);
			}
		});
		addMenu("退出", 3, new Callback<Context>() {
			@Override
			public void handle(Context ctx) {
				Util.exit();
			}
		});
		addMenu("退出登录", 3, new Callback<Context>() {
			@Override
			public void handle(Context ctx) {
				Util.signOut();
			}
		});

		final LayoutInflater inflater = LayoutInflater.from(this);
		adapter = new BaseAdapter() {
			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				return items.get(position);
			}

			public long getItemId(int position) {
				return items.get(position).getItemId();
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// Clickable entries use view type 1 and headers use 0, so a recycled convertView
				// is only reused for a row of the same kind; this needs getViewTypeCount to stay
				// 2.
				return items.get(position).isClickable() ? 1 : 0;
			}

			@Override
			public boolean isEnabled(int position) {
				// A disabled row gets no item click, so the click listener below only sees entries
				// whose getValue is cast to MenuBean.
				return items.get(position).isClickable();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				return items.get(position).getView(MoreActivity.this, convertView, inflater);
			}
		};
		ListView list = (ListView) findViewById(R.id.more_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((TabGroup) getParent()).handleMenuClick((MenuBean) items.get(position).getValue());
			}
		});
	}

	private MenuBean addMenu(String name, int actionType, Object action) {
		MenuBean m = new MenuBean();
		// The id is taken before the row is added, so it equals the entry's own position; the
		// first entry, right after the first header, gets id 1.
		m.setId(items.size());
		m.setName(name);
		m.setActionType(actionType);
		// A Callback becomes the bean's callback and anything else is cast to String, so passing
		// any other type fails here with a ClassCastException.
		if (action instanceof Callback) {
			m.setCallback((Callback<Context>) action);
		} else {
			m.setAction((String) action);
		}
		items.add(new MenuChild(m));
		return m;
	}

	/**
	 * 设置开关：会话中 key 的值在 on 与 off 之间切换，名称显示当前状态。
	 */
	private void addSwitch(final String title, final String key, final String on, final String off) {
		// The callback needs the bean, but addMenu only returns it after the callback is built;
		// the one-slot final array lets the callback read it later.
		final MenuBean[] menu = new MenuBean[1];
		menu[0] = addMenu(switchName(title, key, on), 3, new Callback<Context>() {
			@Override
			public void handle(Context ctx) {
				SessionAdapter session = TaxiApp.getInstance().session;
				// An unset key reads as not on, so the first tap on a fresh session turns the
				// switch on; for screen_orientation that stores "h".
				boolean toOn = !on.equals(session.get(key));
				session.set(key, toOn ? on : off);
				if ("_voice_player".equals(key)) {
					TaxiApp.isVoiceTTSPlayer = toOn;
				} else if ("screen_orientation".equals(key)) {
					// The flag is the inverse of the switch: "h" (on) clears oritationPort.
					TaxiApp.oritationPort = !toOn;
				}
				// The name is rebuilt from the stored value, and the adapter is refreshed so the
				// row shows the new state.
				menu[0].setName(switchName(title, key, on));
				adapter.notifyDataSetChanged();
				Toast.makeText(ctx, menu[0].getName(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private String switchName(String title, String key, String on) {
		// A missing key compares unequal to on and shows as off.
		return title + "：" + (on.equals(TaxiApp.getInstance().session.get(key)) ? "开" : "关");
	}
}
