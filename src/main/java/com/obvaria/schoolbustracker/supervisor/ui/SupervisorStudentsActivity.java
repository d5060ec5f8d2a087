/*
 * Runs one bus journey for a supervisor. It loads the route, its stops and its students from the
 * backend, and lets the supervisor mark each student up, down or absent by tapping a row, or by
 * reading an NFC tag, a QR code or a fingerprint. Each mark is held as a temporal status beside
 * the journey-start status; getChangedStatusBusStudentList diffs the two,
 * SetStudentStatusPostAsyncTask uploads the diff for the stop on the pager, and
 * AltRouteStudentsPostAsyncTask then reloads the list. Location fixes feed
 * processCurrentVerifiedIdStop, which moves the stop pager when the bus enters a stop radius and
 * sends an automatic upload, with absentees marked, when it leaves. A 30 s handler loop posts the
 * position, and uploads that found no network are queued and sent again after a later successful
 * post.
 */
package com.obvaria.schoolbustracker.supervisor.ui;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGAutoOnEventNotifier;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;
import ValdaTor.FDxSDKPro.SGFingerInfo;
import ValdaTor.FDxSDKPro.SGFingerPresentEvent;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.BaseSlidingFragmentActivity;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.model.AltSupBus;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRoute;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStop;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStudents;
import com.obvaria.schoolbustracker.supervisor.model.AltSupRouteStudentsDetail;
import com.obvaria.schoolbustracker.supervisor.model.AltSupStudent;
import com.obvaria.schoolbustracker.supervisor.task.BaseBackendPostAsyncTask;
import com.obvaria.schoolbustracker.supervisor.ui.dialog.YesCancelDialogFragment;
import com.obvaria.schoolbustracker.supervisor.util.Consts;
import com.obvaria.schoolbustracker.supervisor.util.FontUtils;
import com.obvaria.schoolbustracker.supervisor.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for the header, filter, arrow and confirm views, the sensor's finger-present
 * callback, and decoded QR results, all through this one instance.
 */
public class SupervisorStudentsActivity extends BaseSlidingFragmentActivity //class
        implements View.OnClickListener,
        SGFingerPresentEvent,
        ZXingScannerView.ResultHandler {

    public static final String TAG = "SupervisorStudentsActivity";

    /**
     * Requested in onCreate under REQUEST_CODE_QR; the answer, handled in
     * onRequestPermissionsResult, starts location updates and the QR scanner.
     */
    private static final String[] PERMISSIONS_QR = {Manifest.permission.CAMERA};

    /**
     * Intent extra keys read in onCreate. The launching intent must carry extras, and
     * EXTRA_SCHOOL_TYPE must be present, because getExtras() and school_type are dereferenced
     * without null checks. EXTRA_SCHOOL_TYPE is passed on to SupervisorBusesActivity when the bus
     * is unassigned.
     */
    private static final String EXTRA_ID_BUS = "com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_bus";
    private static final String EXTRA_ID_ROUTE = "com.obvaria.schoolbustracker.uk.buckswood.ui.SupervisorStudentsActivity_extra_id_route";
    private static final String EXTRA_SCHOOL_TYPE = "com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_school_type";
    /**
     * When true, landing on the first, still unconfirmed stop presses the start confirm by itself
     * (see refreshLastStopStatus).
     */
    private static final String EXTRA_AUTO_START = "com.obvaria.schoolbustracker.uk.buckswood.ui.NotificationsActivity_extra_auto_start";

    /**
     * Prefix for every endpoint the inner tasks post to; each task appends its own path to it.
     */
    private static final String API_BASE_URL = "https://panel.backend.example/index.php/api/api_rest/";

    /**
     * Two request codes that onRequestPermissionsResult tells apart: the location request from
     * onStart and the camera request from onCreate.
     */
    private static final int LOCATION_PERMISSION_CODE = 5;
    private static final int REQUEST_CODE_QR = 1;

    private ImageView menuIv;
    private TextView headerTitleTv;
    private ImageView closeIv;

    private LinearLayout filterLayout;
    private TextView filter0Tv;
    private TextView filter1Tv;
    private TextView filter2Tv;
    private TextView filter3Tv;

    private TextView infoTv;
    private ProgressBar loadingPb;

    private TextView noDataTv;
    private GridView studentsLv;
    private View pagerDisabler;

    /**
     * Held in a static field, so the reference outlives the instance; onCreate sets it again each
     * time the screen is built.
     */
    private static ImageView confirmIv;
    private ImageView imgConfirm;
    /**
     * Indexed like currentFilter: 0 shows every student, 1 those up, 2 those down, 3 those absent,
     * which is how filterStudentList reads the value.
     */
    private TextView[] filtersTvs;

    /**
     * Diagnostic views for stop detection, hidden at start and refreshed by refreshDebugPanelUi
     * after each processCurrentVerifiedIdStop pass.
     */
    private ViewGroup debugPanel;
    private TextView gpsUpdateCounterTv;
    private TextView currentVerifiedIdStopTv;
    private TextView currentVerifiedNameStopTv;
    private TextView currentVerifiedDistanceStopTv;
    private TextView usedVerifiedStopRadiusTv;
    private TextView nextIdStopTv;
    private TextView nextNameStopTv;
    private TextView nextDistanceStopTv;
    private TextView usedNextStopRadiusTv;
    private TextView distanceBetweenStopsTv;
    private TextView statusTv;
    private TextView updateLogTv;

    private ViewPager stopsPager;
    private ImageView pagerLeftIv;
    private ImageView pagerRightIv;

    /**
     * idBus and idRoute come from the launching intent and go into every request; the bus, route
     * and journey below come from the first detailed load, and status uploads read the route and
     * journey.
     */
    private String idBus;
    private String idRoute;
    private String school_type;
    private AltSupBus currentAltSupBus;
    private AltSupRoute currentAltSupRoute;
    private String currentIdJourney;
    /**
     * Stop the server reports as last verified on this journey. While it is null, the first page
     * keeps the start button and stop detection stays reset.
     */
    private String currentIdStopLastVerified;
    private RouteStopsPagerAdapter routeStopsPagerAdapter;
    /**
     * Both maps are keyed by stop id and built once, from the route's stop list, when the pager
     * adapter is first created. Weights order stops for sorting and for getEstadoTemporal; the
     * other map supplies stop names and coordinates.
     */
    private Map<String, Integer> routeStopWeightById;
    private Map<String, AltSupRouteStop> routeStopById;

    /**
     * Students of the current load. Each carries statusBus, the status at the last load, and
     * temporalStatusBus, the mark set on this device since then, which is null when there is none.
     */
    private List<AltSupStudent> currentAltSupStudents;
    private StudentAdapter studentAdapter;

    /**
     * Fix chosen by isBetterLocation. It is null until the first fix, and checkGPSEnabled resets
     * it to null when both providers are off, so the next fix is taken without comparison.
     */
    private Location currentBestLocation;
    private int gpsUpdateCounter;
    /**
     * Results of the last processCurrentVerifiedIdStop pass. Distances are whole metres and
     * Integer.MAX_VALUE stands for unknown; radii are the values after the plus or minus 10%
     * adjustment.
     */
    private AltSupRouteStop currentVerifiedRouteStop;
    private int distanceToVerifiedStop;
    private int usedVerifiedStopRadius;
    private AltSupRouteStop nextRouteStop;
    private int distanceToNextStop;
    private int usedNextStopRadius;
    private String updateLogs;
    /**
     * Stop ids whose status upload succeeded or was queued offline. A manual confirm at a stop
     * already in this set sends nothing; automatic uploads ignore it.
     */
    private Set<String> updatedStops;
    /**
     * Last reported speed in miles per hour, sent with each position upload.
     */
    private double speed;
    /**
     * Set by unassignAutomatic so that the unassign which follows the final upload adds the
     * AUTOMATIC extra for SupervisorBusesActivity.
     */
    private boolean automatic = false;
    /**
     * Sent as 1 with the first students request and set to 0 by the first successful load, so
     * every later request sends 0.
     */
    private int isFirstStop = 1;
    private TextView lblCounter;
    private ConstraintLayout countPassengers;
    private TextView countInBus;
    private TextView countTotal;
    /**
     * Passenger count for company mode. An accepted NFC or QR toggle moves it by one, and so do
     * the up and down row buttons; countInBus shows it.
     */
    private int countPassengerInBus = 20;
    private Button btnPassengersList;
    /**
     * Company mode only: true shows the counter, false shows the student grid. btnPassengersList
     * flips it.
     */
    private boolean counterView = true;
    private boolean auto_start = false;
    AudioManager audioManager;
    /**
     * volume is the music stream level as a fraction, taken once in onCreate and used for every
     * SoundPool.play; for example level 9 of 15 gives 0.6.
     */
    float actVolume, maxVolume, volume;
    boolean plays = false;
    boolean loaded = false;
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load in onCreate, one for each kind of feedback: correct
     * read, wrong stop, unknown or rejected read, successful upload and stop detected.
     */
    private int soundCorrectId;
    private int soundWrongId;
    private int soundErrorId;
    private int soundCorrectSyncId;
    private int soundStopDetectedId;
    private LocationManager locationManager;
    /**
     * One-element out parameter for MatchTemplate, replaced for each candidate student.
     */
    private boolean[] matched;
    private Bitmap grayBitmap;
    private int[] grayBuffer;
    /**
     * Foreground-dispatch settings built in onCreate when the device has NFC, and passed to
     * enableForegroundDispatch in onResume.
     */
    private IntentFilter[] mFilters;
    private PendingIntent mPendingIntent;
    private String[][] mTechLists;
    /**
     * Maps the code read from an NFC tag or a QR code to its student. It is rebuilt on every load;
     * before the first load it is null, and procesarEtiquetaNfc then ignores reads.
     */
    private Map<String, AltSupStudent> studentMapByNfcCode;

    /**
     * Snapshot of the students due at the stop the bus has just entered. When the bus leaves,
     * absentees are marked from it and it is emptied.
     */
    private List<AltSupStudent> supStudentsByStop;
    /**
     * Diff sent by the last status upload. The offline path commits its marks, and the reload
     * merge reads it for students the new list no longer covers.
     */
    private List<AltSupStudent> changedStudentList;

    /**
     * Every stop of the route, in pager order, or null while no stop is verified. The three
     * distance and radius lists below are filled index for index from it.
     */
    private List<AltSupRouteStop> allRouteStops;

    /**
     * Fingerprint sensor state. The device flag is set once OpenDevice succeeds in onResume, and
     * the permission flag makes the USB permission request happen only once per instance.
     */
    private boolean bValdaTorDeviceOpened;
    private IntentFilter filter;
    private boolean mLed;
    private boolean mAutoOnEnabled;
    private PendingIntent mPermissionIntent;
    private SGAutoOnEventNotifier autoOn;
    /**
     * Template buffers sized in onResume from the library's maximum template size; mVerifyTemplate
     * is reused for every capture.
     */
    private byte[] mRegisterTemplate;
    private byte[] mVerifyTemplate;
    /**
     * One-element out parameter filled by GetMaxTemplateSize.
     */
    private int[] mMaxTemplateSize;
    private int mImageWidth;
    private int mImageHeight;
    private int mImageDPI;
    private int nCaptureModeN;
    private byte[] mRegisterImage;
    private byte[] mVerifyImage;
    private JSGFPLib sgfplib;
    private boolean usbPermissionRequested;
    /**
     * Outcome of the last fingerprint search: whether a student matched and at which list index,
     * with -1 for none.
     */
    boolean isMatchedFingerPrint = false;
    int indexMatched = -1;
    /**
     * Cleared by a non-final confirm, Down on Inbound routes and Up on others, and handed to every
     * StudentAdapter built afterwards.
     */
    private boolean isEnabledUp = true;
    private boolean isEnabledDown = true;
    /**
     * True while arrayWithoutInternet holds uploads not yet sent again; processStatusSuccess
     * clears it when the queue is empty.
     */
    private boolean setStatusPending = false;
    /**
     * Status uploads that met no network, in the order they failed. Entries are compared on their
     * second parameter, idstop, so the queue holds at most one entry per stop.
     */
    private ArrayList<List<NameValuePair>> arrayWithoutInternet;
    /**
     * Next entry of arrayWithoutInternet to send while the queue is drained.
     */
    private int index = 0;

    private NfcAdapter mAdapter;
    /**
     * Index into allRouteStops of the first other stop whose radius contains the bus, set during
     * the last detection pass.
     */
    private int another_position;
    /**
     * Detection state from the last fix: 0 outside every radius, 1 inside the verified stop, 2
     * inside the stop being served, 3 inside some other stop of the route.
     */
    private int lastStatus;
    /**
     * Lists parallel to allRouteStops: distance from the bus to each stop, the radius used for
     * each stop, and distance from the verified stop to each stop.
     */
    private List<Integer> distancesToNextStops;
    private List<Integer> usedAnotherNextStopRadius;
    private List<Integer> distancesBetweenStops;
    private int distanceBetweenStops;
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Last accepted tag reader and the time of that acceptance in seconds; lessThanOneMinute uses
     * them to reject rapid repeats.
     */
    private String lastSyncStudent;
    private long lastSyncTime;
    private SpeechRecognizer mSpeechRecognizer1;
    private SpeechRecognizer mSpeechRecognizer2;
    /**
     * Text of the last QR code handled; the same text read again in a row is ignored.
     */
    String lastQRReaded = "";
    /**
     * Dialog offering to assign an unknown student; kept so that a second unknown read does not
     * stack a second dialog.
     */
    AlertDialog alertDialog;
    /**
     * Set by any task's 401 handler. A tap on infoTv then invalidates the login and opens
     * LoginActivity.
     */
    protected boolean invalidateLogin;
    /**
     * Set when the students load fails for lack of network, a connection error or an unknown
     * status. A tap on infoTv then retries the load.
     */
    protected boolean retryGetSupervisorBusesTask;
    /**
     * True while a status upload, or the reload that follows it, is in flight.
     * requestUpdateStudentStatus drops new uploads while it is set.
     */
    private boolean isUpdatingStudentStatus;
    TextToSpeech tts;
    private ZXingScannerView zXingScannerView;

    /**
     * Location updates and the 30 s position loop start here and are stopped in onStop, so both
     * run only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Shows a persistent warning when both location providers are off, before updates are
        // requested.
        checkGPSEnabled();
        // Reset so that the first tag read after returning to the screen is always accepted by
        // lessThanOneMinute.
        lastSyncTime = 0;
        // Updates start here only when a location permission is already granted; otherwise the
        // request is made and onRequestPermissionsResult starts them once it is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // request for permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    ||
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Requested unless the system asks for a rationale on both permissions; no
                // rationale is shown in either case.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
            }
        } else {
            // already granted location permission
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
            // Both providers feed the same listener, each with a 5000 ms minimum interval and a 5
            // m minimum distance; isBetterLocation chooses between their fixes.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
        }

        // Schedule the autoUpdateLocationRunnable for the next execution.
        handler.postDelayed(autoUpdateLocationRunnable, AUTO_UPDATE_LOCATION_FREQUENCY);
    }

    /**
     * Every fix goes through updateNewLocation. Provider changes only re-run the GPS check, and
     * any shown crouton is cancelled first so the warning is not stacked.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Called when a new location is found by the network location provider.
            updateNewLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Crouton.cancelAllCroutons();
            checkGPSEnabled();
        }

        public void onProviderEnabled(String provider) {
            Crouton.cancelAllCroutons();
            checkGPSEnabled();
        }

        public void onProviderDisabled(String provider) {
            Crouton.cancelAllCroutons();
            checkGPSEnabled();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The two request codes both start location updates; only the camera request also opens
        // the QR scanner.
        switch (requestCode) {
            // Answer to the camera request made in onCreate. The method returns only when all
            // three permissions are missing; with any one granted, updates start and scanQrCode
            // runs.
            case REQUEST_CODE_QR: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
                scanQrCode();
                break;
            }

            // Answer to the location request from onStart. Updates start once either location
            // permission is granted.
            case LOCATION_PERMISSION_CODE:
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor_students);
        // A 300 by 400 pixel grid filled with Color.GRAY and copied into grayBitmap, with the row
        // stride equal to the width.
        grayBuffer = new int[300 * 400];
        for (int i = 0; i < grayBuffer.length; ++i)
            grayBuffer[i] = Color.GRAY;
        grayBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        grayBitmap.setPixels(grayBuffer, 0/* offset */, 300 /* stride */, 0, 0, 300, 400);

        // A second, 150 by 200 gray bitmap built the same way and kept only in a local.
        int[] pixels = new int[150 * 200];
        for (int i = 0; i < pixels.length; ++i)
            pixels[i] = Color.GRAY;
        Bitmap bmp = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0/* offset */, 150 /* stride */, 0, 0, 150, 200);

        //ValdaTor
        mMaxTemplateSize = new int[1];
        // The USB permission answer comes back as this broadcast; mUsbReceiver is registered for
        // it in onResume and unregistered in onPause.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The library gets the USB service to find the sensor. SGAutoOnEventNotifier calls
        // SGFingerPresentCallback on this activity when a finger is placed, once start() has been
        // called in onResume.
        sgfplib = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE));
        bValdaTorDeviceOpened = false;
        usbPermissionRequested = false;
        mLed = false;
        mAutoOnEnabled = false;
        autoOn = new SGAutoOnEventNotifier(sgfplib, this);
        nCaptureModeN = 0;

        //TTS
        tts = new TextToSpeech(SupervisorStudentsActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                // Applied once the engine reports it is ready; tts is shut down in onPause.
                tts.setLanguage(Locale.getDefault());
            }
        });

        // getExtras() must not be null here. The route id goes into every students request and the
        // school type selects company or school behaviour throughout.
        idBus = getIntent().getExtras().getString(EXTRA_ID_BUS);
        idRoute = getIntent().getExtras().getString(EXTRA_ID_ROUTE);
        school_type = getIntent().getExtras().getString(EXTRA_SCHOOL_TYPE);
        auto_start = getIntent().getExtras().getBoolean(EXTRA_AUTO_START, false);
        // Starts on the unfiltered list, which filterStudentList sorts by numeric stop id.
        currentFilter = 0;

        // Looked up before the other views; processCurrentVerifiedIdStop writes to these views on
        // every pass.
        setupDebugPanelUi();

        menuIv = (ImageView) findViewById(R.id.menuIv);
        menuIv.setOnClickListener(this);
        headerTitleTv = (TextView) findViewById(R.id.headerTitleTv);
        FontUtils.setTypeFace(this, headerTitleTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        closeIv = (ImageView) findViewById(R.id.closeIv);
        closeIv.setOnClickListener(this);

        filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
        filterLayout.setVisibility(View.VISIBLE);

        filter0Tv = (TextView) findViewById(R.id.filter0Tv);
        FontUtils.setTypeFace(this, filter0Tv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        filter0Tv.setOnClickListener(this);
        filter1Tv = (TextView) findViewById(R.id.filter1Tv);
        FontUtils.setTypeFace(this, filter1Tv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        filter1Tv.setOnClickListener(this);
        filter2Tv = (TextView) findViewById(R.id.filter2Tv);
        FontUtils.setTypeFace(this, filter2Tv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        filter2Tv.setOnClickListener(this);
        filter3Tv = (TextView) findViewById(R.id.filter3Tv);
        FontUtils.setTypeFace(this, filter3Tv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
        filter3Tv.setOnClickListener(this);
        // Kept in filter index order so that updateFilterUI can highlight by position.
        filtersTvs = new TextView[]{filter0Tv, filter1Tv, filter2Tv, filter3Tv};

        infoTv = (TextView) findViewById(R.id.infoTv);
        infoTv.setOnClickListener(this);
        FontUtils.setTypeFace(this, infoTv, FontUtils.Font.LATO_BOLD, false, false);
        // Hidden until a task reports a message; a tap on it dismisses it and may retry the load
        // or log out, depending on the flags.
        infoTv.setVisibility(View.GONE);

        loadingPb = (ProgressBar) findViewById(R.id.loadingPb);
        loadingPb.setVisibility(View.GONE);

        noDataTv = (TextView) findViewById(R.id.noDataTv);
        FontUtils.setTypeFace(this, noDataTv, FontUtils.Font.LATO_REGULAR, false, false);
        studentsLv = (GridView) findViewById(R.id.studentsLv);
        confirmIv = (ImageView) findViewById(R.id.confirmIv);
        confirmIv.setImageResource(R.drawable.button_confirm_enabled);
        confirmIv.setOnClickListener(this);
        stopsPager = (ViewPager) findViewById(R.id.stopsPager);
        // Any page change, by swipe, arrow or stop detection, refreshes the arrows and the confirm
        // button and redraws the rows, because each row's stop message depends on the current
        // page.
        stopsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // refreshStopPagerArrows reads routeStopsPagerAdapter, which is set before the
                // pager gets its adapter, so it is non-null whenever this callback runs.
                refreshStopPagerArrows();
                refreshLastStopStatus();
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }
            }
        });
        pagerLeftIv = (ImageView) findViewById(R.id.pagerLeftIv);
        pagerLeftIv.setOnClickListener(this);
        pagerRightIv = (ImageView) findViewById(R.id.pagerRightIv);
        pagerRightIv.setOnClickListener(this);
        pagerDisabler = findViewById(R.id.pagerDisabler);
        lblCounter = (TextView) findViewById(R.id.lblCounter);
        countPassengers = (ConstraintLayout) findViewById(R.id.countPassengers);
        countInBus = (TextView) findViewById(R.id.countInBus);
        countTotal = (TextView) findViewById(R.id.countTotal);
        imgConfirm = (ImageView) findViewById(R.id.imgConfirm);
        btnPassengersList = (Button) findViewById(R.id.btnPassengersList);

        // With no menu_frame in the content layout, the menu layout is set as the behind view and
        // sliding is enabled; otherwise an empty view is used and sliding is turned off.
        if (findViewById(R.id.menu_frame) == null) {
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            setSlidingActionBarEnabled(false);
        } else {
            // add a dummy view
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            setSlidingActionBarEnabled(false);
        }
        // The options fragment goes into menu_frame in both cases.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, new SupervisorStudentsOptionsFragment()).commit();
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setBehindScrollScale(0.25f);
        sm.setFadeDegree(0.25f);
        sm.setFadeEnabled(false);
        // The first students request goes out before the rest of the setup. It runs in the
        // background, and its result is handled later on the main thread.
        requestAltRouteStudentsData();
        // -----
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Devices without NFC skip foreground dispatch entirely; tag reads then never reach
        // onNewIntent, while QR and fingerprint still work.
        if (mAdapter != null) {
            // Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // Declare intent filters to handle the intents that the developer wants to intercept.
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");    /* Handles all MIME based dispatches.
                                       You should specify only the ones that you need. */
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            // One filter catching NDEF messages of any MIME type.
            mFilters = new IntentFilter[]{
                    ndef,};

            // Tech list passed to enableForegroundDispatch alongside the NDEF filter.
            mTechLists = new String[][]{new String[]{NfcF.class.getName()}};
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read once, so a volume change made later is not reflected in the feedback sounds.
        actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actVolume / maxVolume;
        //Hardware buttons setting to adjust the media sound
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Up to 10 sounds can play at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // loaded becomes true after any one sample finishes loading.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
        soundCorrectId = soundPool.load(this, R.raw.correct, 1);
        soundWrongId = soundPool.load(this, R.raw.wrong, 1);
        soundErrorId = soundPool.load(this, R.raw.error, 1);
        soundCorrectSyncId = soundPool.load(this, R.raw.correct_sync, 1);
        soundStopDetectedId = soundPool.load(this, R.raw.stop_detected, 1);
        // Created before onStart runs, which uses it to request updates and checkGPSEnabled.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asked on every creation. The QR case in onRequestPermissionsResult uses the answer to
        // start both location updates and the scanner.
        ActivityCompat.requestPermissions(this, PERMISSIONS_QR, REQUEST_CODE_QR);

        // The screen stays on for the whole journey while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Offline queue, stop snapshot, last diff, radius and distance lists and the set of
        // updated stops all start empty.
        arrayWithoutInternet = new ArrayList<>();
        supStudentsByStop = new ArrayList<>();
        changedStudentList = new ArrayList<>();
        usedAnotherNextStopRadius = new ArrayList<>();
        distancesToNextStops = new ArrayList<>();
        distancesBetweenStops = new ArrayList<>();
        updateLogs = "";
        updatedStops = new HashSet<>();


        // Company mode hides the filter bar and shows a button that switches between the passenger
        // counter and the student list.
        if (school_type.equals("company")) {
            changeModeView(counterView);
            filterLayout.setVisibility(View.GONE);
            btnPassengersList.setVisibility(View.VISIBLE);
            btnPassengersList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the view mode on each tap; changeModeView swaps the visible views and
                    // the button label.
                    counterView = !counterView;
                    changeModeView(counterView);
                }
            });
        }

    }

    /**
     * Switches company mode between the passenger counter and the student grid. The button label
     * names the view the next tap will show.
     */
    private void changeModeView(boolean counterView) {
        if (counterView) {
            studentsLv.setVisibility(View.GONE);
            lblCounter.setVisibility(View.VISIBLE);
            countPassengers.setVisibility(View.VISIBLE);
            btnPassengersList.setText(getString(R.string.passengers_list));
        } else {
            studentsLv.setVisibility(View.VISIBLE);
            lblCounter.setVisibility(View.GONE);
            countPassengers.setVisibility(View.GONE);
            btnPassengersList.setText(getString(R.string.passenger_counter));
        }
    }

    /**
     * Loads the students, and the route details while they are still unknown. The detail flag is
     * added only while bus, route or journey is null, so after the first successful detailed load
     * only the lighter students request is sent; AltRouteStudentsPostAsyncTask tells the two
     * replies apart by the same flag.
     */
    private void requestAltRouteStudentsData() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idbus", idBus));
        params.add(new BasicNameValuePair("idroute", idRoute));
        params.add(new BasicNameValuePair("isFirstStop", String.valueOf(isFirstStop)));
        boolean detail = currentAltSupBus == null || currentAltSupRoute == null || currentIdJourney == null;
        if (detail) {
            params.add(new BasicNameValuePair("detail", Boolean.toString(detail)));
        }
        AltRouteStudentsPostAsyncTask task = new AltRouteStudentsPostAsyncTask();
        task.execute(params);
    }

    /**
     * Enables NFC dispatch and registers the USB receiver, then initialises and opens the
     * fingerprint sensor; any failure only shows a dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch routes tags to this activity while it is resumed; onPause disables
        // it.
        if (mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }

        // Paired with unregisterReceiver in onPause.
        registerReceiver(mUsbReceiver, filter);

        SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
        // Any non-zero result means the library could not start, and a warning dialog follows.
        long error = sgfplib.Init(255L);
        if (error != 0L) {
            android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
            // Error code 55 gets the unsupported-device message; every other error asks for the
            // sensor to be plugged in.
            if (error == 55L)
                dlgAlert.setMessage("The attached fingerprint device is not supported on Android");
            else{
                dlgAlert.setMessage("Fingerprint device initialization failed. Please, connect the fingerprint sensor to USB port.");
            }
            dlgAlert.setTitle("ValdaTor Fingerprint Warning!");
            dlgAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton){
                        }
                    }
            );
            dlgAlert.setCancelable(false);
            dlgAlert.show();
        } else {
            // Now Check
            UsbDevice usbDevice = sgfplib.GetUsbDevice();
            // The library started but found no sensor; pressing OK finishes the activity.
            if (usbDevice == null) {
                android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
                dlgAlert.setMessage("ValdaTor fingerprint sensor not found. Please, connect the fingerprint sensor to USB port.");
                dlgAlert.setTitle("ValdaTor Fingerprint Warning!");
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            //finish the activity (exit) in case of error with the fingerprint sensor.
                            public void onClick(DialogInterface dialog,int whichButton){
                                finish();
                            }
                        }
                );
                dlgAlert.setCancelable(false);
                dlgAlert.show();
            } else {
                // The USB permission is requested once. A later resume checks it again, without
                // waiting on the main thread.
                boolean hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);

                // Without permission, the first resume asks for it; later resumes only ask
                // hasPermission again, so the sensor opens on a resume after the user grants it.
                if (!hasPermission) {
                    if (!usbPermissionRequested) {
                        usbPermissionRequested = true;
                        // Create permission request intent and add it to the intent
                        // which will be sent to request permission
                        sgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
                    } else {
                        hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                    }
                }

                if (hasPermission) {
                    // Opening the sensor needs USB permission, which is why it waits for
                    // hasPermission.
                    error = sgfplib.OpenDevice(0);
                    if (error == 0L) {
                        bValdaTorDeviceOpened = true;

                        // The reported image width and height size the capture buffer in
                        // processFingerprint.
                        sgfplib.GetDeviceInfo(deviceInfo);
                        mImageWidth = deviceInfo.imageWidth;
                        mImageHeight = deviceInfo.imageHeight;
                        mImageDPI = deviceInfo.imageDPI;

                        // The same template format is set again before each capture in
                        // processFingerprint.
                        sgfplib.SetTemplateFormat((short) 512);
                        sgfplib.GetMaxTemplateSize(mMaxTemplateSize);
                        // Both template buffers take the library's maximum size, so any template
                        // it creates fits.
                        mRegisterTemplate = new byte[mMaxTemplateSize[0]];
                        mVerifyTemplate = new byte[mMaxTemplateSize[0]];

                        sgfplib.WriteData((byte) 5, (byte) 1);

                        // Auto-on detection starts only after a successful open; each detected
                        // finger stops it until processFingerprint has finished.
                        autoOn.start();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Paired with registerReceiver in onResume.
        unregisterReceiver(mUsbReceiver);
        // The speech engine is stopped and shut down here; it is built only in onCreate.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (mAdapter != null) {
            // Paired with enableForegroundDispatch in onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Undoes what onStart set up: location updates and the pending position loop.
        locationManager.removeUpdates(locationListener);
        // Cancel any scheduled autoUpdateLocationRunnable executions.
        handler.removeCallbacks(autoUpdateLocationRunnable);
    }

    /**
     * Cancel the search if the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Any speech recognizers that were created are cancelled before the sensor is released.
        if (mSpeechRecognizer != null)
            mSpeechRecognizer.cancel();
        if (mSpeechRecognizer1 != null)
            mSpeechRecognizer1.cancel();
        if (mSpeechRecognizer2 != null)
            mSpeechRecognizer2.cancel();

        // The device is closed before the library itself is closed, and the image and template
        // buffers are dropped in between.
        sgfplib.CloseDevice();
        mRegisterImage = null;
        mVerifyImage = null;
        mRegisterTemplate = null;
        mVerifyTemplate = null;
        sgfplib.Close();

        super.onDestroy();
        Log.d(TAG, "onDestroy");
        Crouton.cancelAllCroutons();
        if (soundPool != null) {
            // Releases every loaded sample; no sound can play after this.
            soundPool.release();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Scans arrive here because the dispatch PendingIntent carries FLAG_ACTIVITY_SINGLE_TOP,
        // which delivers them to this instance.
        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (myTag != null) {
            Log.i(TAG, "Discovered tag with intent: " + intent);
        }
        // Only the first record of the first NDEF message is read.
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages != null && rawMessages.length > 0) {
            NdefMessage msg = (NdefMessage) rawMessages[0];
            if (msg != null && msg.getRecords() != null) {
                if (msg.getRecords().length > 0) {
                    String dataType = new String(msg.getRecords()[0].getType());
                    String payload = new String(msg.getRecords()[0].getPayload());
                    if (payload.charAt(0) == 2) { //ASCII Char 2 is a specific character
                        payload = payload.substring(3, payload.length());
                    } else {
                        payload = payload.substring(2, payload.length());
                    }
                    // The remaining text is the code looked up in studentMapByNfcCode.
                    procesarEtiquetaNfc(payload);
                }
            }
        }

    }

    /**
     * Action of the broadcast that carries the USB permission answer, used for both the
     * PendingIntent and the receiver filter.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    // Notification from FingerPrint scanner that a finger has been placed on the scanner
    @Override
    public void SGFingerPresentCallback() {
        // Detection is stopped before the capture is handed over, so a second finger cannot start
        // another capture until processFingerprint restarts it.
        autoOn.stop();
        // Hands the work to fingerDetectedHandler, so the capture and all UI updates happen on
        // that handler's thread.
        fingerDetectedHandler.sendMessage(new Message());
    }

    // Broadcast Receiver to automatically issue permission request for the attached USB Device
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the permission broadcast is handled. The sensor itself is opened in onResume
            // once hasPermission reports true.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread.
     */
    public Handler fingerDetectedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processFingerprint();
        }
    };

    /**
     * Runs on the main thread through fingerDetectedHandler after the sensor reports a finger.
     * Auto-on is stopped in the callback and restarted at the end, so only one capture is
     * processed at a time. A finger before the students have loaded is ignored.
     */
    private void processFingerprint() {
        // Detection is restarted before returning, otherwise no finger would ever be processed
        // again.
        if (currentAltSupStudents == null) {
            autoOn.start();
            return;
        }
        isMatchedFingerPrint = false;
        indexMatched = -1;
        // One byte per pixel at the size read in onResume; for example 260 by 300 gives 78000
        // bytes.
        mVerifyImage = new byte[mImageWidth * mImageHeight];
        sgfplib.GetImage(mVerifyImage);

        // Must match the format set in onResume, so the new template can be compared with the
        // stored ones.
        sgfplib.SetTemplateFormat((short) 512);

        SGFingerInfo fprint = new SGFingerInfo();


        //Clears the existing data so that it can be set with the fingerprint template captured from the image
        for (int i = 0; i < mVerifyTemplate.length; i++) {
            mVerifyTemplate[i] = 0;
        }

        // Builds the template of the captured finger into mVerifyTemplate.
        sgfplib.CreateTemplate(fprint, mVerifyImage, mVerifyTemplate);
        // Linear search over the loaded students: the first student whose stored template matches
        // wins, and the rest are not checked.
        for (int j = 0; j < currentAltSupStudents.size(); j++) {
            matched = new boolean[1];
            sgfplib.MatchTemplate(currentAltSupStudents.get(j).getFinger(), mVerifyTemplate, 5L, matched);
            if (matched[0] == true) {
                indexMatched = j;
                isMatchedFingerPrint = true;
                break;
            }
        }

        //If the fingerprint matches a student, toggle their temporal status
        if (isMatchedFingerPrint == true) {
            if (indexMatched != -1) {
                Crouton.cancelAllCroutons();
                AltSupStudent student = currentAltSupStudents.get(indexMatched);
                //Set the temporal status
                if("up".equals(student.getStatusBus())){
                    student.setTemporalStatusBus("down");
                    student.setTemporalStatusBusSource(1);
                }else{
                    student.setTemporalStatusBus("up");
                    student.setTemporalStatusBusSource(1);
                }
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                // Check the temporal status and send out the CROUTON
                String currentIdStop = null;
                // With no stop pager yet, the stop id stays null and getEstadoTemporal returns
                // NULL_BUS_ID_STOP.
                if(routeStopsPagerAdapter != null){
                    AltSupRouteStop currentStop = routeStopsPagerAdapter.getItems().get(stopsPager.getCurrentItem());
                    currentIdStop = currentStop.getIdStop();
                }

                // The stop check decides between the confirm style with the correct sound and the
                // alert style with the wrong-stop sound.
                EstadoTemporal estadoTemporal = getEstadoTemporal(student, currentIdStop);
                String studentName = student.getName()+" "+student.getSurname1()+" "+student.getSurname2();
                String msg = studentName + "\n" + getString(estadoTemporal.getMsgResId());

                if(estadoTemporal.isCorrect()){
                    Crouton.makeText(this, msg, Consts.CroutonStyle.CONFIRM_SHORT.getStyle(), R.id.croutonLayout).show();
                    soundPool.play(soundCorrectId, volume, volume, 1, 0, 1f);
                }
                else{
                    Crouton.makeText(this, msg, Consts.CroutonStyle.ALERT_SHORT.getStyle(), R.id.croutonLayout).show();
                    soundPool.play(soundWrongId, volume, volume, 1, 0, 1f);
                }
            }
        }
        else{
            // No template matched, so the finger belongs to no student on this bus.
            Crouton.makeText(this, getString(R.string.sup_stud_tmp_estudiante_no_asignado_al_bus), Consts.CroutonStyle.ALERT_SHORT.getStyle(), R.id.croutonLayout).show();
            soundPool.play(soundErrorId, volume, volume, 1, 0, 1f);
        }
        // Reset so that the next capture starts without a leftover index.
        indexMatched = -1;
        autoOn.start();
    }

    /**
     * Debounces repeated reads of the same tag. A different student is always accepted. The same
     * student is accepted again only more than 60 s after lastSyncTime, which the accepted read
     * resets. lastSyncTime is reset to 0 in onStart.
     */
    private boolean lessThanOneMinute(String idStudent) {
        // The result is true when the read is accepted and false when it is rejected as a repeat.
        boolean lessThanOneMinute = false;
        // The id must parse as an integer; a non-numeric id throws NumberFormatException here.
        int val = Integer.valueOf(idStudent);
        // Times are whole seconds.
        long currentTime = (System.currentTimeMillis() / 1000L);
        // First read since onStart: always accepted, and the clock starts.
        if(lastSyncTime == 0){
            lastSyncTime = currentTime;
            lastSyncStudent = idStudent;
            lessThanOneMinute = true;
        }else{
            // Same student as last time: accepted only after more than 60 s. For example, with
            // lastSyncTime 1000, a read at 1030 is rejected, one at 1060 is rejected too, and one
            // at 1061 is accepted and moves lastSyncTime to 1061.
            if((currentTime - lastSyncTime) > 60 && lastSyncStudent.equals(idStudent)){
                lastSyncTime = currentTime;
                lastSyncStudent = idStudent;
                lessThanOneMinute = true;
            }else if(!lastSyncStudent.equals(idStudent)){
                lastSyncStudent = idStudent;
                lessThanOneMinute = true;
            }else{
                lessThanOneMinute = false;
            }
        }
        return lessThanOneMinute;
    }

    /**
     * The NFC payload, or QR text, is looked up as the student's NFC code. A known student is
     * toggled between up and down relative to their journey-start status, and the passenger count
     * moves with the toggle. An unknown code offers to assign the student to this bus. A read
     * before the students have loaded is ignored.
     */
    private void procesarEtiquetaNfc(String data) {
        // Clears any shown message so that the one for this read replaces it.
        Crouton.cancelAllCroutons();
        if (studentMapByNfcCode == null) {
            return;
        }
        // An unknown code, or a null student, leads to the assign dialog instead.
        AltSupStudent student = studentMapByNfcCode.get(data);
        if (student != null) {
            // A rejected repeat leaves the student, the count and the list untouched.
            if(lessThanOneMinute(student.getIdStudent())){
                // Toggled from the start-of-journey status, so an accepted read of a student whose
                // statusBus is "down" always sets "up" and adds one to the count. Source 1 makes
                // the row show the tag icon.
                if ("up".equals(student.getStatusBus())) {
                    student.setTemporalStatusBus("down");
                    student.setTemporalStatusBusSource(1);
                    countPassengerInBus -= 1;
                } else {
                    student.setTemporalStatusBus("up");
                    student.setTemporalStatusBusSource(1);
                    countPassengerInBus += 1;
                }
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                // The row messages and this check both use the stop on the pager, not the stop
                // found by GPS.
                String currentIdStop = null;
                if (routeStopsPagerAdapter != null) {
                    AltSupRouteStop currentStop = routeStopsPagerAdapter.getItems().get(stopsPager.getCurrentItem());
                    currentIdStop = currentStop.getIdStop();
                }

                // Decides between the confirm feedback with the correct sound and the alert
                // feedback with the wrong-stop sound.
                EstadoTemporal estadoTemporal = getEstadoTemporal(student, currentIdStop);
                String studentName = student.getName() + " " + student.getSurname1() + " " + student.getSurname2();
                String msg = studentName + "\n" + getString(estadoTemporal.getMsgResId());
                if (estadoTemporal.isCorrect()) {
                    // Company mode plays the confirm animation, which also updates the counter, in
                    // place of the confirm crouton.
                    if (school_type.equals("company")){
                        animateConfirmCorporate();
                    }else{
                        Crouton.makeText(this, msg, Consts.CroutonStyle.CONFIRM_SHORT.getStyle(), R.id.croutonLayout).show();
                    }
                    soundPool.play(soundCorrectId, volume, volume, 1, 0, 1f);
                } else {
                    Crouton.makeText(this, msg, Consts.CroutonStyle.ALERT_SHORT.getStyle(), R.id.croutonLayout).show();
                    soundPool.play(soundWrongId, volume, volume, 1, 0, 1f);
                }
            }else{
                // A repeat read within the window gets the already-read alert and the error sound.
                Crouton.makeText(this, getResources().getString(R.string.alreadynfc), Consts.CroutonStyle.ALERT_SHORT.getStyle(), R.id.croutonLayout).show();
                soundPool.play(soundErrorId, volume, volume, 1, 0, 1f);
            }
        } else {
           // The code belongs to no loaded student, so the supervisor is offered to assign it to
           // this journey.
           assignStudent(data);
        }
    }

    /**
     * Grows the confirm image from zero to full size around its centre in 700 ms, then shrinks it
     * back in another 700 ms and hides it.
     */
    private void animateConfirmCorporate() {
        ScaleAnimation grow = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        final ScaleAnimation shrink = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        grow.setDuration(700);
        shrink.setDuration(700);

        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imgConfirm.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgConfirm.startAnimation(shrink);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The counter text changes when the shrink starts, about 700 ms after the read.
                countInBus.setText(String.valueOf(countPassengerInBus));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgConfirm.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The image is shown by the grow listener when the animation starts.
        imgConfirm.startAnimation(grow);
    }


    /**
     * Asks whether the student behind an unknown code should be assigned to this journey. While an
     * earlier dialog is still showing, the read is ignored; otherwise a new dialog replaces the
     * previous one.
     */
    public void assignStudent(final String nfc) {
        if (alertDialog != null) {
            // The two branches build the same dialog; this one reuses the field only when the
            // earlier dialog has been closed.
            if (!alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("The student is not assigned to this BUS. Do you want to assign student?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the code together with the bus, route and journey; the route must
                        // have loaded by the time YES is pressed, since getIdRoute is called on
                        // it.
                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("nfc", nfc));
                        params.add(new BasicNameValuePair("idbus", idBus));
                        params.add(new BasicNameValuePair("idroute", currentAltSupRoute.getIdRoute()));
                        params.add(new BasicNameValuePair("idjourney", currentIdJourney));
                        // On success the new student is added to the list with an "up" mark (see
                        // AssignStudentJourneyBusPostAsync).
                        AssignStudentJourneyBusPostAsync task = new AssignStudentJourneyBusPostAsync();
                        task.execute(params);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
            }
        } else {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("The student is not assigned to this BUS. Do you want to assign student?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("nfc", nfc));
                    params.add(new BasicNameValuePair("idbus", idBus));
                    params.add(new BasicNameValuePair("idroute", currentAltSupRoute.getIdRoute()));
                    params.add(new BasicNameValuePair("idjourney", currentIdJourney));
                    AssignStudentJourneyBusPostAsync task = new AssignStudentJourneyBusPostAsync();
                    task.execute(params);
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity, since they all share this listener.
        if (v == menuIv) {
            toggle();
        } else if (v == closeIv) {
            finish();
        } else if (v == filter0Tv) {
            doFilterClick(0);
        } else if (v == filter1Tv) {
            doFilterClick(1);
        } else if (v == filter2Tv) {
            doFilterClick(2);
        } else if (v == filter3Tv) {
            doFilterClick(3);
        } else if (v == infoTv) {
            // A tap on the message hides it, then either logs out after a 401 or retries a failed
            // students load, depending on which flag the last task set.
            setInfoVisibilityGone();
            if (invalidateLogin) {
                Utils.invalideLogin(this);
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                finish();
            } else if (retryGetSupervisorBusesTask) {
                requestAltRouteStudentsData();
            }
        } else if (v == confirmIv) {
            performConfirmButtonClick(true);
        } else if (v == pagerLeftIv) {
            // Going back a stop drops the snapshot of students due at the stop just entered, so no
            // absentees are marked from it on leaving.
            supStudentsByStop = new ArrayList<>();
            int pos = stopsPager.getCurrentItem() - 1;
            stopsPager.setCurrentItem(pos);
        } else if (v == pagerRightIv) {
            // Moving past the last page is not possible; setCurrentItem keeps the index within the
            // adapter's range.
            int pos = stopsPager.getCurrentItem() + 1;
            stopsPager.setCurrentItem(pos);
        }
    }

    /**
     * Ends the route without the confirm dialog, as refreshLastStopStatus does on the last page:
     * everyone up is marked down and uploaded as final.
     */
    public void unassignAutomatic()
    {
        // Read by the unassign task so that SupervisorBusesActivity receives the AUTOMATIC extra.
        automatic = true;
        // No further fingerprint reads are taken after the route ends.
        autoOn.stop();
        dropAllStudentInBus();
        performSetStudentStatus(true, true);
    }

    private void performConfirmButtonClick(boolean isManual) {
        // Every confirm, manual or automatic, needs GPS on; otherwise only an error dialog is
        // shown and nothing is sent.
        if (Utils.isGpsEnabled(this)) {
            // True when the pager shows the last stop of the route.
            boolean isFinalRouteStop = stopsPager != null && routeStopsPagerAdapter != null && stopsPager.getCurrentItem() == (routeStopsPagerAdapter.getCount() - 1);
            if (isFinalRouteStop) {
                //Show Confirm Dialog, if confirm set all status bus "down" and call request update
                final YesCancelDialogFragment dialog = YesCancelDialogFragment.newInstance(school_type.equals("company") ? getString(R.string.finish_route_company) : getString(R.string.sup_stud_msg_seguro_finalizar_ruta), true);
                dialog.setListener(new YesCancelDialogFragment.YesCancelClickDialogListener() {

                    @Override
                    public void yesClick() {
                        // Confirming the end stops fingerprint reads, marks everyone up as down
                        // and uploads it as a final, manual upload before unassigning.
                        autoOn.stop();
                        dropAllStudentInBus();
                        performSetStudentStatus(true, true);
                        dialog.dismiss();

                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("id", Utils.getCurrentLogin(SupervisorStudentsActivity.this.getApplicationContext()).getIdUserApp()));
                        // The unassign also runs here at once, independently of the upload's
                        // result, and sends the current stop id as finalStop.
                        params.add(new BasicNameValuePair("idbus", getIntent().getExtras().getString(EXTRA_ID_BUS)));
                        String idStop = obtenerIdStop();
                        params.add(new BasicNameValuePair("finalStop", idStop));
                        UnassignSupervisorBusPostAsync task = new UnassignSupervisorBusPostAsync();
                        task.execute(params);

                    }

                    @Override
                    public void cancelClick() {
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), "EndRouteConfirmDialogFragment");
            } else {
                // Detection is restarted after a non-final confirm.
                autoOn.start();
                // Inbound routes disable the Down row button and other routes the Up button, for
                // adapters built after this point; either way the same upload is sent.
                if (currentAltSupRoute != null && "Inbound".equals(currentAltSupRoute.getType())) {
                    isEnabledDown = false;
                    performSetStudentStatus(isFinalRouteStop, isManual);
                } else {
                    isEnabledUp = false;
                    performSetStudentStatus(isFinalRouteStop, isManual);
                }
            }
        } else {
            // The dialog only informs; the confirm must be pressed again once GPS is on.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("ERROR");
            dialog.setMessage("GPS disabled. This app needs GPS enabled. Please turn it ON.");
            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }

    }

    /**
     * Collects the marks that differ from the last load and sends them for the stop on the pager.
     * An automatic upload is always sent; a manual one only if that stop has not been recorded in
     * updatedStops.
     */
    private void performSetStudentStatus(boolean isFinalRouteStop, boolean isManual) {
        // Falls back to "1" when no stop can be read from the pager.
        String idStop = obtenerIdStop();
        // Stored in the field because the offline path and the reload merge both read the last
        // diff.
        changedStudentList = getChangedStatusBusStudentList(currentAltSupStudents);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The order of these pairs matters: processStatusNetworkNotAvailable compares queued
        // entries by the value at index 1, which must stay idstop.
        params.add(new BasicNameValuePair("idbus", idBus));
        params.add(new BasicNameValuePair("idstop", idStop));
        // Serialised by buildStudentSatusBusChangesJson; an empty diff is sent as "[]".
        params.add(new BasicNameValuePair("students", buildStudentSatusBusChangesJson(changedStudentList)));
        // currentAltSupRoute must be loaded, or getIdRoute throws.
        params.add(new BasicNameValuePair("idroute", currentAltSupRoute.getIdRoute()));
        params.add(new BasicNameValuePair("idjourney", currentIdJourney));
        if (isManual) {
            params.add(new BasicNameValuePair("type", "MANUAL"));
        } else {
            params.add(new BasicNameValuePair("type", "AUTO"));
        }
        // For example, a second manual confirm at stop "12" after its upload succeeded sends
        // nothing, while a GPS-triggered upload for the same stop is still sent.
        if (!isManual || !wasUpdatedStop(idStop)) {
            requestUpdateStudentStatus(isFinalRouteStop, params);
        }
    }

    /**
     * A null stop id counts as never updated.
     */
    private boolean wasUpdatedStop(String idStop) {
        if (idStop != null) {
            return updatedStops.contains(idStop);
        } else {
            return false;
        }
    }

    /**
     * Only one status upload runs at a time. Requests made while one is running are dropped, not
     * queued. The flag is cleared in the failure paths and by the tasks that finish the flow.
     */
    private void requestUpdateStudentStatus(boolean isFinalRouteStop, List<NameValuePair> params) {
        if (!isUpdatingStudentStatus) {
            Log.i("Sync", "Sincronizando datos de alumnos con el servidor");
            // The flag is set in the task's onPreExecute, so two requests in quick succession on
            // the main thread can both pass this check.
            SetStudentStatusPostAsyncTask task = new SetStudentStatusPostAsyncTask(isFinalRouteStop);
            task.execute(params);
        } else {
            Log.w(TAG, "Skip performSetStudentStatus: isUpdatingStudentStatus");
        }
    }

    /**
     * Posts the status diff for one stop. On success it drains the offline queue one entry at a
     * time, then either reloads the students or, after the final stop, unassigns the supervisor.
     */
    private class SetStudentStatusPostAsyncTask extends BaseBackendPostAsyncTask {

        /**
         * Picks the button images during progress and decides whether success ends with a reload
         * or an unassign.
         */
        private boolean isFinalRouteStop;

        public SetStudentStatusPostAsyncTask(boolean isFinalRouteStop) {
            super(SupervisorStudentsActivity.this, API_BASE_URL + "set_student_status", Utils
                    .getCurrentToken(SupervisorStudentsActivity.this), Utils
                    .getCurrentCookie(SupervisorStudentsActivity.this));
            this.isFinalRouteStop = isFinalRouteStop;
            tag = "SetStudentStatusPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            invalidateLogin = false;
            // Set before the request runs, so uploads asked for in the meantime are dropped by
            // requestUpdateStudentStatus.
            isUpdatingStudentStatus = true;
        }

        @Override
        protected void onPostExecute(Consts.BackendResponseStatus result) {
            // Network loss still records the stop because the upload sits in the offline queue.
            super.onPostExecute(result);
            // A failed upload ends here: the next upload may run, and the stop is not recorded,
            // so a later confirm sends it again. An upload queued offline counts as sent.
            if (!Consts.BackendResponseStatus.SUCCESS_200.equals(result) && !Consts.BackendResponseStatus.NETWORK_NOT_AVAILABLE.equals(result)) {
                // The flag is left set on success and on network loss; the reload task, the
                // unassign task or processStatusNetworkNotAvailable clears it.
                isUpdatingStudentStatus = false;
                return;
            }

            // Pulls the stop id back out of the request so the stop that was sent is the one
            // recorded.
            String idStop = "";
            for (NameValuePair param : params) {
                if ("idstop".equals(param.getName())) {
                    idStop = param.getValue();
                }
                if ("type".equals(param.getName())) {
                    if (!"AUTO".equals(param.getValue())) {
                    }
                    if ("MANUAL".equals(param.getValue())) {
                    }
                }
            }
            // From here on a manual confirm at this stop sends nothing.
            addStopToUpdatedSet(idStop);
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
            // While sending, the confirm button shows its disabled image; the end, start and
            // normal cases mirror refreshLastStopStatus.
            if (showProgress) {
                loadingPb.setVisibility(View.VISIBLE);
                if (isFinalRouteStop) {
                    confirmIv.setImageResource(R.drawable.button_confirm_end_disabled);
                    pagerDisabler.setVisibility(View.GONE);
                } else if (stopsPager.getCurrentItem() == 0 && !wasUpdatedStop(obtenerIdStop()) && currentIdStopLastVerified == null) {
                    confirmIv.setImageResource(R.drawable.button_confirm_start_disabled);
                    pagerDisabler.setVisibility(View.VISIBLE);
                } else {
                    confirmIv.setImageResource(R.drawable.button_confirm_disabled);
                    pagerDisabler.setVisibility(View.GONE);
                }
            } else {
                // After sending, the end and start buttons stay visible and the normal confirm is
                // hidden again.
                loadingPb.setVisibility(View.GONE);
                if (isFinalRouteStop) {
                    confirmIv.setImageResource(R.drawable.button_confirm_end_enabled);
                    confirmIv.setVisibility(View.VISIBLE);
                    pagerDisabler.setVisibility(View.GONE);
                } else if (stopsPager.getCurrentItem() == 0 && !wasUpdatedStop(obtenerIdStop()) && currentIdStopLastVerified == null) {
                    confirmIv.setImageResource(R.drawable.button_confirm_start_enabled);
                    confirmIv.setVisibility(View.VISIBLE);
                    pagerDisabler.setVisibility(View.VISIBLE);
                } else {
                    confirmIv.setImageResource(R.drawable.button_confirm_enabled);
                    confirmIv.setVisibility(View.INVISIBLE);
                    pagerDisabler.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            // The message stays up, and the upload is kept for a later retry.
            String msg = getString(R.string.msg_conexion_internet_requerida);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            // Marks the queue as pending, so the next successful position upload starts the drain.
            setStatusPending = true;
            // Cleared so that later uploads are not dropped while offline.
            isUpdatingStudentStatus = false;
            boolean isExists = false;
            for (List<NameValuePair> auxParams : arrayWithoutInternet) {
                // Compares idstop values, which sit at index 1; a second offline upload for the
                // same stop is discarded, not queued.
                if (auxParams.get(1).getValue().equals(params.get(1).getValue())) {
                    isExists = true;
                }
            }
            if (!isExists) {
                // Commits the sent marks as the start status, so the next diff does not send the
                // same students again. For example, a student up at load and marked down now has
                // statusBus "down".
                for (AltSupStudent student : changedStudentList) {
                    for (AltSupStudent student2 : currentAltSupStudents) {
                        if (student.getIdStudent().equals(student2.getIdStudent())) {
                            student2.setStatusBus(student2.getTemporalStatusBus());
                        }
                    }
                }
                // Queues the list this task was executed with, which is the list
                // processStatusSuccess later compares by identity.
                arrayWithoutInternet.add(params);
            }

        }

        @Override
        protected void processStatusConnectionError() {
            String msg = getString(R.string.msg_error_conexion);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusSuccess() {
            // Drains the offline queue one request per success, chaining the next task. index
            // counts how many entries have been sent; a success of a request from outside the
            // queue sends its next entry without counting. When it reaches the queue size, the
            // queue is cleared and normal success handling resumes.
            if (setStatusPending) {
                // Identity comparison: only a task executed with that very queued list moves the
                // index. With queue [A, B], a position success sends A; A's success moves index to
                // 1 and sends B; B's success makes index 2, equal to the size, so the queue is
                // cleared.
                if (params == arrayWithoutInternet.get(index)) {
                    index++;
                }
                if(index == arrayWithoutInternet.size()){
                    setStatusPending = false;
                    index = 0;
                    arrayWithoutInternet.clear();
                }else{
                    // The next entry is sent as non-final, whatever the original upload was.
                    new SetStudentStatusPostAsyncTask(false).execute(arrayWithoutInternet.get(index));
                }
            }
            // Runs only when no queue is pending any more, including the success that has just
            // emptied it.
            if (!setStatusPending) {
                String message = school_type.equals("company") ? getString(R.string.success_updating_passengers) : getString(R.string.sup_stud_exito_al_actualizar_estudiantes);
                Crouton.makeText(SupervisorStudentsActivity.this, message, Consts.CroutonStyle.CONFIRM_SHORT.getStyle(), R.id.croutonLayout).show();
                soundPool.play(soundCorrectSyncId, volume, volume, 1, 0, 1f);
                // After the final stop a second unassign is sent, with finalStop "true"; its task
                // clears isUpdatingStudentStatus when it ends.
                if (isFinalRouteStop) {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("id", Utils.getCurrentLogin(SupervisorStudentsActivity.this).getIdUserApp()));
                    params.add(new BasicNameValuePair("idbus", idBus));
                    params.add(new BasicNameValuePair("finalStop", Boolean.TRUE.toString()));
                    UnassignSupervisorBusPostAsyncTask task = new UnassignSupervisorBusPostAsyncTask();
                    task.execute(params);
                } else {
                    // A normal stop reloads the students; the reload task clears
                    // isUpdatingStudentStatus when it ends.
                    requestAltRouteStudentsData();
                }
            }
        }

        @Override
        protected void processStatusBadRequest() {
            // message holds the backend's text for the failed request.
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            String msg = message + ".\n" + msgRetry;
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            // A tap on the message now logs out and opens LoginActivity.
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
                msg += ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }
    }

    /**
     * Id of the stop on the pager, or "1" when there is no adapter, no stop, or the stop has a
     * null id.
     */
    private String obtenerIdStop() {
        String idStop = null;
        // The pager index is read straight into the adapter list, so it must stay within the
        // list's range.
        if (routeStopsPagerAdapter != null && routeStopsPagerAdapter.getCount() != 0) {
            AltSupRouteStop currentStop = routeStopsPagerAdapter.getItems().get(stopsPager.getCurrentItem());
            idStop = currentStop.getIdStop();
        }
        if (idStop == null) {
            idStop = "1";
        }
        return idStop;
    }

    /**
     * Builds the JSON array sent as "students". For example, id 3 marked down and id 8 marked up
     * give [{"idstudent":3,"status":"down"},{"idstudent":8,"status":"up"}]; a student at load "up"
     * and now "absent" is left out.
     */
    private String buildStudentSatusBusChangesJson(List<AltSupStudent> changedStudentList) {
        StringBuilder student = new StringBuilder("[");
        boolean first = true;
        for (int i = 0; i < changedStudentList.size(); i++) {
            AltSupStudent change = changedStudentList.get(i);
            // Every student here has a non-null mark, because getChangedStatusBusStudentList only
            // keeps those.
            if (!(change.getTemporalStatusBus().equals("absent") && change.getStatusBus().equals("up"))) {
                // Separator only between written entries
                if (!first) {
                    student.append(",");
                }
                // The id is written without quotes and the status without escaping, so ids must be
                // numeric and marks plain words for the array to stay valid JSON.
                student.append("{\"idstudent\":");
                student.append(change.getIdStudent());
                student.append(",\"status\":\"");
                student.append(change.getTemporalStatusBus());
                student.append("\"}");
                first = false;
            }
        }
        student.append("]");
        return student.toString();
    }

    /**
     * Changing the filter rebuilds the whole screen state without moving the pager, since creation
     * is false.
     */
    private void doFilterClick(int position) {
        currentFilter = position;
        updateFilterUI();
        processCurrentAltStatus(false);
    }

    /**
     * Highlights the filter at currentFilter and resets the other three.
     */
    private void updateFilterUI() {
        for (int i = 0; i < filtersTvs.length; i++) {
            TextView filterTv = filtersTvs[i];
            if (i == currentFilter) {
                filterTv.setBackgroundResource(R.drawable.selector_verdel2verdeclaro);
                filterTv.setTextColor(getResources().getColor(R.color.selector_blanco2gris));
            } else {
                filterTv.setBackgroundResource(R.drawable.selector_verdelclaro2verde);
                filterTv.setTextColor(getResources().getColor(R.color.selector_negro2gris));
            }
        }
    }

    /**
     * 0 all, 1 up, 2 down, 3 absent, as filterStudentList applies them.
     */
    private int currentFilter;

    /**
     * Rebuilds the screen from the loaded state: header, NFC lookup map, student grid, stop pager,
     * stop detection and confirm button. creation is true after a load, which also jumps the pager
     * to the last verified stop.
     */
    public void processCurrentAltStatus(boolean creation) {
        // Shows "bus: route" when both are known and only the bus name otherwise.
        if (currentAltSupBus != null && currentAltSupRoute != null) {
            String headerText = currentAltSupBus.getBus() + ": " + currentAltSupRoute.getRoute();
            headerTitleTv.setText(headerText);
        } else if (currentAltSupBus != null) {
            headerTitleTv.setText(currentAltSupBus.getBus());
        }
        if (currentAltSupStudents != null) {
            //Create map students
            studentMapByNfcCode = new HashMap<>(currentAltSupStudents.size());
            for (int i = 0; i < currentAltSupStudents.size(); i++) {
                AltSupStudent student = currentAltSupStudents.get(i);
                studentMapByNfcCode.put(student.getNfc(), student);
            }
            // The total shown in company mode is the list size plus 20.
            countTotal.setText(String.valueOf(currentAltSupStudents.size() + 20));
            processCurrentStudentList();
        }
        if (currentAltSupRoute != null) {
            // The adapter and both stop maps are built once, from the first route received; later
            // loads only refresh the verified stop.
            if (routeStopsPagerAdapter == null) {
                routeStopsPagerAdapter = new RouteStopsPagerAdapter(
                        getSupportFragmentManager(), currentAltSupRoute.getStops(), currentIdStopLastVerified);
                routeStopWeightById = generateRouteStopWeightByIdMap(currentAltSupRoute.getStops());
                routeStopById = generateRouteStopByIdMap(currentAltSupRoute.getStops());
                stopsPager.setAdapter(routeStopsPagerAdapter);
                refreshStopPagerArrows();
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }
            } else {
                // With getItemPosition returning POSITION_NONE, every page is rebuilt, so the
                // verified highlight moves.
                routeStopsPagerAdapter.setIdStopLastVerified(currentIdStopLastVerified);
                routeStopsPagerAdapter.notifyDataSetChanged();
            }
            // Only after a load does the pager jump to the verified stop; a filter change leaves
            // it where the supervisor put it.
            if (creation) {
                updateRouteStopAdapter(currentIdStopLastVerified);
            }
        }
        // Recomputes detection at once with the new verified stop, without waiting for the next
        // fix.
        if (currentIdStopLastVerified != null) {
            processCurrentVerifiedIdStop(); // Location change also triggers processCurrentVerifiedIdStop
        }
        // Last, so the confirm button reflects the page the pager ends on; on the last page this
        // starts the automatic end of the route.
        refreshLastStopStatus();
    }

    /**
     * Builds a new adapter over the filtered list, picking one or two columns from the screen
     * diagonal; a null list shows an error and an empty grid.
     */
    private void processCurrentStudentList() {
        if (currentAltSupStudents != null) {
            // An empty list shows an info message but still builds the grid.
            if (currentAltSupStudents.isEmpty()) {
                String msg = getString(R.string.sup_stud_msg_empty_student_list);
                setInfoVisible(msg, R.color.info_fondo_info_azul);
            }

            List<AltSupStudent> students = filterStudentList();
            studentAdapter = new StudentAdapter(this, students, isEnabledUp, isEnabledDown);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Diagonal in inches from pixels and density. For example 1080 by 1920 pixels at
            // density 3 gives 480 dpi, 2.25 by 4 inches and a 4.59 inch diagonal, so one column;
            // 1200 by 1920 at density 1.5 gives 9.43 inches and two columns.
            double dpi = dm.density * 160.0F;
            double x = Math.pow(dm.widthPixels / dpi, 2);
            double y = Math.pow(dm.heightPixels / dpi, 2);
            double screenInches = Math.sqrt(x + y);
            Log.e("inches: {}", String.format("%f", screenInches));
            if (screenInches < 6.5) {
                studentsLv.setNumColumns(1);
            } else {
                studentsLv.setNumColumns(2);
            }
            studentsLv.setAdapter(studentAdapter);
        } else {
            String msg = getString(R.string.msg_error_procesar_datos);
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            studentAdapter = new StudentAdapter(this, Collections.<AltSupStudent>emptyList(), isEnabledUp, isEnabledDown);
            studentsLv.setAdapter(studentAdapter);
        }
    }

    /**
     * Students whose stop for this direction is the stop on the pager: the boarding stop on
     * Inbound routes, the drop-off stop otherwise.
     */
    private List<AltSupStudent> filterStudentListByStop() {
        List<AltSupStudent> supStudents = new ArrayList<>();
        if (currentAltSupStudents != null) {
            for (AltSupStudent student : currentAltSupStudents) {
                String studentUp = student.getIdStopUp(); // Up
                String studentDown = student.getIdStopDown(); // Down
                // Never null here, because obtenerIdStop falls back to "1".
                String currentIdStop = obtenerIdStop();
                if (currentAltSupRoute != null && "Inbound".equals(currentAltSupRoute.getType())) {
                    // IN UP
                    if (currentIdStop.equals(studentUp)) {
                        supStudents.add(student);
                    }
                } else {
                    // OUT DOWN
                    if (currentIdStop.equals(studentDown)) {
                        supStudents.add(student);
                    }
                }
            }
        }
        return supStudents;
    }

    /**
     * Called when the bus enters a stop radius: keeps the students due at that stop until it
     * leaves.
     */
    private void prepareStudentsForThisStop() {
        if (supStudentsByStop.size() > 0) {
            supStudentsByStop = new ArrayList<>();
        }
        // Always a new list, so the snapshot never shares state with an earlier one.
        supStudentsByStop = filterStudentListByStop();
    }

    // Change the status bus as ABSENT
    private void changeStudentsStatusThenThisStop() {
        // Called when the bus leaves a stop radius. Students due at that stop who are still
        // unmarked, or still carry the mark for the opposite move, are set absent before the
        // automatic upload.
        if (supStudentsByStop != null) {
            if (supStudentsByStop.size() > 0) {
                // On Inbound routes students board at their stop, so "down" or no mark means they
                // did not get on; on other routes they get off there, so "up" or no mark means
                // they did not.
                String direction = "up";
                if (currentAltSupRoute != null && "Inbound".equals(currentAltSupRoute.getType())) {
                    direction = "down";
                }
                // Matches by student id between the snapshot and the live list and changes the
                // live object.
                for (int z = 0; z < currentAltSupStudents.size(); z++) {
                    AltSupStudent student = currentAltSupStudents.get(z);
                    for (AltSupStudent supStudent : supStudentsByStop) {
                        if (supStudent.getIdStudent().equals(student.getIdStudent())) {
                            if (student.getTemporalStatusBus() == null){
                                Log.e("AbsentCheck", "Student " + currentAltSupStudents.get(z).getName() + " isn't on the bus (NULL) -> Absent!");
                                currentAltSupStudents.get(z).setTemporalStatusBus("absent");
                            }else if (student.getTemporalStatusBus().equals(direction)) {
                                Log.e("AbsentCheck", "Student " + currentAltSupStudents.get(z).getName() + " isn't on the bus (" + direction + ") -> Absent!");
                                currentAltSupStudents.get(z).setTemporalStatusBus("absent");
                            }
                        }
                    }
                }
            }
        }
        // Emptied so that a later exit without a new entry marks nobody.
        supStudentsByStop = new ArrayList<>();
    }

    /**
     * Applies the current filter to the students' effective status, which is the mark if any and
     * otherwise the loaded status, and sorts the result.
     */
    private List<AltSupStudent> filterStudentList() {
        List<AltSupStudent> supStudents = new ArrayList<>();
        if (currentAltSupStudents != null) {
            for (AltSupStudent student : currentAltSupStudents) {
                // The effective status prefers the unsent mark, so a student marked down appears
                // under "down" before the upload.
                String statusBus = student.getTemporalStatusBus();
                if (statusBus == null) {
                    statusBus = student.getStatusBus();
                }
                if (currentFilter == 0) {
                    supStudents.add(student);
                } else if (currentFilter == 1) {
                    if ("up".equals(statusBus)) {
                        supStudents.add(student);
                    }
                } else if (currentFilter == 2) {
                    if ("down".equals(statusBus)) {
                        supStudents.add(student);
                    }
                } else if (currentFilter == 3) {
                    if ("absent".equals(statusBus)) {
                        supStudents.add(student);
                    }
                }
            }
            // The unfiltered view sorts by stop id as a number; the filtered views sort by stop
            // order and then by name.
            if (currentFilter == 0) {
                Collections.sort(supStudents, new Comparator<AltSupStudent>() {
                    @Override
                    public int compare(AltSupStudent student1, AltSupStudent student2) {
                        //IN UP
                        if (currentAltSupRoute != null && "Inbound".equals(currentAltSupRoute.getType())) {
                            // Stop ids must parse as integers and be non-null; for example "3"
                            // sorts before "12", which a text sort would reverse.
                            int idStopUp1 = Integer.valueOf(student1.getIdStopUp());
                            int idStopUp2 = Integer.valueOf(student2.getIdStopUp());
                            return idStopUp1 - idStopUp2;
                        } else { // OUT DOWN
                            int idStopDown1 = Integer.valueOf(student1.getIdStopDown());
                            int idStopDown2 = Integer.valueOf(student2.getIdStopDown());
                            return idStopDown1 - idStopDown2;
                        }
                    }
                });
                if (supStudents.isEmpty()) {
                    noDataTv.setText(R.string.sup_stud_no_data_filter_a_z);
                    noDataTv.setVisibility(View.VISIBLE);
                    studentsLv.setVisibility(View.INVISIBLE);
                } else {
                    noDataTv.setVisibility(View.INVISIBLE);
                    studentsLv.setVisibility(View.VISIBLE);
                }
            } else {
                Collections.sort(supStudents, new Comparator<AltSupStudent>() {
                    @Override
                    public int compare(AltSupStudent student1, AltSupStudent student2) {
                        // Students are ordered by the weight of their stop in this route; for
                        // example weights 2 and 5 put the first student earlier whatever the
                        // names.
                        if (routeStopWeightById != null) {
                            String stopId1 = getStudentIdStopByIdRoute(student1);
                            Integer weight1 = null;
                            if (stopId1 != null) {
                                weight1 = routeStopWeightById.get(stopId1);
                            }
                            String stopId2 = getStudentIdStopByIdRoute(student2);
                            Integer weight2 = null;
                            if (stopId2 != null) {
                                weight2 = routeStopWeightById.get(stopId2);
                            }
                            // When either weight is missing or both are equal, the names decide.
                            if (weight1 != null && weight2 != null) {
                                if (weight1 - weight2 != 0) {
                                    return weight1 - weight2;
                                }
                            }
                        }
                        // Names are compared as "surname1 surname2, name", or "surname1, name"
                        // when the second surname is empty.
                        String completeSurname1 = student1.getSurname1();
                        if (student1.getSurname2() != null && !"".equals(student1.getSurname2())) {
                            completeSurname1 += " " + student1.getSurname2();
                        }
                        completeSurname1 += ", " + student1.getName();

                        String completeSurname2 = student2.getSurname1();
                        if (student2.getSurname2() != null && !"".equals(student2.getSurname2())) {
                            completeSurname2 += " " + student2.getSurname2();
                        }
                        completeSurname2 += ", " + student2.getName();
                        return completeSurname1.compareTo(completeSurname2);
                    }
                });
                if (supStudents.isEmpty()) {
                    noDataTv.setText(R.string.sup_stud_no_data_other_filters);
                    noDataTv.setVisibility(View.VISIBLE);
                    studentsLv.setVisibility(View.INVISIBLE);
                } else {
                    noDataTv.setVisibility(View.INVISIBLE);
                    studentsLv.setVisibility(View.VISIBLE);
                }
            }
        }
        // Reapplies the company view mode after the grid visibility was changed above.
        if (school_type.equals("company")) {
            changeModeView(counterView);
        }

        return supStudents;
    }

    /**
     * The stop that matters for this direction: the boarding stop on Inbound routes, the drop-off
     * stop on all others.
     */
    private String getStudentIdStopByIdRoute(AltSupStudent student) {
        String idStud = null;
        if (currentAltSupRoute != null && "Inbound".equals(currentAltSupRoute.getType())) {
            idStud = student.getIdStopUp();
        } else {
            idStud = student.getIdStopDown();
        }
        return idStud;
    }

    /**
     * Hides the left arrow on the first page and the right arrow on the last;
     * routeStopsPagerAdapter must already exist.
     */
    private void refreshStopPagerArrows() {
        if (stopsPager.getCurrentItem() > 0) {
            pagerLeftIv.setVisibility(View.VISIBLE);
        } else {
            pagerLeftIv.setVisibility(View.GONE);
        }
        if (stopsPager.getCurrentItem() == routeStopsPagerAdapter.getCount() - 1) {
            pagerRightIv.setVisibility(View.GONE);
        } else {
            pagerRightIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the confirm button for the current page: the end button on the last stop, the start
     * button on an unconfirmed first stop, and a hidden normal button elsewhere.
     */
    private void refreshLastStopStatus() {
        if (stopsPager != null && routeStopsPagerAdapter != null) {
            // Reaching the last page, by arrow, swipe, load or detection, ends the route at once
            // through unassignAutomatic, before any dialog.
            if (stopsPager.getCurrentItem() == routeStopsPagerAdapter.getCount() - 1) {
                unassignAutomatic();
                confirmIv.setImageResource(R.drawable.button_confirm_end_enabled);
                confirmIv.setVisibility(View.VISIBLE);
                pagerDisabler.setVisibility(View.GONE);
            } else if (stopsPager.getCurrentItem() == 0 && !wasUpdatedStop(obtenerIdStop()) && currentIdStopLastVerified == null) {
                confirmIv.setImageResource(R.drawable.button_confirm_start_enabled);
                confirmIv.setVisibility(View.VISIBLE);
                pagerDisabler.setVisibility(View.VISIBLE);
                // With auto_start set, the start confirm is pressed by itself as a manual upload.
                if (auto_start){
                    performConfirmButtonClick(true);
                }
            } else {
                // Between the first and last stop the normal button stays hidden, so only
                // automatic uploads run there.
                confirmIv.setImageResource(R.drawable.button_confirm_enabled);
                confirmIv.setVisibility(View.INVISIBLE);
                pagerDisabler.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the students whose mark differs from their loaded status, in list order; students
     * with no mark are skipped.
     */
    private static List<AltSupStudent> getChangedStatusBusStudentList(List<AltSupStudent> students) {
        List<AltSupStudent> statusBusList = new ArrayList<>();
        if (students != null) {
            for (int i = 0; i < students.size(); i++) {
                AltSupStudent student = students.get(i);
                // statusBus must be non-null for any student who has a mark, or equals throws.
                boolean isChanged = student.getTemporalStatusBus() != null && !student.getStatusBus().equals(student.getTemporalStatusBus());
                if (isChanged) {
                    statusBusList.add(student);
                }
            }
        }
        return statusBusList;
    }

    /**
     * Back first closes the sliding menu when it is open and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (getSlidingMenu().isMenuShowing()) {
            toggle();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Animates the hiding only when the message is currently visible.
     */
    private void setInfoVisibilityGone() {
        setInfoVisibilityGone(infoTv.getVisibility() == View.VISIBLE);
    }

    /**
     * The view is hidden at once; the slide-out animation plays on it.
     */
    private void setInfoVisibilityGone(boolean animate) {
        if (animate) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slideout_to_up);
            infoTv.startAnimation(anim);
        }
        infoTv.setVisibility(View.GONE);
    }

    /**
     * Animates the slide-in only when the message was hidden; a message already shown just changes
     * text and colour.
     */
    private void setInfoVisible(String msg, int idColor) {
        setInfoVisible(msg, idColor, infoTv.getVisibility() == View.GONE);
    }

    /**
     * Sets the background colour and the text before showing the view.
     */
    private void setInfoVisible(String msg, int colorId, boolean animate) {
        infoTv.setBackgroundResource(colorId);
        infoTv.setText(msg);
        if (animate) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slidein_from_up);
            infoTv.startAnimation(anim);
        }
        infoTv.setVisibility(View.VISIBLE);
    }

    /**
     * Cached child views of one student row, stored as the row's tag so recycled rows skip the
     * lookups.
     */
    protected static class StudentListItemHolder {
        TextView studentNameTv;
        TextView stopLabelTv;
        TextView stopTv;
        TextView msgTv;
        TextView upTv;
        TextView downTv;
        TextView absentTv;
        ImageView upCheckIv;
        ImageView upHandIv;
        ImageView upNfcIv;
        ImageView downCheckIv;
        ImageView downHandIv;
        ImageView downNfcIv;
        ImageView absentCheckIv;
        ImageView absentHandIv;
        ImageView absentNfcIv;
        RelativeLayout upLayout;
        RelativeLayout downLayout;
        RelativeLayout absentLayout;
    }

    /**
     * Grid adapter over one filtered student list. Each row shows the name, the student's stop for
     * this direction, the stop check against the pager and three buttons that set the mark.
     */
    private class StudentAdapter extends BaseAdapter {

        /**
         * The list is the one passed in; a new filter or load builds a new adapter instead of
         * changing it.
         */
        protected Activity activity;
        protected List<AltSupStudent> items;
        private String busIdRouteNow;

        private LayoutInflater inflater;

        private boolean isEnabledUp;
        private boolean isEnabledDown;

        /**
         * busIdRouteNow is assigned from its own field, so it keeps its default value.
         */
        public StudentAdapter(Activity activity, List<AltSupStudent> items, boolean isEnabledUp, boolean isEnabledDown) {
            this.activity = activity;
            this.items = items;
            this.busIdRouteNow = busIdRouteNow;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.isEnabledDown = isEnabledDown;
            this.isEnabledUp = isEnabledUp;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Ids must parse as long; a non-numeric id throws here.
         */
        @Override
        public long getItemId(int position) {
            return Long.parseLong(items.get(position).getIdStudent());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            StudentListItemHolder holder;
            // A fresh row is inflated and its holder filled; a recycled row reuses its holder.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.student_list_item, parent, false);
                holder = new StudentListItemHolder();
                holder.studentNameTv = (TextView) vi.findViewById(R.id.studentNameTv);
                FontUtils.setTypeFace(activity, holder.studentNameTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
                holder.stopLabelTv = (TextView) vi.findViewById(R.id.stopLabelTv);
                FontUtils.setTypeFace(activity, holder.stopLabelTv, FontUtils.Font.LATO_REGULAR, false, false);
                holder.stopTv = (TextView) vi.findViewById(R.id.stopTv);
                FontUtils.setTypeFace(activity, holder.stopTv, FontUtils.Font.LATO_BOLD, false, false);
                holder.msgTv = (TextView) vi.findViewById(R.id.msgTv);
                FontUtils.setTypeFace(activity, holder.msgTv, FontUtils.Font.MONTSERRAT_BOLD, false, false);
                holder.upTv = (TextView) vi.findViewById(R.id.upTv);
                FontUtils.setTypeFace(activity, holder.upTv, FontUtils.Font.LATO_BOLD, false, false);
                holder.downTv = (TextView) vi.findViewById(R.id.downTv);
                FontUtils.setTypeFace(activity, holder.downTv, FontUtils.Font.LATO_BOLD, false, false);
                holder.absentTv = (TextView) vi.findViewById(R.id.absentTv);
                FontUtils.setTypeFace(activity, holder.absentTv, FontUtils.Font.LATO_BOLD, false, false);
                holder.upCheckIv = (ImageView) vi.findViewById(R.id.upCheckIv);
                holder.upHandIv = (ImageView) vi.findViewById(R.id.upHandIv);
                holder.upNfcIv = (ImageView) vi.findViewById(R.id.upNfcIv);

                holder.downCheckIv = (ImageView) vi.findViewById(R.id.downCheckIv);
                holder.downHandIv = (ImageView) vi.findViewById(R.id.downHandIv);
                holder.downNfcIv = (ImageView) vi.findViewById(R.id.downNfcIv);

                holder.absentCheckIv = (ImageView) vi.findViewById(R.id.absentCheckIv);
                holder.absentHandIv = (ImageView) vi.findViewById(R.id.absentHandIv);
                holder.absentNfcIv = (ImageView) vi.findViewById(R.id.absentNfcIv);

                holder.upLayout = (RelativeLayout) vi.findViewById(R.id.upLayout);
                holder.downLayout = (RelativeLayout) vi.findViewById(R.id.downLayout);
                holder.absentLayout = (RelativeLayout) vi.findViewById(R.id.absentLayout);
                vi.setTag(holder);
            } else {
                holder = (StudentListItemHolder) vi.getTag();
            }

            final AltSupStudent student = items.get(position);
            // Button state is applied first; click listeners are replaced on every bind, so they
            // always act on this row's student.
            updateStatusBusButtons(student, holder);

            // "surname1 surname2, name", dropping the second surname when it is empty.
            String completeName = student.getSurname1();
            if (student.getSurname2() != null && !"".equals(student.getSurname2())) {
                completeName += " " + student.getSurname2();
            }
            completeName += ", " + student.getName();
            holder.studentNameTv.setText(completeName);
            String idStop = getStudentIdStopByIdRoute(student);
            // routeStopById must be built before rows are drawn; an unknown stop id shows an empty
            // stop name.
            AltSupRouteStop stop = routeStopById.get(idStop);
            if (stop != null) {
                holder.stopTv.setText(stop.getStop());
            } else {
                holder.stopTv.setText("");
            }
            // The check uses the stop on the pager, so changing the page changes every row's
            // message.
            String idStopActual = null;
            if (routeStopsPagerAdapter != null && routeStopsPagerAdapter.getCount() != 0) {
                idStopActual = routeStopsPagerAdapter.getItems().get(stopsPager.getCurrentItem()).getIdStop();
            }
            EstadoTemporal estadoTemporal = getEstadoTemporal(student, idStopActual);
            // EMPTY hides the message; correct results are olive and the others light red.
            if (estadoTemporal == EstadoTemporal.EMPTY) {
                holder.msgTv.setVisibility(View.GONE);
                holder.msgTv.setText("");
                holder.msgTv.setTextColor(getResources().getColor(R.color.gray));
            } else {
                holder.msgTv.setVisibility(View.VISIBLE);
                holder.msgTv.setText(estadoTemporal.getMsgResId());
                if (estadoTemporal.isCorrect()) {
                    holder.msgTv.setTextColor(getResources().getColor(R.color.olive));
                } else {
                    holder.msgTv.setTextColor(getResources().getColor(R.color.light_red));
                }
            }
            // ESTA_ES_SU_PARADA is recoloured gold, overriding the olive set just above.
            switch(estadoTemporal){
                case ESTA_ES_SU_PARADA:{
                    holder.msgTv.setTextColor(getResources().getColor(R.color.gold));
                    break;
                }
            }

            return vi;
        }

        /**
         * Resets all three buttons and icons, then highlights the one for the effective status. A
         * check icon means the status equals the loaded one; otherwise a hand icon marks a manual
         * source and a tag icon a tag or fingerprint source.
         */
        private void updateStatusBusButtons(final AltSupStudent student, StudentListItemHolder holder) {
            holder.upTv.setBackgroundResource(R.drawable.selector_azulclaro2azul);
            holder.downTv.setBackgroundResource(R.drawable.selector_grisclaro2gris);
            holder.absentTv.setBackgroundResource(R.drawable.selector_rojoclaro2rojo);
            holder.upTv.setTextColor(activity.getResources().getColor(R.color.selector_negro2gris));
            holder.downTv.setTextColor(activity.getResources().getColor(R.color.selector_negro2gris));
            holder.absentTv.setTextColor(activity.getResources().getColor(R.color.selector_negro2gris));

            holder.upCheckIv.setVisibility(View.INVISIBLE);
            holder.upHandIv.setVisibility(View.INVISIBLE);
            holder.upNfcIv.setVisibility(View.INVISIBLE);
            holder.downCheckIv.setVisibility(View.INVISIBLE);
            holder.downHandIv.setVisibility(View.INVISIBLE);
            holder.downNfcIv.setVisibility(View.INVISIBLE);
            holder.absentCheckIv.setVisibility(View.INVISIBLE);
            holder.absentHandIv.setVisibility(View.INVISIBLE);
            holder.absentNfcIv.setVisibility(View.INVISIBLE);

            // The effective status is the mark, or the loaded status when there is no mark.
            String status = student.getTemporalStatusBus();
            if (status == null) {
                status = student.getStatusBus();
            }
            if ("up".equals(status)) {
                holder.upTv.setBackgroundResource(R.drawable.selector_azul2azulclaro);
                holder.upTv.setTextColor(activity.getResources().getColor(R.color.selector_blanco2gris));
                // statusBus must be non-null here; a highlighted button that matches the loaded
                // status gets the check icon.
                if (student.getStatusBus().equals(status)) {
                    holder.upCheckIv.setVisibility(View.VISIBLE);
                } else {
                    // Source 0 comes from the row buttons and dropAllStudentInBus; source 1 from
                    // tags, QR codes and fingerprints.
                    if (student.getTemporalStatusBusSource() == 0) { // Manual
                        holder.upHandIv.setVisibility(View.VISIBLE);
                    } else if (student.getTemporalStatusBusSource() == 1) { // NFC
                        holder.upNfcIv.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("down".equals(status)) {
                holder.downTv.setBackgroundResource(R.drawable.selector_gris2grisclaro);
                holder.downTv.setTextColor(activity.getResources().getColor(R.color.selector_blanco2gris));
                if (student.getStatusBus().equals(status)) {
                    holder.downCheckIv.setVisibility(View.VISIBLE);
                } else {
                    if (student.getTemporalStatusBusSource() == 0) { // Manual
                        holder.downHandIv.setVisibility(View.VISIBLE);
                    } else if (student.getTemporalStatusBusSource() == 1) { // NFC
                        holder.downNfcIv.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("absent".equals(status)) {
                holder.absentTv.setBackgroundResource(R.drawable.selector_rojo2rojoclaro);
                holder.absentTv.setTextColor(activity.getResources().getColor(R.color.selector_blanco2gris));
                if (student.getStatusBus().equals(status)) {
                    holder.absentCheckIv.setVisibility(View.VISIBLE);
                } else {
                    if (student.getTemporalStatusBusSource() == 0) { // Manual
                        holder.absentHandIv.setVisibility(View.VISIBLE);
                    } else if (student.getTemporalStatusBusSource() == 1) { // NFC
                        holder.absentNfcIv.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Up adds one to the counter unless the student is already marked up; a student with
            // no mark also adds one.
            holder.upLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(student.getTemporalStatusBus() == null || !student.getTemporalStatusBus().equals("up")){
                        countPassengerInBus += 1;
                        countInBus.setText(String.valueOf(countPassengerInBus));
                    }
                    student.setTemporalStatusBus("up");
                    student.setTemporalStatusBusSource(0);
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }
                }
            });
            holder.downLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Down takes one off the counter only when there is a mark other than down; a
                    // student with no mark does not change it.
                    if(student.getTemporalStatusBus() != null && !student.getTemporalStatusBus().equals("down")){
                        countPassengerInBus -= 1;
                        countInBus.setText(String.valueOf(countPassengerInBus));
                    }
                    student.setTemporalStatusBus("down");
                    student.setTemporalStatusBusSource(0);
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Absent never changes the counter.
            holder.absentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    student.setTemporalStatusBus("absent");
                    student.setTemporalStatusBusSource(0);
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Compares the stop on the pager with the student's stop for this direction, using stop
     * weights, and returns a verdict: a correct verdict gives the confirm feedback and the others
     * an alert. With no current stop the verdict is NULL_BUS_ID_STOP.
     */
    private EstadoTemporal getEstadoTemporal(AltSupStudent student, String idStopActual) {
        if (idStopActual == null) {
            return EstadoTemporal.NULL_BUS_ID_STOP;
        }
        // On Inbound routes the student's stop is the boarding stop, on other routes the drop-off
        // stop, via getStudentIdStopByIdRoute.
        boolean isInbound = currentAltSupRoute != null && "Inbound".equals(currentAltSupRoute.getType());
        String idStopStudent = getStudentIdStopByIdRoute(student);
        boolean studentLeftBus;
        // The loaded status decides the branch: up, down, or anything else, which gives EMPTY.
        String statusIzquierdo = student.getStatusBus(); // Histórico inicio viaje
        if ("up".equals(statusIzquierdo)) {
            // si surge un Ausente, debe salir como pregunta ausente sin tener en cuenta el resto
            studentLeftBus = student.getTemporalStatusBus() != null && !student.getStatusBus().equals(student.getTemporalStatusBus());
            // An absent mark on a student loaded as up always gives PREGUNTA_AUSENTE, before any
            // stop comparison.
            if (studentLeftBus && "absent".equals(student.getTemporalStatusBus())) {
                return EstadoTemporal.PREGUNTA_AUSENTE;
            }
            // Positive diff means the bus is past the student's stop, negative means it has not
            // reached it yet.
            if (routeStopWeightById != null) {
                Integer origWeight = routeStopWeightById.get(idStopActual);
                Integer upWeight = routeStopWeightById.get(idStopStudent);
                if (origWeight != null && upWeight != null) {
                    int diff = origWeight - upWeight;
                    // Same stop. On Inbound routes this stop is the boarding stop, so the result
                    // is PARADA_CORRECTA; on other routes it is the drop-off stop, which gives
                    // ESTA_ES_SU_PARADA unless both stops share one id.
                    if (diff == 0) {
                        if (idStopStudent.equals(student.getIdStopUp())) {
                            return EstadoTemporal.PARADA_CORRECTA;
                        } else {
                            return EstadoTemporal.ESTA_ES_SU_PARADA;
                        }
                    } else if (diff > 0) {
                        // For example, Inbound with the boarding stop at weight 3 and the current
                        // stop at weight 5 gives diff 2 and PARADA_CORRECTA.
                        if (isInbound) {
                            if (idStopStudent.equals(student.getIdStopUp())) {
                                return EstadoTemporal.PARADA_CORRECTA;
                            } else {
                                return EstadoTemporal.REGISTRO_SUBIDA_INCORRECTO;
                            }
                        } else {
                            // For example, Outbound with the drop-off stop at weight 6 and the
                            // current stop at weight 8: the student is still up past the stop, so
                            // SE_HA_PASADO_SU_PARADA.
                            return EstadoTemporal.SE_HA_PASADO_SU_PARADA;
                        }
                    } else {
                        // Before the student's stop, a student marked differently from the loaded
                        // status, for example marked down, gets ESTA_NO_ES_SU_PARADA; without a
                        // mark the code falls through.
                        if (studentLeftBus) {
                            return EstadoTemporal.ESTA_NO_ES_SU_PARADA;
                        }
                    }
                } else {
                    Log.e(TAG, "IdStudent: " + student.getIdStudent() +
                            " -> Problema con las paradas: " + idStopStudent + ", " + idStopActual);
                }
            }
            // The checks below only log, except the Inbound check, which can return a verdict.
            if (student.getIdStopUp() == null) {
                Log.e(TAG, "IdStudent: " + student.getIdStudent() +
                        " -> Registro de subida incorrecto. Debe estar asignado");
            }
            if (student.getIdStopDown() != null) {
                Log.e(TAG, "IdStudent: " + student.getIdStudent() +
                        " -> Registro de bajada incorrecto. Debe estar vacío");
            }
            // On Inbound routes a student up at load must have a boarding stop equal to the stop
            // used above.
            if (isInbound) {
                if (student.getIdStopUp() == null || !student.getIdStopUp().equals(idStopStudent)) {
                    Log.e(TAG, "IdStudent: " + student.getIdStudent() + " -> Registro de subida incorrecto. Debe ser StopGo: " + idStopStudent);
                    return EstadoTemporal.REGISTRO_SUBIDA_INCORRECTO;
                }
            }
        } else if ("down".equals(statusIzquierdo)) {
            // si surge un Ausente, debe salir como pregunta ausente sin tener en cuenta el resto
            studentLeftBus = student.getTemporalStatusBus() != null && !student.getStatusBus().equals(student.getTemporalStatusBus());
            // An absent mark on a student loaded as down also gives PREGUNTA_AUSENTE first.
            if (studentLeftBus && "absent".equals(student.getTemporalStatusBus())) {
                return EstadoTemporal.PREGUNTA_AUSENTE;
            }
            if (routeStopWeightById != null) {
                Integer origWeight = routeStopWeightById.get(idStopActual);
                Integer downWeight = routeStopWeightById.get(idStopStudent);
                if (origWeight != null && downWeight != null) {
                    // For example, Outbound with the drop-off stop at weight 6: current weight 6
                    // or 8 gives PARADA_CORRECTA, since this stop is the drop-off stop itself.
                    int diff = origWeight - downWeight;
                    if (diff == 0) {
                        if (idStopStudent.equals(student.getIdStopDown())) {
                            return EstadoTemporal.PARADA_CORRECTA;
                        } else {
                            return EstadoTemporal.ESTA_ES_SU_PARADA;
                        }
                    } else if (diff > 0) {
                        // On Inbound routes the stop compared is the boarding stop, so a student
                        // already down past it gives SE_HA_PASADO_SU_PARADA.
                        if (isInbound) {
                            return EstadoTemporal.SE_HA_PASADO_SU_PARADA;
                        } else {
                            if (idStopStudent.equals(student.getIdStopDown())) {
                                return EstadoTemporal.PARADA_CORRECTA;
                            } else {
                                return EstadoTemporal.REGISTRO_BAJADA_INCORRECTO;
                            }
                        }
                    } else {
                        // A student marked back up before their stop counts as wrong unless the
                        // pager is on the route's first stop.
                        if (studentLeftBus) {
                            //Si el alumno se ha bajado
                            boolean currIsOrig = true;
                            // The first stop is the first item of the pager's list.
                            if (routeStopsPagerAdapter != null && routeStopsPagerAdapter.getItems() != null && !routeStopsPagerAdapter.getItems().isEmpty()) {
                                currIsOrig = idStopActual.equals(routeStopsPagerAdapter.getItems().get(0).getIdStop());
                            }
                            if (!currIsOrig) {
                                return EstadoTemporal.ESTA_NO_ES_SU_PARADA;
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "IdStudent: " + student.getIdStudent() +
                            " -> Problema con las paradas: " + idStopStudent + ", " + idStopActual);
                }
            }
            if (student.getIdStopUp() == null) {
                Log.e(TAG, "IdStudent: " + student.getIdStudent() +
                        " -> Registro de subida incorrecto. Debe estar asignado. A MENOS QUE SE HAYA BAJADO DESDE ABSENT");
            }
            if (student.getIdStopDown() == null) {
                Log.e(TAG, "IdStudent: " + student.getIdStudent() +
                        " -> Registro de bajada incorrecto. Debe estar asignado");
            }
            // On routes other than Inbound, a student down at load needs a drop-off stop matching
            // the stop used above, except on the first stop.
            if (!isInbound) {
                boolean currIsOrig = true;
                if (routeStopsPagerAdapter != null && routeStopsPagerAdapter.getItems() != null && !routeStopsPagerAdapter.getItems().isEmpty()) {
                    currIsOrig = idStopActual.equals(routeStopsPagerAdapter.getItems().get(0).getIdStop());
                }
                if ((student.getIdStopDown() == null || !student.getIdStopDown().equals(idStopStudent)) &&
                        !currIsOrig) {
                    Log.e(TAG, "IdStudent: " + student.getIdStudent() + " -> Registro de bajada incorrecto. Debe ser StopBack: " + idStopStudent);
                    return EstadoTemporal.REGISTRO_BAJADA_INCORRECTO;
                }
            }
        } else {
            // A null or unknown loaded status only logs and gives EMPTY.
            Log.e(TAG, "StatusBus no válido: " + student.getStatusBus());
            return EstadoTemporal.EMPTY;
        }

        // Every case not decided above gives EMPTY, which counts as correct and hides the row
        // message.
        return EstadoTemporal.EMPTY;
    }


    /**
     * Unassign sent from the end-of-route dialog. On success it opens SupervisorBusesActivity with
     * the school type and closes this screen; errors only show a message.
     */
    private class UnassignSupervisorBusPostAsync extends BaseBackendPostAsyncTask {

        /**
         * Token and cookie are read through the application context here.
         */
        public UnassignSupervisorBusPostAsync() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "unassign_supervisor_bus",
                    Utils.getCurrentToken(getApplicationContext()),
                    Utils.getCurrentCookie(getApplicationContext()));
            tag = "UnassignSupervisorBusPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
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
            // success is the backend's flag as text; only "true" leaves the screen.
            if ("true".equals(success)) {
                Intent intent = new Intent(getApplicationContext(), SupervisorBusesActivity.class);
                intent.putExtra(EXTRA_SCHOOL_TYPE, school_type);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            String msg = message + ".\n" + msgRetry;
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
                msg += ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

    }

    /**
     * Unassign sent after a successful final upload. Unlike the dialog variant, it clears
     * isUpdatingStudentStatus when it ends and passes the AUTOMATIC extra when the route was ended
     * automatically.
     */
    private class UnassignSupervisorBusPostAsyncTask extends BaseBackendPostAsyncTask {

        public UnassignSupervisorBusPostAsyncTask() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "unassign_supervisor_bus",
                    Utils.getCurrentToken(SupervisorStudentsActivity.this),
                    Utils.getCurrentCookie(SupervisorStudentsActivity.this));
            tag = "UnassignSupervisorBusPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            invalidateLogin = false;
        }

        @Override
        protected void onPostExecute(Consts.BackendResponseStatus result) {
            super.onPostExecute(result);
            // Ends the upload flow begun by the final SetStudentStatusPostAsyncTask, whatever the
            // result.
            isUpdatingStudentStatus = false;
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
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
                Intent intent = new Intent(SupervisorStudentsActivity.this, SupervisorBusesActivity.class);
                // Set only when unassignAutomatic started the flow.
                if (automatic) {
                    intent.putExtra("AUTOMATIC", 1);
                }
                intent.putExtra(EXTRA_SCHOOL_TYPE, school_type);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            String msg = message + ".\n" + msgRetry;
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
                msg += ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

    }

    /**
     * Verdicts of getEstadoTemporal. Each value carries whether it counts as correct, which picks
     * the feedback style and row colour, and the string resource shown to the supervisor.
     */
    private enum EstadoTemporal {
        /**
         * EMPTY counts as correct, and StudentAdapter hides the row message for it.
         */
        EMPTY(true, R.string.sup_stud_tmp_empty),
        NULL_BUS_ID_STOP(false, R.string.sup_stud_tmp_null_bus_id_stop),
        ALUMNO_SIN_ESA_RUTA(false, R.string.sup_stud_tmp_alumno_sin_esa_ruta),
        ALUMNO_STATUS_BUS_NO_VALIDO(false, R.string.sup_stud_tmp_alumno_status_bus_no_valido),
        RUTA_ACTUAL_INCORRECTA(false, R.string.sup_stud_tmp_ruta_actual_incorrecta),
        REGISTRO_SUBIDA_INCORRECTO(false, R.string.sup_stud_tmp_registro_subida_incorrecto),
        REGISTRO_BAJADA_INCORRECTO(false, R.string.sup_stud_tmp_registro_bajada_incorrecto),
        ESTA_ES_SU_PARADA(true, R.string.sup_stud_tmp_esta_es_su_parada),
        SE_HA_PASADO_SU_PARADA(false, R.string.sup_stud_tmp_se_ha_pasado_su_parada),
        ESTA_NO_ES_SU_PARADA(false, R.string.sup_stud_tmp_esta_no_es_su_parada),
        PARADA_CORRECTA(true, R.string.sup_stud_tmp_parada_correcta),
        PREGUNTA_AUSENTE(false, R.string.sup_stud_tmp_pregunta_ausente);

        /**
         * Fixed per value through the constructor.
         */
        private final boolean correct;
        private final int msgResId;

        private EstadoTemporal(boolean correct, int msgResId) {
            this.correct = correct;
            this.msgResId = msgResId;
        }

        public boolean isCorrect() {
            return correct;
        }

        public int getMsgResId() {
            return msgResId;
        }
    }

    /**
     * Loads the students, and with the detail flag also the route, bus, verified stop and journey.
     * Stored fingerprint templates and students missing from the reply are carried over, then
     * processCurrentAltStatus rebuilds the screen.
     */
    private class AltRouteStudentsPostAsyncTask extends BaseBackendPostAsyncTask {

        public AltRouteStudentsPostAsyncTask() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "new_route_students",
                    Utils.getCurrentToken(SupervisorStudentsActivity.this),
                    Utils.getCurrentCookie(SupervisorStudentsActivity.this));
            tag = "AltRouteStudentsPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both flags start cleared, so a tap on infoTv only acts on what this request reports.
            retryGetSupervisorBusesTask = false;
            invalidateLogin = false;
        }

        @Override
        protected void onPostExecute(Consts.BackendResponseStatus result) {
            super.onPostExecute(result);
            // The reload is the last step after a status upload, so the upload guard is cleared
            // here whatever the result.
            isUpdatingStudentStatus = false;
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
            String msg = getString(R.string.msg_conexion_internet_requerida);
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            msg = msg + ".\n" + msgRetry;
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            retryGetSupervisorBusesTask = true;
        }

        @Override
        protected void processStatusConnectionError() {
            String msg = getString(R.string.msg_error_conexion);
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            msg = msg + ".\n" + msgRetry;
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            retryGetSupervisorBusesTask = true;
        }

        @Override
        protected void processStatusSuccess() {
            // From now on the requests send isFirstStop 0.
            isFirstStop = 0;
            // The reply type is known from the request: only a detail request carries the "detail"
            // parameter.
            boolean isDetail = false;
            for (int i = 0; i < params.size() && !isDetail; i++) {
                NameValuePair param = params.get(i);
                if ("detail".equals(param.getName())) {
                    isDetail = true;
                }
            }
            // The detailed reply also sets the route, bus, verified stop and journey; the route is
            // used for the pager only on the first load.
            if (isDetail) {// Detail
                AltSupRouteStudentsDetail detail = Utils.getAltSupRouteStudentsDetailFromJson(jsonResult);
                if (detail != null) {
                    currentAltSupRoute = detail.getRoute();
                    currentAltSupBus = detail.getBus();
                    currentIdStopLastVerified = detail.getIdStopLastVerified();
                    // Detail and plain replies share the same merge of old and new students below.
                    currentIdJourney = detail.getIdJourney();
                    // Now we need check whether student changed the bus status...
                    // ... then we need keep his changes. At the end, change the students list
                    if (currentAltSupStudents != null) {
                        // Old and new students are paired by list position, so each template stays
                        // with the right student only while the server keeps the same order.
                        for (int studPos = 0; studPos < currentAltSupStudents.size(); studPos++) {
                            if (studPos < detail.getStudents().size()) {
                                // Templates come only from the device's old objects; students in
                                // the reply start with none.
                                detail.getStudents().get(studPos).setFinger(currentAltSupStudents.get(studPos).getFinger());
                            } else {
                                // Students the reply no longer covers are kept, with their last
                                // sent mark applied as the loaded status; a null mark becomes
                                // "up".
                                AltSupStudent currAltStud = currentAltSupStudents.get(studPos);
                                for (AltSupStudent changedStud : changedStudentList) {
                                    if (changedStud.getIdStudent().equals(currAltStud.getIdStudent())) {
                                        currAltStud.setStatus(changedStud.getStatus());
                                        // The mark is cleared so that the next diff does not send
                                        // it again.
                                        currAltStud.setStatusBus(changedStud.getTemporalStatusBus() == null ? "up" : changedStud.getTemporalStatusBus());
                                        currAltStud.setTemporalStatusBus(null);
                                    }
                                }
                                detail.getStudents().add(currAltStud);
                            }
                        }
                    }
                    // Students within the reply's length are the fresh server objects, so any
                    // unsent marks on the old ones are dropped.
                    currentAltSupStudents = detail.getStudents();
                } else {
                    // An unreadable reply leaves the old state and shows an error; the screen is
                    // rebuilt from it anyway.
                    String msg = getString(R.string.msg_error);
                    setInfoVisible(msg, R.color.info_fondo_error_rojo);
                }
            } else {
                AltSupRouteStudents routeStudents = Utils.getAltSupRouteStudentsFromJson(jsonResult);
                if (routeStudents != null) {
                    // A plain reply only updates the verified stop and the students.
                    currentIdStopLastVerified = routeStudents.getIdStopLastVerified();
                    // Now we need check whether student changed the bus status...
                    // ... then we need keep his changes. At the end, change the students list
                    if (currentAltSupStudents != null) {
                        for (int studPos = 0; studPos < currentAltSupStudents.size(); studPos++) {
                            if (studPos < routeStudents.getStudents().size()) {
                                routeStudents.getStudents().get(studPos).setFinger(currentAltSupStudents.get(studPos).getFinger());
                            } else {
                                AltSupStudent currAltStud = currentAltSupStudents.get(studPos);
                                for (AltSupStudent changedStud : changedStudentList) {
                                    if (changedStud.getIdStudent().equals(currAltStud.getIdStudent())) {
                                        currAltStud.setStatus(changedStud.getStatus());
                                        currAltStud.setStatusBus(changedStud.getTemporalStatusBus() == null ? "up" : changedStud.getTemporalStatusBus());
                                        currAltStud.setTemporalStatusBus(null);
                                    }
                                }
                                routeStudents.getStudents().add(currAltStud);
                            }
                        }
                    }
                    currentAltSupStudents = routeStudents.getStudents();
                } else {
                    String msg = getString(R.string.msg_error);
                    setInfoVisible(msg, R.color.info_fondo_error_rojo);
                }
            }
            // creation true jumps the pager to the verified stop.
            processCurrentAltStatus(true);
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            String msg = message + ".\n" + msgRetry;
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
                msg += ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
            // An unknown status also allows a retry by tapping the message.
            retryGetSupervisorBusesTask = true;
        }
    }

    /**
     * One page per route stop, showing the stop name and whether it is the last verified one.
     */
    private static class RouteStopsPagerAdapter extends FragmentStatePagerAdapter {

        protected List<AltSupRouteStop> items;
        protected String idStopLastVerified;

        /**
         * Holds the route's stop list itself, which getItems exposes to the activity.
         */
        public RouteStopsPagerAdapter(FragmentManager fm, List<AltSupRouteStop> items, String idStopLastVerified) {
            super(fm);
            this.items = items;
            this.idStopLastVerified = idStopLastVerified;
        }

        @Override
        public Fragment getItem(int position) {
            AltSupRouteStop stop = items.get(position);
            // stop.getIdStop() must be non-null; the page is highlighted when it equals the
            // verified stop id.
            return RouteStopPageFragment.newInstance(stop.getStop(), stop.getIdStop().equals(idStopLastVerified));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public List<AltSupRouteStop> getItems() {
            return items;
        }

        public void setIdStopLastVerified(String idStopLastVerified) {
            this.idStopLastVerified = idStopLastVerified;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, which is how the
            // verified highlight moves.
            return POSITION_NONE;
        }

    }


    /****** UPDATE LOCATION ******/

    /**
     * Obtencion de las coordenadas cada 30 segundos independientemente
     */
    private static final long AUTO_UPDATE_LOCATION_FREQUENCY = 30 * 1000l; // 30 seg
    /**
     * Created on the main thread, so the position loop and its rescheduling run there.
     */
    private final Handler handler = new Handler();
    /**
     * Posts the best known position, route and speed every 30 s. Without a fix, or before the
     * route has loaded, it only reschedules. With a fix, the task reschedules itself when it
     * finishes, so only one upload is ever pending.
     */
    private final Runnable autoUpdateLocationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "autoUpdateLocationRunnable");
            // While an upload is running the run does nothing; the task reschedules the loop
            // itself when it ends.
            if (!isUpdatingLocationStatus) {
                // Both a fix and a loaded route are needed; the speed sent is the latest one from
                // updateNewLocation.
                if (currentBestLocation != null && currentAltSupRoute != null) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("latitude", Double.toString(currentBestLocation.getLatitude())));
                    params.add(new BasicNameValuePair("longitude", Double.toString(currentBestLocation.getLongitude())));
                    params.add(new BasicNameValuePair("idroute", currentAltSupRoute.getIdRoute()));
                    params.add(new BasicNameValuePair("speed", String.valueOf(speed)));
                    PositionPostAsyncTask task = new PositionPostAsyncTask();
                    task.execute(params);
                }else{
                    // Without a fix or a route the loop just tries again 30 s later.
                    handler.postDelayed(autoUpdateLocationRunnable, AUTO_UPDATE_LOCATION_FREQUENCY);
                }
            }
        }
    };

    /**
     * True from onPreExecute to onPostExecute of PositionPostAsyncTask.
     */
    private boolean isUpdatingLocationStatus;

    /**
     * Posts one position. Errors are silent, the loop is always rescheduled when it ends, and a
     * success restarts the offline queue.
     */
    private class PositionPostAsyncTask extends BaseBackendPostAsyncTask {

        public PositionPostAsyncTask() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "position/",
                    Utils.getCurrentToken(SupervisorStudentsActivity.this),
                    Utils.getCurrentCookie(SupervisorStudentsActivity.this));
            tag = "PositionPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removes any other pending run, so at most one is scheduled when this upload
            // finishes.
            handler.removeCallbacks(autoUpdateLocationRunnable);
            isUpdatingLocationStatus = true;
            // A position upload hides whatever message is showing.
            setInfoVisibilityGone();
        }

        @Override
        protected void onPostExecute(Consts.BackendResponseStatus result) {
            super.onPostExecute(result);
            isUpdatingLocationStatus = false;
            // Rescheduled on every result, success or failure.
            handler.postDelayed(autoUpdateLocationRunnable, AUTO_UPDATE_LOCATION_FREQUENCY);
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
            //Do nothing. Do not show error. Try again later
        }

        @Override
        protected void processStatusConnectionError() {
            //Do nothing. Do not show error. Try again later
        }

        /**
         * A success shows the network works again, so draining the offline queue starts from
         * index, unless a status upload or the drain itself is already running.
         */
        @Override
        protected void processStatusSuccess() {
            // A successful position upload proves connectivity, so it restarts draining the
            // offline queue from index, unless a status upload (or the drain itself) is running.
            if(setStatusPending && !isUpdatingStudentStatus){
                new SetStudentStatusPostAsyncTask(false).execute(arrayWithoutInternet.get(index));
            }
        }

        @Override
        protected void processStatusBadRequest() {
            //Do nothing. Do not show error. Try again later
        }

        @Override
        protected void processStatusUnauthorized() {
            //Do nothing. Do not show error. Try again later
        }

        @Override
        protected void processStatusForbidden() {
            //Do nothing. Do not show error. Try again later
        }

        @Override
        protected void processStatusUnknownStatus() {
            //Do nothing. Do not show error. Try again later
        }

    }

    /**
     * Asks the backend to add an unknown student to this journey; the reply is the student, which
     * is added to the list marked "up".
     */
    private class AssignStudentJourneyBusPostAsync extends BaseBackendPostAsyncTask {

        public AssignStudentJourneyBusPostAsync() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "register_student_journey_exception",
                    Utils.getCurrentToken(getApplicationContext()),
                    Utils
                            .getCurrentCookie(getApplicationContext()));
            tag = "AssignStudentJourneyBusPostAsync";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            invalidateLogin = false;
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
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
            // A JSON error is only printed; the list and the grid stay as they were.
            try {
                JSONObject jsonData = new JSONObject(jsonResult);
                AltSupStudent student = Utils.getAltSupStudentFromJSONObject(jsonData);
                // Marked up at once, so the next status upload sends the new student as boarded.
                student.setTemporalStatusBus("up");
                // Added to the live list, so diffs and reload merges include the student from now
                // on.
                currentAltSupStudents.add(student);
                // The grid is rebuilt with the current filter and the same column rule as
                // processCurrentStudentList.
                studentAdapter = new StudentAdapter(SupervisorStudentsActivity.this, filterStudentList(), isEnabledUp, isEnabledDown);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                double dpi = dm.density * 160.0F;
                double x = Math.pow(dm.widthPixels / dpi, 2);
                double y = Math.pow(dm.heightPixels / dpi, 2);
                double screenInches = Math.sqrt(x + y);
                Log.e("inches: {}", String.format("%f", screenInches));
                if (screenInches < 6.5) {
                    studentsLv.setNumColumns(1);
                } else {
                    studentsLv.setNumColumns(2);
                }
                studentsLv.setAdapter(studentAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            String msg = message + ".\n" + msgRetry;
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
                msg += ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

    }

    /**
     * Records speed from every fix, then, for a fix that isBetterLocation accepts, stores it and
     * reruns stop detection.
     */
    private void updateNewLocation(Location location) {
        // Metres per second to miles per hour; for example 10 m/s gives about 22.37 mph.
        speed = location.getSpeed() * 2.23693629; // m/s to mph
        if (location != null && isBetterLocation(location)) {
            currentBestLocation = location;
            Log.d(TAG, "Nueva Localización " + currentBestLocation.getProvider() + ": " + currentBestLocation.getLatitude() + " " + currentBestLocation.getLongitude());
            // Counts accepted fixes for the debug panel.
            gpsUpdateCounter++;
            processCurrentVerifiedIdStop();
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param newLocation The new Location that you want to evaluate
     */
    protected boolean isBetterLocation(Location newLocation) {
        // The first fix, or the first after checkGPSEnabled cleared the old one, is always taken.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Log.d(TAG, "IsBetterLocation TRUE: A New Location is always better than no location");
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        // Two minutes in milliseconds. For example, a fix 150000 ms newer is taken whatever its
        // accuracy, and one 150000 ms older is never taken.
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            Log.d(TAG, "IsBetterLocation TRUE: isSignificantlyNewer");
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            Log.d(TAG, "IsBetterLocation TRUE: isSignificantlyOlder");
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        // Accuracy is a radius in metres, so a smaller value is better. For example 12 m against
        // 30 m gives delta -18, which counts as more accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A fix more than 200 m worse is only rejected if it is also not more accurate.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200L;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix wins; a newer one wins if it is not less accurate, or if it
            // comes from the same provider and is at most 200 m worse.
            Log.d(TAG, "IsBetterLocation TRUE: isMoreAccurate");
            return true;
        } else if (isNewer && !isLessAccurate) {
            Log.d(TAG, "IsBetterLocation TRUE: isNewer && !isLessAccurate");
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log.d(TAG, "IsBetterLocation TRUE: isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
            return true;
        }

        Log.d(TAG, "IsBetterLocation FALSE");
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Shows a persistent warning when both providers are off and drops the stored fix; one
     * provider on is enough.
     */
    private void checkGPSEnabled() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            String msg = getString(R.string.sup_stud_activa_gps);
            Log.d(TAG, "checkGPSEnabled: " + getString(R.string.sup_stud_activa_gps));
            // The warning stays until cancelled. Tapping it runs the check again, which shows a
            // new warning when both providers are still off.
            Crouton.makeText(
                    SupervisorStudentsActivity.this,
                    msg,
                    Consts.CroutonStyle.ALERT_INFINITE.getStyle(),
                    R.id.croutonLayout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkGPSEnabled();
                        }
                    }).show();
            // Dropping the fix stops position uploads and makes the next fix be taken without
            // comparison.
            currentBestLocation = null;
        }
    }

    /**
     * Looks up the diagnostic views and keeps the panel invisible; only their text is updated
     * afterwards.
     */
    private void setupDebugPanelUi() {
        debugPanel = (ViewGroup) findViewById(R.id.debugPanel);
        debugPanel.setVisibility(View.INVISIBLE);
        gpsUpdateCounterTv = (TextView) findViewById(R.id.gpsUpdateCounterTv);
        currentVerifiedIdStopTv = (TextView) findViewById(R.id.currentVerifiedIdStopTv);
        currentVerifiedNameStopTv = (TextView) findViewById(R.id.currentVerifiedNameStopTv);
        currentVerifiedDistanceStopTv = (TextView) findViewById(R.id.currentVerifiedDistanceStopTv);
        usedVerifiedStopRadiusTv = (TextView) findViewById(R.id.usedVerifiedStopRadiusTv);
        nextIdStopTv = (TextView) findViewById(R.id.nextIdStopTv);
        nextNameStopTv = (TextView) findViewById(R.id.nextNameStopTv);
        nextDistanceStopTv = (TextView) findViewById(R.id.nextDistanceStopTv);
        usedNextStopRadiusTv = (TextView) findViewById(R.id.usedNextStopRadiusTv);
        distanceBetweenStopsTv = (TextView) findViewById(R.id.distanceBetweenStopsTv);
        statusTv = (TextView) findViewById(R.id.statusTv);
        updateLogTv = (TextView) findViewById(R.id.updateLogTv);

    }

    /**
     * Copies the last detection results into the debug panel.
     */
    private void refreshDebugPanelUi() {
        gpsUpdateCounterTv.setText(String.valueOf(gpsUpdateCounter));
        currentVerifiedIdStopTv.setText(currentIdStopLastVerified);
        if (currentVerifiedRouteStop != null) {
            currentVerifiedNameStopTv.setText(currentVerifiedRouteStop.getStop());
        }
        currentVerifiedDistanceStopTv.setText(String.valueOf(distanceToVerifiedStop));
        usedVerifiedStopRadiusTv.setText(String.valueOf(usedVerifiedStopRadius));
        if (nextRouteStop != null) {
            nextIdStopTv.setText(nextRouteStop.getIdStop());
            nextNameStopTv.setText(nextRouteStop.getStop());
        }
        nextDistanceStopTv.setText(String.valueOf(distanceToNextStop));
        usedNextStopRadiusTv.setText(String.valueOf(usedNextStopRadius));
        distanceBetweenStopsTv.setText(String.valueOf(distanceBetweenStops));
        // States 1, 2, 0 and 3 map to their own labels; any other value shows the fifth label.
        if (lastStatus == 1) {
            statusTv.setText(getResources().getString(R.string.status_1_stop));
        } else if (lastStatus == 2) {
            statusTv.setText(getResources().getString(R.string.status_2_stop));
        } else if (lastStatus == 0) {
            statusTv.setText(getResources().getString(R.string.status_3_stop));
        } else if (lastStatus == 3) {
            statusTv.setText(getResources().getString(R.string.status_4_stop));
        } else {
            statusTv.setText(getResources().getString(R.string.status_5_stop));
        }
        updateLogTv.setText(updateLogs);
    }

    /**
     * Decides, from the current fix, whether the bus is inside the verified stop, the stop being
     * served or another stop of the route. Entering a stop moves the pager, plays the stop sound
     * and takes a snapshot of its students; leaving it marks absentees and sends an automatic
     * upload. Radii use hysteresis: 10% larger while the bus is inside, 10% smaller to enter.
     */
    private void processCurrentVerifiedIdStop() {
        // Metres used when a stop has no radius configured.
        int defaultRadius = 50;
        // With no verified stop every result is reset and the state goes back to 0, so no stop
        // counts as entered and no exit is seen.
        if (currentIdStopLastVerified == null) {
            gpsUpdateCounter = 0;
            currentVerifiedRouteStop = null;
            distanceToVerifiedStop = Integer.MAX_VALUE;
            usedVerifiedStopRadius = defaultRadius;
            nextRouteStop = null;
            allRouteStops = null;
            distanceToNextStop = Integer.MAX_VALUE;
            usedNextStopRadius = defaultRadius;
            distanceBetweenStops = Integer.MAX_VALUE;
            lastStatus = 0;
        } else if (routeStopById != null) {
            // Needs routeStopById, which exists once the pager adapter has been built.
            currentVerifiedRouteStop = routeStopById.get(currentIdStopLastVerified);
            nextRouteStop = getNextRouteStop(currentIdStopLastVerified);
            // allRouteStops is the pager's whole stop list in route order.
            allRouteStops = getAllRouteStops(currentIdStopLastVerified);
        }
        // Unknown distances are Integer.MAX_VALUE, which can never fall inside a radius.
        if (currentBestLocation != null && currentVerifiedRouteStop != null) {
            distanceToVerifiedStop = calculateDistanceMeters(currentBestLocation, currentVerifiedRouteStop.getLatitude(), currentVerifiedRouteStop.getLongitude());
        } else {
            distanceToVerifiedStop = Integer.MAX_VALUE;
        }
        if (currentBestLocation != null && nextRouteStop != null) {
            distanceToNextStop = calculateDistanceMeters(currentBestLocation, nextRouteStop.getLatitude(), nextRouteStop.getLongitude());
        } else {
            distanceToNextStop = Integer.MAX_VALUE;
        }
        // Built fresh each pass, one distance per stop in allRouteStops.
        distancesToNextStops = new ArrayList<>();
        if (currentBestLocation != null && allRouteStops != null) {
            for (int i = 0; i < allRouteStops.size(); i++) {
                distancesToNextStops.add(calculateDistanceMeters(currentBestLocation, allRouteStops.get(i).getLatitude(), allRouteStops.get(i).getLongitude()));
            }
        } else if (allRouteStops != null){
            for (int i = 0; i < allRouteStops.size(); i++) {
                distancesToNextStops.add(Integer.MAX_VALUE);
            }
        }
        // Distance between the verified stop and the next one caps both radii below.
        if (currentVerifiedRouteStop != null && nextRouteStop != null) {
            distanceBetweenStops = calculateDistanceMeters(currentVerifiedRouteStop.getLatitude(), currentVerifiedRouteStop.getLongitude(), nextRouteStop.getLatitude(), nextRouteStop.getLongitude());
        } else {
            distanceBetweenStops = Integer.MAX_VALUE;
        }
        // One distance from the verified stop to each stop of the route, used to cap each stop's
        // own radius.
        distancesBetweenStops = new ArrayList<>();
        if (currentVerifiedRouteStop != null && allRouteStops != null) {
            for (int i = 0; i < allRouteStops.size(); i++) {
                distancesBetweenStops.add(calculateDistanceMeters(currentVerifiedRouteStop.getLatitude(), currentVerifiedRouteStop.getLongitude(), allRouteStops.get(i).getLatitude(), allRouteStops.get(i).getLongitude()));
            }
        } else if (allRouteStops != null) {
            for (int i = 0; i < allRouteStops.size(); i++) {
                distancesBetweenStops.add(Integer.MAX_VALUE);
            }
        }

        // Stop radius: the configured radius (or the default), capped at 60% of the distance
        // between stops and never below the minimum
        int minimumWalkingRadius = 20;
        final int minimumPull = 20;
        // Configured radius or 50, capped at 60% of the gap to the next stop, never below 20. For
        // example a 70 m gap gives min(50, 42) = 42; a 20 m gap gives 12, raised to 20. With no
        // next stop the gap is Integer.MAX_VALUE and the cap has no effect.
        int currentStopRadius = Math.max(minimumPull, Math.min((currentVerifiedRouteStop != null && currentVerifiedRouteStop.getStopRadius() != 0) ? currentVerifiedRouteStop.getStopRadius() : defaultRadius, (int) (distanceBetweenStops * 0.6)));
        // Inside the verified stop the radius grows by 10%, otherwise it shrinks by 10%: 42
        // becomes 46 to stay and 37 to enter.
        if (lastStatus == 1) {
            usedVerifiedStopRadius = (int) (currentStopRadius * 1.10); // + 10%;
        } else {
            usedVerifiedStopRadius = (int) ((currentStopRadius) * 0.9); // - 10%;
        }
        // Same rule for the next stop, growing only while the state is 2.
        int nexStopRadius = Math.max(minimumPull, Math.min((nextRouteStop != null && nextRouteStop.getStopRadius() != 0) ? nextRouteStop.getStopRadius() : defaultRadius, (int) (distanceBetweenStops * 0.6)));
        if (lastStatus == 2) {
            usedNextStopRadius = (int) (nexStopRadius * 1.10); // + 10%;
        } else {
            usedNextStopRadius = (int) (nexStopRadius * 0.9); // - 10%;
        }


        // Another stops from here
        List<Integer> anotherStopRadius = new ArrayList<>();
        // One radius per stop, the default where none is configured, so that hardRadius below
        // can use the same index i for this list and for allRouteStops.
        if (allRouteStops != null) {
            for (int i = 0; i < allRouteStops.size(); i++) {
                anotherStopRadius.add(allRouteStops.get(i).getStopRadius() != 0 ? allRouteStops.get(i).getStopRadius() : defaultRadius);
            }
        }

        // Each stop's radius is capped at 60% of its distance from the verified stop; for the
        // verified stop itself that distance is 0, so its cap is 0.
        List<Integer> hardRadius = new ArrayList<>();
        if (allRouteStops != null) {
            for (int i = 0; i < allRouteStops.size(); i++) {
                hardRadius.add(Math.min(anotherStopRadius.get(i), (int) (distancesBetweenStops.get(i) * 0.6)));
            }
        }

        // Raised to at least 20 m; the verified stop's own entry therefore becomes 20, so 18 to
        // enter and 22 to stay.
        List<Integer> hardRadiusMinimun = new ArrayList<>();
        if (allRouteStops != null) {
            for (int i = 0; i < allRouteStops.size(); i++) {
                hardRadiusMinimun.add(Math.max(minimumWalkingRadius, hardRadius.get(i)));
            }
        }

        // Refilled each pass so its indexes match distancesToNextStops.
        usedAnotherNextStopRadius.clear();
        // The other stops keep the enlarged radius only while the state is 2, the same state the
        // next stop uses.
        if (lastStatus == 2) {
            if (hardRadiusMinimun.size() > 0) {
                for (int i = 0; i < allRouteStops.size(); i++) {
                    usedAnotherNextStopRadius.add((int) (hardRadiusMinimun.get(i) * 1.10)); // + 10%;
                }
            }
        } else {
            if (allRouteStops != null && hardRadiusMinimun.size() > 0) {
                for (int i = 0; i < allRouteStops.size(); i++) {
                    usedAnotherNextStopRadius.add((int) (hardRadiusMinimun.get(i) * 0.9)); // - 10%;
                }
            }
        }

        // Priority when several radii overlap: the verified stop first, then the next stop, then
        // the first other stop in route order.
        int nextStatus = 0;
        boolean isInCurrentStop = distanceToVerifiedStop <= usedVerifiedStopRadius;
        boolean isInNextStop = distanceToNextStop <= usedNextStopRadius;
        boolean isInAnotherNextStop = false;
        // Stops at the first other stop whose radius contains the bus and remembers its index.
        if (distancesToNextStops.size() > 0) {
            for (int i = 0; i < distancesToNextStops.size(); i++) {
                if (distancesToNextStops.get(i) <= usedAnotherNextStopRadius.get(i)) {
                    isInAnotherNextStop = true;
                    another_position = i;
                    break;
                }
            }
        }
        // For example, 30 m from the verified stop with a used radius of 37 gives state 1,
        // whatever the other distances.
        if (isInCurrentStop) {
            nextStatus = 1;
        } else if (isInNextStop) {
            nextStatus = 2;
        } else if (isInAnotherNextStop) {
            nextStatus = 3;
        }
        // Entering the next stop: the pager jumps to it, the stop sound plays and its students are
        // captured for the absent check. In company mode the backend is told the bus entered the
        // radius.
        if (nextStatus == 2 && lastStatus != 2 && nextRouteStop != null) {
            updateRouteStopAdapter(nextRouteStop.getIdStop());
            soundPool.play(soundStopDetectedId, volume, volume, 1, 0, 1f);
            prepareStudentsForThisStop();
            if (school_type.equals("company")) {
                alertToEnterRadius();
            }
        } else if (nextStatus == 3 && lastStatus != 2 && allRouteStops != null) {
            // Entering some other stop is handled like entering the next one, and the state is
            // stored as 2 so that leaving it is noticed.
            updateRouteStopAdapter(allRouteStops.get(another_position).getIdStop());
            soundPool.play(soundStopDetectedId, volume, volume, 1, 0, 1f);
            prepareStudentsForThisStop();
            if (school_type.equals("company")) {
                alertToEnterRadius();
            }
            // Stored as 2, so later passes treat this stop as the one being served.
            nextStatus = 2;
        } else if (nextStatus == 3 && lastStatus == 2 && allRouteStops.get(another_position).getIdStop().equals(obtenerIdStop())) {
            // Still inside the other stop detected before, which counts as state 2 from then on.
            nextStatus = 2;
        } else if (nextStatus != 2 && lastStatus == 2){
            // Leaving the stop being served: except on the last stop, absentees are marked and an
            // automatic upload is sent.
            boolean isFinalRouteStop = stopsPager != null && routeStopsPagerAdapter != null && stopsPager.getCurrentItem() == (routeStopsPagerAdapter.getCount() - 1);
            if(!isFinalRouteStop){
                // Absentees must be marked before the upload, so that they are part of the diff it
                // sends.
                changeStudentsStatusThenThisStop();
                performConfirmButtonClick(false);
            }
        }

        // The state is saved for the next pass, which uses it for the radius hysteresis and to
        // detect entry and exit.
        lastStatus = nextStatus;
        refreshDebugPanelUi();
    }

    /**
     * Company mode only: tells the backend which stop of the route the bus has just entered; the
     * reply is ignored.
     */
    private void alertToEnterRadius() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("idroute", idRoute));
        params.add(new BasicNameValuePair("idstop", obtenerIdStop()));
        EnterRadiusPostAsyncTask task = new EnterRadiusPostAsyncTask();
        task.execute(params);
    }

    /**
     * Fire-and-forget post of the route and stop ids. Every result handler is empty, so nothing is
     * shown or retried.
     */
    private class EnterRadiusPostAsyncTask extends BaseBackendPostAsyncTask {

        public EnterRadiusPostAsyncTask() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "enterRadius",
                    Utils.getCurrentToken(SupervisorStudentsActivity.this),
                    Utils.getCurrentCookie(SupervisorStudentsActivity.this));
            tag = "EnterRadiusPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Consts.BackendResponseStatus result) {
            super.onPostExecute(result);
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
        }

        @Override
        protected void processStatusNetworkNotAvailable() {
        }

        @Override
        protected void processStatusConnectionError() {
        }

        @Override
        protected void processStatusSuccess() {
        }

        @Override
        protected void processStatusBadRequest() {
        }

        @Override
        protected void processStatusUnauthorized() {
        }

        @Override
        protected void processStatusForbidden() {
        }

        @Override
        protected void processStatusUnknownStatus() {
        }
    }

    /**
     * Moves the pager to the stop with this id; an unknown or null id leaves it where it is.
     */
    private void updateRouteStopAdapter(String idStopLastVerified) {
        int position = getRouteStopPosition(idStopLastVerified);
        if (position != -1) {
            stopsPager.setCurrentItem(position);
        }
    }

    /**
     * Returns the stop after the first one with this id, or null when the id is last, absent, or
     * the pager has no adapter.
     */
    private AltSupRouteStop getNextRouteStop(String currentIdStop) {
        AltSupRouteStop nextRouteStop = null;
        if (routeStopsPagerAdapter != null) {
            List<AltSupRouteStop> routeStops = routeStopsPagerAdapter.getItems();
            boolean found = false;
            for (int i = 0; i < routeStops.size() && !found; i++) {
                found = currentIdStop.equals(routeStops.get(i).getIdStop());
                if (found && i < routeStops.size() - 1) {
                    nextRouteStop = routeStops.get(i + 1);
                }
            }
        }
        return nextRouteStop;
    }

    /**
     * Returns the pager's whole stop list whatever the id, or null while the pager has no adapter.
     */
    private List<AltSupRouteStop> getAllRouteStops(String currentIdStop) {
        List<AltSupRouteStop> routeStops = null;
        if (routeStopsPagerAdapter != null) {
            routeStops = routeStopsPagerAdapter.getItems();
            boolean found = false;
            for (int i = 0; i < routeStops.size() && !found; i++) {
                found = currentIdStop.equals(routeStops.get(i).getIdStop());
            }
        }
        return routeStops;
    }


    /**
     * Index of the first stop with this id in pager order, or -1 when the id is null, absent, or
     * there is no adapter.
     */
    private int getRouteStopPosition(String currentIdStop) {
        int pos = -1;
        if (routeStopsPagerAdapter != null && currentIdStop != null) {
            List<AltSupRouteStop> routeStops = routeStopsPagerAdapter.getItems();
            boolean found = false;
            for (int i = 0; i < routeStops.size() && !found; i++) {
                found = currentIdStop.equals(routeStops.get(i).getIdStop());
                if (found) {
                    pos = i;
                }
            }
        }
        return pos;
    }

    // Valor en metros
    public static int calculateDistanceMeters(Location stopA, double latitude, double longitude) {
        // Metres from a fix to a coordinate pair, truncated to a whole number.
        return calculateDistanceMeters(stopA.getLatitude(), stopA.getLongitude(), latitude, longitude);
    }

    public static int calculateDistanceMeters(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Location.distanceBetween puts the distance in metres at index 0 and the initial bearing
        // at index 1, so the array needs two slots.
        float[] results = new float[2];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        // The cast truncates, for example 37.9 m becomes 37.
        return (int) results[0];
    }

    /**
     * Maps each stop id to its weight; with duplicate ids the later stop wins.
     */
    private Map<String, Integer> generateRouteStopWeightByIdMap(List<AltSupRouteStop> allStops) {
        Map<String, Integer> map = new HashMap<>(allStops.size());
        for (int i = 0; i < allStops.size(); i++) {
            AltSupRouteStop stop = allStops.get(i);
            map.put(stop.getIdStop(), stop.getStopWeight());
        }
        return map;
    }

    /**
     * Maps each stop id to its stop; with duplicate ids the later stop wins.
     */
    private Map<String, AltSupRouteStop> generateRouteStopByIdMap(List<AltSupRouteStop> allStops) {
        Map<String, AltSupRouteStop> map = new HashMap<>(allStops.size());
        for (int i = 0; i < allStops.size(); i++) {
            AltSupRouteStop stop = allStops.get(i);
            map.put(stop.getIdStop(), stop);
        }
        return map;
    }

    /**
     * Marks every student loaded as up as down, with source 0, so the next diff sends them all off
     * the bus. The list must be loaded.
     */
    private void dropAllStudentInBus() {
        for (AltSupStudent student : currentAltSupStudents) {
            if ("up".equals(student.getStatusBus())) {
                student.setTemporalStatusBus("down");
                student.setTemporalStatusBusSource(0);
            }
        }
    }

    /**
     * Creates a scanner view bound to this activity's result handler and starts camera 0; results
     * arrive in handleResult.
     */
    public void scanQrCode(){
        zXingScannerView = new ZXingScannerView(getApplicationContext());
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera(0);
    }

    @Override
    public void handleResult(com.google.zxing.Result result) {
        // The same text read twice in a row is handled once; a different code in between resets
        // this.
        if (!result.getText().equals(lastQRReaded)){
            lastQRReaded = result.getText();
            procesarEtiquetaNfc(result.getText());
        }
        // The preview is resumed after every result, including ignored repeats, so scanning
        // continues.
        zXingScannerView.resumeCameraPreview(this);
    }

    /**
     * Sends an alarm with the bus, the supervisor and the last fix; without a fix the coordinates
     * are sent as "0".
     */
    public void sendPanicMsg() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("idBus", idBus));
        params.add(new BasicNameValuePair("idSupervisor", Utils.getCurrentLogin(SupervisorStudentsActivity.this).getIdUserApp()));
        if(currentBestLocation != null){
            params.add(new BasicNameValuePair("latitude", Double.toString(currentBestLocation.getLatitude())));
            params.add(new BasicNameValuePair("longitude", Double.toString(currentBestLocation.getLongitude())));
        }else{
            params.add(new BasicNameValuePair("latitude", "0"));
            params.add(new BasicNameValuePair("longitude", "0"));
        }
        PanicPostAsyncTask task = new PanicPostAsyncTask();
        task.execute(params);
    }

    /**
     * Posts the alarm. Success shows a long confirmation; errors show the message bar, and a 401
     * arms the logout on tap.
     */
    private class PanicPostAsyncTask extends BaseBackendPostAsyncTask {

        public PanicPostAsyncTask() {
            super(
                    SupervisorStudentsActivity.this,
                    API_BASE_URL + "panic",
                    Utils.getCurrentToken(SupervisorStudentsActivity.this),
                    Utils
                            .getCurrentCookie(SupervisorStudentsActivity.this));
            tag = "PanicPostAsyncTask";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            invalidateLogin = false;
        }

        @Override
        protected void onPostExecute(Consts.BackendResponseStatus result) {
            super.onPostExecute(result);
            // Clears the upload guard when the alarm request ends, whatever its result.
            isUpdatingStudentStatus = false;
        }

        @Override
        protected void setShowProgress(boolean showProgress) {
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

        /**
         * Only the confirmation is shown; no state changes.
         */
        @Override
        protected void processStatusSuccess() {
            String msg = getString(R.string.panic_msg_sent_successfully);
            Crouton.makeText(SupervisorStudentsActivity.this, msg, Consts.CroutonStyle.CONFIRM_LONG.getStyle(), R.id.croutonLayout).show();
        }

        @Override
        protected void processStatusBadRequest() {
            setInfoVisible(message, R.color.info_fondo_error_rojo);
        }

        @Override
        protected void processStatusUnauthorized() {
            String msgRetry = getString(R.string.msg_pulse_para_reintentar);
            String msg = message + ".\n" + msgRetry;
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
                msg += ".\n" + message;
            }
            setInfoVisible(msg, R.color.info_fondo_error_rojo);
        }

    }

    /**
     * Creates the set if it is missing, so recording a stop never fails.
     */
    private void addStopToUpdatedSet(String idStop) {
        if (updatedStops == null)
            updatedStops = new HashSet<>();
        updatedStops.add(idStop);
    }
}
