/*
 * Builds a beacon for the connection tests. It has a BlueRockDevice with one primary GATT service
 * and a property map seeded with byte-encoded values, a matching PropertyDescriptor list, and a
 * DeviceConnectionInternal wired to a CloudSyncEngine and a FirmwareUpdater. Tests call register
 * to put the device's record into the InternalEstimoteCloud singleton, then connect, and read
 * results back through onDevice, cloudRecord and the events list. Queued main-looper work runs
 * only when idle (or a test's idleFor) drains it, so every asynchronous step must be followed by
 * one of them before asserting.
 */
package com.estimote.sdk.connection.internal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.protocols.DeviceAuthenticator;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.scanner.DeviceType;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.exception.EstimoteServerException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * A beacon as the connection layer's caller hands it in: the stand-in device with its properties,
 * the protocol, the property descriptors, and the device's record in the cloud stand-in.
 */
class BeaconFixture {
    /**
     * Both the protocol and the device's single GATT service use this UUID, so service discovery
     * finds it; a test that clears device.services makes discovery fail.
     */
    static final UUID SERVICE = UUID.fromString("d0d0d0d0-ee10-4fc5-b6b5-b5a7a0e1e1e1");
    private static int count;

    /**
     * The static counter is never reset, so fixtures in one run get distinct ids such as beacon-1,
     * beacon-2, and each registers its own record in the shared cloud singleton.
     */
    final DeviceId id = DeviceId.fromString("beacon-" + ++count);
    final ConfigurableDevice configurable;
    final BlueRockDevice device = new BlueRockDevice();
    final Protocol protocol = new Protocol(SERVICE);
    final List<PropertyDescriptor> descriptors = new ArrayList<>();
    final CloudSyncEngine engine;
    final List<String> events = new ArrayList<>();
    final DeviceConnectionInternal connection;

    BeaconFixture(DeviceType type, DeviceAuthenticator authenticator) {
        configurable = new ConfigurableDevice(id, type);
        device.services.add(new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // The second argument is the lowest firmware version the descriptor applies to. The
        // application version is seeded as 4.1.0, which the tests expect to see uploaded as the
        // firmware version.
        property(SettingId.APPLICATION_VERSION, "4.0.0", text(Version::new), new Version("4.1.0"));
        property(SettingId.BOOTLOADER_VERSION, "4.0.0", text(Version::new), new Version("4.0.0"));
        property(SettingId.HARDWARE_VERSION, "4.0.0", text(s -> s), "J1.3");
        property(SettingId.APPLICATION_GIT_COMMIT_HASH, "4.0.0", text(s -> s), "a1b2c3");
        property(SettingId.BOOTLOADER_GIT_COMMIT_HASH, "4.0.0", text(s -> s), "d4e5f6");
        // Four-byte float; only positive voltages pass validation.
        property(SettingId.BATTERY_VOLTAGE_VALUE, "4.0.0", converter(b -> ByteBuffer.wrap(b).getFloat(),
                v -> ByteBuffer.allocate(4).putFloat(v).array(), v -> v > 0), 2.9f);
        property(SettingId.BATTERY_PERCENTAGE_VALUE, "4.0.0", number(), 80);
        // Eight-byte long; the tests expect this 3600 to reappear as the cloud status clockOffset.
        property(SettingId.UPTIME_IN_SECONDS, "4.0.0", converter(b -> ByteBuffer.wrap(b).getLong(),
                v -> ByteBuffer.allocate(8).putLong(v).array(), v -> v >= 0), 3600L);
        // Stored as epoch milliseconds and seeded at the epoch, so a test can tell that connecting
        // set the clock by checking getTime() > 0.
        property(SettingId.UTC_TIME, "4.0.0", converter(b -> new Date(ByteBuffer.wrap(b).getLong()),
                v -> ByteBuffer.allocate(8).putLong(v.getTime()).array(), v -> true), new Date(0));
        property(SettingId.EVENT_LOG_COUNT, "4.0.0", number(), 0);
        // Raw bytes pass through unchanged; the tests expect the uploaded event log to read
        // "0e01".
        property(SettingId.EVENT_LOG, "4.0.0", converter(b -> b, v -> v, v -> true), new byte[]{0x0e, 0x01});
        property(SettingId.IBEACON_ADVERTISING_INTERVAL, "4.0.0", number(), 300);
        property(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, "4.0.0", number(), 300);
        property(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL, "4.0.0", number(), 300);
        // Applies only from 4.2.0, above the seeded application version 4.1.0, so the tests treat
        // this setting as unsupported.
        property(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, "4.2.0", number(), 300);
        // One byte shared by three boolean settings, one bit each. The initial value 1 sets bit 0
        // (iBeacon) and clears bits 1 and 2.
        device.properties.put(new PropertyId("packets"), new byte[]{1});
        packet(SettingId.IBEACON_ENABLE, 0);
        packet(SettingId.EDDYSTONE_UID_ENABLE, 1);
        packet(SettingId.EDDYSTONE_URL_ENABLE, 2);
        // The engine must exist before the connection, which takes it as its last argument.
        engine = new CloudSyncEngine(RuntimeEnvironment.getApplication(), configurable);
        // The updater offers application 4.2.0, newer than the device's 4.1.0, so a firmware check
        // on this fixture reports that an update is needed.
        connection = new DeviceConnectionInternal(RuntimeEnvironment.getApplication(), configurable, device, protocol,
                authenticator, new FirmwareUpdater(new DeviceFirmware("4.2.0", "J1.3", "4.0.0")), descriptors, engine);
        // Each connection event is appended as a string so tests can compare the whole sequence
        // with one assertEquals.
        connection.addDeviceConnectionCallback(new DeviceConnectionCallback() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onConnectionFailed(DeviceConnectionException exception) {
                events.add("failed: " + exception.getMessage());
            }
        });
    }

    /** Registers the beacon with the cloud: iBeacon on at 300 ms, with 500 ms pending. */
    Device register() {
        // Writes go through the static CloudSettingsMapping rather than the engine's own map. The
        // record has iBeacon enabled at 300 with 500 pending, and connecting is expected to apply
        // the 500 and clear the pending settings.
        Device record = new Device();
        record.identifier = id;
        record.settings = new Device.Settings();
        CloudSettingsMapping.settingsMap.get(SettingId.IBEACON_ENABLE).write(record.settings, true);
        CloudSettingsMapping.settingsMap.get(SettingId.IBEACON_ADVERTISING_INTERVAL).write(record.settings, 300);
        record.pendingSettings = new Device.Settings();
        CloudSettingsMapping.settingsMap.get(SettingId.IBEACON_ADVERTISING_INTERVAL).write(record.pendingSettings, 500);
        InternalEstimoteCloud.getInstance().register(record);
        return record;
    }

    /**
     * Registration must come first; connecting an unregistered id fails with "Device not found".
     */
    void connect() {
        register();
        connection.connect();
        idle();
    }

    static void idle() {
        // Runs only tasks already due on the main looper; delayed tasks such as operation timeouts
        // need the clock advanced with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's current value of the setting, as its descriptor reads it. */
    @SuppressWarnings("unchecked")
    <T> T onDevice(SettingId<T> setting) {
        // Linear scan with == on the SettingId constants. Packet settings all point at the shared
        // "packets" property, and their converter picks out the setting's bit.
        for (PropertyDescriptor descriptor : descriptors) {
            if (descriptor.id == setting) {
                return (T) descriptor.converter.fromBytes(device.properties.get(descriptor.propertyId));
            }
        }
        // Only settings added through property or packet have a descriptor; any other throws.
        throw new IllegalArgumentException(String.valueOf(setting));
    }

    Device cloudRecord() {
        // A one-element array lets the anonymous callback store its result from inside the inner
        // class.
        final Device[] record = {null};
        InternalEstimoteCloud.getInstance().getDeviceSettings(id, new CloudCallback<Device>() {
            @Override
            public void success(Device result) {
                record[0] = result;
            }

            @Override
            public void failure(EstimoteServerException e) {
            }
        });
        // The callback only runs when the looper is idled. If the cloud answers with failure, or
        // never answers, the method returns null.
        idle();
        return record[0];
    }

    /** A callback that keeps what it was answered, as "ok: value" or the failure's class and message. */
    static class Answer<T> implements SettingCallback<T> {
        /**
         * Every answer is appended, so tests can check a callback fired exactly once; value and
         * failure hold only the latest answer.
         */
        final List<String> answers = new ArrayList<>();
        T value;
        DeviceConnectionException failure;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            answers.add("ok: " + value);
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
            failure = exception;
            answers.add(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * The property is named after setting.toString(), which tests rely on when they build ids such
     * as new PropertyId("BATTERY_PERCENTAGE_VALUE"). Seeding passes null as the previous bytes,
     * which only works because converters built by converter() ignore that argument.
     */
    private <T> void property(SettingId<T> setting, String from, PropertyDescriptor.Converter<T> converter, T value) {
        PropertyId propertyId = new PropertyId(setting.toString());
        descriptors.add(new PropertyDescriptor<>(setting, propertyId, new Version(from), converter, false, null, null));
        device.properties.put(propertyId, converter.toBytes(null, value));
    }

    /** One bit of the packed "packets" property: a write keeps the other bits, so it needs the previous value. */
    private void packet(SettingId<Boolean> setting, final int bit) {
        // All three packet settings share the "packets" PropertyId, so their descriptors are told
        // apart only by SettingId and bit.
        descriptors.add(new PropertyDescriptor<>(setting, new PropertyId("packets"), new Version("4.0.0"),
                new PropertyDescriptor.Converter<Boolean>() {
                    @Override
                    public Boolean fromBytes(byte[] data) {
                        // Shift binds tighter than &, so this is (data[0] >> bit) & 1. For
                        // example, data[0] = 3 and bit = 1 give 1, which is true.
                        return (data[0] >> bit & 1) == 1;
                    }

                    @Override
                    public byte[] toBytes(byte[] previous, Boolean value) {
                        // Changes only this bit of the previous byte. Setting bit 1 in 1 gives 1 |
                        // 2 = 3; clearing bit 0 in 3 gives 3 & ~1 = 2. A null previous value would
                        // throw here.
                        return new byte[]{(byte) (value ? previous[0] | 1 << bit : previous[0] & ~(1 << bit))};
                    }

                    @Override
                    public boolean isValid(Boolean value) {
                        // Null is the only rejected value.
                        return value != null;
                    }
                }, true, null, null));
    }

    /**
     * Four-byte big-endian int, so {0, 0, 3, 0xe8} reads as 1000. Negative values fail validation,
     * which the tests expect to surface as InvalidSettingValueException.
     */
    private static PropertyDescriptor.Converter<Integer> number() {
        return converter(b -> ByteBuffer.wrap(b).getInt(), v -> ByteBuffer.allocate(4).putInt(v).array(), v -> v >= 0);
    }

    /**
     * Values are encoded by their toString form in UTF-8, and every value passes validation.
     */
    private static <T> PropertyDescriptor.Converter<T> text(Function<String, T> parse) {
        return converter(b -> parse.apply(new String(b, StandardCharsets.UTF_8)),
                v -> v.toString().getBytes(StandardCharsets.UTF_8), v -> true);
    }

    /**
     * Adapts three lambdas to a Converter. The previous bytes passed to toBytes are ignored, so
     * these suit only properties that a write fully replaces.
     */
    private static <T> PropertyDescriptor.Converter<T> converter(final Function<byte[], T> from,
                                                                 final Function<T, byte[]> to, final Predicate<T> valid) {
        return new PropertyDescriptor.Converter<T>() {
            @Override
            public T fromBytes(byte[] data) {
                return from.apply(data);
            }

            @Override
            public byte[] toBytes(byte[] previous, T value) {
                return to.apply(value);
            }

            @Override
            public boolean isValid(T value) {
                return valid.test(value);
            }
        };
    }
}
