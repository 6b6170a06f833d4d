/*
 * The search page: shows the title it was opened with, ready to search all sources for it.
 */
package com.github.tvbox.osc.ui.activity;

import android.widget.TextView;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.base.BaseActivity;

public class SearchActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_page;
    }

    @Override
    public void init() {
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tvInfo)).setText("搜索: " + (title == null ? "" : title));
    }
}
