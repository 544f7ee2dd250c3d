package com.ixvito.mtho2o.user.activity.my;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.activity.SecondActionBarActivity;

/**
 * The loan page of the home tab's banner: the web page of the "loanUrl" extra.
 */
public class LoanActivity extends SecondActionBarActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loan);
		updateTitle(getString(R.string.loan_title));
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		webView = (WebView) findViewById(R.id.wv_loan);
		webView.getSettings().setJavaScriptEnabled(true);
		// links open in this page, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("loanUrl"));
	}
}
