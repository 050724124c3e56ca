/*
 * Stand-in for the web page SDK's screen: a plain screen that shows which account and app it was
 * opened for, in place of the service's page.
 */
package com.just.agentweb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("accountNo") + " / " + getIntent().getStringExtra("appId"));
        setContentView(text);
    }
}
