/*
 * Lets the driver type feedback and send it. The screen shows the app version, and the submit
 * button checks the text. It then posts the text with TaxiData.suggestApp through AsyncUtil while
 * a progress dialog covers the screen. The callback toasts the outcome, closes the screen on
 * success and dismisses the dialog in complete.
 */
package cn.com.bravono.taxi.three.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.garviria.driver.R;

import java.util.concurrent.Callable;

//意见反馈
public class Feedback extends BaseActivity {
	private Context context;
	private TextView versionName;
	private Button submit;
	private EditText info;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		context = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(getString(R.string.menu_feedback));
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		versionName = (TextView) findViewById(R.id.suggest_app_info_version);
		submit = (Button) findViewById(R.id.suggest_info_subbmit);
		info = (EditText) findViewById(R.id.suggest_info);

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			// The version comes from the installed package info; if the lookup fails, the trace is
			// printed and the version text keeps its layout value.
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName.setText("Ver." + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The action code is recorded on every tap before the text is checked, so refused
				// empty submissions are counted too.
				BehaviorUtil.putAction(9001);
				final String body = info.getText().toString();

				// Text that is empty or only whitespace is refused with a toast, and nothing is
				// sent.
				if (body.length() > 0 && !"".equals(body.trim()) && body != null) {
					final ProgressDialog dialog = ProgressDialog.show(context, "", "正在提交数据");
					AsyncUtil.goAsync(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							// Runs through AsyncUtil rather than in the click handler; the body is
							// the final copy taken at tap time, so later edits to the field do not
							// change what is sent.
							return new TaxiData().suggestApp(body);
						}
					}, new LoadCallback<Boolean>() {
						@Override
						public void handle(Boolean param) {
							Toast.makeText(self, "提交成功，感谢您为我们提供意见！", Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void error(Throwable e, int errorCode) {
							Toast.makeText(self, "提交失败，请稍后重试", Toast.LENGTH_LONG).show();
						}

						@Override
						public void complete() {
							// Dismisses the progress dialog opened before the request.
							dialog.dismiss();
						}
					});
				} else {
					Toast.makeText(context, "请输入意见内容！", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
