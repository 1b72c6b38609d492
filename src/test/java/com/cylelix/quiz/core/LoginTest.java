/*
 * Tests the login screen in three situations: at start when login is required, after logging out,
 * and when the server withdraws access on the player's return. requireLogin sets a flag in the
 * parsed configuration by reflection, and it runs before startAppToLogin. startAppToLogin builds
 * MainActivity itself instead of calling startApp, then expects the login screen. askForPassword
 * drives the forgotten-password prompt. Logins are checked against the stub server's accounts, so
 * a success shows up as that account's id, points and friends.
 */
package com.cylelix.quiz.core;

import android.view.View;
import android.widget.TextView;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.login.LoginActivity;
import com.dd.plist.NSDictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login screen, at start and after logging out; the access check. */
public class LoginTest extends AppTestBase {

    /** Switches enableLoginAuthentication on in the parsed configuration of this run. */
    private static void requireLogin() throws Exception {
        // The private field of the shared ConfigurationManager holds the parsed dictionary; the
        // put changes it in place, so it only takes effect for activities started afterwards.
        Field quizConfiguration = ConfigurationManager.class.getDeclaredField("quizConfiguration");
        quizConfiguration.setAccessible(true);
        ((NSDictionary) quizConfiguration.get(ConfigurationManager.sharedInstance())).put("enableLoginAuthentication", true);
    }

    /** Starts MainActivity; with login required the splash stays and the login screen opens. */
    private ActivityController<LoginActivity> startAppToLogin() {
        // The activity is built here instead of through startApp, because the test expects the
        // splash to stay and the login screen to open; idle(1500) lets startup reach that point.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1500);
        return openLoginScreen();
    }

    /** Taps the forgotten-password link and answers its prompt. */
    private void askForPassword(ActivityController<LoginActivity> screen, String login) {
        screen.get().findViewById(R.id.activity_login_forgotten_password_textview).performClick();
        // This short idle lets the prompt appear before its input is looked up on the latest
        // dialog.
        idle(50);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_input_textview)).setText(login);
        click("OK");
        // A longer wait leaves time for the server's answer before the caller checks the alert.
        idle(300);
    }

    @Test
    public void loginIsAskedAtStartAndBringsThePlayerBack() throws Exception {
        requireLogin();
        ActivityController<LoginActivity> screen = startAppToLogin();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_splashscreen_image).getVisibility());

        submitLogin(screen, "alice", "alice-pass");
        leaveLoginScreen(screen);
        // The splash only goes once the main screen takes over after the login.
        waitUntil(() -> activity.findViewById(R.id.activity_main_splashscreen_image).getVisibility() == View.GONE);
        // The id, the 120 points and bob as a friend all come from alice's account on the server,
        // which shows that the login loaded her data.
        assertEquals(server.user("alice").id, User.currentUser().getUid());
        assertEquals(120, User.currentUser().getLearner().getTotalScore());
        assertTrue(((java.util.List<?>) User.currentUser().getUserFriends()).contains(server.user("bob").id));
        click("OK");
        click("Statistics");
        waitForText("120 points");
    }

    @Test
    public void loginScreenAfterLogOutRefusesBadInputAndFindsForgottenPasswords() {
        loginAs("alice", "alice-pass");
        startApp();
        click("OK");
        click("Statistics");
        click("Log out");
        click("Yes");
        ActivityController<LoginActivity> screen = openLoginScreen();

        // An empty login or an empty password is refused by a local alert at once, so there is no
        // wait; the wrong password needs the server's answer and is waited for.
        submitLogin(screen, "", "x");
        assertTrue(texts().contains("Please enter your login."));
        click("OK");
        submitLogin(screen, "bob", "");
        assertTrue(texts().contains("Please enter your password."));
        click("OK");
        submitLogin(screen, "bob", "alice-pass");
        waitForText("Wrong login or password.");
        click("OK");
        // After the failed attempt no one is logged in.
        assertNull(User.currentUser().getUid());

        askForPassword(screen, "");
        assertTrue(texts().contains("Please enter your login."));
        click("OK");
        // OK on the empty-login alert reopens the prompt, and Cancel then closes it.
        assertTrue("OK on the empty-login alert asks again", texts().contains("Forgotten password"));
        click("Cancel");
        askForPassword(screen, "nobody");
        waitForText("No account matches this login.");
        click("OK");
        askForPassword(screen, "bob");
        waitForText("Your password has been sent to bob@example.com");
        click("OK");

        // Back on the login screen asks whether to quit; answering No must leave the screen open.
        screen.get().onBackPressed();
        idle(50);
        assertTrue(texts().contains("Do you want to quit?"));
        click("No");
        assertTrue(!screen.get().isFinishing());

        submitLogin(screen, "bob", "bob-pass");
        leaveLoginScreen(screen);
        click("Statistics");
        waitForText("480 points");
        assertTrue(texts().contains("bob"));
    }

    @Test
    public void expiredAccessLogsOutWithItsAlert() throws Exception {
        requireLogin();
        ActivityController<LoginActivity> screen = startAppToLogin();
        submitLogin(screen, "alice", "alice-pass");
        leaveLoginScreen(screen);

        server.setAccess("alice", false);
        // A full trip through the background and back makes the app check access again, so the
        // revoked access is noticed.
        controller.pause().stop().restart().resume();
        waitForText("Your access to this quiz has expired.");
        assertNull(User.currentUser().getUid());
        openLoginScreen();
    }
}
