/*
 * Checks that SwipeyTabs builds one tab per adapter entry and keeps its selected tab in step with
 * a ViewPager in both directions. It also checks that page changes reach the tabs' own listener. A
 * plain three-page pager of text views and a tabs adapter are enough, with no activity involved.
 */
package com.pelsanex.swipeytabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeyTabsTest {

	private static final String[] TITLES = { "Couples", "Girls", "Boys" };

	@Test
	public void tabsFollowThePagerAndForwardPageChanges() {
		final Context context = RuntimeEnvironment.getApplication();
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return TITLES.length;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(context);
				container.addView(page);
				return page;
			}

			public void destroyItem(ViewGroup container, int position, Object page) {
				container.removeView((View) page);
			}

			public boolean isViewFromObject(View view, Object page) {
				return view == page;
			}
		});
		SwipeyTabs tabs = new SwipeyTabs(context);
		tabs.setAdapter(new SwipeyTabsAdapter() {
			public int getCount() {
				return TITLES.length;
			}

			public TextView getTab(int position, SwipeyTabs parent) {
				TextView tab = new TextView(parent.getContext());
				tab.setText(TITLES[position]);
				return tab;
			}
		});
		// Collects every page the tabs report as selected, in the order reported.
		final List<Integer> selected = new ArrayList<Integer>();
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		// Attaching at page 1 selects tab 1 and is itself reported, which is why the list starts
		// with 1.
		tabs.setViewPager(pager, 1);

		// One child per title, in adapter order.
		assertEquals(3, tabs.getChildCount());
		assertEquals("Boys", ((TextView) tabs.getChildAt(2)).getText().toString());
		assertTrue(tabs.getChildAt(1).isSelected());
		// Moving the pager must move the selection to tab 2 and clear tab 1.
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(2).isSelected());
		assertFalse(tabs.getChildAt(1).isSelected());
		// Clicking a tab must move the pager to it. The list then reads 1 from attaching, 2 from
		// the pager and 0 from the click.
		tabs.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(0).isSelected());
		assertEquals("[1, 2, 0]", selected.toString());
	}
}
