/*
 * Builds the side-menu panel for a supervisor session. It holds a main list of actions, two hidden
 * sub-panels (one to confirm logout, one to change the password) and a banner for status messages.
 * onClick routes each tap by comparing the clicked view with the stored widget references. Logout
 * and password change are posted to the backend through inner subclasses of
 * BaseBackendPostAsyncTask, whose status callbacks fill the banner and set the invalidateLogin and
 * retryLogoutTask flags. A later tap on the banner reads those flags to either return to the login
 * screen or send the logout again.
 */
package com.obvaria.schoolbustracker.supervisor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendPostAsyncTask;
import com.obvaria.schoolbustracker.supervisor.ui.dialog.EditDialogFragment;
import com.obvaria.schoolbustracker.supervisor.util.Consts;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;
import com.obvaria.schoolbustracker.supervisor.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment que se muestra en el menu cuando el perfil es supervisor
 *
 */
public class SupervisorBusesOptionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Main list of actions. It is made INVISIBLE when a sub-panel's slide-in animation ends, and
     * set back to VISIBLE whenever a sub-panel is hidden.
     */
    private LinearLayout principalMenuLayout;
    /**
     * Logout confirmation sub-panel. It starts GONE and is shown by tapping the logout item.
     */
    private LinearLayout cerrarSesionMenuLayout;
    /**
     * Password change sub-panel. It starts GONE, and its three fields are cleared each time the
     * change-password item is tapped.
     */
    private LinearLayout cambiarPassMenuLayout;

    private TextView mapMenuAreaPersonalTv;
    private TextView mapMenuNotifListTv;
    private TextView mapMenuCambiarContrasenaTv;
    private TextView mapMenuCerrarSesionTv;
    private TextView lblCall, lblMail, lblVoice;

    private TextView mapMenuCerrarSesionTitleTv;
    private TextView mapMenuCerrarSesionDescTv;
    private TextView cerrarSesionOkBtnTv;
    private TextView cerrarSesionCancelBtnTv;

    private TextView mapMenuCambiarPassTitleTv; ;
    private EditText oldPassEt;
    private EditText newPassEt;
    private EditText repNewPassEt;
    private TextView cambiarPassCancelBtnTv;
    private TextView cambiarPassOkBtnTv;

    /**
     * Banner for errors and results. It is clickable, and a tap on it acts on invalidateLogin and
     * retryLogoutTask.
     */
    private TextView infoMenuTv;
    /**
     * Spinner driven by both tasks through setShowProgress.
     */
    private ProgressBar loadingMenuPb;

    /**
     * Set when the backend answers unauthorized. The next banner tap then clears the stored login
     * and opens LoginActivity. Both tasks' onPreExecute and the logout cancel button reset it.
     */
    protected boolean invalidateLogin;
    /**
     * Set by the logout task after a network, connection or unknown-status failure, so the next
     * banner tap resends the logout. It is reset in the logout task's onPreExecute and by the
     * cancel button.
     */
    protected boolean retryLogoutTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false argument leaves attaching to the fragment manager, which adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_supervisor_buses_options, container, false);

        mapMenuAreaPersonalTv = (TextView)view.findViewById(R.id.mapMenuAreaPersonalTv);
        FontUtils.setTypeFace(getActivity(), mapMenuAreaPersonalTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        principalMenuLayout = (LinearLayout)view.findViewById(R.id.principalMenuLayout);

        mapMenuNotifListTv = (TextView)view.findViewById(R.id.mapMenuNotifListTv);
        mapMenuNotifListTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), mapMenuNotifListTv, FontUtils.Font.LATO_BOLD, false, false);
        // The notifications item is shown only when a current school id is stored. onClick checks
        // the id again before opening the screen.
        if(Utils.getCurrentIdSchool(getActivity()) == null) {
                mapMenuNotifListTv.setVisibility(View.GONE);
        }
        else {
            mapMenuNotifListTv.setVisibility(View.VISIBLE);
        }

        mapMenuCerrarSesionTv = (TextView)view.findViewById(R.id.mapMenuCerrarSesionTv);
        mapMenuCerrarSesionTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), mapMenuCerrarSesionTv, FontUtils.Font.LATO_BOLD, false, false);

        mapMenuCambiarContrasenaTv = (TextView)view.findViewById(R.id.mapMenuCambiarContrasenaTv);
        mapMenuCambiarContrasenaTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), mapMenuCambiarContrasenaTv, FontUtils.Font.LATO_BOLD, false, false);

         lblCall = (TextView)view.findViewById(R.id.lblCall);
        lblCall.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), lblCall, FontUtils.Font.LATO_BOLD, false, false);

        lblMail = (TextView)view.findViewById(R.id.lblMail);
        lblMail.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), lblMail, FontUtils.Font.LATO_BOLD, false, false);

        lblVoice = (TextView)view.findViewById(R.id.lblVoice);
        lblVoice.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), lblVoice, FontUtils.Font.LATO_BOLD, false, false);

        cerrarSesionMenuLayout = (LinearLayout)view.findViewById(R.id.cerrarSesionMenuLayout);
        // Both sub-panels and the banner start hidden. onClick later reads their visibility to
        // decide whether to animate.
        cerrarSesionMenuLayout.setVisibility(View.GONE);

        mapMenuCerrarSesionTitleTv = (TextView)view.findViewById(R.id.mapMenuCerrarSesionTitleTv);
        FontUtils.setTypeFace(getActivity(), mapMenuCerrarSesionTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        mapMenuCerrarSesionDescTv = (TextView)view.findViewById(R.id.mapMenuCerrarSesionDescTv);
        FontUtils.setTypeFace(getActivity(), mapMenuCerrarSesionDescTv, FontUtils.Font.LATO_REGULAR, false, false);
        cerrarSesionOkBtnTv = (TextView)view.findViewById(R.id.cerrarSesionOkBtnTv);
        cerrarSesionOkBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cerrarSesionOkBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        cerrarSesionCancelBtnTv = (TextView)view.findViewById(R.id.cerrarSesionCancelBtnTv);
        cerrarSesionCancelBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cerrarSesionCancelBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        cambiarPassMenuLayout = (LinearLayout)view.findViewById(R.id.cambiarPassMenuLayout);
        cambiarPassMenuLayout.setVisibility(View.GONE);

        mapMenuCambiarPassTitleTv = (TextView)view.findViewById(R.id.mapMenuCambiarPassTitleTv);
        FontUtils.setTypeFace(getActivity(), mapMenuCambiarPassTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        oldPassEt = (EditText)view.findViewById(R.id.oldPassEt);
        FontUtils.setTypeFace(getActivity(), oldPassEt, FontUtils.Font.LATO_REGULAR, true, false);
        newPassEt = (EditText)view.findViewById(R.id.newPassEt);
        FontUtils.setTypeFace(getActivity(), newPassEt, FontUtils.Font.LATO_REGULAR, true, false);
        repNewPassEt = (EditText)view.findViewById(R.id.repNewPassEt);
        FontUtils.setTypeFace(getActivity(), repNewPassEt, FontUtils.Font.LATO_REGULAR, true, false);
        cambiarPassCancelBtnTv = (TextView)view.findViewById(R.id.cambiarPassCancelBtnTv);
        cambiarPassCancelBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cambiarPassCancelBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        cambiarPassOkBtnTv = (TextView)view.findViewById(R.id.cambiarPassOkBtnTv);
        cambiarPassOkBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cambiarPassOkBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        infoMenuTv = (TextView)view.findViewById(R.id.infoMenuTv);
        // The banner gets this listener so that tapping it can retry a logout or force a new
        // login.
        infoMenuTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), infoMenuTv, FontUtils.Font.LATO_BOLD, false, false);
        infoMenuTv.setVisibility(View.GONE);
        loadingMenuPb = (ProgressBar)view.findViewById(R.id.loadingMenuPb);
        loadingMenuPb.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        // Taps are matched by reference against the fields, so a view not stored in a field falls
        // through every branch and does nothing.
        if(view == mapMenuCerrarSesionTv) {

            // The second argument is the animation flag. A closed panel slides in. A tap while it
            // is open sets it VISIBLE again without animation, so the panel stays open instead of
            // toggling.
            setSubMenuLayoutVisible(cerrarSesionMenuLayout, !(cerrarSesionMenuLayout.getVisibility() == View.VISIBLE));
        }
        else if(view == mapMenuNotifListTv) {

            // Reads the school id again at tap time. If it is null, the tap does nothing and the
            // sliding menu stays open.
            String currentIdSchool = Utils.getCurrentIdSchool(getActivity());
            if(currentIdSchool != null) {
                Intent intent = new Intent(getActivity(), NotificationsActivity.class);
                intent.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_id_school", currentIdSchool);
                startActivity(intent);
                ((SlidingFragmentActivity)getActivity()).toggle();
            }
        }
        else if(view == mapMenuCambiarContrasenaTv) {

            // Clears any input left from an earlier attempt before the panel is shown.
            oldPassEt.setText("");
            newPassEt.setText("");
            repNewPassEt.setText("");
            setSubMenuLayoutVisible(cambiarPassMenuLayout, !(cambiarPassMenuLayout.getVisibility() == View.VISIBLE));
        }
        else if(view == cerrarSesionOkBtnTv) {
            // The request carries only token_app, and only when a push token was saved. Otherwise
            // the list is empty.
            List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // "[NO_GCM_TOKEN]" is the default returned when the key is absent, so the check below
            // tests whether a token was ever stored.
            String tokenGcm = sharedPrefs.getString("lastGcmToken", "[NO_GCM_TOKEN]");
            if(!"[NO_GCM_TOKEN]".equals(tokenGcm)) {
                paramsPost.add(new BasicNameValuePair("token_app", tokenGcm));
            }
            new LogoutPostAsyncTask().execute(paramsPost);
        }
        else if(view == cerrarSesionCancelBtnTv) {
            // Hides the panel, animating only if it was visible, and hides the banner. It also
            // clears both flags so that a stale banner can no longer trigger a logout or a new
            // login.
            setSubMenuLayoutVisibilityGone(cerrarSesionMenuLayout, cerrarSesionMenuLayout.getVisibility() == View.VISIBLE);
            setInfoVisibilityGone();
            retryLogoutTask = false;
            invalidateLogin = false;
        }
        else if(view == cambiarPassCancelBtnTv) {
            setSubMenuLayoutVisibilityGone(cambiarPassMenuLayout, cambiarPassMenuLayout.getVisibility() == View.VISIBLE);
        }
        else if(view == cambiarPassOkBtnTv) {
            // Trimming makes a whitespace-only entry count as empty, and leading or trailing
            // spaces are not sent.
            String oldPass = oldPassEt.getText().toString().trim();
            String newPass = newPassEt.getText().toString().trim();
            String repNewPass = repNewPassEt.getText().toString().trim();

            // Empty fields are checked first, then the mismatch. For example, new "abc" with
            // repeat "abd" shows the mismatch message and sends no request.
            if(("".equals(oldPass)) ||
                    ("".equals(newPass)) ||
                    ("".equals(repNewPass))) {
                String infoError = this.getResources().getString(R.string.msg_campos_no_vacio);
                setInfoVisible(infoError, R.color.info_fondo_error_rojo);
            }
            else if(!newPass.equals(repNewPass)) {
                String infoError = this.getResources().getString(R.string.msg_campos_new_pass_no_coincide);
                setInfoVisible(infoError, R.color.info_fondo_error_rojo);
            }
            else {
                List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
                paramsPost.add(new BasicNameValuePair("id", Utils.getCurrentLogin(getActivity()).getIdUserApp()));
                paramsPost.add(new BasicNameValuePair("old_password", oldPass));
                paramsPost.add(new BasicNameValuePair("new_password", newPass));
                new ChangePasswordPostAsyncTask().execute(paramsPost);
            }
        }
        else if(view == infoMenuTv) {

            // The banner is hidden first. invalidateLogin takes precedence over retryLogoutTask,
            // and with neither flag set the tap only dismisses the banner.
            setInfoVisibilityGone();

            if(invalidateLogin) {
                // Clears the stored login and finishes the host activity so that Back does not
                // return to the logged-in screen.
                Utils.invalideLogin(getActivity());
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
            else if(retryLogoutTask) {
                // Builds the same parameters as the logout confirm button, so the retry sends an
                // identical request.
                List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String tokenGcm = sharedPrefs.getString("lastGcmToken", "[NO_GCM_TOKEN]");
                if(!"[NO_GCM_TOKEN]".equals(tokenGcm)) {
                    paramsPost.add(new BasicNameValuePair("token_app", tokenGcm));
                }
                new LogoutPostAsyncTask().execute(paramsPost);
            }
        }else if(view == lblCall) {
            // ACTION_CALL dials at once and needs the CALL_PHONE permission, unlike ACTION_DIAL;
            // without it the permission is asked for instead.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(getString(R.string.tel_support)));
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1. In this branch the call is not started after asking, so the user
                // has to tap again once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                startActivity(intent);
            }
        }else if(view == lblMail) {

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            // EXTRA_EMAIL takes a String array of recipients, not a single string.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Consts.SUPPORT_EMAIL});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Technical Support");
            startActivity(intent);

        }else if(view == lblVoice) {
            // The dialog is final so the anonymous listener can reach it. Both buttons only
            // dismiss it.
            final EditDialogFragment dialog=EditDialogFragment.newInstance(getString(R.string.configure_voice), true);
            dialog.setListener(new EditDialogFragment.YesCancelClickDialogListener() {
                @Override
                public void yesClick() {
                    dialog.dismiss();
                }

                @Override
                public void cancelClick() {
                    dialog.dismiss();
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "EditDialogFragment");
        }
    }

    /**
     * Restores the main list first, because setSubMenuLayoutVisible leaves it INVISIBLE after
     * animating. The slide-out plays only when requested and while the fragment is attached, since
     * getActivity() is needed to load it.
     */
    private void setSubMenuLayoutVisibilityGone(LinearLayout subMenuLayout, boolean animated) {
        principalMenuLayout.setVisibility(View.VISIBLE);
        if(animated && getActivity() != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);
            subMenuLayout.startAnimation(animation);
        }
        subMenuLayout.setVisibility(View.GONE);
    }

    /**
     * The main list is hidden only in onAnimationEnd. When no animation runs, because the panel
     * was already visible or the fragment is detached, the main list keeps its current visibility.
     */
    private void setSubMenuLayoutVisible(final LinearLayout subMenuLayout, boolean animated) {
        if (animated && getActivity() != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    SupervisorBusesOptionsFragment.this.principalMenuLayout.setVisibility(View.INVISIBLE);
                }
            });
            subMenuLayout.startAnimation(animation);
        }
        // Set VISIBLE right away so that the slide-in animation has a visible view to draw.
        subMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Animates only when the banner is currently shown, so hiding an already hidden banner plays
     * no slide-out.
     */
    private void setInfoVisibilityGone() {
        setInfoVisibilityGone(infoMenuTv.getVisibility() == View.VISIBLE);
    }

    private void setInfoVisibilityGone(boolean animated) {
        if (animated && getActivity() != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_up);
            infoMenuTv.startAnimation(animation);
        }
        infoMenuTv.setVisibility(View.GONE);
    }

    /**
     * Animates only when the banner was GONE. Updating a banner already on screen changes its text
     * and colour without replaying the slide-in.
     */
    private void setInfoVisible(String info, int colorFondoId) {
        setInfoVisible(info, colorFondoId, infoMenuTv.getVisibility() == View.GONE);
    }

    private void setInfoVisible(String info, int colorFondoId, boolean animated) {
        infoMenuTv.setBackgroundResource(colorFondoId);
        infoMenuTv.setText(info);
        if(animated && getActivity() != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_up);
            infoMenuTv.startAnimation(animation);
        }
        infoMenuTv.setVisibility(View.VISIBLE);
    }

    /**
     * Inner, non-static class, so its callbacks read and write the fragment's flags and views. The
     * token and cookie are read once in the constructor, when the task is created.
     */
    private class LogoutPostAsyncTask extends BaseBackendPostAsyncTask {

        public LogoutPostAsyncTask() {
            super(getActivity(),
                    "https://panel.backend.example/index.php/api/api_rest/logout",
                    Utils.getCurrentToken(getActivity()),
                    Utils.getCurrentCookie(getActivity()));

            this.tag = "LogoutPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both flags are reset before each request so that only the newest outcome decides
            // what a banner tap does.
            retryLogoutTask = false;
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean show) {

            if(show) {
                loadingMenuPb.setVisibility(View.VISIBLE);
            }
            else {
                loadingMenuPb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            // The added second line goes with retryLogoutTask being set, so tapping this banner
            // resends the logout.
            String info = getString(R.string.msg_conexion_internet_requerida) + "." +
                    "\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(info, R.color.info_fondo_error_rojo);
            retryLogoutTask = true;
        }

        @Override
        protected void processStatusConnectionError() {
            String info = getString(R.string.msg_error_conexion) + "." +
                    "\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(info, R.color.info_fondo_error_rojo);
            retryLogoutTask = true;
        }

        @Override
        protected void processStatusSuccess() {

            // Only the string "true" in the inherited success field leads to the login screen. Any
            // other value leaves the menu as it is and shows no banner.
            if("true".equals(success)) {

                Utils.invalideLogin(getActivity());

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }

        @Override
        protected void processStatusBadRequest() {
            // Bad request and forbidden show the server message without setting a flag, so a
            // banner tap only hides it.
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            // invalidateLogin is set here, so the banner tap clears the stored login and opens the
            // login screen instead of retrying.
            String info = message + "." + "\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(info, R.color.info_fondo_error_rojo);
            invalidateLogin = true;
        }

        @Override
        protected void processStatusForbidden() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnknownStatus() {
            // The server message is appended only when non-empty. For example, with message null
            // or "" the banner shows just the msg_error text, while "timeout" gives msg_error +
            // ".\ntimeout".
            String info = getString(R.string.msg_error);
            if((message != null) && (!"".equals(message))) {
                info = info + "." + "\n" + message;
            }
            setInfoVisible(info, R.color.info_fondo_error_rojo);
            retryLogoutTask = true;
        }

    }

    /**
     * Posts to a different endpoint through the same base class. It never sets retryLogoutTask, so
     * its banners can only dismiss or, after unauthorized, force a new login.
     */
    private class ChangePasswordPostAsyncTask extends BaseBackendPostAsyncTask {

        public ChangePasswordPostAsyncTask() {
            super(getActivity(),
                    "https://panel.backend.example/index.php/api/api_rest/change_password",
                    Utils.getCurrentToken(getActivity()),
                    Utils.getCurrentCookie(getActivity()));

            this.tag = "ChangePasswordPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets only invalidateLogin. retryLogoutTask keeps whatever value an earlier logout
            // attempt left.
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean show) {
            if(show) {
                loadingMenuPb.setVisibility(View.VISIBLE);
            }
            else {
                loadingMenuPb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            // Unlike the logout task, there is no retry line and no flag, so a tap on this banner
            // only hides it.
            String info = getString(R.string.msg_conexion_internet_requerida);
            setInfoVisible(info, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusConnectionError() {
            String info = getString(R.string.msg_error_conexion);
            setInfoVisible(info, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusSuccess() {

            if("true".equals(success)) {

                String info = getString(R.string.msg_campos_pass_cambiado_correctamente);
                // Shows the info-coloured banner and then closes the password panel, animating
                // only if it is still visible. The banner stays up after the panel closes.
                setInfoVisible(info, R.color.info_fondo_info_azul);

                setSubMenuLayoutVisibilityGone(cambiarPassMenuLayout, cambiarPassMenuLayout.getVisibility() == View.VISIBLE);
            }
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            // Same handling as the logout task: the next banner tap clears the stored login and
            // returns to LoginActivity.
            String info = message + "." + "\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(info, R.color.info_fondo_error_rojo);
            invalidateLogin = true;
        }

        @Override
        protected void processStatusForbidden() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnknownStatus() {
            // Builds the message the same way as the logout task, appending the server message
            // only when non-empty, but sets no flag.
            String info = getString(R.string.msg_error);
            if((message != null) && (!"".equals(message))) {
                info = info + "." + "\n" + message;
            }
            setInfoVisible(info, R.color.info_fondo_error_rojo);
        }

    }

}
