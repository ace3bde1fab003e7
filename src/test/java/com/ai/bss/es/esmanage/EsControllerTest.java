/*
 * Integration tests that call the service over HTTP and check what each methods value of
 * /es/execute returns, plus /es/countSearch. Four events are saved once into ctl_events before any
 * test; PER_CLASS is what lets @BeforeAll be an instance method that reads hour. Their levels 1 to
 * 4 and minutes 10 to 40 past the current UTC+8 hour are the values the assertions count, filter
 * and sort on. Tests needing other data use their own indexes, so ctl_events keeps exactly four
 * documents.
 */
package com.ai.bss.es.esmanage;

import com.ai.abc.jpa.elastic.service.impl.ElasticEntityServiceImpl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of POST /es/execute and /es/countSearch, over HTTP against the Elasticsearch stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EsControllerTest extends ElasticsearchTestSupport {

    private static final String INDEX = "ctl_events";
    /** this hour in UTC+8, the zone of the hourly buckets */
    private final ZonedDateTime hour = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).truncatedTo(ChronoUnit.HOURS);

    @BeforeAll
    void saveEvents() {
        save(INDEX, event("sensor", 1, 10), event("sensor", 2, 20), event("gateway", 3, 30), event("meter", 4, 40));
    }

    /**
     * Built by concatenation with no escaping, so deviceType must not contain quotes or
     * backslashes.
     */
    private String event(String deviceType, int level, int minute) {
        return "{\"deviceType\":\"" + deviceType + "\",\"level\":" + level + ",\"eventTime\":\"" + time(minute) + "\"}";
    }

    /**
     * The text ends in +08:00, so Elasticsearch reads the exact instant whatever the JVM's zone.
     */
    private String time(int minute) {
        return hour.plusMinutes(minute).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Reads level from each data entry in response order, so comparing these lists also checks the
     * sort.
     */
    private List<Integer> levels(JSONObject answer) {
        return answer.getJSONArray("data").stream().map(d -> ((JSONObject) d).getInteger("level")).collect(Collectors.toList());
    }

    @Test
    void saveIndexesEntityAsNewDocument() {
        // Two identical bodies give a total of 2, which shows that each SAVE indexes a new
        // document rather than overwriting one.
        save("ctl_save", "{\"deviceType\":\"sensor\",\"level\":7}", "{\"deviceType\":\"sensor\",\"level\":7}");
        // Asks Elasticsearch directly, bypassing the service, to see what was stored.
        JSONObject hits = JSONObject.parseObject(rest.getForObject("http://localhost:" + ES_PORT + "/ctl_save/_search", String.class))
                .getJSONObject("hits");
        assertEquals(2, hits.getJSONObject("total").getIntValue("value"));
        assertEquals(7, hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source").getIntValue("level"));
    }

    @Test
    void saveFailsWhenElasticsearchIsUnreachable() throws Exception {
        ElasticEntityServiceImpl unreachable = new ElasticEntityServiceImpl();
        // Once the socket is closed nothing listens on that port, so the save meets a refused
        // connection, and the test expects UncheckedIOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable.initServer("http://localhost:" + socket.getLocalPort());
        }
        assertThrows(UncheckedIOException.class, () -> unreachable.purePersist("ctl_save", "", "{\"level\":7}"));
    }

    @Test
    void listReturnsTotalAndDocumentsMatchingFilter() {
        // A term filter on deviceType; of the four events only levels 1 and 2 are sensors.
        JSONObject answer = post("/es/execute", "tableName", INDEX, "methods", "LIST", "entity", "{\"deviceType\":\"sensor\"}",
                "sortFieldName", "level", "sortType", "ASC");
        assertEquals(2, answer.getIntValue("total"));
        assertEquals(Arrays.asList(1, 2), levels(answer));
        assertEquals("sensor", answer.getJSONArray("data").getJSONObject(0).getString("deviceType"));
    }

    @Test
    void listArrayFilterMatchesAnyOfItsTerms() {
        // An array value matches any of its terms: sensor gives 1 and 2 and meter gives 4, while
        // gateway's 3 is left out.
        JSONObject answer = post("/es/execute", "tableName", INDEX, "methods", "LIST", "entity", "{\"deviceType\":[\"sensor\",\"meter\"]}",
                "sortFieldName", "level", "sortType", "ASC");
        assertEquals(Arrays.asList(1, 2, 4), levels(answer));
    }

    @Test
    void listSortsAscendingOnlyForAscElseDescending() {
        // Only the exact text ASC sorts ascending; lowercase asc gives the descending order 4, 3,
        // 2, 1.
        assertEquals(Arrays.asList(1, 2, 3, 4), levels(post("/es/execute", "tableName", INDEX, "methods", "LIST",
                "sortFieldName", "level", "sortType", "ASC")));
        assertEquals(Arrays.asList(4, 3, 2, 1), levels(post("/es/execute", "tableName", INDEX, "methods", "LIST",
                "sortFieldName", "level", "sortType", "asc")));
    }

    @Test
    void listStartNumberIsPageIndex() {
        // startNumber counts pages, not documents: page 1 with size 3 skips levels 1 to 3 and
        // holds only 4, while total still counts all four.
        JSONObject answer = post("/es/execute", "tableName", INDEX, "methods", "LIST", "startNumber", 1, "pageSize", 3,
                "sortFieldName", "level", "sortType", "ASC");
        assertEquals(4, answer.getIntValue("total"));
        assertEquals(Arrays.asList(4), levels(answer));
    }

    @Test
    void listTimeRangeIncludesStartExcludesEnd() {
        // Minutes 20 to 30: the event at 20 is inside and the one at 30 is on the excluded end,
        // leaving level 2.
        JSONObject answer = post("/es/execute", "tableName", INDEX, "methods", "LIST", "timeFieldName", "eventTime",
                "startTime", time(20), "endTime", time(30));
        assertEquals(Arrays.asList(2), levels(answer));
    }

    @Test
    void listWithEmptyEntityReturnsAllDocuments() {
        // An empty entity string applies no filter, so all four documents count.
        assertEquals(4, post("/es/execute", "tableName", INDEX, "methods", "LIST", "entity", "").getIntValue("total"));
    }

    @Test
    void countOnExecuteAndCountSearch() {
        // COUNT puts the bare number in data: two sensors. countSearch with sensor or meter gives
        // 2 plus 1, so 3.
        assertEquals(2, post("/es/execute", "tableName", INDEX, "methods", "COUNT", "entity", "{\"deviceType\":\"sensor\"}")
                .getIntValue("data"));
        assertEquals(3, post("/es/countSearch", "tableName", INDEX, "entity", "{\"deviceType\":[\"sensor\",\"meter\"]}")
                .getIntValue("data"));
    }

    @Test
    void countAndGroupGivesCountPerGroup() {
        // Groups on the keyword subfield; three device types give three groups, and sensor, the
        // only type with two events, comes first.
        JSONArray groups = post("/es/execute", "tableName", INDEX, "methods", "COUNTANDGROUP", "groupField", "deviceType.keyword")
                .getJSONArray("data");
        assertEquals(3, groups.size());
        assertEquals("sensor", groups.getJSONObject(0).getString("name"));
        assertEquals(2, groups.getJSONObject(0).getIntValue("count"));
    }

    @Test
    void countByTimeGivesHourlyCountsPerGroupOrUnderEventData() {
        // Bucket keys are the hour start in UTC+8 in this text form; every event falls within that
        // hour, so each one lands in this single bucket.
        String key = hour.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JSONObject perGroup = post("/es/execute", "tableName", INDEX, "methods", "COUNT_BY_TIME", "groupField", "deviceType.keyword")
                .getJSONObject("data");
        assertEquals(2, perGroup.getJSONObject("sensor").getIntValue(key));
        assertEquals(1, perGroup.getJSONObject("meter").getIntValue(key));
        // Without groupField the counts come under the key eventData, and all 4 events fall in the
        // one hour.
        JSONObject all = post("/es/execute", "tableName", INDEX, "methods", "COUNT_BY_TIME").getJSONObject("data");
        assertEquals(4, all.getJSONObject("eventData").getIntValue(key));
        // Thirteen groups, g10 to g22, each with one event at the start of the hour.
        String[] groups = new String[13];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = "{\"deviceType\":\"g" + (10 + i) + "\",\"eventTime\":\"" + time(0) + "\"}";
        }
        save("ctl_groups", groups);
        JSONObject highestKeys = post("/es/execute", "tableName", "ctl_groups", "methods", "COUNT_BY_TIME",
                "groupField", "deviceType.keyword").getJSONObject("data");
        // With equal counts only 12 groups come back, and g22 is kept while g10 is dropped, so the
        // highest keys win.
        assertEquals(12, highestKeys.size());
        assertTrue(highestKeys.containsKey("g22") && !highestKeys.containsKey("g10"), highestKeys.keySet().toString());
    }
}
