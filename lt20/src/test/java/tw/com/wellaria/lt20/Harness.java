package tw.com.wellaria.lt20;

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
import android.widget.EditText;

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
import tw.com.wellaria.lt20.bluetooth.BleService;

/**
 * Starts the app from SplashActivity, with BleService bound for real as the host would, and
 * drives it against the tracker stand-in.
 */
public class Harness {
    public static final String FW = "LT20-V1-8C-2303091";
    public static final String FW_TYPE3 = "LT20-V1-8C3-2303091";
    /** 'R' in the third part: an EU-standard device. */
    public static final String FW_EU = "LT20-V1-8R-2303091";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Tracker tracker;
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;

    public Harness(String firmware) throws Exception {
        // Both singletons outlive a test inside one Robolectric sandbox.
        clear(DeviceModel.class, "instance");
        clear(EventBus.class, "defaultInstance");
        tracker = new Tracker(app, "LT-20", "AA:BB:CC:DD:EE:F0", firmware);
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

    private static void clear(Class<?> type, String name) throws Exception {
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
        main.findViewById(id).performClick();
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

    /** Scans, picks the tracker and waits until the settings are read and the battery shown. */
    public void connect() {
        click(R.id.toolbar_scan);
        tracker.advertise(false);
        idle(0);
        pickRow("scan", R.id.dialog_scan_list, 0);
        await("the battery reading", () -> DeviceModel.getInstance().getBattery() >= 0);
        idle(0);
    }

    /**
     * The Downloads folder, made; Robolectric keeps it outside its external storage root, so that
     * root is moved above it, as on a device (the FileProvider shares that root).
     */
    public static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        return dir;
    }

    /** Types the text into the edit dialog shown under the tag and confirms it. */
    public void enter(String tag, String text) {
        ((EditText) inDialog(tag, R.id.dialog_edit_enter)).setText(text);
        inDialog(tag, R.id.dialog_edit_confirm).performClick();
        idle(0);
    }

    /** Confirms the OptionDialog shown under the tag. */
    public void confirm(String tag) {
        inDialog(tag, R.id.dialog_option_negative).performClick();
        idle(0);
    }
}
