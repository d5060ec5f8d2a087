/*
 * Sends one POST request off the main thread, with the list given to execute() form-encoded as the
 * body, and turns the outcome into a status for a subclass to handle. onPreExecute shows progress.
 * doInBackground checks connectivity, attaches the token header, the session cookie and the form
 * body, and stores the raw reply, cookies and the "message" and "success" fields. It then maps the
 * HTTP code to a status. onPostExecute hides progress and calls the matching processStatus hook,
 * where those stored fields can be read.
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
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class BaseBackendPostAsyncTask extends AsyncTask<List<NameValuePair>, Void, Consts.BackendResponseStatus> {

    /**
     * The field is not final, so a subclass may replace this log tag.
     */
    protected String tag = "BaseBackedPostAsyncTask";

    protected final Context context;
    protected final String url;
    protected final String token;
    protected final Cookie sessionCookie;
    /**
     * Filled only when a response arrived. They stay null after offline or connection failures,
     * and the status logs then print "null".
     */
    protected String message;
    protected String success;
    /**
     * The client's cookie store after the request. It can hold the sent session cookie plus any
     * cookies the server set.
     */
    protected List<Cookie> cookiesResult;
    protected String jsonResult;
    /**
     * The first list passed to execute(), kept for subclasses. It is the same list that becomes
     * the form body.
     */
    protected List<NameValuePair> params;

    public BaseBackendPostAsyncTask(Context context, String url, String token, Cookie sessionCookie) {
        this.context = context;
        this.url = url;
        this.token = token;
        this.sessionCookie = sessionCookie;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Progress appears on the main thread before the background work starts.
        setShowProgress(true);
    }

    @Override
    protected Consts.BackendResponseStatus doInBackground(List<NameValuePair>... lists) {
        // Only the first list is used. An empty varargs array leaves params null.
        if (lists != null && lists.length > 0) {
            this.params = lists[0];
        }
        // When offline the method returns before building a client, so no request is made.
        if (!Utils.networkAvailable(context)) {
            return Consts.BackendResponseStatus.NETWORK_NOT_AVAILABLE;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPOST = new HttpPost(url);
        // Adds the session cookie to the store so it travels with the request.
        httpClient.getCookieStore().addCookie(sessionCookie);
        HttpResponse response = null;
        try {
            httpPOST.setHeader("token", token);
            // The pairs are URL-encoded as UTF-8 form data. For example, [("a","1"),("b","x y")]
            // becomes the body "a=1&b=x+y". Without a list the POST goes out with no body.
            if (lists != null && lists.length > 0) {
                httpPOST.setEntity(new UrlEncodedFormEntity(lists[0], "UTF-8"));
            }
            response = httpClient.execute(httpPOST);
            cookiesResult = httpClient.getCookieStore().getCookies();
            // The whole reply is read into a string once for logging and field lookup.
            jsonResult = EntityUtils.toString(response.getEntity());

            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .serializeNulls()
                    .create();

            JsonParser jp = new JsonParser();

            // Body text that is not JSON is only logged here. The response stays set, so the
            // status code still decides the outcome.
            try {
                JsonElement je = jp.parse(jsonResult);
                String prettyJsonString = gson.toJson(je);
                Log.w("JSON PRETTY " + getClass().getSimpleName(), prettyJsonString);
            } catch (Exception e) {
                Log.w("JSON ERROR " + getClass().getSimpleName(), jsonResult, e);
            }

        } catch (UnsupportedEncodingException e) {
            // Failures are logged and swallowed. If execute never returned, response is null and
            // the default CONNECTION_ERROR stands. If reading the body failed, the code is still
            // mapped with jsonResult possibly null.
            Log.e(tag, "UnsupportedEncodingException", e);
        } catch (ClientProtocolException e) {
            Log.e(tag, "ClientProtocolException", e);
        } catch (ParseException e) {
            Log.e(tag, "ParseException", e);
        } catch (IOException e) {
            Log.e(tag, "IOException", e);
        }

        // CONNECTION_ERROR applies whenever no response object exists.
        Consts.BackendResponseStatus bResponseStatus = Consts.BackendResponseStatus.CONNECTION_ERROR;
        if (null != response) {
            message = Utils.getStringFieldFromJson(jsonResult, "message");
            success = Utils.getStringFieldFromJson(jsonResult, "success");
            StatusLine statusLine = response.getStatusLine();
            // 200, 400, 401 and 403 each get their own status. Any other code, such as 302 or 500,
            // becomes UNKNOWN_STATUS.
            bResponseStatus =
                    statusLine.getStatusCode() == HttpStatus.SC_OK ? Consts.BackendResponseStatus.SUCCESS_200 :
                            statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST ? Consts.BackendResponseStatus.BAD_REQUEST_400 :
                                    statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED ? Consts.BackendResponseStatus.UNAUTHORIZED_401 :
                                            statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN ? Consts.BackendResponseStatus.FORBIDDEN_403 :
                                                    Consts.BackendResponseStatus.UNKNOWN_STATUS;
        }

        // Releases the connections after both success and caught failures. The early offline
        // return never opened any.
        httpClient.getConnectionManager().shutdown();

        return bResponseStatus;
    }

    @Override
    protected void onPostExecute(Consts.BackendResponseStatus status) {
        super.onPostExecute(status);
        setShowProgress(false);
        // Each status doInBackground can produce has one branch, so exactly one hook runs, after
        // progress is hidden.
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
     * Called on the main thread with true before the request and false after it completes.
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
