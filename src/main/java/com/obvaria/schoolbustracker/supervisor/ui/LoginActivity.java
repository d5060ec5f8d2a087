package com.obvaria.schoolbustracker.supervisor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.obvaria.schoolbustracker.supervisor.BaseAppCompatActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.model.Login;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendPostAsyncTask;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;
import com.obvaria.schoolbustracker.supervisor.util.StatsHelper;
import com.obvaria.schoolbustracker.supervisor.util.Utils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener {

	private RelativeLayout loginCardLayout;
	private EditText usernameEt;
	private EditText passwordEt;
	private TextView ingresarIv;
	private TextView olvidoTv;
	private TextView infoTv;
	private ProgressBar loadingPb;
	private ImageView imgLogo;
	private String route_type;
	protected List<NameValuePair> lastLoginTaskParams;
	protected boolean retryLoginTask;
	protected boolean retryIsAliveTask;
	private String school_type;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);


		// Only RECORD_AUDIO is checked here, so when it is already granted CALL_PHONE is not
		// requested from this screen, even if it is missing.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// The request is made unless the rationale should be shown for both permissions; if
			// either one has no rationale pending, both permissions are requested together with
			// request code 1.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)){
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CALL_PHONE
						},1);
			}
		}

		// Change font typeface of main layout
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.loginRootlayout);
		FontUtils.setTypeFace(this, mainLayout, FontUtils.Font.LATO_REGULAR, true, false);

		// Buscar referencias
		loginCardLayout = (RelativeLayout) findViewById(R.id.loginCardLayout);
		usernameEt = (EditText) findViewById(R.id.usernameEt);
		passwordEt = (EditText) findViewById(R.id.passwordEt);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		imgLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://vendor.example"));
				startActivity(intent);
			}
		});
		// Agregar eventos
		ingresarIv = (TextView) findViewById(R.id.ingresarIv);
		ingresarIv.setOnClickListener(this);
		FontUtils.setTypeFace(this, ingresarIv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

		olvidoTv = (TextView) findViewById(R.id.olvidoTv);
		olvidoTv.setOnClickListener(this);
		// The forgotten-password link and its separator are always hidden on this screen, even
		// though a click listener is still attached.
		olvidoTv.setVisibility(View.GONE);
		View separadorView = findViewById(R.id.separadorView);
		separadorView.setVisibility(View.GONE);

		infoTv = (TextView) findViewById(R.id.infoTv);
		infoTv.setOnClickListener(this);
		FontUtils.setTypeFace(this, infoTv, FontUtils.Font.LATO_BOLD, false, false);
		// Ocultar por defecto
		infoTv.setVisibility(View.GONE);

		loadingPb = (ProgressBar) findViewById(R.id.loadingPb);
		// Ocultar por defecto
		loadingPb.setVisibility(View.GONE);

		// Verificar estado inicial
		procesarSesionAnterior();
	}





	/**
	 * Valida que la sesion anterior siga vigente
	 */
	private void procesarSesionAnterior() {
		String token = Utils.getCurrentToken(LoginActivity.this);
		Cookie cookie = Utils.getCurrentCookie(LoginActivity.this);

		// Verificar si existe info para restaurar la sesion anterior
		if (token != null && cookie != null) {
			// Mostrar informacion
			setCardVisibilityGone(false);
			// Hacer consulta a is_alive para saber si el login sigue siendo valido
			new IsAliveGetAsyncTask().execute();
		} else {
			// Al no existir informacion previa, mostrar vista para hacer un nuevo login
			setCardVisible(false);
		}
	}

	/**
	 * Procesar el resultado de un login
	 *
	 * @param jsonResult respuesta json obtenida del login
	 * @param cookies    cookie obtenida del login
	 */
	public void procesarLogin(String jsonResult, List<Cookie> cookies, boolean restoredLogin) {
		// The method label sent to statistics depends only on which task delivered the response:
		// "Alive" for a restored session and "Typed" for a manual login.
		String loginMethod = (restoredLogin)? "Alive" : "Typed";
		boolean loginSuccess = false;

		Login login = Utils.getLoginFromJson(jsonResult);

		if (login != null) {
			String permissionSupervisor = "supervisor";
			// The role check compares against the exact lowercase string, so any other permission
			// value, or a null one, is rejected and the stored session is cleared.
			if (permissionSupervisor.equals(login.getPermission())) {
				Utils.setLoginInfo(LoginActivity.this, cookies, login, jsonResult);
				// The first school in the list becomes the current school; the login must carry at
				// least one school for this call.
				Utils.setCurrentIdSchool(LoginActivity.this, login.getSchools().get(0).getIdSchool());

				if (!TextUtils.isEmpty(login.getIdBus()) && !TextUtils.isEmpty(login.getIdRoute())) {
					// Si ya ha seleccionado buses y rutas, ir a la siguiente pantalla
					Intent i = new Intent(LoginActivity.this, SupervisorStudentsActivity.class);
					// Add buses
					i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_bus", login.getIdBus());
					i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_route", login.getIdRoute());
					i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type", login.getSchool_type());
					// Guardar el tipo de ruta en las preferencias
					Utils.setCurrentSchoolType(LoginActivity.this, login.getSchool_type());
					startActivity(i);
					finish();
				} else if (!TextUtils.isEmpty(login.getIdbusauto()) && !TextUtils.isEmpty(login.getIdrouteauto())) {
					// Asignar automaticamente el bus y la ruta
					school_type = login.getSchool_type();
					route_type = login.getRoute_type();
					// The user id is read back from the stored login just written by
					// Utils.setLoginInfo, so this line must stay after that call.
					String iduserapp = Utils.getCurrentLogin(this).getIdUserApp();
					String idbus = login.getIdbusauto();
					String idroute = login.getIdrouteauto();
					List<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("iduserapp", iduserapp));
					params.add(new BasicNameValuePair("idbus", idbus));
					params.add(new BasicNameValuePair("idroute", idroute));
					// Unlike the other two branches, this one neither starts an activity nor calls
					// finish(); navigation happens later in AltAssignSupervisorBusPostAsyncTask,
					// which reads school_type and route_type from the fields set above.
					new AltAssignSupervisorBusPostAsyncTask().execute(params);
				} else {
					Utils.setCurrentSchoolType(LoginActivity.this, login.getSchool_type());
					// Si no ha seleccionado buses y rutas, ir a la siguiente pantalla
					Intent i = new Intent(LoginActivity.this, SupervisorBusesActivity.class);
					i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type", login.getSchool_type());
					startActivity(i);
					finish();
				}
				// Success is recorded for all three supervisor branches, including the auto-assign
				// branch whose request has not finished yet.
				loginSuccess = true;
			} else {
				Utils.invalideLogin(LoginActivity.this);
				// Mostrar informacion
				String mensaje = getString(R.string.msg_rol_incorrecto);
				setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
				// Al no existir informacion previa, mostrar vista para hacer un nuevo login
				setCardVisible(true);
			}
		} else {
			// Ocurrio un error al procesar el json de respuesta
			Utils.invalideLogin(LoginActivity.this);
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error_json_login);
			setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			// Al no existir informacion previa, mostrar vista para hacer un nuevo login
			setCardVisible(true);
		}

		// Registrar en estadisticas
		trackLoginEvent(loginMethod, loginSuccess);
	}

	/**
	 * Registrar en estadisticas los datos correspondientes a un intento de login
	 *
	 * @param loginMethod  metodo de login
	 * @param loginSuccess exito
	 */
	private void trackLoginEvent(String loginMethod, boolean loginSuccess) {
		// Registrar en estadisticas
		Answers.getInstance().logLogin(new LoginEvent()
						.putMethod(loginMethod)
						.putSuccess(loginSuccess)
		);
		// Registrar en estadisticas
		StatsHelper.gaTrackEvent("Login", "Method", loginMethod, null);
		// Registrar en estadisticas
		StatsHelper.gaTrackEvent("Login", "Success", (loginSuccess) ? "True" : "False", null);
	}

	@Override
	public void onClick(View v) {
		if (v == ingresarIv) {
			String username = usernameEt.getText().toString().trim();
			String password = passwordEt.getText().toString().trim();

			// Both fields are trimmed first, so input made only of spaces counts as empty and no
			// request is sent.
			if (!"".equals(username) && !"".equals(password)) {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				// Check for the gcm token for push notifications
				String prefsGcmTokenKey = "lastGcmToken";
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				// This sentinel is the default when no push token was stored; the token and device
				// pair are added only when a real token exists, so the server must accept a login
				// without them.
				String noTokenValue = "[NO_GCM_TOKEN]";
				String gcmToken = sp.getString(prefsGcmTokenKey, noTokenValue);
				if (!noTokenValue.equals(gcmToken)) {
					// Si se logro obtener el token
					// Agregar parametros
					params.add(new BasicNameValuePair("token_app", gcmToken));
					params.add(new BasicNameValuePair("device", "android"));
				}
				// Guardar params en caso de que desee reintentar el task
				this.lastLoginTaskParams = params;
				new LoginPostAsyncTask().execute(params);
			} else {
				// Mostrar informacion
				String mensaje = getString(R.string.msg_user_y_pass_no_vacio);
				setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			}
		} else if (v == infoTv) {
			// A tap on the message always hides it; a request is resent only when the last failure
			// set one of the retry flags.
			setInfoVisibilityGone();
			// The login retry is checked before is_alive, so if both flags are set only the login
			// is resent.
			if (retryLoginTask) {
				new LoginPostAsyncTask().execute(lastLoginTaskParams);
			} else if (retryIsAliveTask) {
				new IsAliveGetAsyncTask().execute();
			}
		}
	}

	/**
	 * Hacer invisble la card de login
	 *
	 * @param animated animar la ocultacion
	 */
	private void setCardVisibilityGone(boolean animated) {
		if (animated) {
			Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout_to_bottom);
			loginCardLayout.startAnimation(hideAnimation);
		}
		// Visibility is set right after the animation starts, so the view is gone at once and the
		// animation only plays over it.
		loginCardLayout.setVisibility(View.GONE);
	}

	/**
	 * Hacer visible la card del login
	 *
	 * @param animated animar la aparicion
	 */
	private void setCardVisible(boolean animated) {
		if (animated) {
			Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein_from_bottom);
			loginCardLayout.startAnimation(showAnimation);
		}
		loginCardLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Deterrminar si hay que animar la ocultacion del mensaje informativo
	 */
	private void setInfoVisibilityGone() {
		// The hide animation runs only when the message is visible, so hiding it twice does not
		// replay the animation.
		boolean animated = (infoTv.getVisibility() == View.VISIBLE);
		setInfoVisibilityGone(animated);
	}

	/**
	 * Hacer invisble el mensaje informativo
	 *
	 * @param animated animar la ocultacion
	 */
	private void setInfoVisibilityGone(boolean animated) {
		if (animated) {
			Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout_to_up);
			infoTv.startAnimation(hideAnimation);
		}
		infoTv.setVisibility(View.GONE);

	}

	/**
	 * Determinar si hay que animar la aparicion del mensaje informativo
	 *
	 * @param mensaje        a mostrar
	 * @param backgroundRes  recurso color a utilizar
	 */
	private void setInfoVisible(String mensaje, int backgroundRes) {
		// The show animation runs only when the message was gone; replacing the text of a visible
		// message updates it in place without sliding it in again.
		boolean animated = (infoTv.getVisibility() == View.GONE);
		setInfoVisible(mensaje, backgroundRes, animated);
	}

	/**
	 * Hacer visible el mensaje informativo
	 *
	 * @param mensaje        a mostrar
	 * @param backgroundRes  recurso color a utilizar
	 * @param animated animar la aparicion
	 */
	private void setInfoVisible(String mensaje, int backgroundRes, boolean animated) {
		// Cambiar mensaje y color
		infoTv.setBackgroundResource(backgroundRes);
		infoTv.setText(mensaje);
		// Mostrar informacion
		if (animated) {
			Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein_from_up);
			infoTv.startAnimation(showAnimation);
		}
		infoTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Procesar el resultado del LoginPostAsyncTask
	 */
	private class LoginPostAsyncTask extends BaseBackendPostAsyncTask {
		/**
		 * Constructor
		 */
		public LoginPostAsyncTask() {
			// The current token and cookie are read when the task is constructed, so a retry sends
			// whatever session data is stored at that moment.
			super(LoginActivity.this, "https://panel.vendor.example/index.php/api/api_rest/login/",
					Utils.getCurrentToken(LoginActivity.this),
					Utils.getCurrentCookie(LoginActivity.this));
			this.tag = "LoginPostAsyncTask";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is cleared before each attempt so a later tap on the message does not
			// resend a login that is already running or has already succeeded.
			retryLoginTask = false;
		}

		@Override
		protected void setShowProgress(boolean show) {
			// Disabling the button while the request runs keeps a second login from starting in
			// parallel; the other tasks only toggle the spinner.
			if (show) {
				loadingPb.setVisibility(View.VISIBLE);
				ingresarIv.setClickable(false);
			} else {
				loadingPb.setVisibility(View.GONE);
				ingresarIv.setClickable(true);
			}
		}

		@Override
		protected void processStatusNetworkNotAvailable() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_conexion_internet_requerida) + ".\n" +
					getString(R.string.msg_pulse_para_reintentar);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			retryLoginTask = true;
		}

		@Override
		protected void processStatusConnectionError() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error_conexion) + ".\n" +
					getString(R.string.msg_pulse_para_reintentar);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			retryLoginTask = true;
		}

		@Override
		protected void processStatusSuccess() {
			procesarLogin(jsonResult, cookiesResult, false);
		}

		/**
		 * Bad request and unauthorized are tracked as failed typed logins and show the server
		 * message without setting the retry flag, because resending the same credentials would
		 * give the same answer.
		 */
		@Override
		protected void processStatusBadRequest() {
			// Registrar en estadisticas
			trackLoginEvent("Typed", false);
			// Mostrar informacion
			setInfoVisible(message, R.color.info_fondo_error_rojo);
		}

		@Override
		protected void processStatusUnauthorized() {
			// Registrar en estadisticas
			trackLoginEvent("Typed", false);
			// Mostrar informacion
			setInfoVisible(message, R.color.info_fondo_error_rojo);
		}

		/**
		 * A forbidden login response is not shown to the user; instead the stored session is
		 * checked with is_alive, which either restores it or clears it.
		 */
		@Override
		protected void processStatusForbidden() {
			// Registrar en estadisticas
			trackLoginEvent("Typed", false);
			// Hacer consulta a is_alive para saber si el login sigue siendo valido
			new IsAliveGetAsyncTask().execute();
		}

		@Override
		protected void processStatusUnknownStatus() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error);
			// The server message is appended only when it is present, so a null or empty message
			// leaves just the generic error text.
			if (message != null && !"".equals(message)) {
				mensaje += ".\n" + message;
			}
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			retryLoginTask = true;
		}
	}

	/**
	 * Procesar el resultado del IsAliveGetAsyncTask
	 */
	private class IsAliveGetAsyncTask extends BaseBackendPostAsyncTask {
		/**
		 * Constructor
		 */
		public IsAliveGetAsyncTask() {
			super(LoginActivity.this, "https://panel.vendor.example/index.php/api/api_rest/is_alive",
					Utils.getCurrentToken(LoginActivity.this),
					Utils.getCurrentCookie(LoginActivity.this));
			this.tag = "IsAliveGetAsyncTask";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing the flag here keeps a stale retry from firing after this check has started
			// again.
			retryIsAliveTask = false;
			// Mostrar informacion
			String mensaje = getString(R.string.msg_restaurando_sesion_anterior);
			setInfoVisible(mensaje, R.color.info_fondo_info_azul);
		}

		@Override
		protected void setShowProgress(boolean show) {
			if (show) {
				loadingPb.setVisibility(View.VISIBLE);
			} else {
				loadingPb.setVisibility(View.GONE);
			}
		}

		@Override
		protected void processStatusNetworkNotAvailable() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_conexion_internet_requerida) + ".\n" +
					getString(R.string.msg_pulse_para_reintentar);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			retryIsAliveTask = true;
		}

		@Override
		protected void processStatusConnectionError() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error_conexion) + ".\n" +
					getString(R.string.msg_pulse_para_reintentar);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			retryIsAliveTask = true;
		}

		@Override
		protected void processStatusSuccess() {
			procesarLogin(jsonResult, cookiesResult, true);
		}

		/**
		 * For is_alive, bad request, unauthorized and forbidden all mean the stored session is no
		 * longer usable, so it is cleared and the login card is shown.
		 */
		@Override
		protected void processStatusBadRequest() {
			// Registrar en estadisticas
			trackLoginEvent("Alive", false);
			// Anular sesion anterior
			anularSesionAnterior();
		}

		@Override
		protected void processStatusUnauthorized() {
			// Registrar en estadisticas
			trackLoginEvent("Alive", false);
			// Anular sesion anterior
			anularSesionAnterior();
		}

		@Override
		protected void processStatusForbidden() {
			// Registrar en estadisticas
			trackLoginEvent("Alive", false);
			// Anular sesion anterior
			anularSesionAnterior();
		}

		@Override
		protected void processStatusUnknownStatus() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error);
			if (message != null && !"".equals(message)) {
				mensaje += ".\n" + message;
			}
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
			retryIsAliveTask = true;
		}

		/**
		 * The saved session is cleared before the card is shown, so a later login does not send
		 * the old token and cookie.
		 */
		private void anularSesionAnterior() {
			// The context field comes from the base task and holds the activity passed to its
			// constructor.
			Utils.invalideLogin(context);
			// Mostrar informacion
			setInfoVisible(message, R.color.info_fondo_error_rojo);
			// Al no existir informacion previa, mostrar vista para hacer un nuevo login
			setCardVisible(true);
		}
	}

	/**
	 * Procesar el resultado de AltAssignSupervisorBusPostAsyncTask
	 */
	private class AltAssignSupervisorBusPostAsyncTask extends BaseBackendPostAsyncTask {

		public AltAssignSupervisorBusPostAsyncTask() {
			super(LoginActivity.this, "https://panel.vendor.example/index.php/api/api_rest/new_assign_supervisor_bus",
					Utils.getCurrentToken(LoginActivity.this),
					Utils.getCurrentCookie(LoginActivity.this));
			this.tag = "AltAssignSupervisorBusPostAsyncTask";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void setShowProgress(boolean show) {
			if (show) {
				loadingPb.setVisibility(View.VISIBLE);
			} else {
				loadingPb.setVisibility(View.GONE);
			}
		}

		@Override
		protected void processStatusNetworkNotAvailable() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_conexion_internet_requerida);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
		}

		@Override
		protected void processStatusConnectionError() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error_conexion);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
		}

		@Override
		protected void processStatusSuccess() {
			// The success flag from the response body is compared as the literal string "true"; an
			// HTTP success with any other value shows the message on the login card.
			if ("true".equals(success)) {
				// Obtener idBus y idRoute de los parametros
				String idBus = null;
				String idRoute = null;
				int i = 0;
				// The loop stops as soon as both values are found, so a repeated "idbus" or
				// "idroute" key later in the list is ignored and the first occurrence wins.
				while (i < params.size() && (idBus == null || idRoute == null)) {
					NameValuePair param = params.get(i);
					if ("idbus".equals(param.getName())) {
						idBus = param.getValue();
					} else if ("idroute".equals(param.getName())) {
						idRoute = param.getValue();
					}
					i++;
				}
				// Verificar si hay idBus
				if (idBus != null) {
					goToSupervisorStudentsAndClose(idBus, idRoute);
				}
			} else {
				// Mostrar informacion
				setInfoVisible(message, R.color.info_fondo_error_rojo);
				setCardVisible(true);
			}
		}

		@Override
		protected void processStatusBadRequest() {
			// Mostrar informacion
			setInfoVisible(message, R.color.info_fondo_error_rojo);
		}

		/**
		 * Only the unauthorized case adds the tap-to-retry hint, but this task sets no retry flag,
		 * so tapping the message only hides it.
		 */
		@Override
		protected void processStatusUnauthorized() {
			// Mostrar informacion
			String mensaje = message + ".\n" + getString(R.string.msg_pulse_para_reintentar);
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
		}

		@Override
		protected void processStatusForbidden() {
			// Mostrar informacion
			setInfoVisible(message, R.color.info_fondo_error_rojo);
		}

		@Override
		protected void processStatusUnknownStatus() {
			// Mostrar informacion
			String mensaje = getString(R.string.msg_error);
			if (message != null && !"".equals(message)) {
				mensaje += ".\n" + message;
			}
					setInfoVisible(mensaje, R.color.info_fondo_error_rojo);
		}
	}

	/**
	 * Ir a la siguiente actividad y cerrar la actual
	 *
	 * @param idBus   id del bus
	 * @param idRoute id de la ruta
	 */
	private void goToSupervisorStudentsAndClose(String idBus, String idRoute) {
		Intent i = new Intent(LoginActivity.this, SupervisorStudentsActivity.class);
		// Add buses
		i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_bus", idBus);
		i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_route", idRoute);
		// school_type is the value saved by procesarLogin in the auto-assign branch.
		i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type", school_type);
		// The auto-start extra is set only on this path, where the bus and route were assigned
		// automatically; the manual-selection path in procesarLogin does not send it.
		i.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_auto_start", true);
		startActivity(i);
		finish();
	}
}
