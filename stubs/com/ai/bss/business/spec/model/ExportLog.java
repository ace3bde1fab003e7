package com.ai.bss.business.spec.model;

/**
 * Stand-in for the business spec module's ExportLog (outside code): one export task and its status,
 * "1" done, "-1" failed.
 */
public class ExportLog {

    private Long exportLogId;
    private String exportFileUrl;
    private String exportStatus;
    private String remarks;

    public Long getExportLogId() {
        return exportLogId;
    }

    public void setExportLogId(Long exportLogId) {
        this.exportLogId = exportLogId;
    }

    public String getExportFileUrl() {
        return exportFileUrl;
    }

    public void setExportFileUrl(String exportFileUrl) {
        this.exportFileUrl = exportFileUrl;
    }

    public String getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(String exportStatus) {
        this.exportStatus = exportStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
