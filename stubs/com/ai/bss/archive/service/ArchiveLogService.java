package com.ai.bss.archive.service;

import com.ai.bss.archive.model.ArchiveLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the archive module's log service (outside code): keeps the logs in memory.
 */
@Service
public class ArchiveLogService {

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, ArchiveLog> logs = new ConcurrentHashMap<>();

    public ArchiveLog saveArchiveLog(ArchiveLog archiveLog) {
        archiveLog.setArchiveLogId(ids.incrementAndGet());
        logs.put(archiveLog.getArchiveLogId(), archiveLog);
        return archiveLog;
    }

    public ArchiveLog updateArchiveLog(ArchiveLog archiveLog) {
        logs.put(archiveLog.getArchiveLogId(), archiveLog);
        return archiveLog;
    }
}
