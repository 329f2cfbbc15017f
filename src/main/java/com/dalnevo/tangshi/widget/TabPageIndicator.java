/*
 * Horizontally scrollable row of text tabs built from a ViewPager adapter's page titles.
 * setViewPager registers this view as the page listener, builds one tab per page and highlights
 * the current page. Tapping a tab calls setCurrentItem, and onPageSelected then restyles every
 * tab, so tab index always equals page index.
 */
package com.dalnevo.tangshi.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一页一个标签，标题取自 ViewPager 的适配器；点标签翻页，翻页时标出当前标签
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private final LinearLayout tabs;
	private ViewPager viewPager;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabs = new LinearLayout(context);
		addView(tabs);
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		// Uses the single-listener setter, so any earlier page change listener on the pager is
		// replaced.
		viewPager.setOnPageChangeListener(this);
		// Old tabs are removed so a repeated call does not duplicate them; tabs are not rebuilt if
		// the adapter changes later.
		tabs.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy of i is captured so each click listener switches to its own page.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextSize(18);
			tab.setPadding(40, 12, 40, 12);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			tabs.addView(tab);
		}
		// Highlights the starting page at once, because the listener fires only on later page
		// changes.
		onPageSelected(viewPager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			// For example, with three tabs and position 1, only the middle tab shows white text on
			// green, and the others show dark gray on transparent.
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
			tab.setBackgroundColor(i == position ? Color.rgb(46, 125, 50) : Color.TRANSPARENT);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
