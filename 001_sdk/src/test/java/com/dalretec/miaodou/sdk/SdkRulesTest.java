/*
 * Robolectric tests that check the SDK helpers the key agent relies on: user info caching,
 * key-list parsing, open-request framing, the two crypto paths, DB-key padding, and which reply
 * frames count as an open answer. Before each test, setUp resets the SDK through
 * MiaodouKeyAgentTest.resetSdk and then re-inits it, so no test depends on another's state or
 * order. Every test except the crypto one uses the virtual key built in setUp, or the shared
 * constants SSID, SERVER_ID, PASSWORD, ID and TIME, so expected values and the key come from the
 * same source.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.ID;
import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.PASSWORD;
import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.SERVER_ID;
import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.SSID;
import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.TIME;
import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.keyString;
import static com.dalretec.miaodou.sdk.MiaodouKeyAgentTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.common.util.KeyUtil;
import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.model.MDUser;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The SDK's public helpers and the rules the agent rests on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    Application app;
    /**
     * Built fresh in setUp; the open-request and parseOpen tests use it as the lock the frames
     * must match.
     */
    MDVirtualKey key;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset comes before init, so init never sees keys or listeners left over from an earlier
        // test.
        MiaodouKeyAgentTest.resetSdk();
        MiaodouKeyAgent.init(app);
        // The key string comes from keyString(TIME), so its lock SSID, server id and data password
        // are the same shared constants the assertions below use.
        key = MiaodouKeyAgent.makeVirtualKey(app, "u1", "door", "c1", keyString(TIME));
    }

    @Test
    public void userInfoIsKeptEncryptedAndReadBack() throws Exception {
        MDUser.cacheMDUserInfo(app, new JSONObject(
                "{\"status\":{\"error_code\":0},\"bizobj\":{\"user_id\":\"7\",\"mobile\":\"13800000000\",\"token\":\"t9\"}}"));

        // The default preferences file is named package name plus "_preferences"; its whole map is
        // dumped as text to show the phone number is not stored in plain form.
        String stored = String.valueOf(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getAll());
        assertTrue(stored, !stored.contains("13800000000"));
        MDUser user = MDUser.getUserInfo(app);
        assertEquals("7 13800000000 t9", user.getUserId() + " " + user.getPhoneNumber() + " " + user.getUserToken());
        // A second cache call with only user_id must replace the first user, not merge with it.
        MDUser.cacheMDUserInfo(app, new JSONObject("{\"status\":{\"error_code\":0},\"bizobj\":{\"user_id\":\"8\"}}"));
        assertEquals("8", MDUser.getUserInfo(app).getUserId());
    }

    @Test
    public void keyListIsParsedAndOpenRequestBuilt() throws Exception {
        // Two entries are given, but only the one whose user_id equals the "7" passed in is kept,
        // so the list has one key.
        List<MDVirtualKey> keys = MDVirtualKey.parseKeyList("7", new JSONObject("{\"bizobj\":["
                + "{\"user_id\":\"7\",\"serial_num\":\"" + ID + "\",\"validity\":\"" + TIME + "\",\"mac\":\"00112233AABB\",\"key_type\":2,\"status\":1},"
                + "{\"user_id\":\"8\",\"serial_num\":\"B0000000\"}]}"));
        assertEquals(1, keys.size());
        // key_type 2 becomes type 2, and status 1 comes back as invalid true.
        assertEquals(ID + " 2 true", keys.get(0).id + " " + keys.get(0).type + " " + keys.get(0).invalid);

        // the open request read back by the SDK's own frame parser (any frame type)
        byte[] request = MDKeyProtocol.getInstance().getRequestForOpen(key);
        // getData reads the frame with SSID, frame type "0C" and PASSWORD; the payload must be the
        // MD5 of SERVER_ID plus the literal 31BB2175, then that literal, then TIME.
        assertEquals(Md5Util.md5_encrypt(SERVER_ID + "31BB2175") + "31BB2175" + TIME,
                MDKeyProtocol.getInstance().getData(request, SSID, "0C", PASSWORD));
    }

    @Test
    public void cryptoRoundTrips() throws Exception {
        String hex = NativeCryptUtil.encrypt("A1B2C3D400000000", "28461937");
        // The native path must equal AES over the 8-character plaintext padded with eight NUL
        // characters to 16 bytes, written as hex.
        assertEquals(AesCrypto.toHex(AesCrypto.encrypt("A1B2C3D400000000", "28461937\0\0\0\0\0\0\0\0".getBytes())), hex);
        assertEquals("28461937", NativeCryptUtil.decrypt("A1B2C3D400000000", hex));

        String text = "{\"name\":\"1号楼单元门\",\"n\":12345678901234567}";
        String encoded = NativeCryptUtil.encryptEncode("1A2B20240101", text);
        // Output must be uppercase hex in whole 32-character groups, one per 16-byte block; the
        // text has non-ASCII characters and a 17-digit number to show both survive the round trip.
        assertTrue(encoded, encoded.matches("([0-9A-F]{32})+"));
        assertEquals(text, NativeCryptUtil.decryptDecode("1A2B20240101", encoded));
    }

    @Test
    public void dbKeyPadsIdToWholeBlocks() {
        // getDBKey pads ID with zeros to 16 characters, giving A1B2C3D400000000.
        assertEquals("A1B2C3D400000000", MDVirtualKey.getDBKey(ID));
        // Lengths 0 to 40 cross the 16- and 32-character block edges, and the Java and native
        // results must agree at each length.
        for (String id = ""; id.length() <= 40; id += "7") {
            assertEquals(id, KeyUtil.getDBKey(id), MDNativeKeyUtil.getDBKey(id));
        }
        assertEquals(KeyUtil.getAESKeyForNew(SSID), MDNativeKeyUtil.getAESKeyForNew(SSID));
    }

    @Test
    public void replyFrameIsAcceptedOnlyForItsLockAndType() throws Exception {
        // A reply for the key's own SSID returns the status it carries, here "2".
        assertEquals("2", MDKeyProtocol.getInstance().parseOpen(reply(SSID, "2"), key));
        // A reply naming another lock returns null, whatever status it holds.
        assertNull(MDKeyProtocol.getInstance().parseOpen(reply("SmartKey_0002_L", "0"), key));
        // A bind-status packet uses the right AES key but is another frame type, so parseOpen must
        // still return null.
        byte[] bindStatus = new NewKeyPacket("0001", KeyUtil.getAESKeyForNew(SSID)).getBindStatusPacket(0);
        assertNull(MDKeyProtocol.getInstance().parseOpen(bindStatus, key));
    }
}
