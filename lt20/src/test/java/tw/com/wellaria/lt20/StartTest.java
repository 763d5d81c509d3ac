package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens MainActivity on the locked menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensTheLockedMenu() throws Exception {
        Harness h = new Harness(Harness.FW);
        assertEquals("Scan", ((TextView) h.main.findViewById(R.id.toolbar_scan)).getText().toString());
        assertTrue(h.main.findViewById(R.id.menu_lora_wan).isShown());
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
        assertFalse(h.main.findViewById(R.id.menu_button_reset).isEnabled());
        assertTrue(h.main.bleService != null);
    }
}
