package tw.com.wellaria.lt10;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stub.Tracker;
import tw.com.wellaria.lt10.bluetooth.BleService;

/**
 * Starts the app from SplashActivity, with BleService bound for real as the host would, and
 * drives it against the tracker stand-in.
 */
public class Harness {
    public static final String FW = "LT10-V1-8C-2303091";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Tracker tracker;
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;

    public Harness(String firmware) throws Exception {
        // Both singletons outlive a test inside one Robolectric sandbox.
        clear(DeviceModel.class, "instance");
        clear(EventBus.class, "defaultInstance");
        tracker = new Tracker(app, "LT-10", "AA:BB:CC:DD:EE:F0", firmware);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle(0);
    }

    static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's main thread and the tracker's radio run until the condition holds. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void click(int id) {
        View v = on(id);
        (v != null ? v : main.findViewById(id)).performClick();
        idle(0);
    }

    public DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public View inDialog(String tag, int id) {
        Dialog dialog = dialog(tag).getDialog();
        return dialog.findViewById(id);
    }

    /** Taps the row of the list in a shown dialog. */
    public void pickRow(String tag, int listId, int row) {
        RecyclerView list = (RecyclerView) inDialog(tag, listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        list.getChildAt(row).performClick();
        idle(0);
    }

    /** Scans, picks the tracker and enters the password in the password dialog. */
    public void pickAndLogIn(String password) {
        click(R.id.toolbar_scan);
        tracker.advertise(false);
        idle(0);
        pickRow("scan", R.id.dialog_scan_list, 0);
        ((TextView) inDialog("PasswordDialog", R.id.dialog_password_enter)).setText(password);
        inDialog("PasswordDialog", R.id.dialog_edit_confirm).performClick();
        idle(0);
    }

    /** Logs in with the device's password and waits until the settings are read. */
    public void connect() {
        pickAndLogIn(tracker.settings.get("Z5"));
        await("the battery reading", () -> DeviceModel.getInstance().getBattery() >= 0);
        idle(0);
    }

    /** Connects and waits for the last setting read (Z6). */
    public void ready() {
        connect();
        await("the Z6 reading", () -> DeviceModel.getInstance().getOtherSetting() != null
                && DeviceModel.getInstance().getOtherSetting().getz6);
        idle(100);
    }

    /** The view of that id on the page shown (pages share some ids). */
    public View on(int id) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            View v = f.isVisible() && f.getView() != null ? f.getView().findViewById(id) : null;
            if (v != null) return v;
        }
        return null;
    }

    /** Enters the text in the shown edit dialog and confirms it. */
    public void enter(String text) {
        ((TextView) inDialog("OperatorEditDialog", R.id.dialog_edit_enter)).setText(text);
        inDialog("OperatorEditDialog", R.id.dialog_edit_confirm).performClick();
        idle(0);
    }

    /** Waits until the stand-in took the command. */
    public void awaitCommand(String cmd) {
        await(cmd, () -> tracker.received.contains(cmd));
        idle(100);
    }

    /** Waits until the stand-in took count more commands after the first from, and gives them. */
    public java.util.List<String> sent(int from, int count) {
        await(count + " commands", () -> tracker.received.size() >= from + count);
        idle(100);
        return tracker.received.subList(from, tracker.received.size());
    }

    /** Confirms the OptionDialog shown under the tag. */
    public void confirm(String tag) {
        inDialog(tag, R.id.dialog_option_negative).performClick();
        idle(0);
    }

    /** The Downloads folder, laid under external storage as on a device (Robolectric parts them). */
    public File downloads() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        return folder;
    }
}
