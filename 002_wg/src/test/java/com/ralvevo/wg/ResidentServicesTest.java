/*
 * Runs the resident's service screens against StubServer: adding and listing addresses, posting a
 * message with a photo, the notice list and key requests. Most tests first call resident, which
 * registers and logs in PHONE through RegisterInfoActivity so the screens find a yhid; house adds
 * an address straight at the server when only its effects are needed. Screens are built with open
 * and list rows read through row, and every wait is on a visible effect of a server answer, such
 * as an adapter being set or an activity finishing. Refusals are checked by assertFieldError
 * against error_field_required.
 */
package com.ralvevo.wg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.ralvevo.wg.activity.AddressAddActivity;
import com.ralvevo.wg.activity.AddressListActivity;
import com.ralvevo.wg.activity.MainActivity;
import com.ralvevo.wg.activity.MsgAddActivity;
import com.ralvevo.wg.activity.MsgListActivity;
import com.ralvevo.wg.activity.SelectPicPopupActivity;
import com.ralvevo.wg.activity.SqKeyActivity;
import com.ralvevo.wg.activity.TsxxListActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** App jobs 6 to 9: addresses, messages with pictures, notices and key requests. */
public class ResidentServicesTest extends AppTestBase {
	@Test
	public void addressIsAddedAndListed() throws Exception {
		// resident stores the yhid the address list sends; the list's adapter is set only once the
		// server has answered.
		resident();
		Activity list = open(AddressListActivity.class, new Intent());
		ListView houses = (ListView) list.findViewById(R.id.address_listview);
		waitFor(() -> houses.getAdapter() != null);
		// The right title button starts AddressAddActivity, and its intent is handed to
		// chooseCommunity to build that screen.
		click(list, R.id.title_btn_right);
		Activity add = chooseCommunity(shadowOf(list).getNextStartedActivity());
		text(add, R.id.ldh_text, "3");
		text(add, R.id.mph_text, "501");
		// Sending building 3 and door 501 finishes the screen and toasts that the address awaits
		// review.
		click(add, R.id.title_btn_right);
		waitFor(add::isFinishing);
		assertEquals("请等待审核地址", ShadowToast.getTextOfLatestToast());

		// A freshly built list shows the new address first, as the community name followed by
		// building, a dash and door, with the pending status.
		ListView again = (ListView) open(AddressListActivity.class, new Intent()).findViewById(R.id.address_listview);
		waitFor(() -> again.getAdapter() != null);
		View row = row(again, 0);
		assertEquals("阳光花园3-501", ((TextView) row.findViewById(R.id.addresses_yh_address)).getText().toString());
		assertEquals("待审核", ((TextView) row.findViewById(R.id.addresses_status)).getText().toString());
	}

	@Test
	public void emptyBuildingNumberIsRefused() throws Exception {
		// No resident is needed: the empty building field is marked when the send button is
		// clicked, without waiting on any call.
		Activity add = chooseCommunity(new Intent());
		text(add, R.id.mph_text, "501");
		click(add, R.id.title_btn_right);
		assertFieldError(add, R.id.ldh_text);
	}

	@Test
	public void messageWithPictureIsSentAndListed() throws Exception {
		resident();
		// The extras are the ones the property button of the main screen passes.
		Activity list = open(MsgListActivity.class, new Intent().putExtra("title", "物业").putExtra("context3", "wybx").putExtra("context4", "jfcx"));
		ListView msgs = (ListView) list.findViewById(R.id.msg_listview);
		waitFor(() -> msgs.getAdapter() != null);
		// The third content button starts MsgAddActivity with message category id 3.
		click(list, R.id.msg_list_content3);
		Intent addIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("3", addIntent.getStringExtra("xxlbid"));
		Activity add = open(MsgAddActivity.class, addIntent);

		// The image button opens SelectPicPopupActivity; its take-photo button then starts the
		// camera intent whose result is delivered by hand below.
		click(add, R.id.msg_add_imagebutton);
		Intent popupIntent = shadowOf(add).getNextStartedActivity();
		Activity popup = open(SelectPicPopupActivity.class, popupIntent);
		click(popup, R.id.btn_take_photo);
		// the camera's answer (the host's part): a 40x30 photo in the extra "data"
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		// The photo goes first to the popup, which passes it on as its own result; that result is
		// then delivered to MsgAddActivity under the popup's intent, after which msg_add_pics must
		// hold two children.
		shadowOf(popup).receiveResult(shadowOf(popup).getNextStartedActivity(), Activity.RESULT_OK, photo);
		shadowOf(add).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		assertEquals(2, ((LinearLayout) add.findViewById(R.id.msg_add_pics)).getChildCount());
		// addFJ's answer (the attachment id) is in before the message is sent
		Field fjids = MsgAddActivity.class.getDeclaredField("fjids");
		fjids.setAccessible(true);
		waitFor(() -> !((List<?>) get(fjids, add)).isEmpty());

		text(add, R.id.msg_add_title, "水管漏水");
		text(add, R.id.msg_add_content, "3号楼一层");
		click(add, R.id.title_btn_right);
		waitFor(add::isFinishing);
		// MsgListActivity reloads on the result of its add screen; only the result code is
		// forwarded, with no data.
		shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		waitFor(() -> msgs.getAdapter().getCount() == 1);
		View row = row(msgs, 0);
		assertEquals("水管漏水", ((TextView) row.findViewById(R.id.userName)).getText().toString());
		ImageView thumb = (ImageView) ((LinearLayout) row.findViewById(R.id.msg_imgs)).getChildAt(0);
		// The thumbnail loads asynchronously, so the wait ends once its bitmap is 40 wide, the
		// width of the photo sent.
		waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);

		// The same message must also be the single row of the list on tab 5 of the main screen;
		// the extra idle runs what the tab switch posted.
		Activity main = open(MainActivity.class, new Intent());
		click(main, R.id.tab_bottom_5);
		shadowOf(Looper.getMainLooper()).idle();
		ListView content = (ListView) main.findViewById(R.id.listviewdetail);
		waitFor(() -> content.getAdapter() != null && content.getAdapter().getCount() == 1);
		assertEquals("水管漏水", ((TextView) row(content, 0).findViewById(R.id.userName)).getText().toString());
	}

	@Test
	public void emptyTitleIsRefused() throws Exception {
		Activity add = open(MsgAddActivity.class, new Intent());
		text(add, R.id.msg_add_content, "3号楼一层");
		click(add, R.id.title_btn_right);
		assertFieldError(add, R.id.msg_add_title);
	}

	@Test
	public void unreadNoticeIsHighlighted() throws Exception {
		// house makes the server add an address for the new resident, which also creates a notice;
		// the list shows it first, titled 地址审核, on the corners_bg_new background used for an
		// unread one.
		house(resident());
		ListView notices = (ListView) open(TsxxListActivity.class, new Intent()).findViewById(R.id.tzxx_listview);
		waitFor(() -> notices.getAdapter() != null);
		View row = row(notices, 0);
		assertEquals("地址审核", ((TextView) row.findViewById(R.id.tsxx_title)).getText().toString());
		assertEquals(R.drawable.corners_bg_new, shadowOf(row.findViewById(R.id.tsxx_relative).getBackground()).getCreatedFromResId());
	}

	@Test
	public void keyIsRequestedForTheCurrentCommunity() throws Exception {
		house(resident());
		// The key screen fills name and phone from the stored user. The plate-number layout starts
		// visible; choosing type 0 hides it and shows the unit-number layout instead.
		Activity sq = keyTypesLoaded();
		assertEquals("张三", ((TextView) sq.findViewById(R.id.sqkey_xm)).getText().toString());
		assertEquals(PHONE, ((TextView) sq.findViewById(R.id.sqkey_sjhm)).getText().toString());
		assertEquals(View.VISIBLE, sq.findViewById(R.id.sqkey_cph_layout).getVisibility());
		((Spinner) sq.findViewById(R.id.sqkey_sqlx)).setSelection(0);
		// The spinner's selection listener runs from the looper, so it is idled before the
		// visibility checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, sq.findViewById(R.id.sqkey_cph_layout).getVisibility());
		assertEquals(View.VISIBLE, sq.findViewById(R.id.sqkey_dyh_layout).getVisibility());
		text(sq, R.id.sqkey_dyh, "2");
		// Sending with unit 2 finishes the screen with a confirmation toast.
		click(sq, R.id.title_btn_right);
		waitFor(sq::isFinishing);
		assertEquals("申请已提交", ShadowToast.getTextOfLatestToast());
		// A direct login call then shows the request took effect: the first key in the answer is
		// for the community of the address that house added.
		JSONObject login = call(WebServicesURL.SERVER_LOGIN, "login", "{'login':{'username':'" + PHONE
				+ "','password':'" + Md5Util.md5_encrypt("secret1").toLowerCase() + "'}}");
		assertEquals("阳光花园", login.getJSONArray("keys").getJSONObject(0).getString("community"));
	}

	@Test
	public void wrongPhoneIsRefused() throws Exception {
		// No resident or address is needed: the phone number is marked as soon as the send button
		// is clicked.
		Activity sq = keyTypesLoaded();
		text(sq, R.id.sqkey_xm, "张三");
		text(sq, R.id.sqkey_sjhm, "12345");
		click(sq, R.id.title_btn_right);
		assertFieldError(sq, R.id.sqkey_sjhm);
	}

	/** The server takes an address (its notice too) without the address screens. */
	private static void house(String yhid) throws Exception {
		// The address uses community id 1 with building 3 and door 501; the call waits until the
		// server has answered.
		call(WebServicesURL.SERVER_GETHOUSES, "addHouse", "{'addHouse':{'yhid':'" + yhid
				+ "','rhlb':'','ldh':'3','mph':'501','xqid':'1','sfmr':'是'}}");
	}

	/** AddressAddActivity with the first area and its first community chosen. */
	private static Activity chooseCommunity(Intent intent) throws Exception {
		// The community spinner's adapter is set only after the server answers, so it is awaited
		// before anything is chosen.
		Activity add = open(AddressAddActivity.class, intent);
		Spinner qu = (Spinner) add.findViewById(R.id.addresses_spinner_qu);
		Spinner xiaoqu = (Spinner) add.findViewById(R.id.addresses_spinner_xiaoqu);
		waitFor(() -> xiaoqu.getAdapter() != null);
		assertEquals("东城区", qu.getAdapter().getItem(1).toString());
		// select settles before and after each choice, so the call started by choosing area 1 has
		// filled the community spinner, which must then hold three entries.
		select(add, R.id.addresses_spinner_qu, 1);
		assertEquals(3, xiaoqu.getAdapter().getCount());
		select(add, R.id.addresses_spinner_xiaoqu, 1);
		return add;
	}

	private static Activity keyTypesLoaded() throws Exception {
		Activity sq = open(SqKeyActivity.class, new Intent());
		// The request-type spinner gets its adapter from a server answer; the extra idle runs the
		// callbacks posted once it is set.
		waitFor(() -> ((Spinner) sq.findViewById(R.id.sqkey_sqlx)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return sq;
	}

	private static Activity open(Class<? extends Activity> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	private static View row(ListView list, int position) {
		// getView with a null convertView builds a new row from the adapter, so a row can be
		// checked without laying out the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void assertFieldError(Activity a, int id) {
		// Passes only when the field carries exactly the error_field_required text.
		CharSequence error = ((TextView) a.findViewById(id)).getError();
		assertTrue(error != null && a.getString(R.string.error_field_required).equals(error.toString()));
	}
}
