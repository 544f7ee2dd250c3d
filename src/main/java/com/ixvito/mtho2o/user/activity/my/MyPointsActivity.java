/*
 * Shows the web page named by the "url" extra under the points title, reusing the loan screen's
 * layout and its WebView; initActivityViews looks up wv_loan, so it relies on the layout set in
 * onCreate.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.activity.SecondActionBarActivity;

/**
 * The points page of the My tab: the web page of the "url" extra.
 */
public class MyPointsActivity extends SecondActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loan);
		updateTitle(getString(R.string.mypoints_title));
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		// A local is enough here, since nothing else in this screen touches the WebView after
		// loading starts.
		WebView webView = (WebView) findViewById(R.id.wv_loan);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView rather than passing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
