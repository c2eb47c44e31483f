package com.estimote.sdk.connection.internal;

import static com.estimote.sdk.connection.internal.BeaconFixture.idle;

import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.connection.scanner.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connection layer's short example under Robolectric (left out of the test run):
 * mvn -q test -Dtest=ConnectionExample. It connects to a stand-in beacon whose cloud record holds a
 * pending setting, writes and reads back one setting, and prints what the cloud stand-in then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionExample {

    @Test
    public void run() {
        // A proximity beacon, so the write below goes through the one-packet-type mapping.
        BeaconFixture beacon = new BeaconFixture(DeviceType.PROXIMITY_BEACON, null);
        // The record is printed before connecting, while 500 is still pending for the iBeacon
        // interval.
        System.out.println("Cloud before: " + InternalEstimoteCloud.createCommonGsonAdapter().toJson(beacon.register()));
        // This calls connection.connect() rather than the fixture's connect(), because register()
        // has already run and would run again.
        beacon.connection.connect();
        idle();
        System.out.println("Connection: " + beacon.events + ", connected " + beacon.connection.isConnected());
        System.out.println("iBeacon interval on the device: " + beacon.onDevice(SettingId.IBEACON_ADVERTISING_INTERVAL));

        BeaconFixture.Answer<Boolean> write = new BeaconFixture.Answer<>();
        beacon.engine.writeSetting(beacon.id, beacon.connection, SettingId.EDDYSTONE_UID_ENABLE, true, write);
        idle();
        BeaconFixture.Answer<Boolean> read = new BeaconFixture.Answer<>();
        beacon.connection.readSetting(SettingId.EDDYSTONE_UID_ENABLE, read);
        idle();
        System.out.println("Write EDDYSTONE_UID_ENABLE true: " + write.answers + ", read back: " + read.answers);
        System.out.println("Cloud after: " + InternalEstimoteCloud.createCommonGsonAdapter().toJson(beacon.cloudRecord()));
        beacon.connection.close();
        // Idling lets the close finish before the test ends.
        idle();
    }
}
