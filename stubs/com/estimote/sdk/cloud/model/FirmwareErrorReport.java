// Stand-in for the Estimote SDK's event log report sent to the cloud.
package com.estimote.sdk.cloud.model;

public class FirmwareErrorReport {
    public final String log;
    public final String appCommitHash;
    public final String bootloaderCommitHash;

    public FirmwareErrorReport(String log, String appCommitHash, String bootloaderCommitHash) {
        this.log = log;
        this.appCommitHash = appCommitHash;
        this.bootloaderCommitHash = bootloaderCommitHash;
    }
}
