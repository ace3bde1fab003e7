package com.ai.bss.archive.model;

/**
 * Stand-in for the archive module's ArchiveLog (outside code): one archive task and its status,
 * "1" done, "-1" failed.
 */
public class ArchiveLog {

    private Long archiveLogId;
    private String archiveFileUrl;
    private String archiveStatus;
    private String remarks;

    public Long getArchiveLogId() {
        return archiveLogId;
    }

    public void setArchiveLogId(Long archiveLogId) {
        this.archiveLogId = archiveLogId;
    }

    public String getArchiveFileUrl() {
        return archiveFileUrl;
    }

    public void setArchiveFileUrl(String archiveFileUrl) {
        this.archiveFileUrl = archiveFileUrl;
    }

    public String getArchiveStatus() {
        return archiveStatus;
    }

    public void setArchiveStatus(String archiveStatus) {
        this.archiveStatus = archiveStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
