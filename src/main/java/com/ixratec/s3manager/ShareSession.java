/*
 * Adds a free-text comment to the fields inherited from DeleteSharingSession.
 */
package com.ixratec.s3manager;

public class ShareSession extends DeleteSharingSession {
    private String comment;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

}
