/*
 * Runs HTTP requests off the main thread and hands their results back on the main thread. A single
 * shared instance is created by initServerConnection from an Android Context, and it reads the app
 * version name and code once at that point. addServerRequest executes a ServerRequest on a thread
 * pool, reads the (possibly gzipped) body into a string, and posts either the request's success
 * callback with the parsed JSON or its error callback to the main looper. The static helpers build
 * ServerRequest objects stamped with the version headers; request() reads sharedInstance, so
 * initServerConnection must run before any request is built.
 */
package com.cylelix.quiz.core.data.serverConnection;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.apache.OkApacheClient;

import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ServerConnection {

    //#region Shared access
    private static ServerConnection sharedInstance = null;

    /**
     * Each call builds a new instance, with its own thread pool, and replaces the previous one.
     */
    public static final  void initServerConnection(Context context) {
        sharedInstance = new ServerConnection(context);
    }

    /**
     * Returns null until initServerConnection has been called.
     */
    public static ServerConnection sharedInstance() {
        return sharedInstance;
    }
    //#endregion

    //#region Executors
    private ExecutorService executorService;

    /**
     * Posts each runnable to the main looper's queue, so the request callbacks run on the UI
     * thread in the order they were posted.
     */
    private class MainThreadExecutor implements Executor
    {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }

    private Executor mainThreadExecutorService;
    //#endregion

    //#region server configuration
    private Context context = null;


    private String applicationVersion;
    private int applicationVersionCode;

    public static final String SERVER_RESPONSE_KEY = "response";
    public static final String SERVER_APPLICATION_ID_KEY = "appId";

    public static final String SERVER_META_KEY = "meta";
    public static final String SERVER_META_STATUS_KEY = "status";
    public static final String SERVER_META_ERRNO_KEY = "errno";
    public static final String SERVER_META_MSG_KEY = "msg";

    public static final String SERVER_DATA_KEY = "data";
    //#endregion


    private ServerConnection(Context c) {
        context = c;

        // Threads are created on demand and reused, with no fixed limit, so requests run in
        // parallel and may finish in any order.
        executorService = Executors.newCachedThreadPool();
        mainThreadExecutorService = new MainThreadExecutor();


        // These defaults stay in place if the package lookup throws, because the exception is
        // swallowed below.
        applicationVersion = "UNKNOWWN";
        applicationVersionCode = 0;
        try {
            applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
            applicationVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;

        } catch (Exception e)
        {

        }
    }

    public void addServerRequest(final ServerRequest request) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh client is created for every request.
                OkApacheClient hc = new OkApacheClient();
                try {
                    final HttpResponse response = hc.execute(request.getRequest());
                    // Read the server response and attempt to parse it as JSON
                    InputStreamReader reader = new InputStreamReader(AndroidHttpClient.getUngzippedContent(response.getEntity()));
                    // The body is read in 4096-char chunks until read returns -1.
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[4096];
                    int read = 0;
                    while ((read = reader.read(buf)) != -1) {
                        sb.append(buf, 0, read);
                    }
                    reader.close();

                    final String responseString = sb.toString();
                    // Integer division gives the status class: 204 becomes 2 and takes the success
                    // branch, while 404 becomes 4 and goes to the error branch.
                    final int status = response.getStatusLine().getStatusCode()/100;
                    if ((status == 1 || status == 2 || status == 3) && response.getEntity() != null) {
                        // A body that is not a JSON object throws here and is reported by the
                        // catch below, with a null response.
                        final JSONObject jsonObject = new JSONObject(responseString);

                        mainThreadExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                request.executeSuccessAction(response, jsonObject);
                            }
                        });
                    } else {
                        // HTTP-level failures pass the response and no exception, so the error
                        // action can inspect the status.
                        mainThreadExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                request.executeErrorAction(response, null);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any failure in sending, reading or parsing reaches the error action with a
                    // null response and the exception; like every callback here, it runs on the
                    // main thread.
                    mainThreadExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            request.executeErrorAction(null, e);
                        }
                    });
                }

            }
        });
    }

    //#region common requests helpers

    public static ServerRequest requestGET(URI uri) {
        return request(uri, ServerRequest.HTTPMethod.GET);
    }

    public static ServerRequest requestPOST(URI uri) {
        // An empty UTF-8 body is set so the POST always carries an entity; the encoding exception
        // is ignored because UTF-8 is always available.
        ServerRequest request = request(uri, ServerRequest.HTTPMethod.POST);
        try {
            request.setUTF8StringBody("");
        }catch (Exception e) {

        }

        return request ;
    }

    public static ServerRequest requestPUT(URI uri) {
        // Same as requestPOST: PUT gets an empty body entity unless the caller replaces it.
        ServerRequest request = request(uri, ServerRequest.HTTPMethod.PUT);
        try {
            request.setUTF8StringBody("");
        }catch (Exception e) {

        }

        return request ;
    }

    public static ServerRequest requestDELETE(URI uri) {
        // DELETE, like GET, gets no body.
        return request(uri, ServerRequest.HTTPMethod.DELETE);
    }
    //#endregion

    public static ServerRequest request(URI uri, ServerRequest.HTTPMethod method) {
        // These use the same header names as ServerRequest.APPLICATION_VERSION and BUILD_VERSION;
        // reading sharedInstance throws NullPointerException if initServerConnection has not run.
        ServerRequest request = new ServerRequest(uri, method);
        request.getRequest().setHeader("X-TOM-APPLICATION-VERSION", sharedInstance.applicationVersion);
        request.getRequest().setHeader("X-TOM-APPLICATION-BUILD-VERSION",Integer.toString(sharedInstance.applicationVersionCode));
        return request;
    }
}
