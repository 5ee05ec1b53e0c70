/*
 * Carries the sharing doctor, receiving doctor and session identifiers of a sharing-removal
 * request; QueueBuilder fills them from the first three fields of an 'S' queue row, marks it
 * compressed and queues it with TransferRunner.
 */
package com.ixratec.s3manager;

/** 
 * Объект прекращения совместного использования визита. Создается на основе строки очереди,
 * начинающейся с 'S':
 * S|doctorId|recieveLoginId|sessionId 
 */
public class DeleteSharingSession extends TransferSession {

    private String 	receiverDoctorId;
    private String 	doctorId;
    private String 	sessionId;

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorLoginId) {
        this.doctorId = doctorLoginId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

	public String getReceiverDoctorId() {
		return receiverDoctorId;
	}

	public void setReceiverDoctorId(String recieveDoctorId) {
		this.receiverDoctorId = recieveDoctorId;
	}

}
