/*
 * Adds to the base model a recording system identifier, kept as text and defaulting to "1".
 */
package com.lanveto.bootstrap.installation.common.context.model;

public class RecordingInstallerModel extends AppInstallerModel {

    private String recordingSystemId = "1";

    public String getRecordingSystemId() {
        return recordingSystemId;
    }

    public void setRecordingSystemId(String recordingSystemId) {
        this.recordingSystemId = recordingSystemId;
    }
}
