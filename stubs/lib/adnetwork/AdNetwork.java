// Stand-in for an ad network's SDK (not rebuilt here): it never serves a real ad. An interstitial is
// a plain dialog marked as a test ad, and the network counts what it showed.
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;

public final class AdNetwork {
    private static int shown;

    private AdNetwork() {}

    public static void showInterstitial(Activity activity) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setTitle("Test ad").setMessage("Interstitial (stand-in)")
                .setPositiveButton("X", null).show();
        shown++;
    }

    public static String status() { return "stand-in, interstitials shown: " + shown; }
}
