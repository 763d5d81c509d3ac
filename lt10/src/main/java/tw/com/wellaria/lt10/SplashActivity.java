/*
 * Shows a splash logo once the runtime permissions for location, storage and Bluetooth that fit
 * the Android version are held, then fades the logo in and moves to MainActivity. onCreate hides
 * the logo and runs checkPermission, which requests all missing permissions together. A result
 * whose first entry is granted runs checkPermission again, which requests whatever is still
 * missing. Once nothing is missing, splashAnimate runs the fade and the hand-off.
 */
package tw.com.wellaria.lt10;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private final int REQUEST_PERMISSION = 90;
    private View splashLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.v(TAG, "onCreate");
        splashLogo = findViewById(R.id.splash_logo);
        // Starts fully transparent so the fade begins from nothing instead of showing the logo
        // first.
        splashLogo.setAlpha(0f);
        checkPermission();
    }

    private void splashAnimate() {
        Log.v(TAG, "splashAnimate");

        Animator animator = AnimatorUtils.alpha(splashLogo, 0f, 1f);
        animator.setDuration(1500);
        animator.start();

        // The delay matches the 1500 ms fade, so the switch happens as the logo reaches full
        // opacity; finish removes the splash screen from the back stack.
        splashLogo.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result, such as from an interrupted request, leaves the screen waiting.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is checked; if it was denied, the app stays on the splash screen
        // and makes no further request.
        boolean success = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!success) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PERMISSION:
                checkPermission();
                break;
        }
    }

    private boolean needLocation() {
        // Runtime permissions, including location, apply from API 23 (Marshmallow) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void checkPermission() {
        List<String> permissions = new ArrayList<>();
        // Coarse location is requested along with fine location, and only when fine location is
        // missing.
        if (needLocation() &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Storage permissions are requested only below API 33.
        if (Build.VERSION.SDK_INT < 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        // API 31 and above use BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions use BLUETOOTH
        // together with BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH);
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
        }
        // With nothing missing, the animation runs at once; otherwise each round of requests ends
        // in onRequestPermissionsResult.
        if (permissions.size() == 0)
            splashAnimate();
        else {
            String[] array = permissions.toArray(new String[permissions.size()]);
            ActivityCompat.requestPermissions(this, array, REQUEST_PERMISSION);
        }
    }
}
