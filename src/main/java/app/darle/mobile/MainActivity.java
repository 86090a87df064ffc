/*
 * Starts the Capacitor bridge activity, adding two local plugin classes to it during creation.
 */
package app.darle.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local plugins must be registered before super.onCreate().
        registerPlugin(DarleCapturePlugin.class);
        registerPlugin(DarleAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
