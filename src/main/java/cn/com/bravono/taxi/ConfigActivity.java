/*
 * Lets the user change server addresses. Fields are filled from the private "config" preferences,
 * falling back to the current Config statics. On submit both ports must be one to five digits; the
 * values are then written into the Config statics, the web address gets an http scheme if it has
 * none, Config.recreate is called, everything is saved back to the preferences and the screen
 * closes.
 */
package cn.com.bravono.taxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.bravono.taxi.common.Config;
import cn.garviria.driver.R;

/**
 * 应用IP配置
 * 
 */
public class ConfigActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipconfig);
		// 获取输入框
		final EditText ipLocation = (EditText) findViewById(R.id.config_ip_location);
		final EditText tcpPortLocation = (EditText) findViewById(R.id.config_port_tcp_location);
		final EditText udpPortLocation = (EditText) findViewById(R.id.config_port_udp_location);
		final EditText ipWeb = (EditText) findViewById(R.id.config_web_location);
		final View submit = findViewById(R.id.config_submit);
		final SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
		ipLocation.setText(prefs.getString("ip_location",
				String.valueOf(Config.SERVER_IP)));
		tcpPortLocation.setText(prefs.getString("tcp_port_location",
				String.valueOf(Config.SERVER_TCP_PORT)));
		udpPortLocation.setText(prefs.getString("udp_port_location",
				String.valueOf(Config.SERVER_UDP_PORT)));
		ipWeb.setText(prefs.getString("ip_web", String.valueOf(Config.WEB_SERVER_IP)));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example "8080" passes, while "", "80a" or "123456" fail and keep the screen
				// open with a toast.
				if (!tcpPortLocation.getText().toString().matches("\\d{1,5}")
						|| !udpPortLocation.getText().toString().matches("\\d{1,5}")) {
					Toast.makeText(ConfigActivity.this, "请输入正确的端口", Toast.LENGTH_SHORT).show();
					return;
				}
				// The statics are assigned before Config.recreate so that call runs after the new
				// values are in place.
				Config.SERVER_IP = ipLocation.getText().toString();
				Config.SERVER_TCP_PORT = Integer.valueOf(tcpPortLocation.getText().toString());
				Config.SERVER_UDP_PORT = Integer.valueOf(udpPortLocation.getText().toString());
				String ipWebStr = ipWeb.getText().toString();
				// A web address typed without the scheme has it prepended before being stored.
				if (!ipWebStr.startsWith("http://"))
					ipWebStr = "http://" + ipWebStr;
				Config.WEB_SERVER_IP = ipWebStr;
				Config.recreate();
				// Ports are saved from the parsed integers, so an entry of "0080" is saved as
				// "80".
				SharedPreferences.Editor edt = prefs.edit();
				edt.putString("ip_location", String.valueOf(Config.SERVER_IP));
				edt.putString("tcp_port_location", String.valueOf(Config.SERVER_TCP_PORT));
				edt.putString("udp_port_location", String.valueOf(Config.SERVER_UDP_PORT));
				edt.putString("ip_web", String.valueOf(Config.WEB_SERVER_IP));
				// commit writes synchronously, so the values are stored before the screen
				// finishes.
				edt.commit();
				ConfigActivity.this.finish();
				Toast.makeText(ConfigActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
