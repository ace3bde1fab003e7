/*
 * Declares the Elasticsearch operations the management service uses: setting up the server
 * connection, raw persistence, paged and fuzzy searches, an export to object storage, and counts
 * or time aggregations. EsServiceImpl calls initServer with the configured address and credentials
 * before every other call, so implementations see the connection set up first. As EsServiceImpl
 * builds them, filters arrive as field-to-value maps whose values are strings or lists of strings.
 * Time windows come as TimeInfo, paging as PageInfo, and sorting as a map with sortFieldName and
 * sortType keys.
 */
package com.ai.abc.jpa.elastic.service;

import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;
import com.ai.abc.jpa.elastic.model.TimeInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

public interface ElasticEntityService {

    void initServer(String esServerPath);

    void initServer(String esServerPath, String userName, String password);

    /**
     * EsServiceImpl passes the index name, an empty string as id and the entity's raw JSON text as
     * cdr.
     */
    void purePersist(String indexName, String id, String cdr);

    <T extends Serializable> ElasticPage<T> findEntity(String indexName, Map<String, Object> fieldMap,
                                                       String startDate, String stopDate, PageInfo pageInfo);

    <T extends Serializable> ElasticPage<T> findEntity(Object entity, Date startTime, Date endTime, PageInfo pageInfo);

    <T extends Serializable> ElasticPage<T> findEntity(String indexName, Map<String, Object> entityMap,
                                                       TimeInfo timeInfo, PageInfo pageInfo, Map<String, String> sortMap);

    /**
     * @param entityNameMap  Entity name prefix.
     * @param sortKey  order by
     */
    <T extends Serializable> ElasticPage<T> findEntityByFuzzy(String connectName, Map<String, String> entityNameMap,Map<String,List> inEntityMap,
                                                              TimeInfo timeInfo, PageInfo pageInfo, String sortKey);

    /**
     * Returns nothing, so EsServiceImpl runs it on a worker thread and passes an already saved
     * ArchiveLog or ExportLog as objectLog.
     */
    void findEntityAndUploadMino(String bucket, String indexName, Map<String, Object> fieldMap,
                                 TimeInfo timeInfo, PageInfo pageInfo, Map<String, String> sortMap, String fileName, String fileType, Object objectLog) throws IOException;

    long countSearch(String indexName,Map<String, Object> entityName,TimeInfo timeInfo,String str) throws Exception;

    List<Map> countAndSearch(String indexName,Map<String, Object> entityName,String groupName,TimeInfo timeInfo,String str) throws Exception;

    Map countAndGroupWhitEventTime(String indexName,Map<String, Object> entityName,String groupName,TimeInfo timeInfo,String str) throws  Exception;

    /**
     * Unlike the other counts, the window here is a pair of epoch timestamps rather than a
     * TimeInfo, and the buckets follow the given DateHistogramInterval.
     */
    List<Map<String,Object>> countByAggregateTime(String tableName, Map<String, Object> entityName, String timeFieldName,
                                                  long startTimestamp, long endTimestamp, String format, DateHistogramInterval interval) throws Exception;
}
