/*
 * Each instance is a snapshot of device state taken under a shared lock: the model, a per-install
 * random id, used Java heap, allocated native heap, and the latest battery level and temperature.
 * The first construction registers one process-wide battery receiver on the application context.
 * It feeds the receiver the current sticky battery intent, so later snapshots read the volatile
 * fields the receiver keeps updated. The random id is cached in memory and persisted in private
 * preferences, so the same value is returned across instances and launches.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.util.UUID;

class PerfHelper {
    private static final Object lock = new Object();
    private static final String DEVICE_RANDOM_ID_KEY = "device_random_id";
    private static final String DEVICE_RANDOM_ID_PREF_NAME = "perf_device_random_id";
    /**
     * In-memory copy of the id, read and written only by getDeviceRandomIdLocked, which runs under
     * lock.
     */
    private static String deviceIdValue;

    private static BatteryLevelReceiver batteryLevelReceiver = null;
    /**
     * Both stay at 0 until a battery intent is parsed. They are volatile because receiver
     * callbacks write them while constructors read them.
     */
    private static volatile int batteryLevel = 0;
    private static volatile float batteryTemp = 0.0f;

    final String device_model;
    final String device_random_id;
    final long memory_java;
    final long memory_native;
    final int battery_level;
    final float battery_temp;

    PerfHelper(Context context) {
        initBatteryReceiver(context);
        synchronized (lock) {
            device_model = Build.MODEL;
            device_random_id = getDeviceRandomIdLocked(context);

            Runtime runtime = Runtime.getRuntime();
            long total = runtime.totalMemory();
            long free = runtime.freeMemory();
            // Used Java heap is the current heap size minus its free part; for example, 64 MB
            // total with 20 MB free gives 44 MB.
            long used = total - free;

            memory_java = used;
            memory_native = Debug.getNativeHeapAllocatedSize();

            battery_level = batteryLevel;
            battery_temp = batteryTemp;
        }
    }

    /**
     * Lookup order is memory cache, then preferences, then a new random UUID. The UUID is saved
     * with apply() and cached at once, so later calls reuse it even before the write completes.
     */
    private static String getDeviceRandomIdLocked(Context context) {
        if (!TextUtils.isEmpty(deviceIdValue)) {
            return deviceIdValue;
        }
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_RANDOM_ID_PREF_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(DEVICE_RANDOM_ID_KEY, null);
        if (!TextUtils.isEmpty(value)) {
            deviceIdValue = value;
            return deviceIdValue;
        }
        value = UUID.randomUUID().toString();
        prefs.edit().putString(DEVICE_RANDOM_ID_KEY, value).apply();
        deviceIdValue = value;
        return deviceIdValue;
    }

    private static void initBatteryReceiver(Context context) {
        synchronized (lock) {
            // The null check makes registration happen once per process, and every PerfHelper
            // shares that receiver.
            if (batteryLevelReceiver != null) {
                return;
            }
            batteryLevelReceiver = new BatteryLevelReceiver();
            Context appContext = context.getApplicationContext();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering for this sticky broadcast returns the latest battery intent, which is
            // passed straight to onReceive so the first snapshot already has values. A null result
            // is ignored there.
            Intent stickyIntent = appContext.registerReceiver(batteryLevelReceiver, intentFilter);
            batteryLevelReceiver.onReceive(appContext, stickyIntent);
        }
    }

    private static class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // Level is scaled to a percentage with integer division, so level 45 of scale 50
                // gives 90. A missing or zero scale keeps the previous value.
                if (level >= 0 && scale > 0) {
                    batteryLevel = (level * 100) / scale;
                }

                int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // The extra is in tenths of a degree Celsius, so 312 becomes about 31.2. Zero or
                // negative readings keep the previous value.
                if (temp > 0) {
                    batteryTemp = temp * 0.1f;
                }
            }
        }
    }
}
