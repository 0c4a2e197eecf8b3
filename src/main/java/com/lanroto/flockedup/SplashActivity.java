/*
 * Shows startup status until the service is ready, then moves to the next screen. If the service
 * already runs, it opens the service's current content screen at once. Otherwise it starts the
 * service, which then binds. onServiceReady installs SplashEventHandler, which may call showStatus
 * and openNextScreen, and onPause pops that state.
 */
package com.lanroto.flockedup;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * Splash screen with status messages indicating what steps are being taken on
 * app startup.  If a configuration screen is needed, it follows this screen.
 */
public class SplashActivity extends BaseFlockedupActivity {
    
    TextView statusText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        statusText = (TextView)findViewById(R.id.connecting);
        
        // A static flag on the service decides between resuming and starting.
        if (FlockedupService.running) {
            // Service already running: go straight to the current screen.
            Intent i = new Intent(getApplicationContext(), FlockedupService.contentActivity);
            startActivity(i);
        } else {
            // Start the service.
            startService(new Intent(getApplicationContext(), FlockedupService.class));
        }
    }
    
    @Override
    protected void onPause() {
        if (service != null) {
            service.server.popState();
        }
        super.onPause();
    }
    
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // Paired with popState in onPause. Startup events reach this screen only while the state
        // is set.
        service.server.setState(new SplashEventHandler(this));
        
        // get screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Logs height, width, density, density dpi and scaled density, joined by colons.
        service.server.log("screen", dm.heightPixels + ":" + dm.widthPixels + ":" + dm.density + ":" + dm.densityDpi + ":" + dm.scaledDensity);
    }
    
    final void openNextScreen() {
        Intent i = new Intent();
        // A missing nickname means setup has not been done. The configuration screen is kept out
        // of the back stack, and playback is paused while it shows.
        if (service.prefs.getString("nickname", null) == null) {
            i.setClass(getApplicationContext(), ConfigurationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            service.player.setPaused(true);
        } else {
            i.setClass(getApplicationContext(), PlaylistActivity.class);
        }
        startActivity(i);
    }
    
    final void showStatus(String status) {
        // Posting to the text view runs the update on the UI thread, so callers can come from any
        // thread.
        statusText.post(new SplashStatusRunnable(this, status));
    }
}
