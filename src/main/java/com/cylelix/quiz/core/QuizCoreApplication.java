package com.cylelix.quiz.core;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.SQLObjectHelper;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.Sharer;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TextViewUtils;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Initialises every singleton of the app once per process, and builds the server URIs. The base
 * URLs are read at each call from the default SharedPreferences ("serverURL" and
 * "serverContentURL"), falling back to the string resources server_url and server_content_url.
 */
public class QuizCoreApplication extends Application {
    private static final String APPLICATION_ID = "com.cylelix.quiz.tom.quizflagsduel";
    private static final String SERVER_URL_KEY = "serverURL";
    private static final String SERVER_CONTENT_URL_KEY = "serverContentURL";

    private static Context context;

    //region Application overrides
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        if (AppConfiguration.ENABLE_CRASHLYTICS) {
            Crashlytics.start(context);
        }

        ConfigurationManager.initConfigurationManager(context);

        try {
            QuizDatabaseManager.initDatabase(context);
        } catch (IOException e) {
            // Nothing works without the database.
            throw new RuntimeException("Cannot open the quiz database", e);
        }
        // The models must write through the same handle that the transactions are opened on.
        SQLObjectHelper.setDatabase(QuizDatabaseManager.sharedInstance().getDataBase());

        AssetsManager.initAssetsManager(context);
        LocalizationManager.initLocalizationManager(context);
        LocalizationManager.sharedInstance().loadLocalizablesDataForTraining(Training.currentTraining());

        ServerConnection.initServerConnection(context);
        ImageLoader.initImageLoader(context, false);
        // It registers on the EventBus at each call, so it is called once here and nowhere else.
        UpdateManager.initDataUpdater(context);
        Sharer.initSharer(context);
        GATracker.initGATracker(context);
        SoundManager.initSoundManager(context);

        TypefaceManager.initTypefaceManager(context);
        TypefaceManager.sharedInstance().registerTypeface("FUTURA_STD", "fonts/FuturaStd.ttf");
        TypefaceManager.sharedInstance().registerTypeface("FUTURA_BOLD", "fonts/FuturaBold.ttf");
        TypefaceManager.sharedInstance().registerTypeface("FUTURA_HEAVY", "fonts/FuturaHeavy.ttf");

        HelpManager.initHelpManager(context);
        TextViewUtils.initTextViewUtils(context);

        // Updates that were downloaded but not completed before the process ended.
        UpdateManager.sharedInstance().completeFailedTrainingUpdates();
    }
    //endregion

    //region Server URIs
    public static String applicationID() {
        return APPLICATION_ID;
    }

    /**
     * The API base URL followed by the path, e.g. "user/42/avatar".
     */
    public static URI serverURI(String path) {
        return URI.create(serverBaseURL() + path);
    }

    /**
     * Same as serverURI(path), with "?" and the query. Characters that are not allowed in a query
     * (a login typed by the user may hold spaces) are quoted.
     */
    public static URI serverURI(String path, String query) {
        return withQuery(serverURI(path), query);
    }

    /**
     * The content base URL followed by the action, "?" and the query.
     */
    public static URI serverContentURI(String action, String query) {
        return withQuery(URI.create(serverContentBaseURL() + action), query);
    }

    /**
     * Null when the setting is empty, which switches data updates off.
     */
    public static String serverContentBaseURL() {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_CONTENT_URL_KEY, context.getString(R.string.server_content_url));
        return url.length() == 0 ? null : url;
    }

    private static String serverBaseURL() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_KEY, context.getString(R.string.server_url));
    }

    private static URI withQuery(URI uri, String query) {
        try {
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
    //endregion
}
