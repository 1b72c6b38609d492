/*
 * Wraps one Apache HTTP request together with its method, URI and three optional callbacks. The
 * package-private constructor, reached through ServerConnection.request, builds the concrete
 * request through the HTTPMethod enum and then sets device, app, user, language and hashed-key
 * headers. ServerConnection later calls exactly one of executeSuccessAction or executeErrorAction
 * on the main thread. Each of these clears the callbacks as it goes, so any callback runs at most
 * once per request. A body can be attached only to POST and PUT requests.
 */
package com.cylelix.quiz.core.data.serverConnection;

import android.os.Build;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerRequest {
    /**
     * Header names sent with each request; the build and application version headers are filled in
     * by ServerConnection.request.
     */
    public static final String BUILD_VERSION = "X-TOM-APPLICATION-BUILD-VERSION";
    public static final String APPLICATION_VERSION = "X-TOM-APPLICATION-VERSION";
    public static final String APPLICATION_PLATFORM_VERSION = "X-TOM-APPLICATION-PLATFORM-VERSION";
    public static final String PLATFORM = "X-TOM-PLATFORM";
    public static final String APPLICATION_ID = "X-TOM-APP";
    public static final String OS_VERSION = "X-TOM-OS-VERSION";
    public static final String DEVICE = "X-TOM-DEVICE";
    public static final String USER_ID = "X-TOM-USER-ID";
    public static final String LEARNER_ID = "X-TOM-LEARNER-ID";
    public static final String APPLICATION_LANGUAGE = "X-TOM-APPLICATION-LANGUAGE";
    public static final String DEVICE_LANGUAGE = "X-TOM-DEVICE-LANGUAGE";
    public static final String HASH_METHOD = "X-TOM-HASH-METHOD";
    public static final String API_KEY_HASH = "X-TOM-API-HASH";
    public static final String RTS = "X-TOM-RTS";

    /**
     * Never sent directly; configureAPIKey uses it only as input to the hash.
     */
    private static final String SERVER_API_KEY = "YOUR_API_KEY";

    /**
     * Each constant overrides requestForURI to create the matching Apache request class, which the
     * constructor uses in place of a switch.
     */
    public enum HTTPMethod {
        GET("GET") {
            @Override
            public HttpRequestBase requestForURI(URI uri) {
                return new HttpGet(uri);
            }
        },
        PUT("PUT") {
            @Override
            public HttpRequestBase requestForURI(URI uri) {
                return new HttpPut(uri);
            }
        },
        POST("POST") {
            @Override
            public HttpRequestBase requestForURI(URI uri) {
                return new HttpPost(uri);
            }
        },
        DELETE("DELETE") {
            @Override
            public HttpRequestBase requestForURI(URI uri) {
                return new HttpDelete(uri);
            }
        };

        private String method;
        HTTPMethod(String method){
            this.method = method;
        }

        public String getMethod() {
            return method;
        }

        public abstract HttpRequestBase requestForURI(URI uri);
    }

    private HTTPMethod method;
    private URI uri;
    private HttpRequestBase request;

    private ServerRequestSuccessAction successAction;
    private ServerRequestErrorAction errorAction;
    private ServerRequestFinallyAction finallyAction;

    /**
     * The request object must exist before configureHeaders runs, since every header is set on it.
     */
    ServerRequest(URI uri, HTTPMethod method) {
        this.uri = uri;
        this.method = method;
        request = method.requestForURI(uri);



        configureHeaders();
    }
    //#region Request configuration

    private void configureHeaders() {
        // Device and OS values come from android.os.Build and are read fresh for each request.
        request.setHeader(ServerRequest.PLATFORM, Build.PRODUCT);
        request.setHeader(ServerRequest.DEVICE, Build.MODEL);
        request.setHeader(ServerRequest.OS_VERSION, Build.VERSION.RELEASE);
        request.setHeader(ServerRequest.APPLICATION_ID, QuizCoreApplication.applicationID());
        request.setHeader(ServerRequest.APPLICATION_PLATFORM_VERSION, "1");
        // User.currentUser() and its learner must be non-null here; a null uid only leaves out the
        // matching header.
        if (User.currentUser().getUid()!=null)
            request.setHeader(ServerRequest.USER_ID, User.currentUser().getUid());
        if (User.currentUser().getLearner().getUid()!=null)
            request.setHeader(ServerRequest.LEARNER_ID, User.currentUser().getLearner().getUid());
        request.setHeader(ServerRequest.DEVICE_LANGUAGE, Locale.getDefault().toString());
        // The app language is whatever the localization table holds for the key "globals.lang".
        request.setHeader(ServerRequest.APPLICATION_LANGUAGE, LocalizationManager.sharedInstance().localizedString("globals.lang"));


        // Gzipped replies are unpacked in ServerConnection through
        // AndroidHttpClient.getUngzippedContent.
        request.setHeader("Accept-Encoding", "gzip");



        configureAPIKey();

        // GET uses setHeader, which replaces any header with the same name, while the other
        // methods use addHeader, which appends one.
        if (method == HTTPMethod.GET)
            request.setHeader("content-type", "application/json");
        else
            request.addHeader("Content-Type", "application/json");
    }

    private void configureAPIKey() {
        String apiKey = null;

        if (SERVER_API_KEY != null) {
            apiKey = SERVER_API_KEY;

            // Converts milliseconds to whole seconds by truncation; for example, 12,345,678 ms
            // becomes 12345.678 and then "12345".
            String ts = "" + (long)((new Date().getTime()) / 1000.0);
            request.setHeader(RTS, ts);

            // The hash input is the key, then the timestamp, then a fixed suffix, so the hash
            // changes every second and is sent next to the RTS timestamp it was built from.
            String key = apiKey + ts + "com.cylelix.quiz.tom.quizflagsduel";

            String hash = Utils.sha256(key) ;

            request.setHeader(API_KEY_HASH, hash);
        }

    }
    //#endregion

    public void executeErrorAction(HttpResponse response, Exception e) {
        // The success action is cleared first so it cannot fire later; the finally action runs
        // after the error action, and everything ends up null, so a repeated call does nothing.
        successAction = null;
        if (errorAction != null)
            errorAction.execute(this, response, e);
        errorAction = null;

        if (finallyAction != null)
            finallyAction.execute(this);
        finallyAction = null;
    }

    public void executeSuccessAction(HttpResponse response, JSONObject jsonObject) {
        // Mirrors executeErrorAction: the error action is dropped, success runs, then finally, and
        // every callback is cleared once it has run.
        errorAction = null;
        if (successAction != null)
            successAction.execute(this, jsonObject, response);
        successAction = null;

        if (finallyAction != null)
            finallyAction.execute(this);
        finallyAction = null;
    }

    //#region Body management
    public void setUTF8StringBody(String body)  throws UnsupportedEncodingException {
        // The entity is replaced on each call; for GET and DELETE the body is silently ignored.
        if (method == HTTPMethod.POST)
            ((HttpPost) request).setEntity(new StringEntity(body, "UTF-8"));
        else if (method == HTTPMethod.PUT)
            ((HttpPut) request).setEntity(new StringEntity(body, "UTF-8"));
    }
    //#endregion

    //#region getter/setter

    public HttpRequestBase getRequest() {
        return request;
    }

    public ServerRequestFinallyAction getFinallyAction() {
        return finallyAction;
    }

    public void setFinallyAction(ServerRequestFinallyAction finallyAction) {
        this.finallyAction = finallyAction;
    }

    public ServerRequestErrorAction getErrorAction() {
        return errorAction;
    }

    public void setErrorAction(ServerRequestErrorAction errorAction) {
        this.errorAction = errorAction;
    }

    public ServerRequestSuccessAction getSuccessAction() {
        return successAction;
    }

    public void setSuccessAction(ServerRequestSuccessAction successAction) {
        this.successAction = successAction;
    }
    //#endregion

    @Override
    public String toString() {
        // Produces the class name, then the method and URI, then, for PUT and POST with an entity,
        // the body between star lines; if the body cannot be read, the entity's own toString is
        // used instead.
        String description = new String() ;
        description += getClass().getSimpleName() + "\n";
        description += "\t" + method.getMethod() + " " + uri + "\n";

        if (method == HTTPMethod.PUT || method == HTTPMethod.POST) {
            HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
            if (entity != null) {
                description += "*****************************\n";
                try {
                    description += EntityUtils.toString(entity);
                } catch (Exception e) {
                    description += entity.toString();
                }
                description += "\n*****************************\n";
            }
        }

        return description;
    }
}
