/*
 * Drives the login screen under Robolectric against a portal that lives for the whole class, and
 * resets the portal's reported app version before every test. reachLogin marks the app as used
 * before, launches it and waits until LoginActivity is on screen. Each test fills the form through
 * enter and then checks one outcome: portal request logs, toast text, a dialog, stored preferences
 * or the activity on screen. Log sizes are read before an action and compared after it, so
 * requests left over from earlier tests on the shared portal don't affect the counts.
 */
package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @ClassRule @Rule
    public static final Portal portal = new Portal();
    AppDriver app;

    @Before
    public void reachLogin() throws Exception {
        // The portal outlives each test, so a version raised by one test (as in
        // aNewerAppOnThePortalAsksForTheUpdate) would otherwise carry into the next.
        portal.setVersion("1.0.12");
        UserSteps.usedBefore();
        app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
    }

    @Test
    public void typedIdAndPasswordLogInAndOpenMain() throws Exception {
        // Counting first lets the check below demand exactly one version check during this login,
        // whatever earlier tests sent.
        int checks = portal.logs("versioncheckapp").size();
        enter("pupil2", "panda456", true);
        WebView session = app.current.findViewById(R.id.WebView_login);
        // A client appearing on the session WebView is the sign that login got as far as the
        // session page.
        assertTrue(app.until(() -> UserSteps.client(session) != null, 10000));
        assertEquals(checks + 1, portal.logs("versioncheckapp").size());
        // Following the portal's home address is what moves the app on to MainActivity.
        UserSteps.follow(session, portal.base() + "/app/home");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 1000));

        // The ID and consent flag go to the shared preference file, while the password, member
        // code and language go to a file named after the user; M1002 and CN are not typed into the
        // form.
        SharedPreferences global = UserSteps.app().getSharedPreferences("Global_Highlights", 0);
        assertEquals("pupil2", global.getString("ID", ""));
        assertEquals("Y", global.getString("PRIVACY_CHECK", ""));
        SharedPreferences user = UserSteps.app().getSharedPreferences("pupil2", 0);
        assertEquals("panda456", user.getString("PW", ""));
        assertEquals("M1002", user.getString("memberCode", ""));
        assertEquals("CN", user.getString("sUserLang", ""));
    }

    @Test
    public void aSessionPageThatStallsOffersToTryAgain() {
        enter("pupil2", "panda456", true);
        WebView session = app.current.findViewById(R.id.WebView_login);
        assertTrue(app.until(() -> UserSteps.client(session) != null, 10000));
        // the session sends the WebView home, and the home page starts loading but never finishes
        String home = AShared.getInstance().baseUrl_App + "home";
        UserSteps.link(session, home);
        // Only the start of the load is reported and no finish ever follows, so the page looks
        // stalled.
        UserSteps.client(session).onPageStarted(session, home, null);
        // Sixteen seconds of run time lets the app's wait for the page run out, which puts up the
        // error dialog with the [0016] prefix.
        app.run(16000);
        assertEquals("[0016] " + app.current.getString(R.string.alert_title_webview_error), UserSteps.message(app.dialog()));
    }

    @Test
    public void aNewerAppOnThePortalAsksForTheUpdate() {
        portal.setVersion("1.1"); // newer than 1.0.12, with fewer digits
        int logins = portal.logs("loginhybrid").size();
        enter("pupil2", "panda456", true);
        assertTrue(app.until(() -> app.saw("A new version of the app is available"), 10000));
        // An unchanged loginhybrid count shows that the update prompt stopped login before it
        // reached the portal.
        assertEquals(logins, portal.logs("loginhybrid").size());
    }

    @Test
    public void emptyIdOrPasswordAsksForBoth() {
        // A single space counts as an empty password, so the check sees the trimmed value.
        enter("pupil1", " ", true);
        assertEquals(UserSteps.app().getString(R.string.login_check_idpw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untickedPrivacyBoxAsksForConsent() {
        enter("pupil1", "read123", false);
        assertEquals(UserSteps.app().getString(R.string.login_check_termsofuse), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkSaysSo() {
        UserSteps.network(false);
        // the user leaves the screen to turn the network off and comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        // Only after the pause and resume does the screen act on the network being off.
        enter("pupil1", "read123", true);
        assertEquals(UserSteps.app().getString(R.string.login_check_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        // One character off the stored password; the dialog shows the portal's own wording, and
        // after OK nothing is saved.
        enter("pupil1", "read124", true);
        assertTrue(app.until(() -> app.saw("The password is incorrect."), 10000));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        assertTrue(app.onScreen(LoginActivity.class));
        assertEquals("", UserSteps.app().getSharedPreferences("Global_Highlights", 0).getString("ID", ""));
    }

    @Test
    public void pageLinksOpenInTheSecondWebViewAndBackClosesIt() {
        WebView other = app.current.findViewById(R.id.WebView_other);
        // The two arrays pair by index: each button must load a page ending in the path at the
        // same position.
        int[] links = {R.id.login_first_btn, R.id.findPassword, R.id.privacyDetail};
        String[] pages = {"member/setpassword", "member/setpassword?sType=forgot", "mypage/settings/privacypolicy"};
        for (int i = 0; i < links.length; i++) {
            app.current.findViewById(links[i]).performClick();
            String url = shadowOf(other).getLastLoadedUrl();
            assertTrue(url, url.endsWith(pages[i]));
            // Reporting the page as loaded is what shows the second WebView; back then hides it
            // instead of leaving the screen.
            UserSteps.load(other, url);
            assertEquals(View.VISIBLE, other.getVisibility());
            UserSteps.back(app.current);
            assertEquals(View.GONE, other.getVisibility());
        }
        assertTrue(app.onScreen(LoginActivity.class));
    }

    /**
     * The privacy box is clicked only when privacyTicked is true, so the box must start unticked;
     * step lets the click's toast or request start before the caller checks it.
     */
    private void enter(String id, String password, boolean privacyTicked) {
        ((EditText) app.current.findViewById(R.id.id)).setText(id);
        ((EditText) app.current.findViewById(R.id.password)).setText(password);
        if (privacyTicked) app.current.findViewById(R.id.privacyCheckBox).performClick();
        app.current.findViewById(R.id.login_btn).performClick();
        app.step();
    }
}
