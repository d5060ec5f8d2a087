/*
 * Drives the students screen through its three ways of reading a student: NDEF text tags passed to
 * onNewIntent, QR results passed to handleResult once the camera permission is granted, and finger
 * images placed on JSGFPLib with a sensor attached through the shadow UsbManager. Each test logs
 * in as ben through AppRun, reads one student and then checks three things: the row's icons, the
 * text that app.describe reports, and, by reflection, the activity's passenger count and sound
 * pool. JSGFPLib keeps the placed finger in static state that outlives a test, so each test ends
 * by lifting it.
 */
package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorStudentsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import ValdaTor.FDxSDKPro.JSGFPLib;

/** Marking ben's students (Outbound route 101, at its first stop) by NFC tag, QR code and finger. */
@RunWith(RobolectricTestRunner.class)
public class StudentReadersTest {

    /**
     * Code carried by Leo's tag. The QR test reuses it as the decoded text, so both readers look
     * up the same student.
     */
    private static final String LEO_NFC = "04E1F2A3";
    /**
     * A fresh AppRun per test, since JUnit builds a new instance for each test method.
     */
    private final AppRun app = new AppRun();

    @After
    public void liftFinger() {
        // JSGFPLib keeps the placed image in a static field. Without this, GetImage would still
        // return a finger from one test in the next.
        JSGFPLib.removeFinger();
    }

    @Test
    public void nfcTagTogglesTheStudentAndASecondReadWithinAMinuteIsRefused() {
        SupervisorStudentsActivity screen = AppRun.students(app.loginAs("ben"));
        screen.onNewIntent(tag(LEO_NFC));

        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downNfcIv).getVisibility());
        // countPassengerInBus is a private field read by reflection, so renaming it in the
        // activity breaks this line at run time, not at compile time.
        assertEquals(19, (int) ReflectionHelpers.getField(screen, "countPassengerInBus"));
        waitForText(screen, "Leo Park \n" + screen.getString(R.string.sup_stud_tmp_esta_no_es_su_parada));
        assertTrue(shadowOf(soundPool(screen)).wasResourcePlayed(R.raw.wrong));

        screen.onNewIntent(tag(LEO_NFC));
        waitForText(screen, screen.getString(R.string.alreadynfc));
        assertTrue(shadowOf(soundPool(screen)).wasResourcePlayed(R.raw.error));
    }

    @Test
    public void unknownTagOffersToRegisterTheStudentOnThisJourney() throws Exception {
        SupervisorStudentsActivity screen = AppRun.students(app.loginAs("ben"));
        screen.onNewIntent(tag("04D1E2F3"));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The student is not assigned to this BUS. Do you want to assign student?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());

        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list grows from three rows to four only after the assignment's answer comes back, so
        // the test waits on the adapter count.
        AppRun.waitUntil("the new student", () -> AppRun.grid(screen).getAdapter().getCount() == 4);
        View noah = AppRun.row(screen, 0);
        assertEquals("Reed, Noah", ((TextView) noah.findViewById(R.id.studentNameTv)).getText().toString());
        assertEquals(View.VISIBLE, noah.findViewById(R.id.upHandIv).getVisibility());
        // The journey status in Backend's state is keyed by student id as a string, and the check
        // reads the entry under "8".
        JSONObject journey = Backend.state().getJSONArray("journeys").getJSONObject(0);
        assertEquals("down", journey.getJSONObject("status").getString("8"));
    }

    @Test
    public void qrCodeAfterTheCameraPermissionDoesWhatATagDoesOnce() {
        SupervisorStudentsActivity screen = AppRun.students(app.loginAs("ben"));
        // Granting CAMERA in the shadow and then calling onRequestPermissionsResult plays the
        // user's answer. The half-second idle lets the screen act on it before a result is fed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        AppRun.idleFor(500);
        Result read = new Result(LEO_NFC, null, null, BarcodeFormat.QR_CODE);
        // The same code as Leo's tag, read as a QR result, sets Leo down by NFC just as the tag
        // does.
        screen.handleResult(read);
        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downNfcIv).getVisibility());
        waitForText(screen, "Leo Park \n");
        // Reading the same result again must neither show alreadynfc nor flip the status back.
        // This differs from the second tag read in the first test.
        screen.handleResult(read);
        AppRun.idleFor(500);
        assertFalse(app.describe(screen).contains(screen.getString(R.string.alreadynfc)));
        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downNfcIv).getVisibility());
    }

    @Test
    public void fingerOnTheSensorTogglesItsStudentAndAnUnknownFingerIsRefused() {
        // The sensor is attached with permission before login, so it is present when the screen
        // starts.
        attachSensor(true);
        SupervisorStudentsActivity screen = AppRun.students(app.loginAs("ben"));
        // Moves the stop pager from the first stop to the second, where the expected text for Leo
        // becomes this-is-your-stop.
        screen.findViewById(R.id.pagerRightIv).performClick();

        // A uniform image of value 4, which JSGFPLib turns into a SHA-256 template. The screen is
        // expected to match it with Leo.
        JSGFPLib.placeFinger(image(4));
        waitForText(screen, "Leo Park \n" + screen.getString(R.string.sup_stud_tmp_esta_es_su_parada));
        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downNfcIv).getVisibility());

        // Every byte differs from image(4), so the template differs too. MatchTemplate needs equal
        // templates, so no student is found.
        JSGFPLib.placeFinger(image(7));
        waitForText(screen, screen.getString(R.string.sup_stud_tmp_estudiante_no_asignado_al_bus));
    }

    @Test
    public void resumingWhileTheSensorPermissionIsPendingDoesNotWaitForIt() {
        attachSensor(false);
        SupervisorStudentsActivity screen = AppRun.students(app.loginAs("ben"));

        long start = System.currentTimeMillis();
        app.controller(screen).pause().resume();
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void tagAndFingerBeforeTheStudentsHaveLoadedAreIgnored() {
        attachSensor(true);
        // loginOffline returns the students screen with no students loaded, so the tag and finger
        // that follow find no list to act on.
        SupervisorStudentsActivity screen = (SupervisorStudentsActivity) app.loginOffline("ben");
        screen.onNewIntent(tag(LEO_NFC));
        JSGFPLib.placeFinger(image(4));
        AppRun.idleFor(500);

        // Going online and tapping the info text reloads the list. Only then does the same tag set
        // Leo down, as the first read the screen acts on.
        app.online();
        screen.findViewById(R.id.infoTv).performClick();
        AppRun.students(screen).onNewIntent(tag(LEO_NFC));
        assertEquals(View.VISIBLE, AppRun.row(screen, 0).findViewById(R.id.downNfcIv).getVisibility());
        // the screen closes its sensor, which later tests place fingers on
        app.controller(screen).pause().stop().destroy();
    }

    /** The device's part: a sensor of the vendor's USB id is attached, with or without permission. */
    private static void attachSensor(boolean permitted) {
        // Builds a UsbDevice through its hidden constructor by reflection. Its vendor id, 0x1162,
        // equals JSGFPLib.VENDOR_ID, which JSGFPLib.Init looks for in the device list.
        UsbDevice sensor = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x1162),
                ClassParameter.from(int.class, 0x2201), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "sensor"), ClassParameter.from(String.class, "sensor"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The device is listed either way; the flag only decides whether the shadow reports
        // permission for it.
        shadowOf(usb).addOrUpdateUsbDevice(sensor, permitted);
    }

    /**
     * Returns an image of IMAGE_WIDTH by IMAGE_HEIGHT, 260 × 300 = 78000 bytes, with every byte
     * set to the given value, so different values give different templates.
     */
    private static byte[] image(int finger) {
        byte[] image = new byte[JSGFPLib.IMAGE_WIDTH * JSGFPLib.IMAGE_HEIGHT];
        Arrays.fill(image, (byte) finger);
        return image;
    }

    /** What Android hands to the screen when an NDEF text tag is read. */
    private static Intent tag(String code) {
        // Builds a single text record in language "en" carrying the code. The intent holds only
        // the message array, with no Tag extra.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", code));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    private void waitForText(Activity screen, String text) {
        // Waits through AppRun.waitUntil until app.describe of the screen contains the text, using
        // the text itself as the name of what is awaited.
        AppRun.waitUntil(text, () -> app.describe(screen).contains(text));
    }

    private static android.media.SoundPool soundPool(Activity screen) {
        // Reads the activity's private soundPool field so that the shadow can report which raw
        // resources were played.
        return ReflectionHelpers.getField(screen, "soundPool");
    }

}
