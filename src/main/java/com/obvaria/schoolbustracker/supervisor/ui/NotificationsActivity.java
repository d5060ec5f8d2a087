/*
 * Shows the notifications of one school, fetched from the backend, as a scrolling list. onCreate
 * binds the views, reads the school id from the launching intent and starts a
 * NotificationsByIdSchoolGetAsyncTask. The task's status hooks either store the parsed list and
 * pass it to processCurrentNotificationList, or put an error text in the infoTv banner and set
 * retryGetNotificationsTask or invalidateLogin. A tap on the banner hides it and then, according
 * to those flags, either clears the login and opens LoginActivity or starts a fresh task.
 * NotificationsAdapter turns each Notification into a row.
 */
package com.obvaria.schoolbustracker.supervisor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.BaseAppCompatActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.model.Notification;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendGetAsyncTask;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;
import com.obvaria.schoolbustracker.supervisor.util.Utils;

import java.util.List;

public class NotificationsActivity extends BaseAppCompatActivity
        implements View.OnClickListener {

    private ImageView menuIv;
    private TextView headerTitleTv;
    private ImageView closeIv;
    private ProgressBar loadingPb;
    private TextView infoTv;
    private ListView notificationsLv;

    /**
     * Read once in onCreate; each task built later uses it to form its request URL.
     */
    private String currentIdSchool;
    /**
     * Null until a request succeeds; a successful request replaces it with whatever the JSON parse
     * returned, which can itself be null.
     */
    private List<Notification> currentNotificationList;
    /**
     * Set by the hooks for no network, connection error and unknown status; read in onClick to
     * decide whether a banner tap should repeat the request.
     */
    protected boolean retryGetNotificationsTask;
    /**
     * Set only for an unauthorized reply; in onClick it takes precedence over the retry flag and
     * sends the user to the login screen.
     */
    protected boolean invalidateLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        menuIv = (ImageView) findViewById(R.id.menuIv);
        menuIv.setOnClickListener(this);
        headerTitleTv = (TextView) findViewById(R.id.headerTitleTv);
        FontUtils.setTypeFace(NotificationsActivity.this, headerTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        closeIv = (ImageView) findViewById(R.id.closeIv);
        closeIv.setOnClickListener(this);
        infoTv = (TextView) findViewById(R.id.infoTv);
        infoTv.setOnClickListener(this);
        FontUtils.setTypeFace(NotificationsActivity.this, infoTv, FontUtils.Font.LATO_BOLD, false, false);
        // Starting hidden means the first setInfoVisible call finds the banner GONE and plays the
        // slide-in animation.
        infoTv.setVisibility(View.GONE);
        loadingPb = (ProgressBar) findViewById(R.id.loadingPb);
        loadingPb.setVisibility(View.GONE);

        notificationsLv = (ListView) findViewById(R.id.notificationsLv);

        currentIdSchool = getIntent().getExtras()
                .getString("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_id_school");
        // Without a school id the screen closes before any request.
        if (currentIdSchool == null) {
            finish();
            return;
        }
        Log.d("NotificationsActivity", "currentIdSchool: " + currentIdSchool);


        // A new task object is created for each request because an AsyncTask instance may be
        // executed only once.
        NotificationsByIdSchoolGetAsyncTask notificationsByIdSchoolGet = new NotificationsByIdSchoolGetAsyncTask();
        notificationsByIdSchoolGet.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == menuIv) {

        } else if (v == closeIv) {
            onBackPressed();
        } else if (v == infoTv) {
            // The banner is visible when tapped, so it slides out before the chosen action runs.
            setInfoVisibilityGone();

            // If neither flag is set (bad request, forbidden, empty list or unparsable data), the
            // tap only dismisses the banner.
            if (invalidateLogin) {
                Utils.invalideLogin(NotificationsActivity.this);
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                finish();
            } else if (retryGetNotificationsTask) {
                NotificationsByIdSchoolGetAsyncTask notificationsByIdSchoolGet = new NotificationsByIdSchoolGetAsyncTask();
                notificationsByIdSchoolGet.execute();
            }
        }
    }

    private class NotificationsByIdSchoolGetAsyncTask extends  BaseBackendGetAsyncTask{
        public NotificationsByIdSchoolGetAsyncTask() {
            // URL, token and cookie are read when the task is built, so a retry picks up their
            // current values.
            super(NotificationsActivity.this, Utils.getBackendNotificationsGetUrl(currentIdSchool),
                    Utils.getCurrentToken(NotificationsActivity.this),
                    Utils.getCurrentCookie(NotificationsActivity.this));
            tag = "NotificationsByIdSchoolGetAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing both flags before each request means they describe only the outcome of the
            // latest request.
            retryGetNotificationsTask = false;
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
            if (showProgress) {
                loadingPb.setVisibility(View.VISIBLE);
            } else {
                loadingPb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            // Builds two lines, e.g. "<connection required>.\n<tap to retry>", and shows them in
            // red.
            String infoString = getString(R.string.msg_conexion_internet_requerida);
            infoString += ".\n";
            infoString += getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(infoString, R.color.info_fondo_error_rojo);
            retryGetNotificationsTask = true;
        }

        @Override
        protected void processStatusConnectionError() {
            String infoString = getString(R.string.msg_error_conexion);
            infoString += ".\n";
            infoString += getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(infoString, R.color.info_fondo_error_rojo);
            retryGetNotificationsTask = true;
        }

        @Override
        protected void processStatusSuccess() {
            // jsonResult holds the response body; a null list here is reported later as a
            // data-processing error.
            List<Notification> notificationList =
                    Utils.getNotificationsFromJson(jsonResult);
            currentNotificationList = notificationList;
            processCurrentNotificationList();
        }

        @Override
        protected void processStatusBadRequest() {
            // The server's message is shown as is and no flag is set, so tapping the banner only
            // hides it.
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            // The retry hint is appended, but the flag set is invalidateLogin, so the tap leads to
            // the login screen.
            String infoString = message;
            infoString += ".\n";
            infoString += getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(infoString, R.color.info_fondo_error_rojo);
            invalidateLogin = true;
        }

        @Override
        protected void processStatusForbidden() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnknownStatus() {
            // The message is appended only if it is non-null and non-empty; e.g. message "Timeout"
            // gives "<error>.\nTimeout".
            String infoString = getString(R.string.msg_error);
            if (message != null && !"".equals(message)) {
                infoString += ".\n";
                infoString += message;
            }
            setInfoVisible(infoString, R.color.info_fondo_error_rojo);
            retryGetNotificationsTask = true;
        }
    }

    /**
     * Three outcomes: null list gives a red processing error, empty list a blue info banner,
     * otherwise a new adapter over the list.
     */
    public void processCurrentNotificationList() {
        if (currentNotificationList != null) {
            if (currentNotificationList.isEmpty()) {
                setInfoVisible(getString(R.string.notif_list_no_hay_notificaciones_para_mostrar), R.color.info_fondo_info_azul);
            } else {
                NotificationsAdapter notificationsAdapter = new NotificationsAdapter(NotificationsActivity.this, currentNotificationList);
                notificationsLv.setAdapter(notificationsAdapter);

                Log.d("NotificationsActivity", "NotificationList: " + currentNotificationList.size());
            }
        } else {
            setInfoVisible(getString(R.string.msg_error_procesar_datos), R.color.info_fondo_error_rojo);
        }
    }

    private void setInfoVisibilityGone() {
        // Animates only when the banner is currently visible, so hiding an already hidden banner
        // plays no slide-out.
        setInfoVisibilityGone(infoTv.getVisibility() == View.VISIBLE);
    }

    private void setInfoVisibilityGone(boolean showAnimation) {
        if (showAnimation) {
            Animation animBottomToUp = AnimationUtils.loadAnimation(NotificationsActivity.this, R.anim.slideout_to_up);
            infoTv.startAnimation(animBottomToUp);
        }
        infoTv.setVisibility(View.GONE);
    }

    private void setInfoVisible(String text, int backgroundId) {
        // Slides in only when the banner was GONE; if it is already showing, text and background
        // change in place without animating.
        setInfoVisible(text, backgroundId, infoTv.getVisibility() == View.GONE);
    }

    private void setInfoVisible(String text, int backgroundId, boolean showAnimation) {
        infoTv.setBackgroundResource(backgroundId);
        infoTv.setText(text);
        if (showAnimation) {
            Animation animBottomToUp = AnimationUtils.loadAnimation(NotificationsActivity.this, R.anim.slidein_from_up);
            infoTv.startAnimation(animBottomToUp);
        }
        infoTv.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the list it was given and the activity, which is used for fonts and the inflater; row
     * count and item lookup read that list directly.
     */
    private static class NotificationsAdapter extends BaseAdapter {
        protected Activity activity;
        protected List<Notification> items;

        private LayoutInflater inflater;

        public NotificationsAdapter(Activity activity, List<Notification> items) {
            this.activity = activity;
            this.items = items;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NotificationListItemHolder holder = null;
            // New rows get their views looked up and fonts set once and stored in a holder tag;
            // recycled rows reuse that holder and only get fresh text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_list_item, parent, false);

                holder = new NotificationListItemHolder();
                holder.notifTitleTv = (TextView) convertView.findViewById(R.id.notifTitleTv);
                FontUtils.setTypeFace(activity, holder.notifTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
                holder.notifCreatedTv = (TextView) convertView.findViewById(R.id.notifCreatedTv);
                FontUtils.setTypeFace(activity, holder.notifCreatedTv, FontUtils.Font.LATO_REGULAR, false, false);
                holder.notifTextTv = (TextView) convertView.findViewById(R.id.notifTextTv);
                FontUtils.setTypeFace(activity, holder.notifTextTv, FontUtils.Font.LATO_BOLD, false, false);

                convertView.setTag(holder);
            } else {
                holder = (NotificationListItemHolder) convertView.getTag();
            }

            Notification notificationItem = items.get(position);

            holder.notifTitleTv.setText(notificationItem.getTitle());
            holder.notifCreatedTv.setText(notificationItem.getCreated());
            holder.notifTextTv.setText(notificationItem.getText());

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id string must parse as a decimal long, otherwise Long.parseLong throws
            // NumberFormatException.
            return Long.parseLong(items.get(position).getIdNotifications());
        }
    }

    private static class NotificationListItemHolder {
        TextView notifTitleTv;
        TextView notifCreatedTv;
        TextView notifTextTv;
    }
}
