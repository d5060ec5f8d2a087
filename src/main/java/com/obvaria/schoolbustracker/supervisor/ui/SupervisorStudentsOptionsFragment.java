/*
 * Builds and drives the slide-out options menu of the supervisor's student screen. The menu has a
 * main list of entries, four confirm sub-panels (log out, unassign bus, panic message, change
 * password) that slide over it, and a tappable info bar for messages. onCreateView looks up every
 * view, sets its font and click listener, and starts all sub-panels, the info bar and the spinner
 * hidden. onClick then routes each tap by comparing the clicked view against those fields; confirm
 * buttons start one of three backend POST tasks. Their status callbacks report through the info
 * bar and set the shared flags retryLogoutTask and invalidateLogin, which a later tap on the info
 * bar reads to choose its follow-up.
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
 * The fragment is its own click listener for every interactive view, so onClick tells views apart
 * by identity; adding an entry needs both a setOnClickListener(this) in onCreateView and a
 * matching branch in onClick.
 */
public class SupervisorStudentsOptionsFragment extends Fragment implements View.OnClickListener {

    private TextView menuSupervisorTv;
    private TextView notificationListTv;
    private TextView enviarMensajeTv;
    private TextView desasignarBusSesionTv;
    private TextView infoMenuTv;

    private TextView mapMenuAreaPersonalTv;
    private TextView mapMenuCerrarSesionTv;
    private TextView mapMenuCambiarContrasenaTv;
    private TextView lblCall;
    private TextView lblMail;
    private TextView lblVoice;
    /**
     * Main menu list; it is set INVISIBLE after a sub-panel has slid in over it and set back to
     * VISIBLE whenever a sub-panel is closed.
     */
    private LinearLayout principalMenuLayout;

    /**
     * The four sub-panels start GONE, are opened with setSubMenuLayoutVisible and are closed with
     * setSubMenuLayoutVisibilityGone.
     */
    private LinearLayout cerrarSesionMenuLayout;
    private LinearLayout desasignarBusMenuLayout;
    private LinearLayout panicMsgMenuLayout;
    private LinearLayout cambiarPassMenuLayout;

    private TextView panicMsgOkBtnTv;
    private TextView panicMsgCancelBtnTv;
    private TextView desasignarBusOkBtnTv;
    private TextView desasignarBusCancelBtnTv;

    private TextView mapMenuCerrarSesionTitleTv;
    private TextView mapMenuCerrarSesionDescTv;
    private TextView menuDesasignarBusTitleTv;
    private TextView menuDesasignarBusDescTv;
    private TextView cerrarSesionOkBtnTv;
    private TextView cerrarSesionCancelBtnTv;

    private TextView mapMenuPanicMsgTitleTv;
    private TextView mapMenuPanicMsgDescTv;

    private TextView mapMenuCambiarPassTitleTv;

    private TextView cambiarPassOkBtnTv;
    private TextView cambiarPassCancelBtnTv;

    private EditText oldPassEt;
    private EditText newPassEt;
    private EditText repNewPassEt;

    /**
     * Bus id read from the hosting activity's intent extras in onCreateView and sent as idbus when
     * unassigning.
     */
    private String currentIdBus;

    /**
     * Set by LogoutPostAsyncTask on network, connection or unknown-status failures so the next tap
     * on the info bar resends the logout; cleared when a logout starts or when the log-out or
     * unassign panel is cancelled.
     */
    protected boolean retryLogoutTask;
    /**
     * Set by any of the three tasks on an unauthorized response, so the next info bar tap drops
     * the stored login and opens LoginActivity. onClick checks it before retryLogoutTask, so it
     * wins when both are set.
     */
    protected boolean invalidateLogin;

    private TextView mapMenuEmercenciaBtnTv;

    /**
     * One spinner shared by all three tasks, switched through each task's setShowProgress
     * override.
     */
    private ProgressBar loadingMenuPb;

    public SupervisorStudentsOptionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_supervisor_students_options, container, false);

        principalMenuLayout = (LinearLayout) rootView.findViewById(R.id.principalMenuLayout);


        // The bus id comes from the extras of the intent that launched the host activity, so this
        // fragment expects to be hosted by an activity started with that extra.
        Bundle bundle = getActivity().getIntent().getExtras();
        currentIdBus = bundle.getString("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_bus");

        menuSupervisorTv = (TextView) rootView.findViewById(R.id.menuSupervisorTv);
        FontUtils.setTypeFace(getActivity(), menuSupervisorTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        notificationListTv = (TextView) rootView.findViewById(R.id.notificationListTv);
        notificationListTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), notificationListTv, FontUtils.Font.LATO_BOLD, false, false);

        // The notifications entry is shown only while a current school id is stored; onClick reads
        // the id again before using it.
        String currentIdSchool = Utils.getCurrentIdSchool(getActivity());
        if (currentIdSchool == null) {
            notificationListTv.setVisibility(View.GONE);
        } else {
            notificationListTv.setVisibility(View.VISIBLE);
        }

        enviarMensajeTv = (TextView) rootView.findViewById(R.id.enviarMensajeTv);
        enviarMensajeTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), enviarMensajeTv, FontUtils.Font.LATO_BOLD, false, false);

        desasignarBusSesionTv = (TextView) rootView.findViewById(R.id.desasignarBusSesionTv);
        desasignarBusSesionTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), desasignarBusSesionTv, FontUtils.Font.LATO_BOLD, false, false);

        mapMenuAreaPersonalTv = (TextView) rootView.findViewById(R.id.mapMenuAreaPersonalTv);
        FontUtils.setTypeFace(getActivity(), mapMenuAreaPersonalTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        mapMenuCerrarSesionTv = (TextView) rootView.findViewById(R.id.mapMenuCerrarSesionTv);
        mapMenuCerrarSesionTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), mapMenuCerrarSesionTv, FontUtils.Font.LATO_BOLD, false, false);

        mapMenuCambiarContrasenaTv = (TextView) rootView.findViewById(R.id.mapMenuCambiarContrasenaTv);
        mapMenuCambiarContrasenaTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), mapMenuCambiarContrasenaTv, FontUtils.Font.LATO_BOLD, false, false);

        lblCall =  (TextView) rootView.findViewById(R.id.lblCall);
        lblCall.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), lblCall, FontUtils.Font.LATO_BOLD, false, false);

        lblMail =  (TextView) rootView.findViewById(R.id.lblMail);
        lblMail.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), lblMail, FontUtils.Font.LATO_BOLD, false, false);

        lblVoice =  (TextView) rootView.findViewById(R.id.lblVoice);
        lblVoice.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), lblVoice, FontUtils.Font.LATO_BOLD, false, false);

        // Each sub-panel starts GONE so that only the main menu shows until one of its entries is
        // tapped.
        cerrarSesionMenuLayout = (LinearLayout) rootView.findViewById(R.id.cerrarSesionMenuLayout);
        cerrarSesionMenuLayout.setVisibility(View.GONE);

        mapMenuCerrarSesionTitleTv = (TextView) rootView.findViewById(R.id.mapMenuCerrarSesionTitleTv);
        FontUtils.setTypeFace(getActivity(), mapMenuCerrarSesionTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        mapMenuCerrarSesionDescTv = (TextView) rootView.findViewById(R.id.mapMenuCerrarSesionDescTv);
        FontUtils.setTypeFace(getActivity(), mapMenuCerrarSesionDescTv, FontUtils.Font.LATO_REGULAR, false, false);

        cerrarSesionOkBtnTv = (TextView) rootView.findViewById(R.id.cerrarSesionOkBtnTv);
        cerrarSesionOkBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cerrarSesionOkBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        cerrarSesionCancelBtnTv = (TextView) rootView.findViewById(R.id.cerrarSesionCancelBtnTv);
        cerrarSesionCancelBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cerrarSesionCancelBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        panicMsgMenuLayout = (LinearLayout) rootView.findViewById(R.id.panicMsgMenuLayout);
        panicMsgMenuLayout.setVisibility(View.GONE);

        mapMenuPanicMsgTitleTv = (TextView) rootView.findViewById(R.id.mapMenuPanicMsgTitleTv);
        FontUtils.setTypeFace(getActivity(), mapMenuPanicMsgTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        mapMenuPanicMsgDescTv = (TextView) rootView.findViewById(R.id.mapMenuPanicMsgDescTv);
        FontUtils.setTypeFace(getActivity(), mapMenuPanicMsgDescTv, FontUtils.Font.LATO_REGULAR, false, false);

        panicMsgOkBtnTv = (TextView) rootView.findViewById(R.id.panicMsgOkBtnTv);
        panicMsgOkBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), panicMsgOkBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        panicMsgCancelBtnTv = (TextView) rootView.findViewById(R.id.panicMsgCancelBtnTv);
        panicMsgCancelBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), panicMsgCancelBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        cambiarPassMenuLayout = (LinearLayout) rootView.findViewById(R.id.cambiarPassMenuLayout);
        cambiarPassMenuLayout.setVisibility(View.GONE);

        mapMenuCambiarPassTitleTv = (TextView) rootView.findViewById(R.id.mapMenuCambiarPassTitleTv);
        FontUtils.setTypeFace(getActivity(), mapMenuCambiarPassTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        oldPassEt = (EditText) rootView.findViewById(R.id.oldPassEt);
        FontUtils.setTypeFace(getActivity(), oldPassEt, FontUtils.Font.LATO_REGULAR, true, false);
        newPassEt = (EditText) rootView.findViewById(R.id.newPassEt);
        FontUtils.setTypeFace(getActivity(), newPassEt, FontUtils.Font.LATO_REGULAR, true, false);
        repNewPassEt = (EditText) rootView.findViewById(R.id.repNewPassEt);
        FontUtils.setTypeFace(getActivity(), repNewPassEt, FontUtils.Font.LATO_REGULAR, true, false);

        cambiarPassCancelBtnTv = (TextView) rootView.findViewById(R.id.cambiarPassCancelBtnTv);
        cambiarPassCancelBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cambiarPassCancelBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        cambiarPassOkBtnTv = (TextView) rootView.findViewById(R.id.cambiarPassOkBtnTv);
        cambiarPassOkBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), cambiarPassOkBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        mapMenuEmercenciaBtnTv = (TextView) rootView.findViewById(R.id.mapMenuEmercenciaBtnTv);
        mapMenuEmercenciaBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), mapMenuEmercenciaBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        desasignarBusMenuLayout = (LinearLayout) rootView.findViewById(R.id.desasignarBusMenuLayout);
        desasignarBusMenuLayout.setVisibility(View.GONE);

        menuDesasignarBusTitleTv = (TextView) rootView.findViewById(R.id.menuDesasignarBusTitleTv);
        FontUtils.setTypeFace(getActivity(), menuDesasignarBusTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        menuDesasignarBusDescTv = (TextView) rootView.findViewById(R.id.menuDesasignarBusDescTv);
        FontUtils.setTypeFace(getActivity(), menuDesasignarBusDescTv, FontUtils.Font.LATO_REGULAR, false, false);

        desasignarBusOkBtnTv = (TextView) rootView.findViewById(R.id.desasignarBusOkBtnTv);
        desasignarBusOkBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), desasignarBusOkBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        desasignarBusCancelBtnTv = (TextView) rootView.findViewById(R.id.desasignarBusCancelBtnTv);
        desasignarBusCancelBtnTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), desasignarBusCancelBtnTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        infoMenuTv = (TextView) rootView.findViewById(R.id.infoMenuTv);
        infoMenuTv.setOnClickListener(this);
        FontUtils.setTypeFace(getActivity(), infoMenuTv, FontUtils.Font.LATO_BOLD, false, false);
        // The info bar starts hidden; setInfoVisible reveals it, and a tap on it runs the
        // flag-driven follow-up in onClick.
        infoMenuTv.setVisibility(View.GONE);

        loadingMenuPb = (ProgressBar) rootView.findViewById(R.id.loadingMenuPb);
        loadingMenuPb.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // Each branch compares the clicked view by reference against a field set in onCreateView;
        // a view that matches no branch does nothing.
        if (view == enviarMensajeTv) {
            Intent intent = new Intent(getActivity(), SupervisorMessageActivity.class);
            // Once the next screen is started, the host's sliding menu is toggled closed; the cast
            // assumes the host is a SlidingFragmentActivity.
            startActivity(intent);
            ((SlidingFragmentActivity) getActivity()).toggle();
        } else if (view == notificationListTv) {
            // The school id is read again at tap time rather than cached, and the tap does nothing
            // if it has become null since the view was built.
            String currentIdSchool = Utils.getCurrentIdSchool(getActivity());
            if (currentIdSchool != null) {
                Intent intent = new Intent(getActivity(), NotificationsActivity.class);
                intent.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_id_school", currentIdSchool);
                startActivity(intent);
                ((SlidingFragmentActivity) getActivity()).toggle();
            }
        } else if (view == desasignarBusSesionTv) {
            // The animate argument is true only when the panel is not already showing. A second
            // tap on an open panel keeps it shown without sliding in again and without scheduling
            // another hide of the main menu.
            setSubMenuLayoutVisible(desasignarBusMenuLayout,
                    desasignarBusMenuLayout.getVisibility() != View.VISIBLE);
        } else if (view == desasignarBusOkBtnTv) {
            // The unassign body holds the logged-in user's id as id and the bus id from the intent
            // extras as idbus; a current login must be stored for getIdUserApp to be reached.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", Utils.getCurrentLogin(getActivity()).getIdUserApp()));
            params.add(new BasicNameValuePair("idbus", currentIdBus));
            new UnassignSupervisorBusPostAsyncTask().execute(params);
        } else if (view == desasignarBusCancelBtnTv) {
            // Cancelling slides the panel out only if it was showing, clears any info message and
            // resets both follow-up flags. An earlier error therefore cannot trigger a re-login or
            // a logout retry on the next info bar tap.
            setSubMenuLayoutVisibilityGone(desasignarBusMenuLayout,
                    desasignarBusMenuLayout.getVisibility() == View.VISIBLE);
            setInfoVisibilityGone();
            retryLogoutTask = false;
            invalidateLogin = false;
        } else if (view == mapMenuCerrarSesionTv) {
            setSubMenuLayoutVisible(cerrarSesionMenuLayout,
                    cerrarSesionMenuLayout.getVisibility() != View.VISIBLE);
        } else if (view == mapMenuCambiarContrasenaTv) {
            // The three fields are emptied each time the panel is opened, so values from an
            // earlier attempt do not carry over.
            oldPassEt.setText("");
            newPassEt.setText("");
            repNewPassEt.setText("");
            setSubMenuLayoutVisible(cambiarPassMenuLayout,
                    cambiarPassMenuLayout.getVisibility() != View.VISIBLE);
        } else if (view == cerrarSesionOkBtnTv) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // getString returns the given default when lastGcmToken was never written, and the
            // check below compares against that same literal.
            String localGCMToken = sp.getString("lastGcmToken", "[NO_GCM_TOKEN]");
            // only send the push token when one has been stored
            if (!"[NO_GCM_TOKEN]".equals(localGCMToken)) {
                params.add(new BasicNameValuePair("token_app", localGCMToken));
            }
            // The logout is sent even when the parameter list stays empty because no token is
            // stored.
            new SupervisorStudentsOptionsFragment.LogoutPostAsyncTask().execute(params);
        } else if (view == cerrarSesionCancelBtnTv) {
            setSubMenuLayoutVisibilityGone(cerrarSesionMenuLayout,
                    cerrarSesionMenuLayout.getVisibility() == View.VISIBLE);
            setInfoVisibilityGone();
            retryLogoutTask = false;
            invalidateLogin = false;
        } else if (view == cambiarPassCancelBtnTv) {
            setSubMenuLayoutVisibilityGone(cambiarPassMenuLayout,
                    cambiarPassMenuLayout.getVisibility() == View.VISIBLE);
        } else if (view == cambiarPassOkBtnTv) {
            // All three inputs are trimmed, so whitespace-only entries count as empty and
            // surrounding spaces never reach the request.
            String oldPass = oldPassEt.getText().toString().trim();
            String newPass = newPassEt.getText().toString().trim();
            String repNewPass = repNewPassEt.getText().toString().trim();
            // Emptiness is checked first and matching second; either failure shows a red info
            // message and returns without contacting the backend. For example, old "abc", new
            // "xyz1" and repeat "xyz2" pass the first check and stop at the second.
            if ("".equals(oldPass) || "".equals(newPass) || "".equals(repNewPass)) {
                setInfoVisible(getResources().getString(R.string.msg_campos_no_vacio),
                        R.color.info_fondo_error_rojo);
                return;
            }
            if (!newPass.equals(repNewPass)) {
                setInfoVisible(getResources().getString(R.string.msg_campos_new_pass_no_coincide),
                        R.color.info_fondo_error_rojo);
                return;
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", Utils.getCurrentLogin(getActivity()).getIdUserApp()));
            params.add(new BasicNameValuePair("old_password", oldPass));
            params.add(new BasicNameValuePair("new_password", newPass));

            // This line is reached only when all three fields are non-empty and the two new values
            // match exactly.
            new SupervisorStudentsOptionsFragment.ChangePasswordtPostAsyncTask().execute(params);

        } else if (view == infoMenuTv) {
            // The bar is hidden first in every case, so a tap with neither flag set simply
            // dismisses the message.
            setInfoVisibilityGone();
            if (invalidateLogin) {
                // The stored login is dropped before LoginActivity opens, and the current activity
                // is finished so that back does not return to it.
                Utils.invalideLogin(getActivity());
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else if (retryLogoutTask) {
                // These are the same parameters the logout confirm button builds, so a retry sends
                // token_app only if a token is stored.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String localGCMToken = sp.getString("lastGcmToken", "[NO_GCM_TOKEN]");
                if (!"[NO_GCM_TOKEN]".equals(localGCMToken)) {
                    params.add(new BasicNameValuePair("token_app", localGCMToken));
                }
                new SupervisorStudentsOptionsFragment.LogoutPostAsyncTask().execute(params);
            }
        } else if (view == mapMenuEmercenciaBtnTv) {
            setSubMenuLayoutVisible(panicMsgMenuLayout,
                    panicMsgMenuLayout.getVisibility() != View.VISIBLE);
        } else if (view == panicMsgOkBtnTv) {
            // The panel is closed and the sliding menu toggled before sendPanicMsg runs. The two
            // host-type checks are independent, so a host that is only one of the two types gets
            // just that one step.
            setSubMenuLayoutVisibilityGone(panicMsgMenuLayout,
                    panicMsgMenuLayout.getVisibility() == View.VISIBLE);
            if(getActivity() != null) {
                if (getActivity() instanceof SlidingFragmentActivity) {
                    ((SlidingFragmentActivity) getActivity()).toggle();
                }
                if (getActivity() instanceof SupervisorStudentsActivity) {
                    ((SupervisorStudentsActivity) getActivity()).sendPanicMsg();
                }
            }
        } else if (view == panicMsgCancelBtnTv) {
            setSubMenuLayoutVisibilityGone(panicMsgMenuLayout,
                    panicMsgMenuLayout.getVisibility() == View.VISIBLE);
            setInfoVisibilityGone();
        }
        else if (view == lblCall) {
            // ACTION_CALL places the call straight away rather than opening the dialer. That needs
            // the CALL_PHONE permission, so without it the permission is asked for instead.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The tel_support string resource is parsed as the intent's data URI, which
            // ACTION_CALL dials.
            callIntent.setData(Uri.parse(getString(R.string.tel_support)));
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // When the permission is missing, this tap only requests it with request code 1
                // and does not start the call; the user taps again once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                startActivity(callIntent);
            }
        }else if(view == lblMail)
        {
            // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the
            // recipient array and the subject are passed as extras.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{Consts.SUPPORT_EMAIL});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Technical Support" );
            startActivity(emailIntent);
        } else if (view == lblVoice) {
            // dialog is final so that the anonymous listener can dismiss it; both buttons only
            // dismiss, and nothing is applied here.
            final EditDialogFragment dialog =EditDialogFragment.newInstance(getString(R.string.configure_voice),true);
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
            // The dialog is shown through the activity's support fragment manager under the tag
            // EditDialogFragment.
            dialog.show(getActivity().getSupportFragmentManager(),"EditDialogFragment");
        }
    }

    /**
     * Closing a sub-panel always restores the main menu to VISIBLE, even when no animation runs,
     * which undoes the INVISIBLE set by setSubMenuLayoutVisible. Callers pass whether the panel
     * was showing, so closing a panel that is already hidden does not animate.
     */
    private void setSubMenuLayoutVisibilityGone(LinearLayout subMenuLayout, boolean hasToAnimate) {
        principalMenuLayout.setVisibility(View.VISIBLE);

        // getActivity() returns null once the fragment is detached, for example when a task
        // callback arrives late; the animation is then skipped but the visibility change still
        // happens.
        if (hasToAnimate && getActivity() != null) {
            Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);
            subMenuLayout.startAnimation(slideOut);
        }
        subMenuLayout.setVisibility(View.GONE);
    }

    /**
     * The main menu is hidden only from onAnimationEnd, so it stays visible under the panel while
     * the panel slides in. When hasToAnimate is false, the main menu's visibility is not touched
     * at all.
     */
    private void setSubMenuLayoutVisible(LinearLayout subMenuLayout, boolean hasToAnimate) {
        if (hasToAnimate && getActivity() != null) {
            Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animationParam) {
                    // nothing
                }

                @Override
                public void onAnimationRepeat(Animation animationParam) {
                    // nothing
                }

                @Override
                public void onAnimationEnd(Animation animationParam) {
                    // INVISIBLE rather than GONE keeps the main menu's space in the layout while
                    // it is hidden.
                    principalMenuLayout.setVisibility(View.INVISIBLE);
                }
            });
            subMenuLayout.startAnimation(slideIn);
        }
        subMenuLayout.setVisibility(View.VISIBLE);
    }

    private void setInfoVisibilityGone() {
        // The slide-up runs only if the bar is currently showing; hiding a bar that is already
        // hidden is silent.
        boolean hasToAnimate = infoMenuTv.getVisibility() == View.VISIBLE;
        setInfoVisibilityGone(hasToAnimate);
    }

    private void setInfoVisibilityGone(boolean hasToAnimate) {
        if (hasToAnimate && getActivity() != null) {
            Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_up);
            infoMenuTv.startAnimation(slideOut);
        }
        infoMenuTv.setVisibility(View.GONE);
    }

    private void setInfoVisible(String msg, int bgColorResId) {
        // The bar slides in only when it was GONE; if a message is already showing, its text and
        // colour are replaced in place. For example, an empty-field error followed by a mismatch
        // error swaps the text with no second slide.
        boolean hasToAnimate = infoMenuTv.getVisibility() == View.GONE;
        setInfoVisible(msg, bgColorResId, hasToAnimate);
    }

    private void setInfoVisible(String msg, int bgColorResId, boolean hasToAnimate) {
        // The background is a color resource id: the red error colour in most callers, and the
        // blue info colour for the password-changed notice.
        infoMenuTv.setBackgroundResource(bgColorResId);
        infoMenuTv.setText(msg);

        if (hasToAnimate && getActivity() != null) {
            Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_up);
            infoMenuTv.startAnimation(slideIn);
        }
        infoMenuTv.setVisibility(View.VISIBLE);
    }



    /**
     * Posts the unassign request. Success returns to SupervisorBusesActivity, and each failure
     * status reports through the info bar. The token and cookie are read from Utils when the task
     * is constructed, which happens at tap time.
     */
    private class UnassignSupervisorBusPostAsyncTask extends BaseBackendPostAsyncTask {

        public UnassignSupervisorBusPostAsyncTask() {
            super(getActivity(),
                    "https://api.backend.example/index.php/api/api_rest/unassign_supervisor_bus",
                    Utils.getCurrentToken(getActivity()),
                    Utils.getCurrentCookie(getActivity()));

            tag = "UnassignSupervisorBusPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only invalidateLogin is cleared here; retryLogoutTask is managed by the logout flow.
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean show) {
            if (show) {
                loadingMenuPb.setVisibility(View.VISIBLE);
            } else {
                loadingMenuPb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            String msg = getString(R.string.msg_conexion_internet_requerida);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusConnectionError() {
            String msg = getString(R.string.msg_error_conexion);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusSuccess() {
            // success is compared with the string "true" on the literal side, so any other value,
            // including null, leaves the screen as it is.
            if ("true".equals(success)) {
                Intent intent = new Intent(getActivity(), SupervisorBusesActivity.class);
                // The current school type is passed under the notifications-activity extra key.
                // The current activity is then finished so that back does not return to the
                // unassigned bus.
                intent.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type",Utils.getCurrentSchoolType(getContext()));
                startActivity(intent);
                getActivity().finish();
            }
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            // For example, message "Invalid token" becomes "Invalid token.\n" followed by the
            // msg_pulse_para_reintentar text; invalidateLogin then makes that tap lead to login.
            String msg = message + ".\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            invalidateLogin = true;
        }

        @Override
        protected void processStatusForbidden() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnknownStatus() {
            String msg = getString(R.string.msg_error);
            // The server message is appended only when it is non-null and non-empty: msg_error
            // alone when message is "", or msg_error + ".\n" + message otherwise.
            if (message != null && !"".equals(message)) {
                msg = msg + ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }
    }

    /**
     * Posts the logout. Unlike the other two tasks, its recoverable failures set retryLogoutTask
     * so that a tap on the info bar resends it.
     */
    private class LogoutPostAsyncTask extends BaseBackendPostAsyncTask {

        public LogoutPostAsyncTask() {
            super(getActivity(),
                    "https://api.backend.example/index.php/api/api_rest/logout",
                    Utils.getCurrentToken(getActivity()),
                    Utils.getCurrentCookie(getActivity()));

            tag = "LogoutPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both flags are cleared at the start of every attempt, including retries from the
            // info bar, so only this attempt's outcome sets them.
            retryLogoutTask = false;
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean show) {
            if (show) {
                loadingMenuPb.setVisibility(View.VISIBLE);
            } else {
                loadingMenuPb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            // The retry hint is appended because retryLogoutTask is set right after, making the
            // next tap on the bar resend the logout.
            String msg = getString(R.string.msg_conexion_internet_requerida) + ".\n" +
                    getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            retryLogoutTask = true;
        }

        @Override
        protected void processStatusConnectionError() {
            String msg = getString(R.string.msg_error_conexion) + ".\n" +
                    getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            retryLogoutTask = true;
        }

        @Override
        protected void processStatusSuccess() {
            if ("true".equals(success)) {
                // The stored login is cleared only after the server confirms; the current activity
                // is then finished behind LoginActivity.
                Utils.invalideLogin(getActivity());

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();

            }
        }

        @Override
        protected void processStatusBadRequest() {
            // Bad request and forbidden set no flag, so a tap on the bar only hides it.
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msg = message + ".\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            invalidateLogin = true;
        }

        @Override
        protected void processStatusForbidden() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnknownStatus() {
            String msg = getString(R.string.msg_error);
            if (message != null && !"".equals(message)) {
                msg = msg + ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            // An unknown status counts as retryable here, unlike bad request or forbidden.
            retryLogoutTask = true;
        }
    }


    /**
     * Posts the password change built from the validated fields; success shows a blue confirmation
     * and closes the panel.
     */
    private class ChangePasswordtPostAsyncTask extends BaseBackendPostAsyncTask {

        public ChangePasswordtPostAsyncTask() {
            super(getActivity(),
                    "https://api.backend.example/index.php/api/api_rest/change_password",
                    Utils.getCurrentToken(getActivity()),
                    Utils.getCurrentCookie(getActivity()));

            tag = "ChangePasswordPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only invalidateLogin is reset; an unauthorized reply sets it again.
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean show) {
            if (show) {
                loadingMenuPb.setVisibility(View.VISIBLE);
            } else {
                loadingMenuPb.setVisibility(View.GONE);
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            String msg = getString(R.string.msg_conexion_internet_requerida);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusConnectionError() {
            String msg = getString(R.string.msg_error_conexion);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusSuccess() {
            if ("true".equals(success)) {
                String msg = getString(R.string.msg_campos_pass_cambiado_correctamente);
                // The confirmation is set first; the panel then slides out and the main menu
                // returns to VISIBLE.
                setInfoVisible(msg, R.color.info_fondo_info_azul);

                setSubMenuLayoutVisibilityGone(cambiarPassMenuLayout,
                        cambiarPassMenuLayout.getVisibility() == View.VISIBLE);

            }
        }

        @Override
        protected void processStatusBadRequest() {
            // On failure the panel stays open with its entered values, so the user can correct
            // them and send again.
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msg = message + ".\n" + getString(R.string.msg_pulse_para_reintentar);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            invalidateLogin = true;
        }

        @Override
        protected void processStatusForbidden() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnknownStatus() {
            String msg = getString(R.string.msg_error);
            if (message != null && !"".equals(message)) {
                msg = msg + ".\n" + message;
            }
            // No retry flag is set here; the user resends by tapping the OK button again.
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }
    }
}
