/*
 * Starts the app's Bridge with four in-app plugins added to those Capacitor loads itself.
 */
package au.com.solvevia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor's host activity. This app's own plugins are registered before the Bridge is built in
 * super.onCreate; npm plugins come from assets/capacitor.plugins.json.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(EmergencyCallPlugin.class);
        registerPlugin(RunTrackerPlugin.class);
        registerPlugin(HealthConnectPlugin.class);
        // Registration must come first; calling this earlier would build the Bridge without the
        // four plugins above.
        super.onCreate(savedInstanceState);
    }
}
