package com.obvaria.schoolbustracker.supervisor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obvaria.schoolbustracker.supervisor.demo.R;
import com.obvaria.schoolbustracker.supervisor.ui.SupervisorStudentsActivity;
import com.obvaria.schoolbustracker.supervisor.ui.splash.SplashActivity;
import com.obvaria.schoolbustracker.supervisor.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app from its launcher activity, following each screen it opens. */
public class AppRun {

    public Activity splash;
    /**
     * Keeps each opened screen's controller, so tests can drive its lifecycle later.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private ConnectivityManager connectivity;
    private NetworkInfo online;

    /** Drives the lifecycle of a screen this run opened. */
    public ActivityController<? extends Activity> controller(Activity screen) {
        return controllers.get(screen);
    }

    /**
     * Launches SplashActivity as a new process would, against the backend stand-in reset to its
     * data, and returns the screen it opens. Stored preferences stay, as on a device.
     */
    public Activity start() {
        // The backend is reset before the app starts, so every run begins with the same data.
        Backend.reset();
        return restart();
    }

    /** Launches SplashActivity as a new process would, against the backend as it is. */
    public Activity restart() {
        // what a new process starts without: the session kept in memory and queued croutons
        clearStatics(Utils.class, "currentIDSchool", "currentSessionToken", "currentCookie", "currentLogin", "currentSchoolType");
        // Croutons queued by a previous run would otherwise still show on the new screens.
        Crouton.cancelAllCroutons();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time passes the splash's one-second delay, so login has been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(splash);
    }

    /** Starts the activity that the given one opened last. */
    public Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each intent is followed
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started by " + from.getClass().getSimpleName(), intent);
        try {
            // Needs an explicit intent; one without a component has no class name here.
            // awaitScreen drops those first.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the screen through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A 20-second wall-clock limit. Background tasks run on real threads, so looper time alone
        // does not finish them.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The real sleep lets background threads progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, as time passes on a device. */
    public static void idleFor(long millis) {
        // Both wall time and looper time advance, in steps of 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity has opened another one, and starts that one. */
    public Activity follow(Activity from) {
        awaitScreen(from);
        return next(from);
    }

    /**
     * Starts the app and logs in, but the screen the login opens starts with the network cut, as
     * when a device loses it then; online() brings it back.
     */
    public Activity loginOffline(String username) {
        Activity login = start();
        login(login, username, username + "-pass");
        awaitScreen(login);
        connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before the network is cut, so online() can restore the same info.
        online = connectivity.getActiveNetworkInfo();
        // Cut after the login's request has finished but before the next screen is created, so
        // that screen starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return next(login);
    }

    /** Brings back the network that loginOffline cut. */
    public void online() {
        // Works only after loginOffline, which sets connectivity and online.
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    private static void awaitScreen(Activity from) {
        waitUntil("a screen after " + from.getClass().getSimpleName(), () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            // system requests (permission dialogs) are not screens of the app
            while (intent != null && intent.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                intent = shadowOf(from).peekNextStartedActivity();
            }
            return intent != null;
        });
    }

    /** Types the user's credentials into the login screen and taps the sign-in button. */
    public static void login(Activity login, String username, String password) {
        ((TextView) login.findViewById(R.id.usernameEt)).setText(username);
        ((TextView) login.findViewById(R.id.passwordEt)).setText(password);
        login.findViewById(R.id.ingresarIv).performClick();
    }

    /** Starts the app and logs in; returns the screen the login opens. */
    public Activity loginAs(String username) {
        Activity login = start();
        login(login, username, username + "-pass");
        return follow(login);
    }

    /** Waits for the info bar of a screen to show this text, after any it showed before. */
    public static void showsInfo(Activity activity, String text) {
        TextView info = (TextView) activity.findViewById(R.id.infoTv);
        // The whole text must match, so an earlier message on the bar does not count.
        waitUntil(text, () -> info.getVisibility() == View.VISIBLE && text.equals(info.getText().toString()));
    }

    /** Waits for the info bar of a screen to show a text, and returns it. */
    public static String info(Activity activity, int infoId) {
        TextView info = (TextView) activity.findViewById(infoId);
        waitUntil("the info bar", () -> info.getVisibility() == View.VISIBLE && info.getText().length() > 0);
        return info.getText().toString();
    }

    private static void clearStatics(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Static fields: the target is null, and each field is set to null.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the students screen shows its students. */
    public static SupervisorStudentsActivity students(Activity screen) {
        // Needs at least one student; an empty list times out.
        AppRun.waitUntil("the students", () -> grid(screen).getAdapter() != null && grid(screen).getAdapter().getCount() > 0);
        return (SupervisorStudentsActivity) screen;
    }

    public static GridView grid(Activity screen) {
        return (GridView) screen.findViewById(R.id.studentsLv);
    }

    /** The row the students screen shows at a position. */
    public static View row(Activity screen, int position) {
        // Builds a fresh row with no recycled view; it is not the view shown on screen.
        return grid(screen).getAdapter().getView(position, null, grid(screen));
    }

    /** Draws the screen into a PNG file, and returns the file. */
    public String screenshot(Activity activity, String path) {
        View decor = activity.getWindow().getDecorView();
        // The decor must be laid out first; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return path;
    }

    /** The visible texts of a screen, for a reader. */
    public String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private void collect(View view, StringBuilder text) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // The text is shown when there is one; otherwise the hint is shown in brackets.
            if (shown.length() > 0) {
                text.append(" | ").append(shown);
            } else if (hint != null) {
                text.append(" | [").append(hint).append("]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
