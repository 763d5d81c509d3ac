/*
 * Shows a splash logo while making sure the runtime permissions for location, storage and
 * Bluetooth are granted, then fades the logo in and opens MainActivity. onCreate starts
 * checkPermission, which either requests whatever is missing or, when nothing is missing, runs
 * splashAnimate. Each granted permission result calls checkPermission again, so the activity loops
 * until every listed permission is granted; if the first result is denied it stays on the splash
 * screen.
 */
package tw.com.wellaria.lt20;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Request code matched in onRequestPermissionsResult, so only this activity's request re-runs
     * the check.
     */
    private final int REQUEST_PERMISSION = 90;
    private View splashLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.v(TAG, "onCreate");
        splashLogo = findViewById(R.id.splash_logo);
        // The logo starts fully transparent so the later fade from 0 to 1 is visible.
        splashLogo.setAlpha(0);
        checkPermission();
    }

    private void splashAnimate() {
        Log.v(TAG, "splashAnimate");
        Animator alpha = AnimatorUtils.alpha(splashLogo, 0, 1);
        alpha.setDuration(1500);
        alpha.start();
        // The delay equals the 1500 ms fade, so MainActivity opens as the logo becomes opaque;
        // finish removes the splash from the back stack.
        splashLogo.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 1500 // delay
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        // Only the first entry is checked; if it is granted, checkPermission runs again and asks
        // for anything still missing.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == REQUEST_PERMISSION) {
            checkPermission();
        }
    }

    private boolean needLocation() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void checkPermission() {
        ArrayList<String> permissions = new ArrayList<>();
        if (needLocation()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // From Android 12 (API 31) BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested, earlier
        // versions use BLUETOOTH and BLUETOOTH_ADMIN; for example, on API 31 with only
        // BLUETOOTH_SCAN missing the request holds just that one permission.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH);
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
        }
        if (permissions.size() == 0) {
            splashAnimate();
        } else {
            ActivityCompat.requestPermissions(SplashActivity.this, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION);
        }
    }
}
