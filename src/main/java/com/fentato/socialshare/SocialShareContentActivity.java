/*
 * Share page: puts the intent's "title" extra in the title view and loads the "url" extra in the
 * web view, with no checks on either value.
 */
package com.fentato.socialshare;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentato.listentogether.R;

/**
 * Share page: shows the "title" extra and loads the "url" extra.
 */
public class SocialShareContentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_share_content);
        ((TextView) findViewById(R.id.share_title)).setText(getIntent().getStringExtra("title"));
        ((WebView) findViewById(R.id.share_web)).loadUrl(getIntent().getStringExtra("url"));
    }
}
