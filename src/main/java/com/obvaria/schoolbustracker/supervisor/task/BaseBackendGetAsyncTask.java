/*
 * Sends one GET request off the main thread and turns its outcome into a status that a subclass
 * handles on the main thread. onPreExecute shows progress. doInBackground checks connectivity,
 * sends the token header and session cookie, and keeps the raw body, the resulting cookies and the
 * "message" and "success" fields in protected fields. It then maps the HTTP code to a status.
 * onPostExecute hides progress and calls the matching processStatus hook, which can read those
 * fields because doInBackground has already set them.
 */
package com.obvaria.schoolbustracker.supervisor.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obvaria.schoolbustracker.supervisor.util.Consts;
import com.obvaria.schoolbustracker.supervisor.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class BaseBackendGetAsyncTask extends AsyncTask<List<NameValuePair>, Void, Consts.BackendResponseStatus> {

    /**
     * The field is not final, so a subclass can replace this log tag for its own error and status
     * lines.
     */
    protected String tag = "BaseBackendGetAsyncTask";

    protected final Context context;
    protected final String url;
    protected final String token;
    protected final Cookie sessionCookie;
    /**
     * message and success are set only when a response arrived. Otherwise they stay null, and the
     * status logs print "null".
     */
    protected String message;
    protected String success;
    /**
     * Everything in the client's cookie store after the request, which can include the session
     * cookie added beforehand as well as cookies the server set.
     */
    protected List<Cookie> cookiesResult;
    protected String jsonResult;
    /**
     * The first list passed to execute(). It stays null when execute() gets no arguments.
     */
    protected List<NameValuePair> params;

    public BaseBackendGetAsyncTask(Context context, String url, String token, Cookie sessionCookie) {
        this.context = context;
        this.url = url;
        this.token = token;
        this.sessionCookie = sessionCookie;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground. onPostExecute hides the progress again.
        setShowProgress(true);
    }

    @Override
    protected Consts.BackendResponseStatus doInBackground(List<NameValuePair>... lists) {
        // The varargs array is empty when execute() is called without arguments. Only the first
        // list is kept.
        if (lists != null && lists.length > 0) {
            this.params = lists[0];
        }
        // The connectivity check comes first, so when offline no client is built and no request is
        // sent.
        if (!Utils.networkAvailable(context)) {
            return Consts.BackendResponseStatus.NETWORK_NOT_AVAILABLE;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGET = new HttpGet(url);
        // The session cookie goes into the client's store so it is sent with this request
        // alongside the token header.
        httpClient.getCookieStore().addCookie(sessionCookie);
        HttpResponse response = null;
        try {
            httpGET.setHeader("token", token);
            response = httpClient.execute(httpGET);
            cookiesResult = httpClient.getCookieStore().getCookies();
            // The body is read fully into a string once, so it can be both logged and searched for
            // fields.
            jsonResult = EntityUtils.toString(response.getEntity());

            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .serializeNulls()
                    .create();

            JsonParser jp = new JsonParser();

            // The inner catch keeps a body that is not JSON from reaching the outer handlers. The
            // body is only logged, and the response still decides the status.
            try {
                JsonElement je = jp.parse(jsonResult);
                String prettyJsonString = gson.toJson(je);
                Log.w("JSON PRETTY " + getClass().getSimpleName(), prettyJsonString);
            } catch (Exception e) {
                Log.w("JSON ERROR " + getClass().getSimpleName(), jsonResult, e);
            }

        } catch (UnsupportedEncodingException e) {
            // Each failure is logged and swallowed. If it happened before execute returned,
            // response stays null and the status stays CONNECTION_ERROR. If it happened while
            // reading the body, the status code is still mapped and jsonResult may be null.
            Log.e(tag, "UnsupportedEncodingException", e);
        } catch (ClientProtocolException e) {
            Log.e(tag, "ClientProtocolException", e);
        } catch (ParseException e) {
            Log.e(tag, "ParseException", e);
        } catch (IOException e) {
            Log.e(tag, "IOException", e);
        }

        // CONNECTION_ERROR is the default and holds whenever no response was received.
        Consts.BackendResponseStatus bResponseStatus = Consts.BackendResponseStatus.CONNECTION_ERROR;
        if (null != response) {
            message = Utils.getStringFieldFromJson(jsonResult, "message");
            success = Utils.getStringFieldFromJson(jsonResult, "success");
            StatusLine statusLine = response.getStatusLine();
            // Only 200, 400, 401 and 403 get their own status. For example, 404 or 500 becomes
            // UNKNOWN_STATUS.
            bResponseStatus =
                    statusLine.getStatusCode() == HttpStatus.SC_OK ? Consts.BackendResponseStatus.SUCCESS_200 :
                            statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST ? Consts.BackendResponseStatus.BAD_REQUEST_400 :
                                    statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED ? Consts.BackendResponseStatus.UNAUTHORIZED_401 :
                                            statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN ? Consts.BackendResponseStatus.FORBIDDEN_403 :
                                                    Consts.BackendResponseStatus.UNKNOWN_STATUS;
        }

        // Releases the client's connections. This runs after every caught failure as well, while
        // the offline return never builds a client.
        httpClient.getConnectionManager().shutdown();

        return bResponseStatus;
    }

    @Override
    protected void onPostExecute(Consts.BackendResponseStatus status) {
        super.onPostExecute(status);
        setShowProgress(false);
        // Every status doInBackground can return matches one branch, so exactly one hook runs
        // after progress is hidden.
        if (Consts.BackendResponseStatus.NETWORK_NOT_AVAILABLE.equals(status)) {
            Log.d(tag, "processStatusNetworkNotAvailable: " + message + " -> success:" + success);
            processStatusNetworkNotAvailable();
        } else if (Consts.BackendResponseStatus.CONNECTION_ERROR.equals(status)) {
            Log.d(tag, "processStatusConnectionError: " + message + " -> success:" + success);
            processStatusConnectionError();
        } else if (Consts.BackendResponseStatus.UNKNOWN_STATUS.equals(status)) {
            Log.d(tag, "processStatusUnknownStatus: " + message + " -> success:" + success);
            processStatusUnknownStatus();
        } else if (Consts.BackendResponseStatus.SUCCESS_200.equals(status)) {
            Log.d(tag, "processStatusSuccess: " + message + " -> success:" + success);
            processStatusSuccess();
        } else if (Consts.BackendResponseStatus.BAD_REQUEST_400.equals(status)) {
            Log.d(tag, "processStatusBadRequest: " + message + " -> success:" + success);
            processStatusBadRequest();
        } else if (Consts.BackendResponseStatus.UNAUTHORIZED_401.equals(status)) {
            Log.d(tag, "processStatusUnauthorized: " + message + " -> success:" + success);
            processStatusUnauthorized();
        } else if (Consts.BackendResponseStatus.FORBIDDEN_403.equals(status)) {
            Log.d(tag, "processStatusForbidden: " + message + " -> success:" + success);
            processStatusForbidden();
        }
    }

    /**
     * Called on the main thread with true before the request and false once it finishes.
     */
    protected abstract void setShowProgress(boolean visible);

    protected abstract void processStatusNetworkNotAvailable();

    protected abstract void processStatusConnectionError();

    protected abstract void processStatusUnknownStatus();

    protected abstract void processStatusSuccess();

    protected abstract void processStatusBadRequest();

    protected abstract void processStatusUnauthorized();

    protected abstract void processStatusForbidden();

}
