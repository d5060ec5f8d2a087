/*
 * Lets a supervisor pick a route and then a bus, and assigns that bus to them before opening the
 * students screen. Each resume reloads the routes-and-buses list through a GET task. On success
 * that task parses the JSON into currentAltSupervisorRoutesBuses, and processCurrentList fills the
 * ListView. Tapping a route opens a bus-selection dialog; its confirm sends a POST with the user,
 * bus and route ids, and on success the activity starts SupervisorStudentsActivity and finishes.
 * Both tasks report failures through the infoTv banner and set the invalidateLogin or retry flags
 * that the banner's click handler reads, while a left sliding menu holds the options fragment.
 */
package com.obvaria.schoolbustracker.supervisor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvaria.schoolbustracker.supervisor.BaseSlidingFragmentActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorBus;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorRoute;
import com.obvaria.schoolbustracker.supervisor.model.AltSupervisorRoutesBuses;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendGetAsyncTask;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendPostAsyncTask;
import com.obvaria.schoolbustracker.supervisor.ui.dialog.SelectBusDialogFragment;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;
import com.obvaria.schoolbustracker.supervisor.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for its own header, filter and banner views; onClick tells them apart
 * by reference.
 */
public class SupervisorBusesActivity extends BaseSlidingFragmentActivity implements View.OnClickListener{

	//cabecera parte central
	private TextView headerTitleTv;
	private ImageView closeIv;
	private LinearLayout filterLayout;
	private TextView filter0Tv;
	private TextView filter1Tv;
	/**
	 * Filter views in index order; the index matches currentFilter, which updateFilterUI uses to
	 * pick the selected style.
	 */
	private TextView[] filtersTvs;
	//listado
	private ProgressBar loadingPb;
	private ImageView menuIv;
	
	private TextView infoTv;
	private ListView routesLv;
	
	/**
	 * Index of the selected filter, 0 or 1 as set by the filter clicks; kept across resumes so
	 * onResume reloads with the same choice.
	 */
	private int currentFilter;
	
	/**
	 * Set by either task on a 401 response and cleared in each task's onPreExecute; while true,
	 * tapping the banner logs out and opens LoginActivity.
	 */
	protected boolean invalidateLogin;
	/**
	 * Set by the list task on network, connection or unknown-status errors and cleared in its
	 * onPreExecute; while true and invalidateLogin is false, tapping the banner reruns the list
	 * task.
	 */
	protected boolean retryGetAltSupervisorRoutesBusesTask;

	/**
	 * Last parsed server response; null until the first successful load, and processCurrentList
	 * shows an error banner while it is null.
	 */
	private AltSupervisorRoutesBuses currentAltSupervisorRoutesBuses;
	
	/**
	 * Created in onCreate; its language is set from the device locale inside the init listener.
	 */
	TextToSpeech tts;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alt_supervisor_buses);
        
        // Starts on the first filter; the list itself is loaded in onResume, which follows
        // onCreate.
        currentFilter = 0;
        
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener(){
			@Override
			public void onInit(int status){
				tts.setLanguage(Locale.getDefault());
			}
        });
        
        menuIv = (ImageView) findViewById(R.id.menuIv);
        menuIv.setOnClickListener(this);
        
        headerTitleTv = (TextView) findViewById(R.id.headerTitleTv);
        FontUtils.setTypeFace(this, headerTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);

        closeIv = (ImageView) findViewById(R.id.closeIv);
        closeIv.setOnClickListener(this);
        
        filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
        // Hidden from the start, and nothing in this class shows it again, so currentFilter
        // changes only through onCreate and doFilterClick.
        filterLayout.setVisibility(View.GONE);
        
        filter0Tv = (TextView) findViewById(R.id.filter0Tv);
        FontUtils.setTypeFace(this, filter0Tv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        filter0Tv.setOnClickListener(this);
        
        filter1Tv = (TextView) findViewById(R.id.filter1Tv);
        FontUtils.setTypeFace(this, filter1Tv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        filter1Tv.setOnClickListener(this);
        
        filtersTvs = new TextView[]{
        		filter0Tv
        		,filter1Tv
        };
        
        infoTv = (TextView) findViewById(R.id.infoTv);
        // The banner is also a button: its click either forces a new login or retries the list
        // load, depending on the flags the tasks set.
        infoTv.setOnClickListener(this);
        FontUtils.setTypeFace(this, infoTv, FontUtils.Font.LATO_BOLD, false, false);
		infoTv.setVisibility(View.GONE);
        
        loadingPb = (ProgressBar) findViewById(R.id.loadingPb);
        loadingPb.setVisibility(View.GONE);
        
        routesLv = (ListView) findViewById(R.id.routesLv);
        
        // Whether menu_frame exists in the content layout decides the mode: when absent, the menu
        // lives in a behind view built from menu_frame and can slide; when present, the behind
        // view is empty and sliding is disabled.
        if(findViewById(R.id.menu_frame) == null) {
        	// portrait
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            setSlidingActionBarEnabled(false);
        } else {
        	// landscape
            setBehindContentView(new View(this));
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            setSlidingActionBarEnabled(false);
        }
        // In both branches a view with id menu_frame now exists, either behind or in the content,
        // so the options fragment always has a container.
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.menu_frame, new SupervisorBusesOptionsFragment())
        .commit();
        // configurando Supervisors menu
    	SlidingMenu controller = getSlidingMenu();
        controller.setMode(SlidingMenu.LEFT);
        controller.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        controller.setBehindScrollScale(0.25f);
        controller.setFadeDegree(0.25f);
        controller.setFadeEnabled(false);
        
		// getInt returns 0 when the AUTOMATIC key is missing, so the spoken and shown notice
		// appears only when a caller passed 1.
		if(getIntent().getExtras() != null){
			
			if(getIntent().getExtras().getInt("AUTOMATIC") == 1){
				
				//lectura de voz
				Handler handler =new Handler();
				// The speech runs on the main thread after 1000 ms; QUEUE_FLUSH drops anything the
				// engine had already queued.
				handler.postDelayed(new Runnable(){	
					public void run(){
						tts.speak("Please make sure all students have physically left the bus.", TextToSpeech.QUEUE_FLUSH, null);
					}
				}, 1000);
				
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Alert Notice");
				alertDialog.setMessage("Please make sure all students have physically left the bus.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							tts.stop();
							tts.shutdown();
							dialog.dismiss();
						} });
				
				alertDialog.show();
			}	
		}

    }
	
	@Override
	public void onClick(View v) {
		// Views are compared by reference, so only the exact fields assigned in onCreate match.
		if(v == menuIv) {
			toggle();
		} else if(v == closeIv) {
			finish();
		} else if(v == filter0Tv) {
			doFilterClick(0);
			
		} else if(v == filter1Tv) {
			doFilterClick(1);
			
		} else if(v == infoTv) {
			setInfoVisibilityGone();
			// invalidateLogin is checked first: after a 401 from either task the tap goes to login
			// even if the retry flag is also still set.
			if(invalidateLogin) {
				Utils.invalideLogin(this);
				startActivity(new Intent(this,LoginActivity.class));
				finish();
			} else if(retryGetAltSupervisorRoutesBusesTask) {
				new AltRouteBusesListGetAsyncTask().execute();
			}
			
		}
	}
	
	 @Override
	 protected void onDestroy(){
		super.onDestroy();
		 if(tts!=null){
	      tts.stop();
	      tts.shutdown();
		 } 
	}

	/**
	 * Called by both filter clicks and onResume; restyles the filter views and fetches the list
	 * again from the server rather than re-filtering the cached response.
	 */
	private void doFilterClick(int filter) {
		currentFilter = filter;
		updateFilterUI();
		new AltRouteBusesListGetAsyncTask().execute();
	}
	
	private void updateFilterUI() {
		// Exactly one view gets the selected style, the one whose index equals currentFilter; e.g.
		// currentFilter 1 marks filter1Tv selected and filter0Tv unselected.
		for(int i = 0; i < filtersTvs.length; i++) {
			TextView filterTv = filtersTvs[i];
			if(i == currentFilter) {
				filterTv.setBackgroundResource(R.drawable.selector_verdel2verdeclaro);
				filterTv.setTextColor(getResources().getColor(R.color.selector_blanco2gris));
			} else {
				filterTv.setBackgroundResource(R.drawable.selector_verdelclaro2verde);
				filterTv.setTextColor(getResources().getColor(R.color.selector_negro2gris));
			}
		}
	}
	
	/**
	 * Turns the cached response into the list's adapter and row click handling; called after each
	 * successful GET.
	 */
	public void processCurrentList() {
		if(currentAltSupervisorRoutesBuses != null) {
			// An empty route list shows an info banner but still continues, so the ListView gets
			// an empty adapter and any previous rows disappear.
			if(currentAltSupervisorRoutesBuses.getRoutes().isEmpty()) {
				setInfoVisible(getString(R.string.alt_route_sel_no_hay_rutas_para_seleccionar), R.color.info_fondo_info_azul);
			}
			// The click listener reads positions from this same list, so each tapped row maps to
			// the route it displays.
			final List<AltSupervisorRoute> filteredList = filtarLista();
			
			final AltSupervisorRouteAdapter adapter = new AltSupervisorRouteAdapter(this, filteredList);
			routesLv.setAdapter(adapter);
			
			routesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final AltSupervisorRoute route = filteredList.get(position);
					// The dialog receives the whole response and the tapped route's name.
					final SelectBusDialogFragment dialog = SelectBusDialogFragment.newInstance(currentAltSupervisorRoutesBuses, route.getRoute());
					dialog.setListener(new SelectBusDialogFragment.AltSelectBusClickDialogListener() {
						@Override
						public void yesClick() {
							AltSupervisorBus bus = dialog.getSelectedBus();
							// The dialog returns sentinel objects compared by identity: one when
							// no bus was chosen, one when the route has no buses; both keep the
							// dialog open and show a toast.
							if(SelectBusDialogFragment.DUMMY_CLICK_TO_SELECT_BUS == bus) {
								Toast.makeText(SupervisorBusesActivity.this, R.string.alt_sel_bus_dialog_msg_select_please, Toast.LENGTH_SHORT).show();
							} else if(SelectBusDialogFragment.DUMMY_EMPTY_BUS_LIST_BUS == bus) {
								Toast.makeText(SupervisorBusesActivity.this, R.string.alt_sel_bus_ruta_sin_bus_asignado_consulte, Toast.LENGTH_SHORT).show();
							} else {
								// Only a real bus reaches the POST; the idbus and idroute fields
								// are read back by name in the task's success handler.
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("iduserapp", Utils.getCurrentLogin(SupervisorBusesActivity.this).getIdUserApp()));
								params.add(new BasicNameValuePair("idbus", bus.getIdBus()));
								params.add(new BasicNameValuePair("idroute", route.getIdRoute()));
								new AltAssignSupervisorBusPostAsyncTask().execute(params);
								// The dialog closes as soon as the request starts, so the outcome
								// shows either in the banner or by leaving the screen.
								dialog.dismiss();
							}
						}
						@Override
						public void cancelClick() {
							dialog.dismiss();
						}
					});
					dialog.show(getSupportFragmentManager(), "SelectBusDialogFragment");
				}
			});
		} else {
			setInfoVisible(getString(R.string.msg_error_procesar_datos), R.color.info_fondo_error_rojo);
		}
	}

	/**
	 * Sends the assignment; on a true success flag it moves to the students screen, otherwise its
	 * handlers show the server message or an error banner.
	 */
	private class AltAssignSupervisorBusPostAsyncTask extends BaseBackendPostAsyncTask {
		public AltAssignSupervisorBusPostAsyncTask() {
			super(SupervisorBusesActivity.this
					, "https://panel.backend.example/index.php/api/api_rest/new_assign_supervisor_bus"
					, Utils.getCurrentToken(SupervisorBusesActivity.this)
					, Utils.getCurrentCookie(SupervisorBusesActivity.this));
			this.tag = "AltAssignSupervisorBusPostAsyncTask";
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the login flag is reset here; the retry flag belongs to the list task and keeps
			// its value.
			invalidateLogin = false;
		}
		@Override
		protected void setShowProgress(boolean showProgress) {			
			if(showProgress) {
				loadingPb.setVisibility(View.VISIBLE);
			} else {
				loadingPb.setVisibility(View.GONE);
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
			
			// The server's success field is compared with the string true; any other value,
			// including null, leaves the screen unchanged with no message.
			if("true".equals(this.success)) {
				
				String idBus = null;
				String idRoute = null;
				// Scans the request params for the ids and stops once both are found; e.g. params
				// iduserapp, idbus 7, idroute 3 end with idBus 7 and idRoute 3 after the third
				// entry.
				for(int i = 0; i < this.params.size() && (idBus == null || idRoute == null); i++) {
					NameValuePair param = this.params.get(i);
					if("idbus".equals(param.getName())) {
						idBus = param.getValue();
					} else if("idroute".equals(param.getName())) {
						idRoute = param.getValue();
					}
				}
				// A missing route id is forwarded as null; a missing bus id skips navigation
				// entirely.
				if(idBus != null) {
					goToSupervisorStudentsAndClose(idBus, idRoute);
				}
			}
		}
		@Override
		protected void processStatusBadRequest() {
			setInfoVisible(this.message, R.color.info_fondo_error_rojo);			
		}
		@Override
		protected void processStatusUnauthorized() {
			// The banner asks for a tap; the flag set below turns that tap into a logout and a new
			// login.
			String msg = this.message + ".\n" + getString(R.string.msg_pulse_para_reintentar); 
			setInfoVisible(msg, R.color.info_fondo_error_rojo);	
			invalidateLogin = true;
		}
		@Override
		protected void processStatusForbidden() {
			setInfoVisible(this.message, R.color.info_fondo_error_rojo);			
		}
		@Override
		protected void processStatusUnknownStatus() {
			String msg = getString(R.string.msg_error);
			// The server message is appended only when it is non-empty.
			if(message != null && !"".equals(message)) {
				msg += (".\n" + message);
			}			
			setInfoVisible(msg, R.color.info_fondo_error_rojo);			
		}
	}
	
	/**
	 * Opens the students screen for the assigned bus and route, then finishes this activity so it
	 * leaves the back stack.
	 */
	private void goToSupervisorStudentsAndClose(String idBus, String idRoute) {
		Intent intent = new Intent(this, SupervisorStudentsActivity.class);
		intent.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_bus", idBus);
		intent.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_route", idRoute);
		// Forwards the school type received by this screen to the students screen under the same
		// key; a screen started without it forwards the stored school type.
		intent.putExtra("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type", getIntent().getExtras() != null ? getIntent().getExtras().getString("com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type") : Utils.getCurrentSchoolType(this));
			
		// For the school type put above, the stored value is used only when this intent has no
		// extras at all; extras without that key make getString return null, and null is
		// forwarded.
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Loads routes and buses for the current school; the URL is built from the stored school id
	 * when each instance is constructed.
	 */
	private class AltRouteBusesListGetAsyncTask extends BaseBackendGetAsyncTask {
		public AltRouteBusesListGetAsyncTask() {
			super(SupervisorBusesActivity.this
					, Utils.getBackendbAltRoutesBusesListGetUrl(Utils.getCurrentIdSchool(SupervisorBusesActivity.this)) 
					, Utils.getCurrentToken(SupervisorBusesActivity.this)
					, Utils.getCurrentCookie(SupervisorBusesActivity.this));
			this.tag = "AltRouteBusesListGetAsyncTask";
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both flags are cleared before the request, so a flag left from an earlier failure
			// cannot make a later banner tap retry or log out.
			retryGetAltSupervisorRoutesBusesTask = false;
			invalidateLogin = false;
		}
		@Override
		protected void setShowProgress(boolean showProgress) {			
			if(showProgress) {
				loadingPb.setVisibility(View.VISIBLE);
			} else {
				loadingPb.setVisibility(View.GONE);
			}
		}
		@Override
		protected void processStatusNetworkNotAvailable() {
			String msg = getString(R.string.msg_conexion_internet_requerida);
			// The tap hint is appended because the flag set below makes the banner retry this
			// load.
			msg += (".\n" + getString(R.string.msg_pulse_para_reintentar)); 
			setInfoVisible(msg, R.color.info_fondo_error_rojo);
			retryGetAltSupervisorRoutesBusesTask = true;		
		}
		@Override
		protected void processStatusConnectionError() {
			String msg = getString(R.string.msg_error_conexion);
			msg += (".\n" + getString(R.string.msg_pulse_para_reintentar));
			setInfoVisible(msg, R.color.info_fondo_error_rojo);
			retryGetAltSupervisorRoutesBusesTask = true;
		}
		@Override
		protected void processStatusSuccess() {
			// Replaces the cached response before the list is rebuilt; processCurrentList treats a
			// null result as a processing error.
			currentAltSupervisorRoutesBuses = Utils.getAltSupervisorRoutesBusesFromJson(jsonResult);
			processCurrentList();
		}
		@Override
		protected void processStatusBadRequest() {
			// Bad request and forbidden show the server message without setting either flag, so
			// tapping the banner only hides it.
			setInfoVisible(this.message, R.color.info_fondo_error_rojo);			
		}
		@Override
		protected void processStatusUnauthorized() {
			String msg = this.message + ".\n" + getString(R.string.msg_pulse_para_reintentar); 
			setInfoVisible(msg, R.color.info_fondo_error_rojo);	
			invalidateLogin = true;
		}
		@Override
		protected void processStatusForbidden() {
			setInfoVisible(this.message, R.color.info_fondo_error_rojo);			
		}
		@Override
		protected void processStatusUnknownStatus() {
			String msg = getString(R.string.msg_error);
			if(message != null && !"".equals(message)) {
				msg += (".\n" + message);
			}			
			setInfoVisible(msg, R.color.info_fondo_error_rojo);			
			// Unknown statuses are retryable here, unlike in the assign task.
			retryGetAltSupervisorRoutesBusesTask = true;
		}
	}
	//navegacion por los botones menu/back
	@Override
	public void onBackPressed() {
		// Back closes an open menu first and leaves the screen only when the menu is already shut.
		if(getSlidingMenu().isMenuShowing()) {
			toggle();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume, including the first one after onCreate, reloads the list from the server.
		doFilterClick(currentFilter);		
	}
	
	/**
	 * Builds a new list from the cached routes in server order; every currentFilter branch adds
	 * the route, so all routes pass, and a null cache gives an empty list.
	 */
	private List<AltSupervisorRoute> filtarLista() {
		List<AltSupervisorRoute> filtered = new ArrayList<AltSupervisorRoute>();
		if(currentAltSupervisorRoutesBuses != null) {
			for(AltSupervisorRoute route : currentAltSupervisorRoutesBuses.getRoutes()) {
				if(currentFilter == 0) {
					filtered.add(route);
				} else if(currentFilter == 1){
					filtered.add(route);
				} else {
					// 2
					filtered.add(route);
				}
			}
		}
		return filtered;
	}
	
	private void setInfoVisibilityGone() {
		// Plays the slide-out only when the banner is currently showing.
		setInfoVisibilityGone(infoTv.getVisibility() == View.VISIBLE);
	}
	
	private void setInfoVisibilityGone(boolean animate) {
		if(animate) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slideout_to_up);
			infoTv.startAnimation(animation);
		}			
		infoTv.setVisibility(View.GONE);			
	}
	
	private void setInfoVisible(String infoMsg, int colorBackgroundId) {
		// Slides in only from the hidden state; an already visible banner just changes text and
		// colour, so repeated errors don't replay the animation.
		setInfoVisible(infoMsg, colorBackgroundId, infoTv.getVisibility() == View.GONE);
	}
	
	private void setInfoVisible(String infoMsg, int colorBackgroundId, boolean animate) {
		infoTv.setBackgroundResource(colorBackgroundId);
		infoTv.setText(infoMsg);
		if(animate) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slidein_from_up);
			infoTv.startAnimation(animation);
		}
		infoTv.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Static, so it keeps no implicit reference to the activity beyond the one passed to its
	 * constructor.
	 */
	private static class AltSupervisorRouteAdapter extends BaseAdapter {
		protected Activity activity;
    	protected List<AltSupervisorRoute> items;
    	private LayoutInflater inflater; 
    	
    	public AltSupervisorRouteAdapter(Activity activity, List<AltSupervisorRoute> items) {
    		this.activity = activity;
    		this.items = items;
    		
    		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RouteListItemHolder holder;
			// Views are inflated and looked up once per new row; recycled rows reuse the holder
			// stored in their tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.alt_sup_route_list_item, parent, false);
				holder = new RouteListItemHolder();
				holder.circleLogoIv = (ImageView) convertView.findViewById(R.id.circleLogoIv);				
				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				FontUtils.setTypeFace(activity, holder.nameTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
				holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
				FontUtils.setTypeFace(activity, holder.descTv, FontUtils.Font.LATO_BOLD, false, false);
				holder.salidaLabelTv = (TextView) convertView.findViewById(R.id.salidaLabelTv);
				FontUtils.setTypeFace(activity, holder.salidaLabelTv, FontUtils.Font.LATO_REGULAR, false, false);
				holder.salidaTv = (TextView) convertView.findViewById(R.id.salidaTv);
				FontUtils.setTypeFace(activity, holder.salidaTv, FontUtils.Font.LATO_BOLD, false, false);
				holder.addressTv = (TextView) convertView.findViewById(R.id.addressTv);
				FontUtils.setTypeFace(activity, holder.addressTv, FontUtils.Font.LATO_BOLD, false, false);
				convertView.setTag(holder);
			}
			holder = (RouteListItemHolder) convertView.getTag();
			AltSupervisorRoute route = items.get(position);
			// The route's colour code tints the circle drawable.
			Utils.setDrawableColorByColorCode(holder.circleLogoIv.getDrawable(), route.getColor(), true);
			holder.nameTv.setText(route.getRoute());
			// The description view is always hidden for route rows.
			holder.descTv.setVisibility(View.GONE);
			String salida = route.getFirstStopTime();
			// A null or empty first-stop time shows the not-specified text instead of a formatted
			// time; the stop name below follows the same rule.
			if(salida != null && !"".equals(salida)) {
				holder.salidaTv.setText(Utils.formateaHoraSalida(salida));
			} else {
				holder.salidaTv.setText(R.string.msg_no_especificado);
			}
			salida = route.getFirstStopName();
			if(salida != null && !"".equals(salida)) {
				holder.addressTv.setText(salida);
			} else {
				holder.addressTv.setText(R.string.msg_no_especificado);
			}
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
			// The row id is the route id parsed as a long; an id that is not a decimal number
			// makes parseLong throw NumberFormatException.
			return Long.parseLong(items.get(position).getIdRoute());
		}		
	}
	
	/**
	 * Holds one row's views in that row's tag so getView skips repeated findViewById calls.
	 */
	private static class RouteListItemHolder {
		ImageView circleLogoIv;
		TextView nameTv;
		TextView descTv;
		TextView salidaLabelTv;
		TextView salidaTv;
		TextView addressTv;
	}
    
}
