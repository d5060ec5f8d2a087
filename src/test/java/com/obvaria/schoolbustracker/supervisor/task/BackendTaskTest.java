/*
 * Runs real POST tasks built on BaseBackendPostAsyncTask against the API paths Backend serves, one
 * per answer kind, and records which processStatus handler ran. The Post subclass turns each
 * handler call into an outcome string of handler name, message and success, which run waits on. A
 * successful login also supplies the token that the later calls send. The last two cases reach the
 * handlers that fire without any server answer: one uses an unreachable port and the other a
 * missing network.
 */
package com.obvaria.schoolbustracker.supervisor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obvaria.schoolbustracker.supervisor.AppRun;
import com.obvaria.schoolbustracker.supervisor.Backend;
import com.obvaria.schoolbustracker.supervisor.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * How the POST task base maps each answer of the stand-in onto its handlers (the GET base is driven
 * through the route list and notifications screens).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTaskTest {

    private static final String API = "https://panel.backend.example/index.php/api/api_rest/";

    @Test
    public void postAnswersGoToTheHandlerOfTheirStatus() {
        Backend.reset();
        Post login = post(null, "login", "username", "ana", "password", "ana-pass");
        assertEquals("success", login.outcome);
        assertTrue(login.cookies.contains("ci_session"));
        String token = Utils.getStringFieldFromJson(login.json, "token");

        Post wrong = post(null, "login", "username", "ana", "password", "nope");
        assertEquals("badRequest:Wrong username or password", wrong.outcome);
        // A token the backend does not know is answered as an expired session.
        assertEquals("unauthorized:Your session has expired", post("revoked", "is_alive").outcome);
        assertEquals("forbidden:You can only change your own password",
                post(token, "change_password", "id", "11", "old_password", "x", "new_password", "y").outcome);
        assertEquals("unknown:Unknown path nothing", post(token, "nothing").outcome);
        assertEquals("success:Logged out:true", post(token, "logout").outcome);
        // Port 9 on the same host gives no answer, so the task ends in connectionError rather than
        // in a status handler.
        assertEquals("connectionError", run(new Post("https://panel.backend.example:9/index.php", token), new ArrayList<>()).outcome);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same logout that succeeded above now ends in
        // networkNotAvailable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("networkNotAvailable", post(token, "logout").outcome);
    }

    private static Post post(String token, String path, String... nameValues) {
        // Pairs the varargs as name, value, name, value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return run(new Post(API + path, token), params);
    }

    @SuppressWarnings("unchecked")
    private static Post run(Post task, List<NameValuePair> params) {
        task.execute(params);
        AppRun.waitUntil("the answer", () -> task.outcome != null);
        return task;
    }

    /** Records which handler ran, with the message and success it read. */
    private static class Post extends BaseBackendPostAsyncTask {
        String outcome;
        String json;
        String cookies;

        Post(String url, String token) {
            super(RuntimeEnvironment.getApplication(), url, token, null);
        }

        private void done(String name) {
            // message and success are base-task fields and are null when the answer has none. A
            // successful login has neither, so its outcome is just "success", while logout gives
            // "success:Logged out:true".
            json = jsonResult;
            cookies = String.valueOf(cookiesResult);
            outcome = name + (message == null ? "" : ":" + message) + (success == null ? "" : ":" + success);
        }

        /**
         * Left empty, since no view shows progress here.
         */
        @Override protected void setShowProgress(boolean visible) { }
        @Override protected void processStatusNetworkNotAvailable() { done("networkNotAvailable"); }
        @Override protected void processStatusConnectionError() { done("connectionError"); }
        @Override protected void processStatusUnknownStatus() { done("unknown"); }
        @Override protected void processStatusSuccess() { done("success"); }
        @Override protected void processStatusBadRequest() { done("badRequest"); }
        @Override protected void processStatusUnauthorized() { done("unauthorized"); }
        @Override protected void processStatusForbidden() { done("forbidden"); }
    }
}
