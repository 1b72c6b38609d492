/*
 * Exercises the statistics header against the stub server. The header shows the player's rank and
 * points, renames them through a text-input dialog, takes an avatar from a faked image picker, and
 * logs out. Other tests check pseudo validation against the server's PUT log, and that switching
 * language translates both the screens and the stored questions, then switches back.
 */
package com.cylelix.quiz.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics header (avatar, pseudo, level, rank, points) and its actions. */
public class StatisticsHeaderTest extends AppTestBase {

    /** Types into the open text-input dialog (pseudo) and confirms it. */
    private void answerInput(String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_input_textview)).setText(text);
        // The idle lets the rename request and the screen update settle before the caller asserts.
        click("OK");
        idle(300);
    }

    /** The image picker, which is the host's part: installed, and answering with a PNG file. */
    private void pickAvatarImage() throws Exception {
        // A resolver is registered for this exact intent, so the package manager reports an app
        // that can handle it.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, picker);

        activity.findViewById(R.id.fragment_statistics_level_avatar_imageview).performClick();
        idle(50);
        // Robolectric records the picker launch instead of starting it, so the test reads the
        // intent back and answers it itself.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

        // Writes a 300×300 PNG into the cache directory and hands its file URI back as the result
        // data.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(png);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void headerShowsThePlayerAndChangesPseudoAndAvatarThenLogsOut() throws Exception {
        loginAs("alice", "alice-pass");
        startApp();
        click("Statistics");
        // The rank comes from the server, so its text marks the moment the header has loaded.
        waitForText("Rank #2");
        List<String> texts = texts();
        // 120 points against level 1's 231-point cost.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                "alice", "Level 1", "120 / 231 points to the next level", "120 points")));

        // A pseudo in another script reaches the server whole.
        click("Change pseudo");
        answerInput("Алиса");
        waitForText("Алиса");
        // The stub server files the user under the new Cyrillic pseudo, so finding that user shows
        // the name arrived intact.
        assertNotNull(server.user("Алиса"));

        pickAvatarImage();
        // The avatar upload is asynchronous. The server's digest must be non-empty and match the
        // one stored locally.
        waitUntil(() -> server.user("Алиса").avatarDigest.length() > 0
                && server.user("Алиса").avatarDigest.equals(User.currentUser().getAvatarDigest()));

        click("Log out");
        click("Yes");
        openLoginScreen();
        // After logout, the current user has no uid.
        assertNull(User.currentUser().getUid());
    }

    /**
     * Counts PUT requests to /api/user/<one path segment>, which are the rename requests.
     */
    private int renames() {
        int renames = 0;
        for (stubserver.QuizServer.Call call : server.calls()) {
            if (call.method.equals("PUT") && call.path.matches("/api/user/[^/]+")) {
                renames++;
            }
        }
        return renames;
    }

    @Test
    public void pseudoMustBeGivenAndFree() {
        loginAs("alice", "alice-pass");
        startApp();
        click("Statistics");
        waitForText("alice");

        click("Change pseudo");
        // An empty pseudo is refused on the device with a message, before any request.
        answerInput("");
        assertTrue(texts().contains("Please enter a pseudo."));
        click("OK");
        click("Change pseudo");
        answerInput("alice");
        assertEquals("an unchanged pseudo is not sent", 0, renames());

        click("Change pseudo");
        answerInput("bob");
        // "bob" already exists on the stub server, so the rename is sent once and refused. The
        // login and the header keep "alice".
        waitForText("This pseudo is already taken.");
        click("OK");
        assertEquals(1, renames());
        assertEquals("alice", User.currentUser().getLogin());
        assertTrue(texts().contains("alice"));
    }

    @Test
    public void languageSwitchesContentAndOpenScreensToFrenchAndBack() {
        startApp();
        click("Statistics");
        click("Language");
        click("French - Français");
        waitForText("Statistiques");
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList("Joueur anonyme", "Langue")));
        assertEquals("fr", Training.currentTraining().getCurrentLanguageCode());
        // Switching language rewrites the stored question texts, not only the screens.
        assertTrue(Question.helper().buildObjects().get(0).getQuestion().startsWith("Quel pays a ce drapeau"));
        // Back returns to the main menu, now in French.
        activity.onBackPressed();
        waitForText("Jouer");

        click("Statistiques");
        click("Langue");
        click("Anglais - English");
        waitForText("Anonymous player");
        assertEquals("en", Training.currentTraining().getCurrentLanguageCode());
        assertEquals("Which country has this flag?", Question.helper().buildObjects().get(0).getQuestion());
    }
}
