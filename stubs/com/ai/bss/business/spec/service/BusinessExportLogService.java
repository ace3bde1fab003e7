package com.ai.bss.business.spec.service;

import com.ai.bss.business.spec.model.ExportLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the business spec module's export log service (outside code): keeps the logs in
 * memory.
 */
@Service
public class BusinessExportLogService {

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, ExportLog> logs = new ConcurrentHashMap<>();

    public ExportLog saveExportLog(ExportLog exportLog) {
        exportLog.setExportLogId(ids.incrementAndGet());
        logs.put(exportLog.getExportLogId(), exportLog);
        return exportLog;
    }

    public ExportLog updateExportLog(ExportLog exportLog) {
        logs.put(exportLog.getExportLogId(), exportLog);
        return exportLog;
    }
}
