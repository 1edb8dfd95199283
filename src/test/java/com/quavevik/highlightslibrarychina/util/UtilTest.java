/*
 * Covers four utilities. Security must decrypt what it encrypts, even with newlines inserted, and
 * must fail with a different key. JSONParser must post the cipher as the highlights form field and
 * return the decrypted JSON reply, or null for a port with nothing listening or a reply that is
 * not cipher. NetworkUtil must set AShared's network flag to 0 with no active network and to
 * nonzero with a connected Wi-Fi. StringUtils.GetDifferenceOfDate must count days across a month
 * end.
 */
package com.quavevik.highlightslibrarychina.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavevik.highlightslibrarychina.Portal;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @ClassRule
    public static final Portal portal = new Portal();

    @Test
    public void securityRoundTripsThroughBrokenBase64AndAWrongKeyFails() throws Exception {
        // Includes non-ASCII text and '&', so the round trip is checked beyond plain ASCII.
        String plain = "{\"id\":\"pupil1\",\"title\":\"小说 & more\"}";
        String cipher = Security.encrypt(plain, "REPLACE_WITH_KEY");
        // JSONParser hands decrypt the reply's lines each ending in "\n".
        String broken = cipher.substring(0, 10) + "\n" + cipher.substring(10) + "\n";
        assertEquals(plain, Security.decrypt(broken, "REPLACE_WITH_KEY"));
        // Decrypting with a different key must throw, not return garbage.
        assertThrows(Exception.class, () -> Security.decrypt(cipher, "YOUR_16_BYTE_KEY"));
    }

    @Test
    public void jsonParserPostsTheFormFieldAndReturnsThePlainReply() throws Exception {
        String cipher = Security.encrypt(new JSONObject().put("VersionInfo", true).toString(), "REPLACE_WITH_KEY");
        // The test depends on this cipher containing '+', which the form encoding must preserve.
        assertTrue("a '+' that only survives the form when URL-encoded", cipher.contains("+"));
        JSONObject reply = new JSONParser().makeHttpRequestURL(portal.base() + "/api/app/versioncheckapp", "POST",
                params(cipher));
        assertEquals("0000", reply.getString("code"));
        // The portal logs what it decrypted, so the field must arrive intact.
        assertEquals(true, portal.logs("versioncheckapp").get(0).getBoolean("VersionInfo"));
    }

    @Test
    public void jsonParserGivesNullForADeadAddressAndForAReplyThatIsNotCipher() throws Exception {
        // Opening and closing a ServerSocket yields a port that nothing listens on afterwards.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        Map<String, String> body = params(Security.encrypt("{}", "YOUR_16_BYTE_KEY"));
        assertNull(new JSONParser().makeHttpRequestURL("http://127.0.0.1:" + deadPort + "/api/app/logout", "POST", body));
        // The portal pages answer 200 with HTML.
        assertNull(new JSONParser().makeHttpRequestURL(portal.base() + "/app/home", "POST", body));
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(null);
        // The flag is first set to 1, so the 0 that follows must come from the check itself.
        AShared.getInstance().setNetWorkCheck(1);
        NetworkUtil.getConnectivityStatusString(context);
        assertEquals(0, AShared.getInstance().getNetWorkCheck());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkUtil.getConnectivityStatusString(context);
        assertNotEquals(0, AShared.getInstance().getNetWorkCheck());
    }

    @Test
    public void dayDifferenceCountsAcrossAMonthEnd() {
        // today 2024-03-02, stored 2024-02-27 (a leap year): 4 days
        assertEquals(4, StringUtils.GetDifferenceOfDate(2024, 3, 2, 2024, 2, 27));
    }

    private static Map<String, String> params(String cipher) {
        // A one-entry form whose field name, highlights, carries the cipher.
        return Collections.singletonMap("highlights", cipher);
    }
}
