/*
 * Drives DeviceConnectionInternal through BeaconFixture. It covers the connect sequence and how
 * connecting fails, dropped links, queued reads and writes with validation, operation timeouts,
 * setting notifications, link counting that closes the connection, and when firmware checks and
 * updates are allowed. Timing-dependent checks use idleFor, which advances the main-looper clock;
 * idle alone runs only tasks already due.
 */
package com.estimote.sdk.connection.internal;

import static com.estimote.sdk.connection.internal.BeaconFixture.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.InvalidSettingValueException;
import com.estimote.sdk.connection.exceptions.NotConnectedException;
import com.estimote.sdk.connection.exceptions.TimeoutOperationException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.protocols.DeviceAuthenticator;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.scanner.DeviceType;
import com.estimote.sdk.connection.settings.Version;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionInternalTest {

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Answers synchronously: success when failure is null, otherwise that failure. Note that
     * authenticator(null) is an authenticator that succeeds, unlike passing null to the fixture.
     */
    private static DeviceAuthenticator authenticator(final DeviceConnectionException failure) {
        return (connection, callback) -> {
            if (failure == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(failure);
            }
        };
    }

    /**
     * Expected connect sequence: the pending 500 from register is applied to the device and cloud
     * and then cleared, and the device clock is set. Status is uploaded with firmware 4.1.0 and
     * the seeded uptime of 3600 as clockOffset. Each pending event log is uploaded, and the count
     * is reset to 0.
     */
    @Test
    public void connectAppliesCloudSettingsAndReportsStatusAndEventLogs() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, authenticator(null));
        // {0, 0, 0, 2} seeds an event log count of 2, so two events are expected, each carrying
        // the fixture's EVENT_LOG bytes as "0e01".
        beacon.device.properties.put(new PropertyId("EVENT_LOG_COUNT"), new byte[]{0, 0, 0, 2});
        beacon.connect();

        assertEquals(Collections.singletonList("connected"), beacon.events);
        assertTrue(beacon.connection.isConnected());
        assertEquals(Integer.valueOf(500), beacon.onDevice(SettingId.IBEACON_ADVERTISING_INTERVAL));
        assertTrue(beacon.onDevice(SettingId.UTC_TIME).getTime() > 0);
        assertFalse(beacon.connection.isSettingAvailable(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL));
        Device record = beacon.cloudRecord();
        assertEquals("4.1.0", record.status.firmwareVersion);
        assertEquals(Long.valueOf(3600), record.status.clockOffset);
        assertEquals(Integer.valueOf(500), record.settings.advertisers.iBeacon.interval);
        assertNull(record.pendingSettings.advertisers);
        assertEquals(2, InternalEstimoteCloud.getInstance().getEvents(beacon.id).size());
        assertEquals("0e01", InternalEstimoteCloud.getInstance().getEvents(beacon.id).get(0).log);
        assertEquals(Integer.valueOf(0), beacon.onDevice(SettingId.EVENT_LOG_COUNT));
    }

    @Test
    public void connectFailsOnCloudServicesAuthenticationOrVersion() {
        // Never registered, so connecting fails with "Device not found" and ends disconnected.
        BeaconFixture unknown = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        unknown.connection.connect();
        idle();
        assertEquals(Collections.singletonList("failed: Device not found"), unknown.events);
        assertTrue(unknown.connection.isDisconnected());

        BeaconFixture noServices = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        noServices.device.services.clear();
        noServices.connect();
        assertEquals(Collections.singletonList("failed: Unable to discover required GATT services"), noServices.events);

        BeaconFixture refused = new BeaconFixture(DeviceType.LOCATION_BEACON,
                authenticator(new DeviceConnectionException("bad key")));
        refused.connect();
        assertEquals(Collections.singletonList("failed: Authentication failed"), refused.events);
        assertTrue(refused.connection.isDisconnected());

        BeaconFixture noVersion = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        noVersion.device.properties.remove(new PropertyId("APPLICATION_VERSION"));
        noVersion.connect();
        // idleFor(5) lets any delayed steps of the connect sequence run before the missing
        // application version is checked.
        idleFor(5);
        assertEquals(Collections.singletonList("failed: No property APPLICATION_VERSION"), noVersion.events);
        assertTrue(noVersion.connection.isDisconnected());
    }

    @Test
    public void droppedLinkDisconnectsAndFailsQueuedOperations() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        beacon.connect();
        // With answering off, the device holds requests, so the first read stays in flight and the
        // second waits in the queue.
        beacon.device.answering = false;
        BeaconFixture.Answer<Integer> first = new BeaconFixture.Answer<>();
        BeaconFixture.Answer<Integer> second = new BeaconFixture.Answer<>();
        beacon.connection.readSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, first);
        beacon.connection.readSetting(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, second);
        idle();

        // The drop must fail both the in-flight and the queued read with NotConnectedException and
        // report "disconnected".
        beacon.device.dropLink();
        assertEquals(Arrays.asList("connected", "disconnected"), beacon.events);
        assertTrue(beacon.connection.isDisconnected());
        assertTrue(first.failure instanceof NotConnectedException);
        assertTrue(second.failure instanceof NotConnectedException);
    }

    @Test
    public void droppedLinkAnswersTheOperationInFlightOnce() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        beacon.connect();
        beacon.device.answering = false;
        BeaconFixture.Answer<Long> uptime = new BeaconFixture.Answer<>();
        beacon.connection.readSetting(SettingId.UPTIME_IN_SECONDS, uptime);
        idle();
        beacon.device.dropLink();
        // Advancing 60 s lets any pending timeout run; the read must still have only the single
        // answer from the drop.
        idleFor(60);
        assertEquals(1, uptime.answers.size());
        assertTrue(uptime.failure instanceof NotConnectedException);
    }

    @Test
    public void settingsAreReadAndWrittenThroughTheQueue() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        BeaconFixture.Answer<Integer> early = new BeaconFixture.Answer<>();
        // Before connect, the write fails synchronously without being queued.
        beacon.connection.writeSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, 800, early);
        assertTrue(early.failure instanceof NotConnectedException);
        beacon.connect();

        BeaconFixture.Answer<Integer> write = new BeaconFixture.Answer<>();
        BeaconFixture.Answer<Integer> read = new BeaconFixture.Answer<>();
        beacon.connection.writeSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, 800, write);
        // The read is queued behind the write and sees 800, so queued operations run in order.
        beacon.connection.readSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, read);
        idle();
        assertEquals(Collections.singletonList("ok: 800"), write.answers);
        assertEquals(Collections.singletonList("ok: 800"), read.answers);

        BeaconFixture.Answer<Boolean> uid = new BeaconFixture.Answer<>();
        beacon.connection.writeSetting(SettingId.EDDYSTONE_UID_ENABLE, true, uid);
        idle();
        // The packets byte starts at 1; setting the UID bit (bit 1) gives 1 | 2 = 3, and the
        // iBeacon bit is kept.
        assertArrayEquals(new byte[]{3}, beacon.device.properties.get(new PropertyId("packets")));

        BeaconFixture.Answer<Integer> invalid = new BeaconFixture.Answer<>();
        beacon.connection.writeSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, -1, invalid);
        // Validation rejects -1 synchronously, before queueing.
        assertTrue(invalid.failure instanceof InvalidSettingValueException);
        BeaconFixture.Answer<Integer> unsupported = new BeaconFixture.Answer<>();
        beacon.connection.readSetting(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, unsupported);
        assertTrue(unsupported.failure instanceof UnsupportedSettingException);

        BeaconFixture.Answer<Map<SettingId, Object>> some = new BeaconFixture.Answer<>();
        // readSettings skips the unsupported TLM interval instead of failing, so only two entries
        // come back.
        beacon.connection.readSettings(Arrays.asList(new SettingId[]{SettingId.APPLICATION_VERSION,
                SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, SettingId.HARDWARE_VERSION}), some);
        idle();
        assertEquals(2, some.value.size());
        assertEquals(new Version("4.1.0"), some.value.get(SettingId.APPLICATION_VERSION));
        assertEquals("J1.3", some.value.get(SettingId.HARDWARE_VERSION));

        BeaconFixture.Answer<Integer> rssi = new BeaconFixture.Answer<>();
        beacon.connection.readRssi(rssi);
        idle();
        assertEquals(Integer.valueOf(-60), rssi.value);
    }

    @Test
    public void unansweredOperationTimesOutAfterItsRetries() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        beacon.connect();
        beacon.device.answering = false;
        BeaconFixture.Answer<Integer> read = new BeaconFixture.Answer<>();
        beacon.connection.readSetting(SettingId.IBEACON_ADVERTISING_INTERVAL, read);
        idleFor(11);
        assertTrue(read.answers.isEmpty());
        idleFor(5);
        assertTrue(read.failure instanceof TimeoutOperationException);
        idleFor(30);
        assertEquals(1, read.answers.size());
    }

    @Test
    public void notificationsReachEveryRegisteredCallbackUntilUnregistered() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        beacon.connect();
        BeaconFixture.Answer<Integer> one = new BeaconFixture.Answer<>();
        BeaconFixture.Answer<Integer> two = new BeaconFixture.Answer<>();
        beacon.connection.registerSettingNotification(SettingId.IBEACON_ADVERTISING_INTERVAL, one);
        beacon.connection.registerSettingNotification(SettingId.IBEACON_ADVERTISING_INTERVAL, two);
        PropertyId interval = new PropertyId("IBEACON_ADVERTISING_INTERVAL");
        // Big-endian 0x03e8 = 1000. Both callbacks see it without idle, so notifications are
        // delivered synchronously.
        beacon.device.setProperty(interval, new byte[]{0, 0, 3, (byte) 0xe8});
        assertEquals(Integer.valueOf(1000), one.value);
        assertEquals(Integer.valueOf(1000), two.value);

        // The device listener stays while any callback is registered for the property and is
        // removed with the last one.
        beacon.connection.unregisterSettingNotification(SettingId.IBEACON_ADVERTISING_INTERVAL, one);
        assertTrue(beacon.device.listeners.containsKey(interval));
        beacon.connection.unregisterSettingNotification(SettingId.IBEACON_ADVERTISING_INTERVAL, two);
        assertFalse(beacon.device.listeners.containsKey(interval));
        beacon.connection.registerSettingNotification(SettingId.IBEACON_ADVERTISING_INTERVAL, one);
        // Big-endian 0x07d0 = 2000; registering again after a full unregister must reattach the
        // listener.
        beacon.device.setProperty(interval, new byte[]{0, 0, 7, (byte) 0xd0});
        assertEquals(Integer.valueOf(2000), one.value);

        BeaconFixture.Answer<Boolean> unsupported = new BeaconFixture.Answer<>();
        beacon.connection.registerSettingNotification(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, unsupported);
        assertTrue(unsupported.failure instanceof UnsupportedSettingException);
    }

    @Test
    public void lastLinkRemovedClosesTheConnection() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        beacon.connect();
        // The connection stays open while added links outnumber removed ones and closes when the
        // count returns to zero, after which reads fail with NotConnectedException.
        beacon.connection.linkAdded();
        beacon.connection.linkAdded();
        beacon.connection.linkRemoved();
        idle();
        BeaconFixture.Answer<Integer> open = new BeaconFixture.Answer<>();
        beacon.connection.readRssi(open);
        idle();
        assertEquals(Integer.valueOf(-60), open.value);

        beacon.connection.linkRemoved();
        idle();
        BeaconFixture.Answer<Integer> closed = new BeaconFixture.Answer<>();
        beacon.connection.readRssi(closed);
        assertTrue(closed.failure instanceof NotConnectedException);
    }

    @Test
    public void firmwareIsCheckedAndUpdatedOnlyWhileConnected() {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        final List<String> steps = new ArrayList<>();
        DeviceConnection.FirmwareUpdateCallback update = new DeviceConnection.FirmwareUpdateCallback() {
            @Override
            public void onSuccess() {
                steps.add("updated");
            }

            @Override
            public void onProgress(float progress, String status) {
                steps.add(progress + " " + status);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                steps.add("failed: " + exception.getMessage());
            }
        };
        DeviceConnection.CheckFirmwareCallback check = new DeviceConnection.CheckFirmwareCallback() {
            @Override
            public void onDeviceUpToDate(DeviceFirmware current) {
                steps.add("up to date " + current.application);
            }

            @Override
            public void onDeviceNeedsUpdate(DeviceFirmware latest) {
                steps.add("needs " + latest.application);
            }

            @Override
            public void onError(DeviceConnectionException exception) {
                steps.add("error: " + exception.getMessage());
            }
        };
        // Both calls come before connect and must fail at once with the no-connection message.
        beacon.connection.checkForFirmwareUpdate(check);
        beacon.connection.updateDevice(update);
        beacon.connect();
        // Offered 4.2.0 against the device's 4.1.0, so the check reports "needs 4.2.0".
        beacon.connection.checkForFirmwareUpdate(check);
        idle();
        // Expected update: progress 0.5 then 1.0, success, the connection left disconnected, and
        // the cloud status showing 4.2.0.
        beacon.connection.updateDevice(update);
        idle();

        assertEquals(Arrays.asList("error: There is no connection to device established.",
                "failed: There is no connection to device established.",
                "needs 4.2.0", "0.5 Uploading 4.2.0", "1.0 Done", "updated"), steps);
        assertTrue(beacon.connection.isDisconnected());
        assertEquals("4.2.0", beacon.cloudRecord().status.firmwareVersion);

        BeaconFixture other = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        // Built with a null authenticator and a null FirmwareUpdater; a firmware check on this
        // connection must report "Update not supported".
        DeviceConnectionInternal noUpdater = new DeviceConnectionInternal(RuntimeEnvironment.getApplication(),
                other.configurable, other.device, other.protocol, null, null, other.descriptors, other.engine);
        other.register();
        noUpdater.connect();
        idle();
        noUpdater.checkForFirmwareUpdate(check);
        idle();
        assertEquals("error: Update not supported", steps.get(steps.size() - 1));
    }
}
