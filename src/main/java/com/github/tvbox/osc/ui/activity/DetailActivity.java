/*
 * Opens one item of a source: shows the id, source key, title and picture it was given, and the
 * original query when it came in simple mode.
 */
package com.github.tvbox.osc.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.base.BaseActivity;

public class DetailActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_page;
    }

    @Override
    public void init() {
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        String text = "《" + b.getString("title", "") + "》\n源: " + b.getString("sourceKey", "")
                + "  ID: " + b.getString("id", "") + "\n海报: " + b.getString("picture", "");
        if (b.getBoolean("simpleMode", false)) {
            text += "\n匹配自: " + b.getString("simple_query_title", "") + " "
                    + b.getInt("simple_query_year", 0) + " " + b.getString("simple_query_type", "");
        }
        ((TextView) findViewById(R.id.tvInfo)).setText(text);
    }
}
