/*
 * Lets the supervisor type a message and posts it, with the current user's id, to the backend's
 * send_message endpoint in a background task. While the request runs, the progress bar shows and
 * the send button stops taking taps. The task's status callbacks then turn the outcome into a
 * toast, and only a reply whose success value is "true" closes the screen.
 */
package com.obvaria.schoolbustracker.supervisor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvaria.schoolbustracker.supervisor.BaseAppCompatActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendPostAsyncTask;
import com.obvaria.schoolbustracker.supervisor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Sends a message typed by the supervisor to the school.
 */
public class SupervisorMessageActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private EditText messageEt;
    private TextView sendTv;
    private ProgressBar loadingPb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor_message);

        messageEt = (EditText) findViewById(R.id.messageEt);
        sendTv = (TextView) findViewById(R.id.sendTv);
        sendTv.setOnClickListener(this);
        loadingPb = (ProgressBar) findViewById(R.id.loadingPb);
        // Stays hidden until a send starts; setShowProgress toggles it.
        loadingPb.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == sendTv) {
            // Trimming makes a message of only spaces count as empty, so it is refused instead of
            // sent.
            String message = messageEt.getText().toString().trim();
            if ("".equals(message)) {
                Toast.makeText(this, R.string.msg_campos_no_vacio, Toast.LENGTH_SHORT).show();
            } else {
                List<NameValuePair> params = new ArrayList<>();
                // Needs a stored login, because getIdUserApp is called on whatever
                // Utils.getCurrentLogin returns.
                params.add(new BasicNameValuePair("id", Utils.getCurrentLogin(this).getIdUserApp()));
                params.add(new BasicNameValuePair("message", message));
                new SendMessagePostAsyncTask().execute(params);
            }
        }
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private class SendMessagePostAsyncTask extends BaseBackendPostAsyncTask {

        public SendMessagePostAsyncTask() {
            // Token and cookie are read when the task is built, so a send uses the session that is
            // current at the moment of the tap.
            super(SupervisorMessageActivity.this,
                    "https://panel.backend.example/index.php/api/api_rest/send_message",
                    Utils.getCurrentToken(SupervisorMessageActivity.this),
                    Utils.getCurrentCookie(SupervisorMessageActivity.this));
            this.tag = "SendMessagePostAsyncTask";
        }

        @Override
        protected void setShowProgress(boolean show) {
            loadingPb.setVisibility(show ? View.VISIBLE : View.GONE);
            // Blocking taps while the request is in flight keeps a second tap from posting the
            // same message twice.
            sendTv.setClickable(!show);
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            showMessage(getString(R.string.msg_conexion_internet_requerida));
        }

        @Override
        protected void processStatusConnectionError() {
            showMessage(getString(R.string.msg_error_conexion));
        }

        @Override
        protected void processStatusUnknownStatus() {
            showMessage(getString(R.string.msg_error));
        }

        @Override
        protected void processStatusSuccess() {
            // Comparing against the literal sends a null success value down the failure path
            // instead of throwing.
            if ("true".equals(success)) {
                showMessage(getString(R.string.msg_mensaje_enviado));
                finish();
            } else {
                showMessage(getString(R.string.msg_error));
            }
        }

        @Override
        protected void processStatusBadRequest() {
            // For each of the three refused statuses, shows the message text that the base task
            // holds for this reply.
            showMessage(message);
        }

        @Override
        protected void processStatusUnauthorized() {
            showMessage(message);
        }

        @Override
        protected void processStatusForbidden() {
            showMessage(message);
        }
    }
}
