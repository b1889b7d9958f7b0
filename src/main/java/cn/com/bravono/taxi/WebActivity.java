/*
 * Shows one web page, with the address and header title taken from the launching intent's "url"
 * and "title" extras.
 */
package cn.com.bravono.taxi;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.bravono.taxi.custom.HeadView;
import cn.garviria.driver.R;

/**
 * 网页界面：显示 extras 中 "url" 指定的页面，"title" 为标题。
 */
public class WebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		((HeadView) findViewById(R.id.headView)).setTitle(getIntent().getStringExtra("title"));
		WebView web = (WebView) findViewById(R.id.web_view);
		// Setting a client makes links load inside this view instead of opening another app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
