/*
 * Checks that content version 2, published on the QuizServer, is downloaded, applied from the main
 * menu and announced by its changelog alert. shippedContent reads the asset tree into a map from
 * name to bytes, and newerContent edits a copy of that map, so the published set differs from the
 * shipped one only where version 2 changes it. downloadFiles, progressDialogShown and
 * alertsShowing poll Robolectric state to see the downloads, the apply step and the alerts. The
 * tests also cover an update put off while the player is away from the menu, and failures that are
 * each shown once.
 */
package com.cylelix.quiz.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubserver.QuizServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newer content version on the server is downloaded, applied from the main menu and announced. */
public class DataUpdateTest extends AppTestBase {

    /** The shipped content by logical name: the assets without the database file and the fonts. */
    static Map<String, byte[]> shippedContent() throws IOException {
        // The path is relative to the working directory, so the test must run from the folder that
        // holds src/main/assets.
        final Path root = Paths.get("src/main/assets");
        final Map<String, byte[]> files = new TreeMap<String, byte[]>();
        for (Path path : Files.walk(root).toArray(Path[]::new)) {
            // Relativizing and turning the host separator into '/' gives keys such as
            // "flags/fr.png" on any host, the same form used by the lookups below.
            String name = root.relativize(path).toString().replace(File.separatorChar, '/');
            // The regular-file check drops the root and the folders; fonts and the SQLite database
            // stay out of the published content.
            if (Files.isRegularFile(path) && !name.startsWith("fonts/") && !name.endsWith(".sqlite")) {
                files.put(name, Files.readAllBytes(path));
            }
        }
        return files;
    }

    /**
     * Version 2: Europe reworded (its second question, timestamp 2), a new category Oceania with its
     * pictures, a redrawn French flag, and an English text whose value lacks its quotes.
     */
    static Map<String, byte[]> newerContent() throws Exception {
        // Starting from the shipped bytes leaves every file that is not edited below identical,
        // which holds the download count at the eleven changed entries.
        Map<String, byte[]> files = shippedContent();
        for (String language : Arrays.asList("en", "fr")) {
            JSONObject europe = new JSONObject(new String(files.get("database/" + language + "/europe.json"), StandardCharsets.UTF_8));
            // Timestamp 2 marks Europe as changed; the reworded question is at index 1 of its data
            // array, the one the first test reads back as flag-de.
            europe.put("timestamp", 2);
            europe.getJSONArray("data").getJSONObject(1).put("question", language + ": whose flag is this?");
            files.put("database/" + language + "/europe.json", europe.toString().getBytes(StandardCharsets.UTF_8));
            // Oceania gets two questions, each with three answers; their images flags/au.png and
            // flags/nz.png are added below.
            JSONObject oceania = new JSONObject().put("id", "category-oceania").put("name", "Oceania").put("tag", "oceania")
                    .put("image", "picto_category_oceania").put("timestamp", 1).put("data", new JSONArray()
                            .put(new JSONObject().put("id", "flag-au").put("question", "Which country?").put("image", "flags/au.png")
                                    .put("tag", "oceania").put("answer1", "Australia").put("answer2", "New Zealand").put("answer3", "Fiji"))
                            .put(new JSONObject().put("id", "flag-nz").put("question", "Which country?").put("image", "flags/nz.png")
                                    .put("tag", "oceania").put("answer1", "New Zealand").put("answer2", "Australia").put("answer3", "Samoa")));
            files.put("database/" + language + "/oceania.json", oceania.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject configuration = new JSONObject(new String(files.get("database/quiz_configuration.json"), StandardCharsets.UTF_8));
        // The configuration names category files, so oceania.json is reached only through this
        // entry.
        configuration.getJSONArray("data").put(new JSONObject().put("file", "oceania"));
        files.put("database/quiz_configuration.json", configuration.toString().getBytes(StandardCharsets.UTF_8));
        // The new images reuse the bytes of shipped ones, so they are valid pictures and only
        // their names are new.
        files.put("flags/au.png", files.get("flags/ie.png"));
        files.put("flags/nz.png", files.get("flags/nl.png"));
        files.put("categories/picto_category_oceania", files.get("categories/picto_category_asia_africa"));
        files.put("ui/quiz/quiz_target_oceania.png", files.get("ui/quiz/quiz_target_asia_africa.png"));
        // Giving fr.png the bytes of flags/it.png changes an existing file, which the first test
        // compares with the installed copy.
        files.put("flags/fr.png", files.get("flags/it.png"));
        // The appended entry's value 2 has no quotes, yet the update is still expected to complete
        // with this line in the English strings file.
        files.put("database/en/Localizable.strings", (new String(files.get("database/en/Localizable.strings"), StandardCharsets.UTF_8)
                + "\"Oceania.flagsCount\" = 2;\n").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * The changelog is keyed by language; the tests wait for the English text.
     */
    static JSONObject changelog() throws Exception {
        return new JSONObject().put("en", "Now with Oceania!").put("fr", "Maintenant avec l'Océanie !");
    }

    private Question question(String uid) {
        // The uid is spliced into a where clause, so it must contain no quote.
        return Question.helper().buildObject("uid = '" + uid + "'");
    }

    /** Waits until the app has enqueued its downloads, then lets the download service do them. */
    private int downloadFiles() throws Exception {
        // The one-element array carries the count out of the anonymous Callable, which cannot
        // assign a local int.
        final int[] count = {0};
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Returns the count from the first poll that finished at least one download, so
                // downloads enqueued later are not counted.
                count[0] = completeDownloads();
                return count[0] > 0;
            }
        });
        return count[0];
    }

    private boolean progressDialogShown() {
        // getShownDialogs keeps every dialog shown so far, so a progress dialog that has since
        // closed still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    /** How many alerts have shown the message so far. */
    static int alertsShowing(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getMessage yields a CharSequence; String.valueOf turns it into a String so that
            // equals compares the text, and a null message becomes "null" instead of failing.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void newerContentIsDownloadedAppliedAndAnnounced() throws Exception {
        Map<String, byte[]> newer = newerContent();
        // The content is published before the app starts, so the first update check already finds
        // version 2.
        server.publishContent(2, newer, changelog(), null);
        startApp();
        Question france = question("flag-fr");
        // Progress on flag-fr, whose picture the update replaces, is saved first; the last checks
        // show it survives the update.
        france.setPresentedCount(3);
        france.setRightAnswered(true);
        france.save();

        // The eleven changed files: two Europe, two Oceania, the configuration, the English texts
        // and five images.
        assertEquals(11, downloadFiles());
        waitForText("Now with Oceania!");
        // A progress dialog shows while the update is applied on the menu.
        assertTrue(progressDialogShown());

        assertEquals(2, Training.currentTraining().getVersion());
        // Once version 2 is installed, no pending TrainingUpdate row remains.
        assertTrue(TrainingUpdate.helper().buildObjects().isEmpty());
        assertEquals("en: whose flag is this?", question("flag-de").getQuestion());
        QuestionCategory oceania = QuestionCategory.helper().buildObject("uid = 'category-oceania'");
        assertNotNull(oceania);
        assertEquals(2, Question.helper().buildObjects("QuestionCategory_questionCategory_ID = " + oceania.getId()).size());
        assertFalse(Badge.helper().buildObjects("uid LIKE '%category-oceania'").isEmpty());
        assertArrayEquals(newer.get("flags/fr.png"), ByteStreams.toByteArray(AssetsManager.sharedInstance().inputStreamForFile("flags/fr.png")));
        assertEquals(3, question("flag-fr").getPresentedCount());
        assertTrue(question("flag-fr").isRightAnswered());

        // The next start finds the content up to date.
        controller.pause().stop().destroy();
        startApp();
        idle(1000);
        // No downloads on the second start because version 2 is already current; the count of
        // alerts so far stays at one, so no new alert appears.
        assertEquals(0, completeDownloads());
        assertEquals(1, alertsShowing("Now with Oceania!"));
    }

    @Test
    public void anUpdateOfferedAwayFromTheMenuWaitsForTheReturn() throws Exception {
        server.publishContent(2, newerContent(), changelog(), null);
        startApp();
        click("Statistics");
        // The download finishes while Statistics is open, away from the menu.
        downloadFiles();
        idle(1500);
        // Not applied away from the menu, so no progress dialog has shown.
        assertFalse(progressDialogShown());
        // The player leaves the app and comes back, still away from the menu.
        controller.pause().stop();
        controller.start().resume();
        idle(500);
        assertFalse(progressDialogShown());

        // Back on the menu, the waiting update is applied and its changelog shows.
        activity.onBackPressed();
        waitForText("Now with Oceania!");
        assertEquals(2, Training.currentTraining().getVersion());
        // Later returns to the menu do not apply it again.
        click("OK");
        click("Statistics");
        activity.onBackPressed();
        idle(1500);
        // One alert in total, so the update was applied once.
        assertEquals(1, alertsShowing("Now with Oceania!"));
    }

    /** The player leaves the app and comes back: the app checks for an update again. */
    private void leaveAndComeBack() {
        controller.pause().stop();
        controller.start().resume();
        // The 1500 ms idle leaves time for the update check that the return starts.
        idle(1500);
    }

    @Test
    public void eachFailureIsToldOnce() throws Exception {
        String wrongPlatform = "New content is available. Update the app to get it.";
        String disabled = "The download manager is disabled, so new content cannot be downloaded. Enable it in the system settings.";
        String noSpace = "Not enough space for the new content. Free 7 MB and try again.";
        QuizServer.Content content = server.publishContent(2, newerContent(), changelog(), null);
        // The returned Content is changed in place after publishing; requiring platform version 2
        // makes the app ask for an app update instead of recording the content.
        content.requiredPlatformVersion = 2;
        startApp();
        waitForText(wrongPlatform);
        leaveAndComeBack();
        assertEquals(1, alertsShowing(wrongPlatform));
        assertTrue(TrainingUpdate.helper().buildObjects().isEmpty());

        // Disabling the downloads provider package makes the download manager unavailable to the
        // app.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        leaveAndComeBack();
        waitForText(disabled);
        leaveAndComeBack();
        assertEquals(1, alertsShowing(disabled));
        assertTrue(TrainingUpdate.helper().buildObjects().isEmpty());

        // This host has far more room than an update can ask for, so the shortfall is reported
        // here as UpdateManager reports it, for a pending update.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // With downloads enabled and the requirement back to 1, the next check records a pending
        // update, which the space failure event refers to.
        content.requiredPlatformVersion = 1;
        leaveAndComeBack();
        assertNotNull(Training.currentTraining().getUpdate());
        EventBus.getDefault().post(UpdateEvent.updateDidFailBecauseMissingSpaceEvent(Training.currentTraining(), 7));
        waitForText(noSpace);
        // A second identical failure must show no new alert.
        EventBus.getDefault().post(UpdateEvent.updateDidFailBecauseMissingSpaceEvent(Training.currentTraining(), 7));
        idle(500);
        assertEquals(1, alertsShowing(noSpace));
    }
}
