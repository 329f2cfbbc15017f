/*
 * Centered horizontal row with a progress spinner followed by a fixed loading text, built in code
 * without a layout file.
 */
package com.dalnevo.tangshi.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表为空时显示的加载提示
 */
public class WidgetLoadling extends LinearLayout {
	public WidgetLoadling(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("正在加载...");
		addView(text);
	}
}
