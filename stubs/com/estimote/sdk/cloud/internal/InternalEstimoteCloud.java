// Plain stand-in for the Estimote Cloud (no server here), kept in memory: the record of each
// registered device (its settings, pending settings and status) and the event logs sent for it.
// It answers on the main looper, as the SDK's HTTP client does; an unknown device is answered with
// 404, and a run can have the cloud refuse a device with any other error (-1: no response).
package com.estimote.sdk.cloud.internal;

import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.FirmwareErrorReport;
import com.estimote.sdk.exception.EstimoteServerException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalEstimoteCloud {
    private static final InternalEstimoteCloud INSTANCE = new InternalEstimoteCloud();
    private final Gson gson = createCommonGsonAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<DeviceId, JsonObject> records = new HashMap<>();
    private final Map<DeviceId, List<FirmwareErrorReport>> events = new HashMap<>();
    private final Map<DeviceId, EstimoteServerException> refusals = new HashMap<>();

    public static InternalEstimoteCloud getInstance() {
        return INSTANCE;
    }

    public static Gson createCommonGsonAdapter() {
        return new Gson();
    }

    /** Keeps this device's record, as its owner set it up in the cloud. */
    public synchronized void register(Device device) {
        records.put(device.identifier, gson.toJsonTree(device).getAsJsonObject());
        events.remove(device.identifier);
        refusals.remove(device.identifier);
    }

    /** From now on, requests about this device fail with this error; null lifts it. */
    public synchronized void refuse(DeviceId deviceId, EstimoteServerException error) {
        refusals.put(deviceId, error);
    }

    public synchronized List<FirmwareErrorReport> getEvents(DeviceId deviceId) {
        List<FirmwareErrorReport> sent = events.get(deviceId);
        return sent == null ? new ArrayList<FirmwareErrorReport>() : new ArrayList<>(sent);
    }

    public void getDeviceSettings(final DeviceId deviceId, final CloudCallback<Device> callback) {
        answer(deviceId, callback, new Answer<Device>() {
            @Override
            public Device run(JsonObject record) {
                return gson.fromJson(record, Device.class);
            }
        });
    }

    /** Merges what the device sends into its record; settings it now holds are no longer pending. */
    public void synchronizeDeviceSettings(final Device device, final CloudCallback<Device> callback) {
        final JsonObject update = gson.toJsonTree(device).getAsJsonObject();
        answer(device.identifier, callback, new Answer<Device>() {
            @Override
            public Device run(JsonObject record) {
                merge(record, update);
                if (update.has("settings") && record.has("pendingSettings")) {
                    prune(record.getAsJsonObject("pendingSettings"), record.getAsJsonObject("settings"));
                }
                return gson.fromJson(record, Device.class);
            }
        });
    }

    public void sendEvents(final DeviceId deviceId, final List<FirmwareErrorReport> reports,
                           final CloudCallback<Void> callback) {
        answer(deviceId, callback, new Answer<Void>() {
            @Override
            public Void run(JsonObject record) {
                if (!events.containsKey(deviceId)) {
                    events.put(deviceId, new ArrayList<FirmwareErrorReport>());
                }
                events.get(deviceId).addAll(reports);
                return null;
            }
        });
    }

    private interface Answer<T> {
        T run(JsonObject record);
    }

    private <T> void answer(final DeviceId deviceId, final CloudCallback<T> callback, final Answer<T> answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                T result;
                EstimoteServerException error;
                synchronized (InternalEstimoteCloud.this) {
                    JsonObject record = records.get(deviceId);
                    error = refusals.get(deviceId);
                    if (error == null && record == null) {
                        error = new EstimoteServerException(404, "{\"message\":\"Device not found\"}");
                    }
                    result = error == null ? answer.run(record) : null;
                }
                if (error != null) {
                    callback.failure(error);
                } else {
                    callback.success(result);
                }
            }
        });
    }

    private static void merge(JsonObject target, JsonObject update) {
        for (Map.Entry<String, JsonElement> entry : update.entrySet()) {
            JsonElement current = target.get(entry.getKey());
            if (current != null && current.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                target.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Drops from pending each value that the settings already hold, and sections left empty. */
    private static void prune(JsonObject pending, JsonObject settings) {
        for (Map.Entry<String, JsonElement> entry : new ArrayList<>(pending.entrySet())) {
            JsonElement held = settings.get(entry.getKey());
            if (entry.getValue().isJsonObject() && held != null && held.isJsonObject()) {
                prune(entry.getValue().getAsJsonObject(), held.getAsJsonObject());
                if (entry.getValue().getAsJsonObject().entrySet().isEmpty()) {
                    pending.remove(entry.getKey());
                }
            } else if (entry.getValue().equals(held)) {
                pending.remove(entry.getKey());
            }
        }
    }
}
