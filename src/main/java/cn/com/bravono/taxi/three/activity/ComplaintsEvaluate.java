/*
 * Shows the complaints and suggestions screen by inflating its layout, with nothing beyond what
 * the base activity sets up.
 */
package cn.com.bravono.taxi.three.activity;

import android.os.Bundle;

import cn.com.bravono.taxi.BaseActivity;
import cn.garviria.driver.R;

//投诉建议
public class ComplaintsEvaluate extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complaints_evaluate);
	}
}
