/*
 * Keeps one Bluetooth LE connection to a configurable device and runs every setting read, write
 * and RSSI read over it. connect() fetches the device's settings from the cloud, opens a GATT link
 * through BlueRock and checks its services. It then authenticates if an authenticator is given,
 * reads the application version to narrow the supported settings, and pushes the cloud settings to
 * the device before telling callbacks it is connected. Property operations go through a FIFO queue
 * in which only the head runs. Each run is posted to a main-looper handler with a timeout and
 * retry policy, and the next starts only when the head reports done. The state field gates all of
 * this, a disconnect fails everything still queued, and a reference counter closes the link when
 * the last user goes.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.InvalidSettingValueException;
import com.estimote.sdk.connection.exceptions.NotConnectedException;
import com.estimote.sdk.connection.exceptions.TimeoutOperationException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.CustomWriteHandler;
import com.estimote.sdk.connection.internal.protocols.DefaultRetryPolicy;
import com.estimote.sdk.connection.internal.protocols.DeviceAuthenticator;
import com.estimote.sdk.connection.internal.protocols.DfuRetryPolicy;
import com.estimote.sdk.connection.internal.protocols.Operation;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.internal.protocols.RetryPolicy;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceConnectionInternal {

    /**
     * Posted with the retry policy's timeout before an operation starts. If it fires first, it
     * fails the operation through the same notification that real failures use, so a timeout goes
     * through the retry policy like any other failure. The notification is filled in by execute
     * right after construction.
     */
    private static class TimeoutRunnable implements Runnable {
        Operation.Notification notification;

        @Override
        public void run() {
            notification.failed(new TimeoutOperationException());
        }
    }

    /**
     * Strong references to all registered device connection callbacks.
     */
    @NonNull
    private Set<DeviceConnectionCallback> deviceConnectionCallbacks;

    /**
     * Lookup used by readSetting, writeSetting, isSettingAvailable and the notification methods.
     * It starts with every descriptor from the constructor list. Once the application version is
     * read, it is replaced by a map holding only the descriptors that version and the protocol
     * support.
     */
    @NonNull
    private Map<SettingId, PropertyDescriptor> propertyDescriptors;

    /**
     * Unfiltered descriptors, kept so the filter always starts again from the full set rather than
     * from an already narrowed map.
     */
    @NonNull
    private List<PropertyDescriptor> propertyDescriptorsList;

    /**
     * One aggregate per setting: all callbacks registered for a setting share it, and one device
     * listener feeds it.
     */
    @NonNull
    private final Map<SettingId, AggregatedSettingCallback> notifyCallbacks;

    @NonNull
    private final CloudSyncEngine cloudSynchEngine;

    /**
     * When null, updateDevice and checkForFirmwareUpdate report "Update not supported" instead of
     * contacting an updater.
     */
    @Nullable
    private final FirmwareUpdater firmwareUpdater;

    @NonNull
    private final ConfigurableDevice device;

    @NonNull
    private final Context context;

    @NonNull
    private final Protocol protocol;

    @NonNull
    private final BlueRockDevice blueRockDevice;

    /**
     * When null, the authentication step of connecting is skipped and the version check follows
     * service discovery directly.
     */
    @Nullable
    private final DeviceAuthenticator authenticator;

    /**
     * Bound to the main looper whatever thread builds this object. Connection steps, operation
     * runs, timeouts, retries, queue advancement and close are all posted here, so they run one
     * after another on the main thread.
     */
    @NonNull
    private final Handler handler;

    /**
     * The head is the operation in progress. It stays in the queue until it finishes, which is why
     * enqueue can treat a size of one as "nothing is running".
     */
    @NonNull
    private final Queue<Operation> operationQueue = new ConcurrentLinkedQueue<>();

    /**
     * Number of current users of this connection, changed by linkAdded and linkRemoved; the link
     * is closed when it drops to zero.
     */
    private int referenceCounter;

    /**
     * Set once a service refresh has been tried. A later failure to get usable services then fails
     * the connection attempt instead of refreshing again.
     */
    private boolean didRefresh;

    /**
     * BlueRock might be null when we don't have an active connection.
     */
    @Nullable
    private BlueRock blueRock;

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        UPDATING_FIRMWARE,
    }

    /**
     * Builds the id-to-descriptor lookup from the list. If two descriptors share an id, the later
     * one in the list wins, because HashMap.put replaces. Every instance starts DISCONNECTED, so
     * connect() is the only way forward.
     */
    public DeviceConnectionInternal(@NonNull Context context,
                                    @NonNull ConfigurableDevice device,
                                    @NonNull BlueRockDevice blueRockDevice,
                                    @NonNull Protocol protocol,
                                    @Nullable DeviceAuthenticator authenticator,
                                    @Nullable FirmwareUpdater firmwareUpdater,
                                    @NonNull List<PropertyDescriptor> propertyDescriptorsList,
                                    @NonNull CloudSyncEngine cloudSynchEngine) {
        this.context = context;
        this.device = device;
        this.protocol = protocol;
        this.blueRockDevice = blueRockDevice;
        this.authenticator = authenticator;
        this.firmwareUpdater = firmwareUpdater;
        this.cloudSynchEngine = cloudSynchEngine;

        this.propertyDescriptors = new HashMap<>();
        this.deviceConnectionCallbacks = new LinkedHashSet<>();
        this.propertyDescriptorsList = propertyDescriptorsList;
        for (PropertyDescriptor d : propertyDescriptorsList) {
            this.propertyDescriptors.put(d.id, d);
        }

        this.notifyCallbacks = new HashMap<>();
        this.handler = new Handler(Looper.getMainLooper());

        // Assigned directly here because changeState compares against the old value, and the field
        // holds null until this line runs.
        state = State.DISCONNECTED;
    }

    @NonNull
    public CloudSyncEngine getCloudSynchEngine() {
        return cloudSynchEngine;
    }

    /**
     * After construction it is only changed through changeState. The four is* methods below each
     * compare it with one value; CONNECTING and UPDATING_FIRMWARE count as neither connected nor
     * disconnected.
     */
    private State state;

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    public boolean isUpdatingFirmware() {
        return state == State.UPDATING_FIRMWARE;
    }

    /**
     * Assigns and logs only real transitions, so repeated calls with the current state are silent.
     */
    private void changeState(State target) {
        if (state != target) {
            L.d("Changing internal connection state from " + state + " to " + target);
            state = target;
        }
    }

    // SUBSCRIPTION

    public void addDeviceConnectionCallback(@NonNull DeviceConnectionCallback callback) {
        // The LinkedHashSet keeps registration order for notification. Registering the same
        // callback object twice has no extra effect, and callbacks are held strongly until
        // removed.
        deviceConnectionCallbacks.add(callback);
    }

    public void removeDeviceConnectionCallback(@NonNull DeviceConnectionCallback callback) {
        deviceConnectionCallbacks.remove(callback);
    }

    // PROPERTY DESCRIPTORS

    @NonNull
    public Map<SettingId, PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors;
    }

    @NonNull
    public ConfigurableDevice getDevice() {
        return device;
    }

    // CONNECTION

    /**
     * Calling this method results in following:
     * <ul>
     * <li>fetching device settings from the cloud
     * <li>connecting to the device
     * <li>authenticating if an authenticator is provided
     * <li>checking device version
     * </ul>
     * If any of the steps fail, {@link DeviceConnectionCallback#onConnectionFailed(DeviceConnectionException)}
     * is called.
     */
    public void connect() {
        // Only a DISCONNECTED connection starts a new attempt; calls while CONNECTING, CONNECTED
        // or UPDATING_FIRMWARE do nothing.
        if (!isDisconnected()) {
            L.v("Already connecting");
            return;
        }
        // Switched before posting, so a second connect() made before the posted work runs already
        // sees CONNECTING and returns.
        changeState(State.CONNECTING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The cloud fetch comes first. The Device it returns shadows the device field
                // inside this callback, and it is what connectInternal and, later, the settings
                // push receive.
                cloudSynchEngine.getDeviceSettings(device.deviceId, new SettingCallback<Device>() {
                    @Override
                    public void onSuccess(final Device device) {
                        // Reposted so that connectInternal and BlueRock's creation happen on the
                        // handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectInternal(device);
                            }
                        });
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        // Going back to DISCONNECTED lets connect() be called again after a cloud
                        // failure. No GATT link exists yet, so there is nothing to close.
                        changeState(State.DISCONNECTED);
                        for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
                            callback.onConnectionFailed(exception);
                        }
                    }
                });
            }
        });
    }

    /**
     * A new BlueRock is created for each attempt and replaces any earlier reference in the field.
     * The callbacks below drive the rest of the connection sequence.
     */
    private void connectInternal(final Device device) {
        blueRock = new BlueRock(context, blueRockDevice, new BlueRock.ConnectionCallback() {
            @Override
            public void onConnected(final List<BluetoothGattService> services) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // CONNECTED is set as soon as the GATT link is up, before service checks,
                        // authentication and the version read, because readSetting and the
                        // operation queue run only in that state. Users are told about the
                        // connection later, from checkDeviceVersion.
                        changeState(State.CONNECTED);
                        onDeviceConnected(services, device);
                    }
                });
            }

            @Override
            public void onConnectionError(GattError error, String message) {
                // Errors are ignored once the connection is already DISCONNECTED, so repeated
                // reports fail the callbacks only once. They are also ignored while a firmware
                // update has the device.
                if (isDisconnected() || isUpdatingFirmware()) {
                    return;
                }
                L.e(message);
                changeState(State.DISCONNECTED);

                callOnConnectionFailed(new DeviceConnectionException(message));
            }

            @Override
            public void onDisconnected() {
                if (isDisconnected() || isUpdatingFirmware()) {
                    return;
                }
                changeState(State.DISCONNECTED);
                // The protocol is told first, then each callback is notified inside its own
                // try/catch so one failing listener does not stop the rest. Finally, pending
                // operations are failed.
                protocol.onDisconnected(blueRock);
                for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
                    try {
                        callback.onDisconnected();
                    } catch (Exception ex) {
                        L.e("Connection callback throw an error on disconnect", ex);
                    }
                }
                clearQueue();
            }
        });

        // The attempt is given 40 seconds before BlueRock gives up; the value must be set before
        // connect() below.
        blueRock.setConnectionTimeoutSec(40);
        blueRock.connect();
    }

    /**
     * Every queued operation, including the running head, gets onFailure with
     * NotConnectedException. removeCallbacksAndMessages(null) then drops everything posted to this
     * handler: pending executions, timeouts, retry delays and queue advancement.
     */
    private synchronized void clearQueue() {
        for (Operation operation : operationQueue) {
            operation.onFailure(new NotConnectedException(device));
        }
        operationQueue.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each callback runs in its own try/catch, so an exception thrown by one listener is logged
     * and the others are still told.
     */
    private void callOnConnectionFailed(@NonNull DeviceConnectionException exception) {
        for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            try {
                callback.onConnectionFailed(exception);
            } catch (Exception ex) {
                L.e("Connection callback throw an error on connection error", ex);
            }
        }
    }

    /**
     * Runs on the handler once the link is up. It either refreshes once, fails the attempt, or
     * moves on to authentication and then the version check.
     */
    private void onDeviceConnected(List<BluetoothGattService> services, final Device device) {
        // do not continue if there were no services
        if (services.isEmpty() || !protocol.processServices(blueRock, services)) {
            // The first time, services are refreshed instead of failing; the state stays CONNECTED
            // meanwhile. The second time the connection is failed and BlueRock is closed directly.
            if (!didRefresh) {
                L.i("Refreshing BLE services");
                didRefresh = true;
                blueRock.refresh();
            } else {
                changeState(State.DISCONNECTED);
                callOnConnectionFailed(
                        new DeviceConnectionException("Unable to discover required GATT services"));
                blueRock.close();
                L.e("Unable to process BLE GATT services");
                return;
            }
        } else if (authenticator != null) {
            // The authenticator receives this connection object; the version check starts only
            // after it reports success. On failure, the error is wrapped as
            // DeviceAuthenticationException and the link is closed.
            authenticator.authenticate(this, new DeviceAuthenticator.AuthCallback() {
                @Override
                public void onSuccess() {
                    checkDeviceVersion(device);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    changeState(State.DISCONNECTED);
                    callOnConnectionFailed(new DeviceAuthenticationException(exception));
                    close();
                }
            });
        } else {
            checkDeviceVersion(device);
        }
    }

    /**
     * Reads APPLICATION_VERSION through the normal readSetting path. This works because the state
     * is already CONNECTED and propertyDescriptors still holds the full list, so the setting is
     * found if the constructor list contains it.
     */
    private void checkDeviceVersion(final Device device) {
        readSetting(SettingId.APPLICATION_VERSION, new SettingCallback<Version>() {
            @Override
            public void onSuccess(Version result) {
                // From here on, settings the firmware or protocol lacks become unsupported. For
                // example, a device on 4.1.0 keeps a descriptor available from 4.0.0 but loses one
                // available from 4.2.0.
                propertyDescriptors = filterDescriptors(result, propertyDescriptorsList);
                // The cloud settings are written to the device over this same connection. Only
                // after that succeeds are users told onConnected, and the cloud status is updated
                // before them.
                cloudSynchEngine.saveSettingsToDevice(DeviceConnectionInternal.this, device, new SettingCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        changeState(State.CONNECTED);
                        cloudSynchEngine.updateStatus(DeviceConnectionInternal.this);
                        for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
                            try {
                                callback.onConnected();
                            } catch (Exception ex) {
                                L.e("Connection callback throw an error on connected", ex);
                            }
                        }
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        changeState(State.DISCONNECTED);

                        callOnConnectionFailed(exception);
                        close();
                    }
                });

            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                changeState(State.DISCONNECTED);

                callOnConnectionFailed(exception);
                close();
            }
        });
    }

    @NonNull
    private Map<SettingId, PropertyDescriptor> filterDescriptors(Version result, List<PropertyDescriptor> propertyDescriptorsList) {
        Map<SettingId, PropertyDescriptor> map = new HashMap<>();
        for (PropertyDescriptor d : propertyDescriptorsList) {
            if (result.compareTo(d.availableFrom) >= 0 && protocol.isAvailable(d.propertyId)) {
                map.put(d.id, d);
            }
        }
        return map;
    }

    /**
     * Reads the given settings one after another through the queue. Failed reads are logged and
     * left out, not fatal, so the result map holds only the settings that were read. An id listed
     * twice is read twice, and its later value overwrites the earlier one.
     */
    public void readSettings(Collection<SettingId> settingIds, final SettingCallback<Map<SettingId, Object>> callback) {
        if (!isConnected()) {
            callback.onFailure(new NotConnectedException(device));
            return;
        }
        // Copied into a LinkedList so that polling consumes the copy and the caller's collection
        // is left as it was.
        final Queue<SettingId> queue = new LinkedList<>(settingIds);
        readSettingFromQueue(queue, new HashMap<SettingId, Object>(), callback);
    }

    /**
     * Each step polls one id and continues from that read's callback. For example, with ids A, B,
     * C where B is not available, A is read, B is skipped, C is read, and the callback gets {A,
     * C}. Losing the connection midway ends the loop with onSuccess and whatever values were
     * already collected.
     */
    private void readSettingFromQueue(@NonNull final Queue<SettingId> queue, @NonNull final Map<SettingId, Object> values, @NonNull final SettingCallback<Map<SettingId, Object>> callback) {
        if (!isConnected()) {
            callback.onSuccess(values);
            return;
        }
        if (queue.isEmpty()) {
            callback.onSuccess(values);
            return;
        }
        final SettingId settingId = queue.poll();
        if (!isSettingAvailable(settingId)) {
            L.d("Setting " + settingId + " is not available on this device.");
            // Unavailable ids are skipped by a direct recursive call, without touching the device
            // or the queue.
            readSettingFromQueue(queue, values, callback);
            return;
        }
        readSetting(settingId, new SettingCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                values.put(settingId, result);
                readSettingFromQueue(queue, values, callback);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                L.e("Unable to read setting: " + settingId, exception);
                readSettingFromQueue(queue, values, callback);
            }
        });
    }

    /**
     * Synchronized together with processNextOperation and onOperationFinished so queue changes and
     * the start decision don't interleave. A new operation starts at once only when it is the sole
     * entry and the link is CONNECTED. Otherwise it waits for the head to finish, or for a
     * disconnect to clear the queue.
     */
    private synchronized void enqueue(Operation operation) {
        Preconditions.checkNotNull(operation, "Operation cannot be null");

        operationQueue.add(operation);
        if (operationQueue.size() == 1 && isConnected()) {
            // only run the head
            processNextOperation();
        }
    }

    /**
     * Peeks without removing, so the head keeps its place while it runs. The run itself is posted
     * to the handler, with the head's own retry policy.
     */
    private synchronized void processNextOperation() {
        if (!operationQueue.isEmpty() && isConnected()) {
            if (!isUpdatingFirmware()) {
                final Operation operation = operationQueue.peek();
                Preconditions.checkNotNull(operation, "Non-empty queue cannot return null.");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        execute(operation, operation.getRetryPolicy());
                    }
                });
            } else {
                L.d("processNextOperation() -> Stopping queue for DFU ");
            }
        }
    }

    /**
     * Removes the head that just finished and starts the next one, so operations run strictly one
     * at a time in enqueue order.
     */
    private synchronized void onOperationFinished() {
        operationQueue.poll();

        processNextOperation();
    }

    /**
     * Runs one attempt of an operation and returns at once if the link is no longer CONNECTED. The
     * notification handed to the operation either ends the attempt (done) or sends the failure
     * through the retry policy (failed); the timeout runnable uses the same failed path.
     */
    private void execute(final Operation operation, final RetryPolicy retryPolicy) {
        if (!isConnected()) {
            return;
        }
        final TimeoutRunnable timeoutHandler = new TimeoutRunnable();

        timeoutHandler.notification = new Operation.Notification() {
            @Override
            public void done() {
                // The timeout is cancelled first so it cannot fire after success. Advancing the
                // queue is posted so that it runs after the current callback returns.
                handler.removeCallbacks(timeoutHandler);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOperationFinished();
                    }
                });
            }

            @Override
            public void failed(final DeviceConnectionException exception) {
                // A retry happens only while still connected and when the policy allows it. The
                // old timeout is removed and the same operation runs again after the policy's
                // delay, with a new timeout. The same policy instance is passed along, so
                // shouldTryAgain sees each failure of this operation.
                if (retryPolicy.shouldTryAgain(exception) && isConnected()) {
                    L.w("Operation failed with " + exception.getClass().getSimpleName() + ": " + exception.getMessage() + " Retrying.");
                    handler.removeCallbacks(timeoutHandler);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isConnected()) {
                                execute(operation, retryPolicy);
                            } else {
                                operation.onFailure(exception);
                            }
                        }
                    }, retryPolicy.getDelayMs());
                } else {
                    // No retry: the operation's owner gets the error, and done() then removes the
                    // head so the queue moves on.
                    operation.onFailure(exception);
                    done();
                }
            }
        };
        // The timeout is posted before the operation starts, so even an operation that completes
        // synchronously finds a timeout to remove.
        handler.postDelayed(timeoutHandler, retryPolicy.getTimeoutMs());
        operation.execute(protocol, timeoutHandler.notification);
    }

    // READ/WRITE

    public void readProperty(@NonNull final PropertyId property, @NonNull final Protocol.ReadCallback callback) {
        // Wraps a raw property read as a queued operation; the caller's callback hears of failures
        // only after retries are used up.
        enqueue(new Operation() {
            @Override
            public void onFailure(DeviceConnectionException e) {
                callback.onFailure(e);
            }

            @Override
            public void execute(Protocol protocol, final Notification notification) {
                // Checked again at run time because the link may have dropped between enqueue and
                // execution.
                if (blueRock == null || !isConnected()) {
                    callback.onFailure(new NotConnectedException(device));
                    return;
                }

                protocol.readProperty(blueRock, property, new Protocol.ReadCallback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // done() is called before the caller's callback, so the queue advances
                        // even if that callback throws.
                        notification.done();
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        notification.failed(exception);
                    }
                });
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                // Each operation gets its own DefaultRetryPolicy instance.
                return new DefaultRetryPolicy();
            }
        });
    }

    /**
     * The same queued pattern as readProperty, for writing raw bytes to a property; the byte array
     * is held until the operation runs.
     */
    public void writeProperty(@NonNull final PropertyId property, @NonNull final byte[] data, @NonNull final Protocol.WriteCallback callback) {
        enqueue(new Operation() {
            @Override
            public void onFailure(DeviceConnectionException e) {
                callback.onFailure(e);
            }

            @Override
            public void execute(Protocol protocol, final Notification notification) {
                if (blueRock == null || !isConnected()) {
                    callback.onFailure(new NotConnectedException(device));
                    return;
                }

                protocol.writeProperty(blueRock, property, data, new Protocol.WriteCallback() {
                    @Override
                    public void onSuccess() {
                        notification.done();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        notification.failed(exception);
                    }
                });
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                return new DefaultRetryPolicy();
            }
        });
    }

    // NOTIFICATIONS

    /**
     * Registers a callback for change notifications of the given setting. All callbacks of one setting share a
     * single property listener.
     */
    public <T> void registerSettingNotification(@NonNull final SettingId settingId, SettingCallback<T> callback) {
        // The first registration for a setting creates its aggregate and installs a single device
        // listener. Later registrations only add the callback to the existing aggregate.
        AggregatedSettingCallback<T> aggregate = notifyCallbacks.get(settingId);
        if (aggregate == null) {
            aggregate = new AggregatedSettingCallback<>();
            notifyCallbacks.put(settingId, aggregate);

            final PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
            if (descriptor == null) {
                callback.onFailure(new UnsupportedSettingException(settingId));
                return;
            }

            // The listener gets the aggregate wrapped by wrapCallback, so incoming bytes are
            // converted once and the typed value reaches every registered callback.
            protocol.setPropertyListener(blueRock, descriptor.propertyId, wrapCallback(descriptor, aggregate));
        }
        aggregate.registerCallback(callback);
    }

    /**
     * Removes one callback for a setting; an unknown setting or callback leaves nothing to do.
     */
    public <T> void unregisterSettingNotification(@NonNull final SettingId settingId, SettingCallback<T> callback) {
        AggregatedSettingCallback<T> aggregate = notifyCallbacks.get(settingId);
        if (aggregate != null) {
            aggregate.unregisterCallback(callback);
            // The device listener is removed only when the last callback for the setting is
            // unregistered. The empty aggregate goes too, so a later registration listens again.
            if (aggregate.isEmpty()) {
                notifyCallbacks.remove(settingId);

                final PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
                if (descriptor == null) {
                    callback.onFailure(new UnsupportedSettingException(settingId));
                    return;
                }

                protocol.removePropertyListener(blueRock, descriptor.propertyId);
            }
        }
    }

    /**
     * Turns a raw-bytes callback into a typed one using the descriptor's converter. Any exception
     * from fromBytes or from the typed onSuccess is caught and reported as a
     * DeviceConnectionException failure instead of reaching the protocol layer.
     */
    private <T> Protocol.ReadCallback wrapCallback(final PropertyDescriptor<T> descriptor, final SettingCallback<T> callback) {
        return new Protocol.ReadCallback() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    T result = descriptor.converter.fromBytes(data);
                    callback.onSuccess(result);
                } catch (Exception ex) {
                    callback.onFailure(new DeviceConnectionException(ex));
                }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        };
    }

    // SETTINGS

    public <T> void readSetting(final SettingId settingId, final SettingCallback<T> callback) {
        // While CONNECTING or UPDATING_FIRMWARE the call returns without calling the callback at
        // all. Only DISCONNECTED gets a NotConnectedException.
        if (state == State.UPDATING_FIRMWARE || state == State.CONNECTING) {
            return;
        }
        if (state != State.CONNECTED) {
            callback.onFailure(new NotConnectedException(device));
            return;
        }

        // A null descriptor covers ids that were never listed and ids dropped by the version
        // filter.
        PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
        if (descriptor == null) {
            callback.onFailure(new UnsupportedSettingException(settingId));
            return;
        }

        // A custom read handler takes over the whole read and receives this connection. Otherwise,
        // one queued property read is converted through wrapCallback.
        if (descriptor.customReadHandler != null) {
            descriptor.customReadHandler.read(this, descriptor, callback);
        } else {
            readProperty(descriptor.propertyId, wrapCallback(descriptor, callback));
        }
    }

    /**
     * Unlike readSetting, any state other than CONNECTED fails at once with NotConnectedException,
     * including CONNECTING and UPDATING_FIRMWARE.
     */
    public <T> void writeSetting(final SettingId settingId, final T value, final SettingCallback<T> callback) {
        if (state != State.CONNECTED) {
            callback.onFailure(new NotConnectedException(device));
            return;
        }

        PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
        if (descriptor == null) {
            callback.onFailure(new UnsupportedSettingException(settingId));
            return;
        }

        if (descriptor.customWriteHandler != null) {
            // The custom handler receives this connection and the value. On success, the caller
            // gets back the value it asked to write.
            descriptor.customWriteHandler.write(this, descriptor, value, new CustomWriteHandler.CustomWriteHandlerCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(value);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } else {
            checkIfSettingWriteNeedsPreviousValue(descriptor, value, callback);
        }
    }

    /**
     * Descriptors that need the current bytes are read first, and the result is passed to the
     * converter. The read and the write are two separate queued operations, so other queued
     * operations may run between them.
     */
    private <T> void checkIfSettingWriteNeedsPreviousValue(final PropertyDescriptor<T> descriptor, final T value, final SettingCallback<T> callback) {
        if (descriptor.requiresPreviousValue) {
            readProperty(descriptor.propertyId, new Protocol.ReadCallback() {
                @Override
                public void onSuccess(byte[] data) {
                    writeSettingInternal(descriptor, data, value, callback);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } else {
            writeSettingInternal(descriptor, null, value, callback);
        }
    }

    /**
     * Checks run in this order: the property id must be non-null (a precondition), the converter
     * must accept the value, and the converter must produce non-null bytes. Any exception thrown
     * inside the try, including from toBytes or from enqueuing the write, is reported as a
     * DeviceConnectionException.
     */
    private <T> void writeSettingInternal(final PropertyDescriptor<T> descriptor, final byte[] prevValue, final T value, final SettingCallback<T> callback) {
        Preconditions.checkNotNull(descriptor.propertyId, "Property ID cannot be null for setting " + descriptor.id);
        if (!descriptor.converter.isValid(value)) {
            callback.onFailure(new InvalidSettingValueException(descriptor.id, value));
            return;
        }

        try {
            final byte[] bytes = descriptor.converter.toBytes(prevValue, value);
            if (bytes == null) {
                callback.onFailure(new DeviceConnectionException(
                        "Converter returned null for setting " + descriptor.id));
                return;
            }
            writeProperty(descriptor.propertyId, bytes, new Protocol.WriteCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(value);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } catch (Exception e) {
            callback.onFailure(new DeviceConnectionException(
                    "Converter exception for setting " + descriptor.id + ": " + prevValue + ",  " + value, e));
        }
    }

    /**
     * Before the version check this reflects the full constructor list; afterwards, only the
     * filtered descriptors.
     */
    public <T> boolean isSettingAvailable(final SettingId<T> settingId) {
        return propertyDescriptors.containsKey(settingId);
    }

    // FIRMWARE

    public void updateDevice(final DeviceConnection.FirmwareUpdateCallback callback) {
        // First reads the firmware-related settings, then hands them to the updater. Without a
        // connection it fails at once.
        if (isConnected()) {
            readFirmwareSettings(new ReadFirmwareCallback() {
                @Override
                public void onSuccess(DeviceFirmware firmware) {
                    startFirmwareUpdater(firmware, callback);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } else {
            callback.onFailure(
                    new DeviceConnectionException("There is no connection to device established."));
        }
    }

    private void startFirmwareUpdater(final DeviceFirmware currentBeaconFirmware, final DeviceConnection.FirmwareUpdateCallback callback) {
        if (firmwareUpdater != null) {
            // Enqueued so any pending operations finish first. Once it runs, the state becomes
            // UPDATING_FIRMWARE and done() is called straight away, which removes it from the
            // queue. From then on, no further operation starts, because the queue only runs while
            // CONNECTED. The updater's success or failure both leave the connection DISCONNECTED.
            enqueue(new Operation() {
                @Override
                public void execute(Protocol protocol, final Notification notification) {
                    changeState(State.UPDATING_FIRMWARE);
                    notification.done();
                    firmwareUpdater.updateFirmware(device, currentBeaconFirmware, new DeviceConnection.FirmwareUpdateCallback() {
                        @Override
                        public void onSuccess() {
                            changeState(State.DISCONNECTED);
                            callback.onSuccess();
                        }

                        @Override
                        public void onProgress(float progress, String status) {
                            callback.onProgress(progress, status);
                        }

                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            changeState(State.DISCONNECTED);
                            callback.onFailure(exception);
                        }
                    });
                }

                @Override
                public void onFailure(DeviceConnectionException e) {
                    callback.onFailure(e);
                }

                @Override
                public RetryPolicy getRetryPolicy() {
                    return new DfuRetryPolicy();
                }
            });
        } else {
            callback.onFailure(new DeviceConnectionException("Update not supported"));
        }
    }

    public void checkForFirmwareUpdate(final DeviceConnection.CheckFirmwareCallback callback) {
        // Reads the firmware settings, then asks the updater to check them against the device id.
        // Errors go to onError, including a missing updater or no connection.
        if (isConnected()) {
            readFirmwareSettings(new ReadFirmwareCallback() {
                @Override
                public void onSuccess(DeviceFirmware firmware) {
                    if (firmwareUpdater != null) {
                        firmwareUpdater.checkFirmware(device.deviceId, firmware, callback);
                    } else {
                        callback.onError(new DeviceConnectionException("Update not supported"));
                    }
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onError(exception);
                }
            });
        } else {
            callback.onError(
                    new DeviceConnectionException("There is no connection to device established."));
        }
    }

    /**
     * Reads hardware, bootloader and application versions through readSettings, which leaves out
     * any that fail. Only a missing application version fails. A missing bootloader becomes an
     * empty string, and a missing hardware version is passed on as null.
     */
    private void readFirmwareSettings(final ReadFirmwareCallback callback) {
        readSettings(Arrays.asList(new SettingId[]{SettingId.HARDWARE_VERSION, SettingId.BOOTLOADER_VERSION, SettingId.APPLICATION_VERSION}),
                new SettingCallback<Map<SettingId, Object>>() {
                    @Override
                    public void onSuccess(Map<SettingId, Object> result) {
                        Version application = (Version) result.get(SettingId.APPLICATION_VERSION);
                        Version bootloader = (Version) result.get(SettingId.BOOTLOADER_VERSION);
                        String hardware = (String) result.get(SettingId.HARDWARE_VERSION);

                        if (application == null) {
                            callback.onFailure(new DeviceConnectionException(
                                    "Unable to read firmware settings: missing application version"));
                            return;
                        }

                        if (bootloader == null) {
                            callback.onSuccess(new DeviceFirmware(application.toString(), hardware, ""));
                            return;
                        }

                        callback.onSuccess(new DeviceFirmware(application.toString(), hardware, bootloader.toString()));
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
    }

    public void readRssi(final SettingCallback<Integer> callback) {
        // Checks BlueRock's own link instead of the state field, so this call is refused as soon
        // as BlueRock reports the link down.
        if (blueRock == null || !blueRock.isConnected()) {
            callback.onFailure(new NotConnectedException(device));
            return;
        }

        // Queued like property operations. Here the caller's callback gets the value before
        // done(), and each RSSI failure goes through DefaultRetryPolicy.
        enqueue(new Operation() {

            @Override
            public void execute(Protocol protocol, final Notification notification) {
                blueRock.readRemoteRssi(new BlueRock.RssiCallback() {
                    @Override
                    public void onSuccess(int value) {
                        callback.onSuccess(value);
                        notification.done();
                    }

                    @Override
                    public void onFailure() {
                        DeviceConnectionException exception =
                                new DeviceConnectionException("Unable to read RSSI");
                        notification.failed(exception);
                    }
                });
            }

            @Override
            public void onFailure(DeviceConnectionException e) {
                callback.onFailure(e);
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                return new DefaultRetryPolicy();
            }
        });
    }

    // CLOSE

    public void close() {
        // Posted to the handler so the close runs in order with other handler work. It closes and
        // forgets BlueRock but does not change the state field.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (blueRock != null) {
                    blueRock.close();
                }
                blueRock = null;
            }
        });
    }

    public void linkAdded() {
        // Called when another user starts sharing this connection.
        referenceCounter++;
    }

    public void linkRemoved() {
        // Only the step from one to zero closes the link; the counter is not checked against going
        // below zero.
        referenceCounter--;
        if (referenceCounter == 0) {
            close();
        }
    }

    /**
     * Result of readFirmwareSettings: a DeviceFirmware built from the version settings, or the
     * error that stopped it.
     */
    protected interface ReadFirmwareCallback {
        void onSuccess(DeviceFirmware result);

        void onFailure(DeviceConnectionException exception);
    }
}
