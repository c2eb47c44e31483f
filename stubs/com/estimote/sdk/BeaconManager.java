// Plain stand-in for Estimote's BeaconManager: there is no Bluetooth radio here. A run places beacons
// in range with setBeaconsInRange; while a region is ranged, the beacons that match it are reported,
// nearest (strongest RSSI) first, to the RangingListener on the main looper once a scan period.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    static final long SCAN_PERIOD_MS = 1000;
    private static final List<Beacon> beaconsInRange = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RangingListener rangingListener;

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    /**
     * The context is ignored in this stub; the SDK's manager uses it to bind its ranging service.
     */
    public BeaconManager(Context context) {
    }

    /** The radio's surroundings: the beacons that a scan can hear now. */
    public static void setBeaconsInRange(Beacon... beacons) {
        beaconsInRange.clear();
        beaconsInRange.addAll(Arrays.asList(beacons));
    }

    /** Answers later on the main looper, as a bound service does. */
    public void connect(final ServiceReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    /** Stops ranging and lets go of the listener, as unbinding from the service does. */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        rangingListener = null;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void startRanging(final Region region) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Beacon> found = new ArrayList<>();
                for (Beacon beacon : beaconsInRange) {
                    if (region.matches(beacon)) {
                        found.add(beacon);
                    }
                }
                Collections.sort(found, new Comparator<Beacon>() {
                    @Override
                    public int compare(Beacon a, Beacon b) {
                        return Integer.compare(b.getRssi(), a.getRssi());
                    }
                });
                if (rangingListener != null) {
                    rangingListener.onBeaconsDiscovered(region, found);
                }
                handler.postDelayed(this, SCAN_PERIOD_MS);
            }
        }, SCAN_PERIOD_MS);
    }
}
