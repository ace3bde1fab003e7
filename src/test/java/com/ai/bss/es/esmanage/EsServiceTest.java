/*
 * Integration tests that call EsService directly as a Spring bean, on four svc_events documents
 * saved once over HTTP before any test. The events sit 10, 70, 80 and 90 minutes past the current
 * hour, so they span two hourly buckets: one event in the first hour and three in the second. The
 * export and archive tests hand back a log whose status is filled in later. They poll it with
 * awaitStatus, then read the written CSV from the folder MinioService writes to under the shared
 * temp directory.
 */
package com.ai.bss.es.esmanage;

import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.bss.archive.model.ArchiveLog;
import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * EsService's in-process jobs through the Spring bean, on documents saved through /es/execute.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EsServiceTest extends ElasticsearchTestSupport {

    private static final String INDEX = "svc_events";
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Truncating an Instant cuts to the whole UTC hour; UTC+8 is a whole-hour offset, so this is
     * also the start of a UTC+8 hour, which the bucket test relies on.
     */
    private final Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);

    @Autowired
    private EsService esService;

    @BeforeAll
    void saveEvents() {
        save(INDEX, event("e1", "water-pump-1", "sensor", 1, 10), event("e2", "water-pump-2", "gateway", 2, 70),
                event("e3", "fan-1", "sensor", 3, 80), event("e4", "water-pump-3", "meter", 4, 90));
    }

    /**
     * eventTime is Instant.toString(), an ISO-8601 UTC text ending in Z.
     */
    private String event(String id, String resourceName, String deviceType, int level, int minute) {
        return "{\"terminalEventId\":\"" + id + "\",\"resourceName\":\"" + resourceName + "\",\"deviceType\":\"" + deviceType
                + "\",\"level\":" + level + ",\"eventTime\":\"" + hour.plus(minute, ChronoUnit.MINUTES) + "\"}";
    }

    private TimeInfo timeInfo(int fromMinute, int toMinute) {
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setFieldName("eventTime");
        timeInfo.setStartTime(hour.plus(fromMinute, ChronoUnit.MINUTES).toString());
        timeInfo.setEndTime(hour.plus(toMinute, ChronoUnit.MINUTES).toString());
        return timeInfo;
    }

    /**
     * The time bounds are local to the JVM's default zone and carry no offset; the two-hour window
     * from the test hour covers all four events.
     */
    private RequestEntity export(String index, String deviceType) {
        RequestEntity requestEntity = new RequestEntity();
        requestEntity.setTableName(index);
        requestEntity.setEntity("{\"deviceType\":\"" + deviceType + "\"}");
        requestEntity.setTimeFieldName("eventTime");
        requestEntity.setStartTime(LocalDateTime.ofInstant(hour, ZoneId.systemDefault()).format(SECONDS));
        requestEntity.setEndTime(LocalDateTime.ofInstant(hour.plus(2, ChronoUnit.HOURS), ZoneId.systemDefault()).format(SECONDS));
        requestEntity.setSortFieldName("level");
        requestEntity.setSortType("ASC");
        return requestEntity;
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 seconds), while the status is null, and
     * returns the last read, so a timeout fails the test as null.
     */
    private static String awaitStatus(Supplier<String> status) throws InterruptedException {
        for (int i = 0; i < 300 && status.get() == null; i++) {
            Thread.sleep(100);
        }
        return status.get();
    }

    /**
     * Takes the object name after the last slash of the returned URL and reads it from the
     * export-file folder, whatever host the URL names.
     */
    private static List<String> storedObject(String url) throws Exception {
        Path object = WORK_DIR.resolve("minio").resolve("export-file").resolve(url.substring(url.lastIndexOf('/') + 1));
        return Files.readAllLines(object);
    }

    @Test
    void fuzzySearchMatchesWildcardTermsAndTimeSortedDescending() {
        // pump is matched as a wildcard on resourceName, deviceType may be any of three, and
        // eventTime runs from 0 to 90 minutes. e1 at 10 and e2 at 70 match, e3 is fan-1, and e4 at
        // 90 sits on the excluded end, so the total is 2 and e2 comes before e1.
        ResponseResult result = esService.findEsEntityListByFuzzy(INDEX, Collections.singletonMap("resourceName.keyword", "pump"),
                Collections.singletonMap("deviceType.keyword", Arrays.asList("sensor", "gateway", "meter")),
                timeInfo(0, 90), 0, 10, "level");
        assertEquals(2L, result.getTotal());
        List<?> documents = (List<?>) result.getData();
        assertEquals(Arrays.asList("e2", "e1"), Arrays.asList(((Map<?, ?>) documents.get(0)).get("terminalEventId"),
                ((Map<?, ?>) documents.get(1)).get("terminalEventId")));
    }

    @Test
    void archiveWritesSearchToObjectStoreAndMarksLogDone() throws Exception {
        // Sensor events in the window are e1 and e3, so the CSV holds a title line and two rows,
        // in ascending level order.
        ArchiveLog log = (ArchiveLog) esService.findEsEntityDataListUpladMino(export(INDEX, "sensor"), "csv", new ArchiveLog());
        assertNotNull(log.getArchiveLogId());
        // The file name is the index followed by a 14-digit time stamp.
        assertTrue(log.getArchiveFileUrl().matches("http://localhost:9000/export-file/svc_events_\\d{14}\\.csv"), log.getArchiveFileUrl());
        assertEquals("1", awaitStatus(log::getArchiveStatus));
        List<String> lines = storedObject(log.getArchiveFileUrl());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("terminalEventId,resourceId,resourceName,"), lines.get(0));
        // The saved documents have no resourceId, so its cell is empty.
        assertTrue(lines.get(1).startsWith("e1,,water-pump-1,"), lines.get(1));
        assertTrue(lines.get(2).startsWith("e3,,fan-1,"), lines.get(2));
    }

    @Test
    void exportWritesSearchToObjectStoreAndMarksLogDone() throws Exception {
        RequestEntity requestEntity = export(INDEX, "meter");
        // fileName replaces the index name as the file prefix; one meter event gives a title line
        // and one row.
        requestEntity.setFileName("meters");
        ExportLog log = (ExportLog) esService.findEsEntityDataListUpladMino(requestEntity, "csv", new ExportLog());
        assertNotNull(log.getExportLogId());
        assertEquals("1", awaitStatus(log::getExportStatus));
        List<String> lines = storedObject(log.getExportFileUrl());
        assertTrue(log.getExportFileUrl().contains("/export-file/meters_"), log.getExportFileUrl());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("e4,,water-pump-3,"), lines.get(1));
    }

    @Test
    void failedSearchMarksLogFailedWithMessage() throws Exception {
        // A missing index makes the search fail: the status becomes -1 and the remarks carry
        // Elasticsearch's error type.
        ExportLog log = (ExportLog) esService.findEsEntityDataListUpladMino(export("svc_missing", "sensor"), "csv", new ExportLog());
        assertEquals("-1", awaitStatus(log::getExportStatus));
        assertTrue(log.getRemarks().contains("index_not_found_exception"), log.getRemarks());
        RequestEntity noTimeField = export(INDEX, "sensor");
        // Dropping the time field while start and end times remain set also ends in -1.
        noTimeField.setTimeFieldName(null);
        ArchiveLog archiveLog = (ArchiveLog) esService.findEsEntityDataListUpladMino(noTimeField, "csv", new ArchiveLog());
        assertEquals("-1", awaitStatus(archiveLog::getArchiveStatus));
    }

    @Test
    void countSearchCountsMatchesOrZeroOnFailure() {
        // Sensor or meter from 0 to 90 minutes: e1 at 10 and e3 at 80 count, and e4 at 90 falls on
        // the excluded end, so the count is 2.
        assertEquals(2L, esService.countSearchByEs(INDEX, Collections.singletonMap("deviceType", Arrays.asList("sensor", "meter")),
                timeInfo(0, 90)));
        // A missing index gives 0 instead of an exception, even with null filters.
        assertEquals(0L, esService.countSearchByEs("svc_missing", null, null));
    }

    @Test
    void aggregateTimeGivesOneBucketPerIntervalOrEmptyOnFailure() {
        long start = hour.toEpochMilli();
        long end = hour.plus(3, ChronoUnit.HOURS).toEpochMilli();
        // Hourly buckets over three hours: e1 in the first; e2, e3 and e4 in the second; none in
        // the third. That gives 1, 3 and 0, with an empty hour still getting a bucket.
        List<Map<String, Object>> buckets = esService.countByAggregateTimeByEs(INDEX, null, "eventTime", start, end,
                "HH:mm", DateHistogramInterval.HOUR);
        // Keys use HH:mm in UTC+8.
        String firstKey = hour.atZone(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("HH:mm"));
        assertEquals(3, buckets.size());
        assertEquals(firstKey, buckets.get(0).get("timeKey"));
        assertEquals(Arrays.asList(1L, 3L, 0L), Arrays.asList(buckets.get(0).get("docCount"), buckets.get(1).get("docCount"),
                buckets.get(2).get("docCount")));
        // On a missing index the result is an empty list, not an exception.
        assertTrue(esService.countByAggregateTimeByEs("svc_missing", null, "eventTime", start, end, "HH:mm",
                DateHistogramInterval.HOUR).isEmpty());
    }
}
