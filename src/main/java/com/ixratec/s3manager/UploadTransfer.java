/*
 * Carries an upload's receivers, patient and data path on top of the TransferSession queue, with
 * all three set by the one constructor.
 */
package com.ixratec.s3manager;

import java.util.List;

/**
 * This class allows to encapsulate info for upload operation
 * 
 */
public class UploadTransfer extends TransferSession {
    /**
     * Stored as given, not copied, so later changes to the caller's list show up here.
     */
    private List<String> receivers;
    private String patient;
    private String dataPath;
    
    public UploadTransfer(List<String> receivers, String patient, String dataPath) {
        super();
        setReceivers(receivers);
        setPatient(patient);
        setDataPath(dataPath);
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

}
