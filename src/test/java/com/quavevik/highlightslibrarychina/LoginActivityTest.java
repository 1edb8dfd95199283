package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavevik.portalstub.PortalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static PortalServer portal;
    AppDriver app;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalServer.start(0);
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Before
    public void reachLogin() throws Exception {
        portal.pointApp();
        Device.usedBefore();
        app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
    }

    @Test
    public void typedIdAndPasswordLogInAndOpenMain() throws Exception {
        int checks = portal.logs("versioncheckapp").size();
        enter("pupil2", "panda456", true);
        WebView session = app.current.findViewById(R.id.WebView_login);
        assertTrue(app.until(() -> Device.client(session) != null, 10000));
        assertEquals(checks + 1, portal.logs("versioncheckapp").size());
        Device.follow(session, portal.base() + "/app/home");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 1000));

        SharedPreferences global = Device.app().getSharedPreferences("Global_Highlights", 0);
        assertEquals("pupil2", global.getString("ID", ""));
        assertEquals("Y", global.getString("PRIVACY_CHECK", ""));
        SharedPreferences user = Device.app().getSharedPreferences("pupil2", 0);
        assertEquals("panda456", user.getString("PW", ""));
        assertEquals("M1002", user.getString("memberCode", ""));
        assertEquals("CN", user.getString("sUserLang", ""));
    }

    @Test
    public void emptyIdOrPasswordAsksForBoth() {
        enter("pupil1", " ", true);
        assertEquals(Device.app().getString(R.string.login_check_idpw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untickedPrivacyBoxAsksForConsent() {
        enter("pupil1", "read123", false);
        assertEquals(Device.app().getString(R.string.login_check_termsofuse), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkSaysSo() {
        Device.offline();
        // the user leaves the screen to turn the network off and comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        enter("pupil1", "read123", true);
        assertEquals(Device.app().getString(R.string.login_check_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        enter("pupil1", "read124", true);
        assertTrue(app.until(() -> app.saw("The password is incorrect."), 10000));
        app.dialog().findViewById(R.id.dlg_ok).performClick();
        assertTrue(app.onScreen(LoginActivity.class));
        assertEquals("", Device.app().getSharedPreferences("Global_Highlights", 0).getString("ID", ""));
    }

    @Test
    public void pageLinksOpenInTheSecondWebViewAndBackClosesIt() {
        WebView other = app.current.findViewById(R.id.WebView_other);
        int[] links = {R.id.login_first_btn, R.id.findPassword, R.id.privacyDetail};
        String[] pages = {"member/setpassword", "member/setpassword?sType=forgot", "mypage/settings/privacypolicy"};
        for (int i = 0; i < links.length; i++) {
            app.current.findViewById(links[i]).performClick();
            String url = shadowOf(other).getLastLoadedUrl();
            assertTrue(url, url.endsWith(pages[i]));
            Device.load(other, url);
            assertEquals(View.VISIBLE, other.getVisibility());
            Device.back(app.current);
            assertEquals(View.GONE, other.getVisibility());
        }
        assertTrue(app.onScreen(LoginActivity.class));
    }

    private void enter(String id, String password, boolean privacyTicked) {
        ((EditText) app.current.findViewById(R.id.id)).setText(id);
        ((EditText) app.current.findViewById(R.id.password)).setText(password);
        if (privacyTicked) app.current.findViewById(R.id.privacyCheckBox).performClick();
        app.current.findViewById(R.id.login_btn).performClick();
        app.step();
    }
}
