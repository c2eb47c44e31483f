/*
 * Exercises CloudSyncEngine against BeaconFixture beacons. It covers single and batched setting
 * writes, which should land in both the cloud record and the device, while settings such as
 * EVENT_LOG_COUNT still succeed when the cloud refuses. It also covers the status upload, how
 * cloud error codes become connection exceptions, and how the proximity-beacon cloud mapping
 * couples packet types and intervals. Each test builds its own fixture, and asynchronous results
 * are asserted only after idle.
 */
package com.estimote.sdk.connection.internal;

import static com.estimote.sdk.connection.internal.BeaconFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConfigurationException;
import com.estimote.sdk.connection.exceptions.InvalidSettingValueException;
import com.estimote.sdk.connection.exceptions.NotOwnerException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.scanner.DeviceType;
import com.estimote.sdk.exception.EstimoteServerException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncEngineTest {

    /**
     * The fixture is given a null authenticator, which these tests rely on still reaching the
     * connected state.
     */
    private static BeaconFixture connected(DeviceType type) {
        BeaconFixture beacon = new BeaconFixture(type, null);
        beacon.connect();
        return beacon;
    }

    /**
     * A write of 950 must reach both the device and the cloud record. After the cloud is set to
     * refuse, EVENT_LOG_COUNT still succeeds, but a cloud-mapped setting fails with the network
     * error and leaves the device untouched.
     */
    @Test
    public void writeSettingGoesToCloudThenDevice() {
        BeaconFixture beacon = connected(DeviceType.LOCATION_BEACON);
        BeaconFixture.Answer<Integer> interval = new BeaconFixture.Answer<>();
        beacon.engine.writeSetting(beacon.id, beacon.connection, SettingId.IBEACON_ADVERTISING_INTERVAL, 950, interval);
        idle();
        assertEquals(Collections.singletonList("ok: 950"), interval.answers);
        assertEquals(Integer.valueOf(950), beacon.onDevice(SettingId.IBEACON_ADVERTISING_INTERVAL));
        assertEquals(Integer.valueOf(950), beacon.cloudRecord().settings.advertisers.iBeacon.interval);

        BeaconFixture.Answer<Integer> deviceOnly = new BeaconFixture.Answer<>();
        // From here on, cloud calls for this id fail with code -1, which becomes "Network error"
        // as cloudErrorsAreWrappedByKind checks.
        InternalEstimoteCloud.getInstance().refuse(beacon.id, new EstimoteServerException(-1, null));
        beacon.engine.writeSetting(beacon.id, beacon.connection, SettingId.EVENT_LOG_COUNT, 4, deviceOnly);
        idle();
        assertEquals(Collections.singletonList("ok: 4"), deviceOnly.answers);

        BeaconFixture.Answer<Integer> refused = new BeaconFixture.Answer<>();
        beacon.engine.writeSetting(beacon.id, beacon.connection, SettingId.IBEACON_ADVERTISING_INTERVAL, 100, refused);
        idle();
        assertEquals(Collections.singletonList("DeviceConnectionException: Network error"), refused.answers);
        // The device still holds 950, so the cloud refusal stops the write before it reaches the
        // device.
        assertEquals(Integer.valueOf(950), beacon.onDevice(SettingId.IBEACON_ADVERTISING_INTERVAL));

        BeaconFixture.Answer<Integer> unavailable = new BeaconFixture.Answer<>();
        beacon.engine.writeSetting(beacon.id, beacon.connection, SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, 100, unavailable);
        // Checked without idle: an unsupported setting is rejected synchronously.
        assertTrue(unavailable.failure instanceof UnsupportedSettingException);
    }

    /**
     * The batch must be answered exactly once, with a null map ("ok: null"), and every entry
     * applied; a batch holding only a device-side setting succeeds the same way.
     */
    @Test
    public void writeSettingsAnswersOnceForTheBatch() {
        BeaconFixture beacon = connected(DeviceType.LOCATION_BEACON);
        // LinkedHashMap keeps the entries in insertion order for the batch.
        Map<SettingId, Object> batch = new LinkedHashMap<>();
        batch.put(SettingId.IBEACON_ADVERTISING_INTERVAL, 700);
        batch.put(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, 800);
        batch.put(SettingId.EVENT_LOG_COUNT, 0);
        BeaconFixture.Answer<Map<SettingId, Object>> answer = new BeaconFixture.Answer<>();
        beacon.engine.writeSettings(beacon.connection, batch, answer);
        idle();
        assertEquals(Collections.singletonList("ok: null"), answer.answers);
        assertEquals(Integer.valueOf(700), beacon.onDevice(SettingId.IBEACON_ADVERTISING_INTERVAL));
        assertEquals(Integer.valueOf(800), beacon.cloudRecord().settings.advertisers.eddystoneUid.interval);

        BeaconFixture.Answer<Map<SettingId, Object>> deviceOnly = new BeaconFixture.Answer<>();
        // The (Object) cast makes singletonMap infer Map<SettingId, Object> to match
        // writeSettings.
        beacon.engine.writeSettings(beacon.connection, Collections.singletonMap(SettingId.EVENT_LOG_COUNT, (Object) 3), deviceOnly);
        idle();
        assertEquals(Collections.singletonList("ok: null"), deviceOnly.answers);
    }

    /**
     * Here -1 fails number()'s validation, yet the expected state shows the 1400 entry already on
     * the device. The batch gets one answer, an InvalidSettingValueException.
     */
    @Test
    public void writeSettingsFailsWhenADeviceOnlyWriteFails() {
        BeaconFixture beacon = connected(DeviceType.LOCATION_BEACON);
        Map<SettingId, Object> batch = new LinkedHashMap<>();
        batch.put(SettingId.IBEACON_ADVERTISING_INTERVAL, 1400);
        batch.put(SettingId.EVENT_LOG_COUNT, -1);
        BeaconFixture.Answer<Map<SettingId, Object>> answer = new BeaconFixture.Answer<>();
        beacon.engine.writeSettings(beacon.connection, batch, answer);
        idle();
        assertEquals(1, answer.answers.size());
        assertTrue(answer.failure instanceof InvalidSettingValueException);
        assertEquals(Integer.valueOf(1400), beacon.onDevice(SettingId.IBEACON_ADVERTISING_INTERVAL));
    }

    @Test
    public void statusReportsTheBatteryPercentage() {
        BeaconFixture beacon = connected(DeviceType.LOCATION_BEACON);
        // {0, 0, 0, 64} is the big-endian int 64; the cloud status is expected to hold it as the
        // Float 64.
        beacon.device.properties.put(new PropertyId("BATTERY_PERCENTAGE_VALUE"), new byte[]{0, 0, 0, 64});
        beacon.engine.updateStatus(beacon.connection);
        idle();
        assertEquals(Float.valueOf(64), beacon.cloudRecord().status.batteryPercentage);
    }

    /**
     * Registers without connecting, makes every later cloud call for the id fail with the given
     * code and body, and returns the answer to getDeviceSettings after idling.
     */
    private static BeaconFixture.Answer<Device> settingsWhenCloudAnswers(int code, String body) {
        BeaconFixture beacon = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        beacon.register();
        InternalEstimoteCloud.getInstance().refuse(beacon.id, new EstimoteServerException(code, body));
        BeaconFixture.Answer<Device> answer = new BeaconFixture.Answer<>();
        beacon.engine.getDeviceSettings(beacon.id, answer);
        idle();
        return answer;
    }

    /**
     * Expected mapping: -1 becomes "Network error"; 400 with a JSON errors body becomes
     * DeviceConfigurationException with per-field messages; 400 with a non-JSON body becomes
     * "Server error 400: body"; 401 and 403 get their own exception types; 404 becomes "Device not
     * found"; any other code becomes "Server error code: body".
     */
    @Test
    public void cloudErrorsAreWrappedByKind() {
        assertEquals("Network error", settingsWhenCloudAnswers(-1, null).failure.getMessage());
        DeviceConfigurationException invalid = (DeviceConfigurationException)
                settingsWhenCloudAnswers(400, "{\"errors\":{\"interval\":\"too short\"}}").failure;
        assertEquals("too short", invalid.errors.errors.get("interval"));
        assertEquals("Server error 400: not json", settingsWhenCloudAnswers(400, "not json").failure.getMessage());
        assertTrue(settingsWhenCloudAnswers(401, "").failure instanceof DeviceAuthenticationException);
        assertTrue(settingsWhenCloudAnswers(403, "").failure instanceof NotOwnerException);
        assertEquals("Device not found", settingsWhenCloudAnswers(404, "").failure.getMessage());
        assertEquals("Server error 500: down", settingsWhenCloudAnswers(500, "down").failure.getMessage());
    }

    /**
     * Unlike register, which uses the static CloudSettingsMapping, these writes use each engine's
     * own settingsMap, whose behaviour depends on the device type.
     */
    @Test
    public void proximityBeaconKeepsOnePacketTypeAndOneInterval() {
        BeaconFixture proximity = new BeaconFixture(DeviceType.PROXIMITY_BEACON, null);
        Device.Settings settings = new Device.Settings();
        proximity.engine.settingsMap.get(SettingId.IBEACON_ENABLE).write(settings, true);
        // For a proximity beacon, enabling one packet type disables the others: after the URL
        // write, iBeacon and UID are both off.
        proximity.engine.settingsMap.get(SettingId.EDDYSTONE_URL_ENABLE).write(settings, true);
        assertFalse(settings.advertisers.iBeacon.enabled);
        assertFalse(settings.advertisers.eddystoneUid.enabled);
        assertTrue(settings.advertisers.eddystoneUrl.enabled);
        // Disabling the URL packet does not turn iBeacon back on.
        proximity.engine.settingsMap.get(SettingId.EDDYSTONE_URL_ENABLE).write(settings, false);
        assertFalse(settings.advertisers.iBeacon.enabled);

        // Any interval write sets the same value on all four advertisers, so the proximity beacon
        // keeps one shared interval.
        proximity.engine.settingsMap.get(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL).write(settings, 400);
        assertEquals(Integer.valueOf(400), settings.advertisers.iBeacon.interval);
        assertEquals(Integer.valueOf(400), settings.advertisers.eddystoneUid.interval);
        assertEquals(Integer.valueOf(400), settings.advertisers.eddystoneUrl.interval);
        assertEquals(Integer.valueOf(400), settings.advertisers.eddystoneTelemetry.interval);

        // A location beacon writes only the named advertiser and leaves the others null.
        BeaconFixture location = new BeaconFixture(DeviceType.LOCATION_BEACON, null);
        Device.Settings plain = new Device.Settings();
        location.engine.settingsMap.get(SettingId.IBEACON_ADVERTISING_INTERVAL).write(plain, 400);
        assertNull(plain.advertisers.eddystoneUid);
    }
}
