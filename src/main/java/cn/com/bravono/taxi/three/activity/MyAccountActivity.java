/*
 * Shows the finance screen: a three-page swipe pager of account lists (AcountData money, point and
 * score types) kept in step with a three-button radio group. Picking a button moves the pager to
 * the matching index, and swiping to a page checks the matching button. Indexes 0, 1 and 2 must
 * agree between the page array in initData, onCheckedChanged and onPageSelected.
 */
package cn.com.bravono.taxi.three.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import cn.com.bravono.taxi.BaseFragmentActivity;
import cn.com.bravono.taxi.datas.AcountData;
import cn.com.bravono.taxi.three.adapter.MyAccountPagerAdapter;
import cn.garviria.driver.R;

/**
 * 财务中心
 */
public class MyAccountActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	ViewPager pager;// 滑动页面容器
	FragmentPagerAdapter adapter;// 页面加载器
	RadioGroup paymentType;// 支付类型选择

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		// initView runs first so paymentType is set before the pager listener in initData can call
		// onPageSelected.
		initView();
		initData();
	}

	/**
	 * 初始化业务数据
	 */
	private void initData() {
		// Array order fixes the page indexes (money 0, point 1, score 2) that both listeners below
		// rely on; true makes each page fetch its first data page when its view is built.
		MyAccountListFragment[] pages = { new MyAccountListFragment(AcountData.TYPE_MONEY, true),
				new MyAccountListFragment(AcountData.TYPE_POINT, true),
				new MyAccountListFragment(AcountData.TYPE_SCORE, true)
		};
		pager = (ViewPager) findViewById(R.id.account_pager);
		pager.setOnPageChangeListener(this);
		adapter = new MyAccountPagerAdapter(getSupportFragmentManager(), pages);
		pager.setAdapter(adapter);
		// A limit of 3 covers every other page of the three, so all pages stay in the kept range
		// and none is rebuilt while swiping.
		pager.setOffscreenPageLimit(3);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		paymentType = (RadioGroup) findViewById(R.id.payment_group_type);
		paymentType.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Animated moves fire onPageSelected, which checks the same button again; the group
		// already holds that id, so the two listeners settle instead of bouncing.
		switch (checkedId) {
		case R.id.payment_type_money:
			pager.setCurrentItem(0, true);
			break;
		case R.id.payment_type_point:
			pager.setCurrentItem(1, true);
			break;
		case R.id.payment_type_score:
			pager.setCurrentItem(2, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Also runs when a button press moved the pager, so it must check the id that
		// onCheckedChanged maps to the same index.
		switch (position) {
		case 0:
			paymentType.check(R.id.payment_type_money);
			break;
		case 1:
			paymentType.check(R.id.payment_type_point);
			break;
		case 2:
			paymentType.check(R.id.payment_type_score);
			break;
		default:
			break;
		}
	}
}
