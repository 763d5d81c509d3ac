/*
 * Checks the hidden log dump, which opens after ten taps on the toolbar back button. Confirming
 * that dialog opens a folder picker tagged "File". The chosen folder receives the log the tracker
 * sends after "AAT1 DumpLog", and the app then offers to share that file through a chooser with a
 * FileProvider content URI. Other tests cover a file tapped in the picker after a rotation, and
 * how close together the taps must be.
 */
package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log dump. */
@RunWith(RobolectricTestRunner.class)
public class LogDumpTest {
    /**
     * Each tap goes through Harness.click, so the main looper runs after every tap.
     */
    private void tap(Harness h, int times) {
        for (int i = 0; i < times; i++) h.click(R.id.toolbar_back);
    }

    @Test
    public void tenTapsDumpTheLogToAFileAndShareIt() throws Exception {
        // Downloads is prepared before the app starts, holding an empty folder and a file, so the
        // picker has both kinds of row.
        File dir = Harness.downloads();
        new File(dir, "empty").mkdir();
        Files.write(new File(dir, "old.txt").toPath(), new byte[] {'x'});
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.await("the last setting", () -> DeviceModel.getInstance().getOtherSetting() != null);
        tap(h, 10);
        h.confirm("dump log");
        // Into the empty folder and back up, then a tap on a file: the folder stays Downloads.
        h.pickRow("File", R.id.dialog_file_list, 0);
        h.pickRow("File", R.id.dialog_file_list, 0);
        h.pickRow("File", R.id.dialog_file_list, 1);
        h.inDialog("File", R.id.dialog_confirm).performClick();
        h.idle(0);
        // The tracker's log lines joined together are the exact content expected in the file, and
        // the wait compares sizes until the write is done.
        String all = String.join("", h.tracker.log);
        h.await("the log file", () -> h.main.final_file_path != null
                && new File(h.main.final_file_path).length() == all.length());
        File file = new File(h.main.final_file_path);
        // The dump is started by this command sent to the tracker.
        assertTrue(h.tracker.received.contains("AAT1 DumpLog\r\n"));
        assertEquals(dir, file.getParentFile());
        // Named by date, then time, then the address without its colons, for example
        // 20230309-141500-AABBCCDDEEF0.txt.
        assertTrue(file.getName().matches("\\d{8}-\\d{6}-AABBCCDDEEF0\\.txt"));
        assertEquals(all, new String(Files.readAllBytes(file.toPath())));
        // The share prompt is answered after the idle, and that answer starts the chooser checked
        // below.
        h.idle(3000);
        h.confirm("OptionDialog");
        Intent chooser = shadowOf(h.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("tw.com.wellaria.lt20.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(file.getName()));
    }

    @Test
    public void aFileTappedInTheFolderDialogAfterARotationIsIgnored() throws Exception {
        // Downloads holds only this file, so row 0 of the picker is a file; no connect is needed
        // to open the dump dialog.
        Files.write(new File(Harness.downloads(), "old.txt").toPath(), new byte[] {'x'});
        Harness h = new Harness(Harness.FW);
        tap(h, 10);
        h.confirm("dump log");
        // Recreating the activity stands for a rotation, and the "File" dialog is restored into
        // the new activity.
        MainActivity rotated = h.controller.recreate().get();
        h.idle(0);
        DialogFragment dialog = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("File");
        RecyclerView list = dialog.getDialog().findViewById(R.id.dialog_file_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        list.getChildAt(0).performClick();
        h.idle(0);
        // The tap was ignored, so the dialog is still shown.
        assertTrue(dialog.isAdded());
    }

    @Test
    public void tapsMoreThanTwoSecondsApartOpenNothing() throws Exception {
        Harness h = new Harness(Harness.FW);
        // Nine taps, a 2 s pause, then nine more: neither run reaches ten, so no dialog opens. The
        // tenth tap completes the second run of nine, which opens it.
        tap(h, 9);
        h.idle(2000);
        tap(h, 9);
        assertNull(h.dialog("dump log"));
        tap(h, 1);
        assertTrue(h.dialog("dump log").isAdded());
    }
}
