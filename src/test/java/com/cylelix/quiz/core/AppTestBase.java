package com.cylelix.quiz.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.login.LoginActivity;
import com.cylelix.quiz.core.quiz.QuizFragment;

import com.dd.plist.NSDictionary;
import com.pushwoosh.PushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubserver.QuizServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the app as Android would (QuizCoreApplication, then MainActivity),
 * and drives its screens the way a player does: by the texts they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected QuizServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private Intent loginRequest;
    private Object lastAnswers;

    @Before
    public void startServer() throws Exception {
        server = new QuizServer(0).start();
        server.loadAccounts(new File("stubs/server/accounts.json"));
        // The platform's download service, which the data update checks for.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverURL", server.apiURL())
                .putString("serverContentURL", server.contentURL())
                .commit();
    }

    @After
    public void stopAll() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // EventBus keeps its default instance in a static field, which outlives one test here.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /**
     * The platform's download ids start at 1 (its DOWNLOAD_COMPLETE broadcasts use 0 for "none");
     * Robolectric's DownloadManager starts at 0, so that id is used up here.
     */
    @Before
    public void skipDownloadIdZero() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/"))));
    }

    /**
     * The models keep the current user and training in static fields, which outlive one test here
     * while each test gets a new database.
     */
    @After
    public void forgetCurrentUserAndTraining() throws Exception {
        Field user = User.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(null, null);
        Field training = Training.class.getDeclaredField("currentTraining");
        training.setAccessible(true);
        training.set(null, null);
    }

    /**
     * The data update's managers keep theirs (and the Application of their test) in static fields:
     * the next test's application makes them again, as a new process would.
     */
    @After
    public void forgetUpdateManagers() throws Exception {
        for (Class<?> singleton : Arrays.asList(UpdateManager.class, AssetsManager.class)) {
            Field field = singleton.getDeclaredField("sharedInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The push stand-in keeps its manager (and the Application of its test) in a static field. */
    @After
    public void resetPushManager() throws Exception {
        Field instance = PushManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts MainActivity and waits until the splash screen is gone. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.activity_main_splashscreen_image).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    /** Runs the main looper while background work (server calls, timers) goes on. */
    protected void idle(long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        do {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; screen shows " + texts());
                }
                idle(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void waitForText(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(text) != null;
            }
        });
    }

    /** The root views on screen: the activity's window and the open dialog, topmost last. */
    protected List<View> roots() {
        List<View> roots = new ArrayList<View>();
        Activity current = activity;
        roots.add(current.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    protected List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (View root : roots()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    protected View findText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text: the nearest clickable parent of it, or its row in a list. */
    protected void click(String text) {
        waitForText(text);
        View view = findText(text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle(50);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle(50);
    }

    /**
     * Logs the player in through the app's login screen (LoginActivity and its login chain), as
     * when login is required; call it before startApp().
     */
    protected void loginAs(String login, String password) {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        submitLogin(screen, login, password);
        long end = System.currentTimeMillis() + 10000;
        while (!screen.get().isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("login of " + login + " did not finish");
            }
            idle(20);
        }
        screen.pause().stop().destroy();
    }

    /** Long-presses the list row showing the text. */
    protected void longClick(String text) {
        waitForText(text);
        View view = findText(text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
        idle(50);
    }

    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The platform's download service (the host's part under Robolectric): fetches every request
     * enqueued with DownloadManager and not yet done, writes it to the request's destination, marks
     * it successful and reports it with the DOWNLOAD_COMPLETE broadcast. Returns how many it fetched.
     */
    protected int completeDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = manager.query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        cursor.close();
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            InputStream in = new URL(request.getUri().toString()).openStream();
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            long size = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            request.setTotalSize(size);
            request.setBytesSoFar(size);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return ids.size();
    }

    /**
     * Opens the login screen that MainActivity started for its result, as Android would: MainActivity
     * is stopped behind it. Fails when MainActivity started none.
     */
    protected ActivityController<LoginActivity> openLoginScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !LoginActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("the login screen was not opened; screen shows " + texts());
        }
        if (!activity.isFinishing() && controller.get() == activity) {
            controller.pause().stop();
        }
        loginRequest = started.intent;
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
    }

    /** Types the login and password on the login screen and taps its button. */
    protected void submitLogin(ActivityController<LoginActivity> screen, String login, String password) {
        ((TextView) screen.get().findViewById(R.id.activity_login_login_textview)).setText(login);
        ((TextView) screen.get().findViewById(R.id.activity_login_password_textview)).setText(password);
        screen.get().findViewById(R.id.activity_login_login_button).performClick();
        idle(50);
    }

    /**
     * Waits until the login screen has finished, closes it and hands its result to MainActivity,
     * which comes back to the front.
     */
    protected void leaveLoginScreen(final ActivityController<LoginActivity> screen) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        ShadowActivity login = shadowOf(screen.get());
        screen.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(loginRequest, login.getResultCode(), login.getResultIntent());
        controller.resume();
        idle(200);
    }

    /**
     * Waits for the next question, then taps one of its right (or wrong) answers.
     */
    protected void answerQuestion(final boolean right) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView answers = (ListView) activity.findViewById(R.id.fragment_quiz_answers_listview);
                return answers != null && answers.isShown() && answers.getChildCount() > 0 && answers.getAdapter() != lastAnswers;
            }
        });
        ListView answers = (ListView) activity.findViewById(R.id.fragment_quiz_answers_listview);
        lastAnswers = answers.getAdapter();
        for (int i = 0; i < answers.getAdapter().getCount(); i++) {
            Answer answer = (Answer) answers.getAdapter().getItem(i);
            if (Question.helper().buildObject(answer.getQuestionID()).isCorrectAnswer(answer) == right) {
                answers.performItemClick(answers.getChildAt(i), i, answers.getItemIdAtPosition(i));
                idle(50);
                return;
            }
        }
        throw new AssertionError("no " + (right ? "right" : "wrong") + " answer on screen");
    }

    /**
     * The host's side of a duel, sent to the stand-in as the host's app would upload it: a session
     * naming the opponent, with the host's quiz on Europe (five questions, 30 s) and its steps, each
     * [milliseconds since the start, right or wrong]. Returns the duel id.
     */
    protected String sendDuel(String hostLogin, String opponentLogin, String message, Object[][] steps) throws Exception {
        QuizServer.User host = server.user(hostLogin);
        JSONArray stepsData = new JSONArray();
        for (Object[] step : steps) {
            stepsData.put(new JSONObject().put("timestamp", step[0]).put("rightAnswered", step[1]));
        }
        JSONObject hostData = new JSONObject()
                .put("quizConfiguration", new JSONObject().put("questionCategoryID", "category-europe").put("questionsCount", 5).put("quizDuration", 30))
                .put("questionsIDs", new JSONArray().put("flag-fr").put("flag-de").put("flag-it").put("flag-be").put("flag-nl").put("flag-at").put("flag-ie").put("flag-hu"))
                .put("steps", stepsData);
        JSONObject session = new JSONObject().put("learnerId", host.learner.id).put("opponentId", server.user(opponentLogin).learner.id)
                .put("activityId", "europe").put("data", new JSONObject().put("points", 0).put("type", "duel")
                        .put("duelMessage", message).put("duelData", new JSONObject().put("host", hostData)));
        QuizServer.Reply reply = server.call("POST", "session", new JSONArray().put(session).toString(), host.id, host.learner.id);
        return reply.json().getJSONObject("response").getJSONArray("sessionIds").getString(0);
    }

    /**
     * From the main menu (duel mode: Play, then Solo), plays a quiz on the theme with right answers
     * only, until its first result screen.
     */
    protected void playSoloQuiz(String theme) {
        click("Play");
        if (findText("OK") != null) {
            click("OK");
        }
        click("Solo");
        click(theme);
        while (activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view)
                instanceof QuizFragment) {
            answerQuestion(true);
            idle(1400);
        }
    }

    /** Changes a value of the shipped quiz configuration for this test (the Application reads it anew for each test). */
    protected void setQuizConfiguration(String key, Object value) throws Exception {
        Field configuration = ConfigurationManager.class.getDeclaredField("quizConfiguration");
        configuration.setAccessible(true);
        ((NSDictionary) configuration.get(ConfigurationManager.sharedInstance())).put(key, value);
    }
}
