/*
 * Checks the navigation of MainActivity, its two fragments, SettingActivity and GuanYuActivity
 * without a login through the server. The opened helper clicks a view, takes the next started
 * intent from the shadow, checks its target class and has the package manager resolve it, which
 * fails for an activity the manifest does not declare. Tests that need a user put values straight
 * into SPUtils before the screen reads them. The settings test checks the static
 * OpenDoor.YYYOPENDOOR flag together with the stored yyystatus value that follows it.
 */
package com.ralvevo.wg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevo.wg.activity.AddressListActivity;
import com.ralvevo.wg.activity.GuanYuActivity;
import com.ralvevo.wg.activity.LoginActivity;
import com.ralvevo.wg.activity.MainActivity;
import com.ralvevo.wg.activity.MsgAddActivity;
import com.ralvevo.wg.activity.MsgListActivity;
import com.ralvevo.wg.activity.SettingActivity;
import com.ralvevo.wg.activity.SqKeyActivity;
import com.ralvevo.wg.activity.TsxxListActivity;
import com.ralvevo.wg.activity.YjopendoorActivity;
import com.ralvevo.wg.fragment.ContentFragment;
import com.ralvevo.wg.fragment.MyFragment;
import com.ralvevo.wg.util.OpenDoor;
import com.ralvevo.wg.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** App jobs 4 (main screen), 5 (my page), 10 (settings) and 11 (about). */
public class MainScreenTest extends AppTestBase {

	/** The screen a click opened, which the manifest must declare. */
	private static Intent opened(Activity a, int id, Class<?> screen) {
		// getNextStartedActivity removes the intent from the shadow's queue, so successive opened
		// calls on one activity each see only the start caused by their own click.
		click(a.findViewById(id));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// resolveActivity returns null for a component the manifest does not declare, so a screen
		// that is started but never registered fails here.
		assertNotNull(a.getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_txt)).getText().toString();
	}

	@Test
	public void homeButtonsOpenTheirScreensAndTabsShowTheirPages() throws Exception {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both top buttons open MsgListActivity and differ only in their extras: the title and the
		// two values context3 and context4.
		Intent wy = opened(a, R.id.gc_top_button_1, MsgListActivity.class);
		assertEquals("物业 wybx jfcx", wy.getStringExtra("title") + " " + wy.getStringExtra("context3") + " " + wy.getStringExtra("context4"));
		Intent sq = opened(a, R.id.gc_top_button_2, MsgListActivity.class);
		assertEquals("社区 tzgg sjbg", sq.getStringExtra("title") + " " + sq.getStringExtra("context3") + " " + sq.getStringExtra("context4"));
		opened(a, R.id.gc_top_button_3, TsxxListActivity.class);
		opened(a, R.id.gc_top_button_4, YjopendoorActivity.class);

		// Tab 5 puts ContentFragment into id_content; its list gets an adapter only after the
		// server's answer, hence the wait.
		click(a.findViewById(R.id.tab_bottom_5));
		assertTrue(a.getFragmentManager().findFragmentById(R.id.id_content) instanceof ContentFragment);
		assertEquals(a.getString(R.string.news), ((TextView) a.findViewById(R.id.id_fragment_title)).getText().toString());
		waitFor(() -> ((ListView) a.findViewById(R.id.listviewdetail)).getAdapter() != null);
		click(a.findViewById(R.id.tab_bottom_4));
		assertTrue(a.getFragmentManager().findFragmentById(R.id.id_content) instanceof MyFragment);
		// Tab 2 brings back the home page, whose top buttons are shown again.
		click(a.findViewById(R.id.tab_bottom_2));
		assertTrue(a.findViewById(R.id.gc_top_button_1).isShown());
	}

	@Test
	public void myPageShowsTheUserAndOpensItsScreens() throws Exception {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The nickname and current address are stored before tab 4 is clicked, so MyFragment can
		// show them when it is created.
		SPUtils.put(a, "yhnc", "小张");
		SPUtils.put(a, "curraddress", "阳光小区1-101");
		click(a.findViewById(R.id.tab_bottom_4));
		assertEquals("小张", ((TextView) a.findViewById(R.id.nickname)).getText().toString());
		assertEquals("阳光小区1-101", ((TextView) a.findViewById(R.id.addressdetail)).getText().toString());
		opened(a, R.id.addressdetail_layout, AddressListActivity.class);
		// The key, about and settings rows each pass their screen title as the extra title; the
		// feedback row passes a message category id and name to MsgAddActivity instead.
		assertEquals("申请钥匙", opened(a, R.id.my_yaoshi_layout, SqKeyActivity.class).getStringExtra("title"));
		Intent feedback = opened(a, R.id.my_yijian_layout, MsgAddActivity.class);
		assertEquals("1 投诉建议", feedback.getStringExtra("xxlbid") + " " + feedback.getStringExtra("xxlbmc"));
		assertEquals("关于我们", opened(a, R.id.my_guanyu_layout, GuanYuActivity.class).getStringExtra("title"));
		assertEquals("设置", opened(a, R.id.my_shezhi_layout, SettingActivity.class).getStringExtra("title"));
	}

	@Test
	public void settingsClearCacheSwitchShakeAndLogOut() throws Exception {
		// MainActivity is built first so the log-out click can be seen to finish it as well as
		// SettingActivity; the stored yhid gives the log-out something to remove.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SPUtils.put(main, "yhid", "1");
		Activity a = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("title", "设置")).setup().get();
		assertEquals("设置", title(a));
		// Clearing the cache reports itself with a toast.
		click(a.findViewById(R.id.my_setting_qchc));
		assertEquals("清理成功", ShadowToast.getTextOfLatestToast());

		// The first click must turn the flag off and drop yyystatus, so the switch starts on; the
		// second click turns it back on, stores "1" and shows the pressed drawable.
		click(a.findViewById(R.id.mCheckSwithcButton));
		assertFalse(OpenDoor.YYYOPENDOOR);
		assertFalse(SPUtils.contains(a, "yyystatus"));
		click(a.findViewById(R.id.mCheckSwithcButton));
		assertTrue(OpenDoor.YYYOPENDOOR);
		assertEquals("1", SPUtils.get(a, "yyystatus", ""));
		assertEquals(R.drawable.checkswitch_btn_pressed,
				shadowOf(((CompoundButton) a.findViewById(R.id.mCheckSwithcButton)).getButtonDrawable()).getCreatedFromResId());

		// Logging out starts LoginActivity, toasts, removes yhid and finishes both the settings
		// screen and the earlier MainActivity.
		opened(a, R.id.my_setting_tcdl, LoginActivity.class);
		assertEquals("退出成功请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(SPUtils.contains(a, "yhid"));
		assertTrue(main.isFinishing() && a.isFinishing());
	}

	@Test
	public void aboutShowsItsTitleAndGoesBack() throws Exception {
		// The about screen shows the title extra in its title bar, and the left title button
		// finishes it.
		Activity a = Robolectric.buildActivity(GuanYuActivity.class, new Intent().putExtra("title", "关于我们")).setup().get();
		assertEquals("关于我们", title(a));
		click(a.findViewById(R.id.title_btn_left));
		assertTrue(a.isFinishing());
	}
}
