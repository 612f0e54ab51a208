package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.initialization.StartActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NavItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import schoolserver.SchoolServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android and its user would: starts StartActivity from the launcher, follows each
 * activity the app starts (explicit or through the manifest's intent-filters), waits for the
 * background work to finish, and reads, types and presses what is on the screen.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public AppDriver() {
        // As on a device, the public folders (Downloads) lie in the external storage; and FileProvider
        // keeps the roots it read in a static cache, while Robolectric gives each test a new external
        // storage folder: forget them, as a new app process would.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Activity launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return open(StartActivity.class, intent);
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** Lets time pass on the main thread, so delayed work such as the splash runs. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, giving background tasks real time to end. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current().getClass().getSimpleName());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that the app started last, as Android would. Returns it, or null. */
    public Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
        try {
            return open(Class.forName(target.activityInfo.name).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start another activity and opens it. */
    public Activity awaitNext() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null);
        return follow();
    }

    private Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            previous.stop();
        }
        stack.push(controller);
        return controller.get();
    }

    /** Waits for the app to open a file in a viewer; returns that intent. */
    public Intent opened() {
        Intent[] view = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                view[0] = next;
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** Goes back to the activity below the current one, once the current one has finished. */
    public Activity back() {
        ActivityController<? extends Activity> top = stack.pop();
        top.pause().stop().destroy();
        stack.peek().restart().resume();
        return current();
    }

    /** Leaves the app, as the home button does, and comes back to the screen on top. */
    public Activity home() {
        stack.peek().pause().stop().restart().resume();
        return current();
    }

    /** Turns the device: Android makes the current screen anew. */
    public Activity rotate() {
        stack.peek().recreate();
        return current();
    }

    /** Waits, as a user must, until no request's progress dialog covers the screen. */
    public void settle() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing() && !owner(d).isFinishing()));
    }

    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }

    /** Chooses the drawer row showing this title, as a tap on it does, and waits for its screen. */
    public void choose(String title) {
        settle();
        ListView drawer = current().findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavItem) drawer.getItemAtPosition(i)).getTitle().equals(title)) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Chooses an item of the current screen's own options menu, as a tap on it does. */
    public void menu(int itemId) {
        settle();
        Activity a = current();
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            throw new AssertionError("no menu item " + itemId + " on " + a.getClass().getSimpleName());
        }
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** Connects or disconnects the device's network. */
    public void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public <T extends View> T view(int id) {
        Dialog d = dialog();
        if (d != null && d.isShowing() && d.findViewById(id) != null) {
            return d.findViewById(id);
        }
        return current().findViewById(id);
    }

    public void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
    }

    public void click(int id) {
        View v = view(id);
        v.performClick();
    }

    /** Presses the visible control that shows this label, in the dialog on top or on the screen. */
    public void press(String label) {
        Dialog d = dialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
        View control = find(root, label);
        if (control == null) {
            throw new AssertionError("no control \"" + label + "\" on " + current().getClass().getSimpleName());
        }
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && v.isClickable() && label.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From a first run: the instructions, then the server's address typed in the configuration dialog. */
    public Activity configure(SchoolServer server) {
        launch(null);
        idle(2000);
        follow();
        press("Next");
        follow();
        type(R.id.etConfigURL, "127.0.0.1:" + server.port());
        press("Send");
        return awaitNext();
    }

    /** Types the credentials on the login screen and presses Login; returns the screen that follows. */
    public Activity login(String username, String password) {
        type(R.id.etUsername, username);
        type(R.id.etPassword, password);
        press("Login");
        return awaitNext();
    }

    public String text(int id) {
        TextView v = view(id);
        return v.getText().toString();
    }
}
