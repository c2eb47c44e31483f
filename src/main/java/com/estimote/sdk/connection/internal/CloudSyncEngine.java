/*
 * Keeps a connected device's settings and their cloud record in step, with a per-engine table of
 * accessors that copy each SettingId to and from a Device.Settings object. Single writes go to the
 * cloud as pending settings first and reach the device only after the cloud accepts them. Values
 * the device confirms are gathered into the shared notifySettings object and pushed to the cloud
 * by notifyCloud, which allows one sync in flight and at most one follow-up. A separate path reads
 * status registers and event logs from the device and uploads them, clearing the device's log
 * counter afterwards.
 */
package com.estimote.sdk.connection.internal;

import android.content.Context;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceSettingsErrors;
import com.estimote.sdk.cloud.model.FirmwareErrorReport;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConfigurationException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.NotOwnerException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.scanner.DeviceType;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.ByteUtils;
import com.estimote.sdk.internal.utils.L;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.estimote.sdk.connection.internal.SettingId.APPLICATION_GIT_COMMIT_HASH;
import static com.estimote.sdk.connection.internal.SettingId.APPLICATION_VERSION;
import static com.estimote.sdk.connection.internal.SettingId.BATTERY_PERCENTAGE_VALUE;
import static com.estimote.sdk.connection.internal.SettingId.BATTERY_VOLTAGE_VALUE;
import static com.estimote.sdk.connection.internal.SettingId.BOOTLOADER_GIT_COMMIT_HASH;
import static com.estimote.sdk.connection.internal.SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL;
import static com.estimote.sdk.connection.internal.SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL;
import static com.estimote.sdk.connection.internal.SettingId.EDDYSTONE_UID_ENABLE;
import static com.estimote.sdk.connection.internal.SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL;
import static com.estimote.sdk.connection.internal.SettingId.EDDYSTONE_URL_ENABLE;
import static com.estimote.sdk.connection.internal.SettingId.EVENT_LOG;
import static com.estimote.sdk.connection.internal.SettingId.EVENT_LOG_COUNT;
import static com.estimote.sdk.connection.internal.SettingId.IBEACON_ADVERTISING_INTERVAL;
import static com.estimote.sdk.connection.internal.SettingId.IBEACON_ENABLE;
import static com.estimote.sdk.connection.internal.SettingId.UPTIME_IN_SECONDS;
import static com.estimote.sdk.connection.internal.SettingId.UTC_TIME;

/**
 * Each instance serves the one device whose id is captured at construction. The methods that take
 * a DeviceId or connection still use that instance's accessor table and shared notify state.
 */
public class CloudSyncEngine {

  private InternalEstimoteCloud internalEstimoteCloud;
  /**
   * Holds this instance's own copy of the shared mapping. Swapping entries for one device type
   * leaves the static table untouched. Settings with no entry here are treated as device-only and
   * never synced.
   */
  public Map<SettingId, CloudSettingsMapping.Accessor> settingsMap;
  private DeviceId deviceId;
  /**
   * Collects settings the device has confirmed, so each cloud sync sends everything confirmed so
   * far and not only the latest value.
   */
  private Device notifySettings;
  /**
   * Coordinates the syncs of notifySettings so that calls from different writes never overlap.
   */
  private PendingCloudRequest cloudRequest;
  /**
   * Lists the registers read in a single batch by updateStatus; EVENT_LOG_COUNT is among them so
   * the status read can also decide whether logs need fetching.
   */
  private static List<SettingId> statusSettings = new ArrayList<>();
  private Context context;

  static {
    statusSettings.add(SettingId.BATTERY_VOLTAGE_VALUE);
    statusSettings.add(SettingId.BATTERY_PERCENTAGE_VALUE);
    statusSettings.add(SettingId.UPTIME_IN_SECONDS);
    statusSettings.add(SettingId.APPLICATION_VERSION);
    statusSettings.add(SettingId.EVENT_LOG_COUNT);
    statusSettings.add(SettingId.APPLICATION_GIT_COMMIT_HASH);
    statusSettings.add(SettingId.BOOTLOADER_GIT_COMMIT_HASH);
  }

  public CloudSyncEngine(Context context, final ConfigurableDevice configurableDevice) {
    this.internalEstimoteCloud = InternalEstimoteCloud.getInstance();
    this.context = context;
    deviceId = configurableDevice.deviceId;
    cloudRequest = new PendingCloudRequest();
    notifySettings = new Device();
    notifySettings.identifier = deviceId;
    notifySettings.settings = new Device.Settings();
    settingsMap = new LinkedHashMap<SettingId, CloudSettingsMapping.Accessor>();
    // A LinkedHashMap keeps the source's iteration order, and later put calls on existing keys
    // keep those keys' positions.
    settingsMap.putAll(CloudSettingsMapping.settingsMap);
    if (configurableDevice.type == DeviceType.PROXIMITY_BEACON) setAccessorsForProximityBeacon();
  }

  /**
   * Fetches the stock accessors before replacing them, so each wrapper delegates to the original;
   * fetching after the puts would make the wrappers call themselves. The wrappers keep the three
   * enable flags mutually exclusive and the four advertising intervals identical.
   */
  private void setAccessorsForProximityBeacon() {
    final CloudSettingsMapping.Accessor iBeacon = settingsMap.get(IBEACON_ENABLE);
    final CloudSettingsMapping.Accessor eddystoneUid = settingsMap.get(EDDYSTONE_UID_ENABLE);
    final CloudSettingsMapping.Accessor eddystoneUrl = settingsMap.get(EDDYSTONE_URL_ENABLE);
    final CloudSettingsMapping.Accessor iBeaconAdvertisingInterval = settingsMap.get(IBEACON_ADVERTISING_INTERVAL);
    final CloudSettingsMapping.Accessor eddystoneUidAdvertisingInterval = settingsMap.get(EDDYSTONE_UID_ADVERTISING_INTERVAL);
    final CloudSettingsMapping.Accessor eddystoneUrlAdvertisingInterval = settingsMap.get(EDDYSTONE_URL_ADVERTISING_INTERVAL);
    final CloudSettingsMapping.Accessor eddystoneTlmAdvertisingInterval = settingsMap.get(EDDYSTONE_TLM_ADVERTISING_INTERVAL);

    settingsMap.put(IBEACON_ENABLE, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return iBeacon.read(where);
      }

      // Writing true also writes false to the other two flags, so at most one stays on; writing
      // false or null changes only this flag. A value that is not a Boolean fails the cast.
      @Override
      public void write(Device.Settings where, Object value) {
        iBeacon.write(where, value);
        if (value != null && ((Boolean) value)) {
          eddystoneUid.write(where, false);
          eddystoneUrl.write(where, false);
        }
      }
    });

    settingsMap.put(EDDYSTONE_UID_ENABLE, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return eddystoneUid.read(where);
      }

      @Override
      public void write(Device.Settings where, Object value) {
        eddystoneUid.write(where, value);
        if (value != null && ((Boolean) value)) {
          iBeacon.write(where, false);
          eddystoneUrl.write(where, false);
        }
      }
    });

    settingsMap.put(EDDYSTONE_URL_ENABLE, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return eddystoneUrl.read(where);
      }

      @Override
      public void write(Device.Settings where, Object value) {
        eddystoneUrl.write(where, value);
        if (value != null && ((Boolean) value)) {
          iBeacon.write(where, false);
          eddystoneUid.write(where, false);
        }
      }
    });

    settingsMap.put(IBEACON_ADVERTISING_INTERVAL, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return iBeaconAdvertisingInterval.read(where);
      }

      // Any interval write is copied into all four interval fields; for example, 500 written here
      // also lands in the UID, URL and TLM intervals. Each read still returns only its own field.
      @Override
      public void write(Device.Settings where, Object value) {
        iBeaconAdvertisingInterval.write(where, value);
        eddystoneUidAdvertisingInterval.write(where, value);
        eddystoneUrlAdvertisingInterval.write(where, value);
        eddystoneTlmAdvertisingInterval.write(where, value);
      }
    });

    settingsMap.put(EDDYSTONE_URL_ADVERTISING_INTERVAL, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return eddystoneUrlAdvertisingInterval.read(where);
      }

      @Override
      public void write(Device.Settings where, Object value) {
        iBeaconAdvertisingInterval.write(where, value);
        eddystoneUidAdvertisingInterval.write(where, value);
        eddystoneUrlAdvertisingInterval.write(where, value);
        eddystoneTlmAdvertisingInterval.write(where, value);
      }
    });

    settingsMap.put(EDDYSTONE_UID_ADVERTISING_INTERVAL, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return eddystoneUidAdvertisingInterval.read(where);
      }

      @Override
      public void write(Device.Settings where, Object value) {
        iBeaconAdvertisingInterval.write(where, value);
        eddystoneUidAdvertisingInterval.write(where, value);
        eddystoneUrlAdvertisingInterval.write(where, value);
        eddystoneTlmAdvertisingInterval.write(where, value);
      }
    });

    settingsMap.put(EDDYSTONE_TLM_ADVERTISING_INTERVAL, new CloudSettingsMapping.Accessor() {
      @Override
      public Object read(Device.Settings where) {
        return eddystoneTlmAdvertisingInterval.read(where);
      }

      @Override
      public void write(Device.Settings where, Object value) {
        iBeaconAdvertisingInterval.write(where, value);
        eddystoneUidAdvertisingInterval.write(where, value);
        eddystoneUrlAdvertisingInterval.write(where, value);
        eddystoneTlmAdvertisingInterval.write(where, value);
      }
    });
  }

  /**
   * Runs every accessor against settings and hands each non-null result to map.put. Read errors
   * are swallowed, so one bad field does not stop the rest. When called twice on the same map, the
   * second call's values replace the first's for shared keys.
   */
  private void populateSettings(Map<SettingId, Object> map, Device.Settings settings) {
    for (Map.Entry<SettingId, CloudSettingsMapping.Accessor> entry : settingsMap.entrySet()) {
      try {
        Object read = entry.getValue().read(settings);
        if (read != null) {
          map.put(entry.getKey(), read);
        }
      } catch (Exception e) {
        // ignore
      }
    }
  }

   /*This method is synchronizing setup data with scanned device.
     */

  public void saveSettingsToDevice(final DeviceConnectionInternal connection,
                                   final Device device,
                                   final SettingCallback callback) {

    // Pushes a cloud-side Device's settings and pending settings to the connected device, then
    // reports each confirmed value back to the cloud. The overridden put drops null values and
    // settings this connection does not support, so every filter applies at insertion time. put
    // returns the given value in all cases, not the previous one.
    final Map<SettingId, Object> dataToSave = new LinkedHashMap<SettingId, Object>() {
      @Override
      public Object put(SettingId key, Object value) {
        if (value != null && connection.isSettingAvailable(key)) {
          super.put(key, value);
        }
        return value;
      }
    };
    L.d("Saving settings to device");
    populateSettings(dataToSave, device.settings);
    // Running after the settings pass lets pending values win; a key present in both keeps its
    // first position but takes the pending value.
    populateSettings(dataToSave, device.pendingSettings);

    Date utcTimeNow = new Date();
    // Goes through the same filter, so the time is left out where the connection lacks UTC_TIME.
    dataToSave.put(UTC_TIME, utcTimeNow);

    // The map is empty only when every value was null or unsupported. Without an early return the
    // callback would never fire, because the per-entry callbacks below would never run.
    if (dataToSave.isEmpty()) {
      callback.onSuccess(null);
      return;
    }

    // Counts down once per answered write, whether it succeeded or failed. The outer callback
    // fires when the count reaches zero; for example, three entries need three answers.
    final SettingCallback settingCallback = new SettingCallback() {
      int counter = dataToSave.size();

      @Override
      public void onSuccess(Object o) {
        if (--counter <= 0) {
          callback.onSuccess(null);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException cause) {
        if (--counter <= 0) {
          callback.onSuccess(null);
        }
      }
    };

    // A local request object, separate from the engine's cloudRequest, so this run's syncs queue
    // among themselves.
    final PendingCloudRequest pendingCloudRequest = new PendingCloudRequest();
    final Device notifyDeviceInfo = new Device();
    // Shares the caller's settings object, so the accessor writes below update device.settings
    // itself.
    notifyDeviceInfo.settings = device.settings;
    notifyDeviceInfo.identifier = device.identifier;

    //We have to write each value independently to device
    for (final Map.Entry<SettingId, Object> entry : dataToSave.entrySet()) {
      // Every entry is written at once; answers may arrive in any order, and only the shared
      // counter tracks completion.
      connection.writeSetting(entry.getKey(), entry.getValue(), new SettingCallback() {
        @Override
        public void onSuccess(Object o) {
          final CloudSettingsMapping.Accessor writer = settingsMap.get(entry.getKey());
          if (writer != null) {
            writer.write(notifyDeviceInfo.settings, entry.getValue());
            // Set before notifyCloud, so a write confirmed while a sync is in flight is picked up
            // by the follow-up sync.
            pendingCloudRequest.newRequest = true;
            notifyCloud(notifyDeviceInfo, pendingCloudRequest);
          }
          settingCallback.onSuccess(o);
        }

        @Override
        public void onFailure(DeviceConnectionException cause) {
          L.e("Unable to save setting " + entry.getKey() + " value " + entry.getValue(), cause);
          settingCallback.onFailure(cause);
        }
      });
    }
  }

  /*This private method send settings to cloud. It uses state machine design to prevent
    concurrent access to server. In case we are already sending data settings
    which are considered as newer will be placed in new request but only one will
    lay in queue.
   */

  private void notifyCloud(final Device deviceInfo, final PendingCloudRequest pendingCloudRequest) {
    // When a sync is already in flight this call does nothing; the flag set by the caller makes
    // the completion handler send again. For example, three confirmations during one sync cause
    // one follow-up sync, not three.
    if (!pendingCloudRequest.pending) {
      pendingCloudRequest.pending = true;
      // Runs just before sending, because the shared settings object may have gained or lost
      // advertiser data since the last sync.
      cleanUp(deviceInfo);
      // The follow-up resends the same deviceInfo object, which by then holds every value written
      // into it meanwhile.
      internalEstimoteCloud.synchronizeDeviceSettings(deviceInfo, new CloudCallback<Device>() {
        @Override
        public void success(Device result) {
          pendingCloudRequest.pending = false;
          checkForNextRequest();
        }

        @Override
        public void failure(EstimoteServerException e) {
          L.e(String.format("Notify failed: %s ", e.body), e);
          pendingCloudRequest.pending = false;
          checkForNextRequest();
        }

        private void checkForNextRequest() {
          if (pendingCloudRequest.newRequest) {
            pendingCloudRequest.newRequest = false;
            notifyCloud(deviceInfo, pendingCloudRequest);
          }
        }
      });
    }
  }

  /**
   * pending is true while a sync of the paired Device is in flight; newRequest is true when that
   * Device changed after a sync was started.
   */
  private static class PendingCloudRequest {
    boolean pending;
    boolean newRequest;
  }

  /*
  This method update device attributes which can be retrieved by cloud.
  */

  public void updateStatus(final DeviceConnectionInternal connection) {
    // Reads every status register in one request and builds a status-only Device for the cloud.
    connection.readSettings(statusSettings, new SettingCallback<Map<SettingId, Object>>() {
      @Override
      public void onSuccess(Map<SettingId, Object> settingIdObjectMap) {
        // An empty result sends no status at all and skips the event-log check.
        if (settingIdObjectMap.isEmpty()) {
          L.d("No values was read from device. Skipping status update.");
          return;
        }
        Device device = new Device();
        device.identifier = deviceId;
        device.status = new Device.Status();
        device.status.batteryVoltage = BATTERY_VOLTAGE_VALUE.get(settingIdObjectMap, null);

        // The register is an Integer while the cloud field is a float; for example, 87 becomes
        // 87.0f. A missing value leaves the field unset.
        Integer batteryPercentageValue = BATTERY_PERCENTAGE_VALUE.get(settingIdObjectMap, null);
        if (batteryPercentageValue != null) {
          device.status.batteryPercentage = batteryPercentageValue.floatValue();
        }

        Version version = APPLICATION_VERSION.get(settingIdObjectMap, null);
        if (version != null) {
          device.status.firmwareVersion = version.toString();
        }

        // Uptime in seconds goes into clockOffset.
        device.status.clockOffset = UPTIME_IN_SECONDS.get(settingIdObjectMap, null);
        cleanUp(device);

        // The sync runs independently; the event-log step below does not wait for it, and its
        // result is only logged.
        internalEstimoteCloud.synchronizeDeviceSettings(device, new CloudCallback<Device>() {
          @Override
          public void success(Device result) {
            L.d("Device status updated");
          }

          @Override
          public void failure(EstimoteServerException e) {
            L.e("Device status update failed", e);
          }
        });

        Integer eventLogCount = (Integer) settingIdObjectMap.get(EVENT_LOG_COUNT);

        // A count of zero or a missing count skips the log upload.
        if (eventLogCount != null && eventLogCount > 0) {
          updateEventLog(
                  connection,
                  (String) settingIdObjectMap.get(APPLICATION_GIT_COMMIT_HASH),
                  (String) settingIdObjectMap.get(BOOTLOADER_GIT_COMMIT_HASH)
          );
        }
      }

      @Override
      public void onFailure(DeviceConnectionException cause) {
        L.e("Unable to notify about status.");
      }
    });
  }

  /**
   * Starts with an empty list that accumulates hex strings across the chain of asynchronous reads.
   */
  private void updateEventLog(DeviceConnectionInternal connection, String appCommitHash, String bootloaderCommitHash) {
    List<String> logs = new ArrayList<>();
    updateEventLogInternal(logs, deviceId, connection, appCommitHash, bootloaderCommitHash);
  }

  private void updateEventLogInternal(
          final List<String> logs,
          final DeviceId deviceId,
          final DeviceConnectionInternal connection,
          final String appCommitHash,
          final String bootloaderCommitHash
  ) {
    // Rereads the counter instead of using the status value, so the number of reads matches the
    // register at this moment.
    connection.readSetting(EVENT_LOG_COUNT, new SettingCallback<Integer>() {
      @Override
      public void onSuccess(Integer eventLogsAmount) {
        L.d("EventLog count: " + eventLogsAmount);
        if (eventLogsAmount > 0) {
          readEventLogs(logs, deviceId, connection, appCommitHash, bootloaderCommitHash, eventLogsAmount);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException e) {
        L.e("Unable to read all event logs.", e);
      }
    });
  }

  /**
   * Reads one log entry per call and calls itself from the success callback until the list holds
   * eventLogsAmount entries. For example, with an amount of 3 it makes three EVENT_LOG reads and
   * then uploads. A failed read ends the chain, and the entries read so far are dropped.
   */
  private void readEventLogs(
          final List<String> logs,
          final DeviceId deviceId,
          final DeviceConnectionInternal connection,
          final String appCommitHash,
          final String bootloaderCommitHash,
          final int eventLogsAmount
  ) {
    connection.readSetting(EVENT_LOG, new SettingCallback<byte[]>() {
      @Override
      public void onSuccess(byte[] eventLog) {
        // Each raw entry is stored as a hex string, which is what FirmwareErrorReport receives.
        String hexString = ByteUtils.byteArrayToHexString(eventLog);
        L.d("eventLog hex string: " + hexString);
        logs.add(hexString);
        if (logs.size() != eventLogsAmount) {
          readEventLogs(logs, deviceId, connection, appCommitHash, bootloaderCommitHash, eventLogsAmount);
        } else {
          sendEventLogs(logs, deviceId, connection, appCommitHash, bootloaderCommitHash);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException e) {
        L.e("Unable to read all event logs.", e);
      }
    });
  }

  /**
   * Builds one report per log, each tagged with the same application and bootloader commit hashes
   * from the status read.
   */
  private void sendEventLogs(List<String> logs,
                       final DeviceId deviceId,
                       final DeviceConnectionInternal connection,
                       String appCommitHash,
                       String bootloaderCommitHash) {
    List<FirmwareErrorReport> errorReports = new ArrayList<>();
    for (String log : logs) {
      errorReports.add(new FirmwareErrorReport(log, appCommitHash, bootloaderCommitHash));
    }

    internalEstimoteCloud.sendEvents(deviceId, errorReports, new CloudCallback<Void>() {
      @Override
      public void success(Void object) {
        L.d("Estilogs sent successfully!");
        // The counter is reset only after a successful upload. After a failed upload it stays
        // nonzero, so the next status update reads and sends the logs again.
        clearEventLogCountRegister(connection);
      }

      @Override
      public void failure(EstimoteServerException e) {
        L.e("Failed to send logs." + e.getMessage());
      }
    });
  }

  private void clearEventLogCountRegister(DeviceConnectionInternal connection) {
    // Writes zero so the next status read finds no logs left to upload.
    connection.writeSetting(EVENT_LOG_COUNT, 0, new SettingCallback<Integer>() {
      @Override
      public void onSuccess(Integer object) {
        L.d("EVENT_LOG_COUNT register cleared");
      }

      @Override
      public void onFailure(DeviceConnectionException e) {
        L.e("Failed to clear EVENT_LOG_COUNT register + " + e.getMessage());
      }
    });
  }

  /**
   * Turns a cloud error into the exception type that SettingCallback users receive, keyed on the
   * HTTP-style errorCode.
   */
  private DeviceConnectionException wrap(DeviceId deviceId, EstimoteServerException e) {
    DeviceConnectionException wrappedException;
    switch (e.errorCode) {
      // -1 marks a failure with no server response.
      case -1:
        wrappedException = new DeviceConnectionException("Network error", e);
        break;
      // A 400 body is parsed as per-setting errors. If the JSON is malformed, the generic message
      // that carries the raw body is used instead.
      case 400:
        try {
          DeviceSettingsErrors errors =
                  InternalEstimoteCloud.createCommonGsonAdapter().fromJson(e.body, DeviceSettingsErrors.class);
          wrappedException = new DeviceConfigurationException(errors);
        } catch (JsonSyntaxException parsingFailure) {
          wrappedException = new DeviceConnectionException(String.format("Server error %d: %s", e.errorCode, e.body), e);
        }
        break;
      case 401:
        wrappedException = new DeviceAuthenticationException("Cloud authorization error");
        break;
      // 403 is reported as the account not owning this device id.
      case 403:
        wrappedException = new NotOwnerException(deviceId);
        break;
      case 404:
        wrappedException = new DeviceConnectionException("Device not found");
        break;
      default:
        wrappedException = new DeviceConnectionException(
                String.format("Server error %d: %s", e.errorCode, e.body), e);
    }
    return wrappedException;
  }

  /**
   * Passes the cloud result through unchanged; only failures are converted by wrap.
   */
  public void getDeviceSettings(final DeviceId deviceId, final SettingCallback<Device> callback) {
    internalEstimoteCloud.getDeviceSettings(deviceId, new CloudCallback<Device>() {
      @Override
      public void success(Device result) {
        callback.onSuccess(result);
      }

      @Override
      public void failure(EstimoteServerException e) {
        DeviceConnectionException wrappedException = wrap(deviceId, e);
        callback.onFailure(wrappedException);
      }
    });
  }

  /**
   * Unsupported settings fail at once with no cloud or device traffic.
   */
  public <T> void writeSetting(final DeviceId deviceId,
                               final DeviceConnectionInternal connection,
                               final SettingId<T> settingId,
                               final T value,
                               final SettingCallback<T> callback) {
    if (!connection.isSettingAvailable(settingId)) {
      callback.onFailure(new UnsupportedSettingException(settingId));
      return;
    }
    Device device = new Device();
    device.pendingSettings = new Device.Settings();
    device.identifier = deviceId;
    // Mapped settings are written as pending settings in the cloud first, and the device write
    // happens only after the cloud accepts them; on a cloud failure the device is never touched.
    // For a proximity beacon the wrapped accessors can add companion values, such as false for the
    // other enable flags.
    final CloudSettingsMapping.Accessor accessor = settingsMap.get(settingId);
    if (accessor != null) {
      accessor.write(device.pendingSettings, value);
      cleanUp(device);
      internalEstimoteCloud.synchronizeDeviceSettings(device, new CloudCallback<Device>() {
        @Override
        public void success(Device result) {
          writeSettingToDevice(connection, deviceId, settingId, value, callback);
        }

        @Override
        public void failure(EstimoteServerException e) {
          DeviceConnectionException wrappedException = wrap(deviceId, e);
          callback.onFailure(wrappedException);
        }
      });
    } else {
      // Unmapped settings skip the cloud, and the caller's callback is given straight to the
      // device write.
      connection.writeSetting(settingId, value, callback);
    }
  }

  private <T> void writeSettingToDevice(final DeviceConnectionInternal connection,
                                        DeviceId deviceId,
                                        final SettingId<T> settingId,
                                        final T value,
                                        final SettingCallback<T> callback) {
    connection.writeSetting(settingId, value, new SettingCallback<T>() {
      @Override
      public void onSuccess(T value) {
        // Records the value the device reports back, not the one requested, into the shared notify
        // state.
        final CloudSettingsMapping.Accessor accessor = settingsMap.get(settingId);
        if (accessor != null) {
          accessor.write(notifySettings.settings, value);
          // The shared notifySettings and cloudRequest are used here, so writes made through
          // different calls coalesce into one cloud sync at a time. newRequest is set so that a
          // write that lands while a sync is pending is sent by a follow-up sync.
          cloudRequest.newRequest = true;
          notifyCloud(notifySettings, cloudRequest);
        }
        callback.onSuccess(value);
      }

      @Override
      public void onFailure(DeviceConnectionException cause) {
        callback.onFailure(cause);
      }
    });
  }

  /**
   * Splits a batch: settings without an accessor are written to the device immediately, and mapped
   * ones are gathered into one pending-settings sync.
   */
  public void writeSettings(final DeviceConnectionInternal connection,
                            Map<SettingId, Object> settingIdObjectMap,
                            final SettingCallback<Map<SettingId, Object>> callback) {
    Device device = new Device();
    device.identifier = deviceId;
    device.pendingSettings = new Device.Settings();
    final SharedCallback sharedCallback = new SharedCallback(callback);
    // Created before the loop so that the root callback joins the shared set ahead of the
    // per-setting callbacks.
    final SettingCallback rootCallback = sharedCallback.createCallback();
    // A HashMap, so the later device writes follow hash order rather than the caller's order.
    final Map<SettingId, Object> cloudMap = new HashMap<>();
    boolean fromCloud = false;
    for (final Map.Entry<SettingId, Object> entry : settingIdObjectMap.entrySet()) {
      final CloudSettingsMapping.Accessor accessor = settingsMap.get(entry.getKey());
      if (accessor != null) {
        accessor.write(device.pendingSettings, entry.getValue());
        cloudMap.put(entry.getKey(), entry.getValue());
        fromCloud = true;
      } else {
        connection.writeSetting(entry.getKey(), entry.getValue(), sharedCallback.createCallback());
      }
    }
    // All mapped settings share a single cloud request; the device receives none of them unless
    // that request succeeds.
    if (fromCloud) {
      cleanUp(device);
      internalEstimoteCloud.synchronizeDeviceSettings(device, new CloudCallback<Device>() {
        @Override
        public void success(Device result) {
          // Mapped settings go to the device only after the cloud accepts them. They are reported
          // through a separate SharedCallback on the root callback.
          writeSettingsToDevice(connection, cloudMap, rootCallback);
        }

        @Override
        public void failure(EstimoteServerException e) {
          DeviceConnectionException wrappedException = wrap(deviceId, e);
          // On a cloud failure the root callback fails. The caller hears once the device-only
          // writes started above have answered too.
          rootCallback.onFailure(wrappedException);
        }
      });
    } else {
      // writing to the device finished, just need to match multi-callback signature
      rootCallback.onSuccess(null);
    }
  }

  /**
   * Writes each cloud-accepted setting to the device through its own child of a new
   * SharedCallback. Each confirmed value is added to notifySettings and a sync is requested.
   */
  private void writeSettingsToDevice(final DeviceConnectionInternal connection,
                                     Map<SettingId, Object> settingIdObjectMap,
                                     final SettingCallback callback) {
    final SharedCallback sharedCallback = new SharedCallback(callback);
    for (final Map.Entry<SettingId, Object> entry : settingIdObjectMap.entrySet()) {
      //noinspection unchecked
      connection.writeSetting(entry.getKey(), entry.getValue(), sharedCallback.createCallback(new SettingCallback<Object>() {
        @Override
        public void onSuccess(Object object) {
          final CloudSettingsMapping.Accessor accessor = settingsMap.get(entry.getKey());
          if (accessor != null) {
            accessor.write(notifySettings.settings, object);
          }
          // Set and sent even when no accessor exists, so a sync of the current shared state is
          // still requested.
          cloudRequest.newRequest = true;
          notifyCloud(notifySettings, cloudRequest);
        }

        @Override
        public void onFailure(DeviceConnectionException cause) {
          // Only logged here.
          L.e("Unable to save setting  " + entry.getKey() + " value " + entry.getValue());
        }
      }));
    }
  }

  /**
   * Visits both settings and pendingSettings, replacing each advertiser section that reports
   * isEmpty with null, so the sync carries null instead of an empty section. A null Settings or
   * null advertisers object is skipped.
   */
  private void cleanUp(Device device) {
    for (Device.Settings setup : Arrays.asList(device.settings, device.pendingSettings)) {
      if (setup != null && setup.advertisers != null) {
        if (setup.advertisers.eddystoneUrl != null && setup.advertisers.eddystoneUrl.isEmpty()) {
          setup.advertisers.eddystoneUrl = null;
        }
        if (setup.advertisers.eddystoneUid != null && setup.advertisers.eddystoneUid.isEmpty()) {
          setup.advertisers.eddystoneUid = null;
        }
        if (setup.advertisers.eddystoneTelemetry != null && setup.advertisers.eddystoneTelemetry.isEmpty()) {
          setup.advertisers.eddystoneTelemetry = null;
        }
        if (setup.advertisers.iBeacon != null && setup.advertisers.iBeacon.isEmpty()) {
          setup.advertisers.iBeacon = null;
        }
        if (setup.advertisers.estimoteTelemetry != null && setup.advertisers.estimoteTelemetry.isEmpty()) {
          setup.advertisers.estimoteTelemetry = null;
        }
        if (setup.advertisers.connectivity != null && setup.advertisers.connectivity.isEmpty()) {
          setup.advertisers.connectivity = null;
        }
      }
    }
  }
}
