/*
 * Exposes an open method to the web layer that launches the sign-in activity with the given URL
 * and the issuer from the plugin configuration. The URL is rejected before launch unless it shares
 * the issuer's origin; the activity is started on the UI thread, and the call resolves or rejects
 * there.
 */
package app.darle.mobile;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DarleAuth")
public class DarleAuthPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        String issuer = getConfig().getString("issuer", "");
        if (!DarleAuthActivity.sameOrigin(url, issuer)) {
            call.reject("Unable to open sign in");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(getActivity(), DarleAuthActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("issuer", issuer);
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                call.reject("Unable to open sign in");
            }
        });
    }
}
