/*
 * Starts LinkService as a foreground service after the device finishes booting, if the saved
 * preferences ask for it; a failed start is logged by exception class and not rethrown.
 */
package app.cylanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    SharedPreferences preferences = Prefs.get(context);
    // Both flags default to false, so nothing starts until both "boot" and "wanted" have been
    // stored as true.
    if (!preferences.getBoolean("boot", false) || !preferences.getBoolean("wanted", false)) return;
    try { context.startForegroundService(new Intent(context, LinkService.class)); }
    catch (SecurityException | IllegalStateException error) {
      Log.w("CylanexBoot", "Automatic startup failed: " + error.getClass().getSimpleName());
    }
  }
}
