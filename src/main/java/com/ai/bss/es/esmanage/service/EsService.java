/*
 * Service contract between the REST controller and the Elasticsearch layer. Request-driven
 * operations take a RequestEntity and return a ResponseResult, while the ...ByEs methods take
 * plain parameters and return plain values.
 */
package com.ai.bss.es.esmanage.service;

import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.ResponseResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

public interface EsService {

    public void saveEsEntity(RequestEntity requestEntity);

    public ResponseResult executeEsEntity(RequestEntity requestEntity) throws Exception;

    /**
     * EsServiceImpl chooses the query only from methods (COUNT, COUNTANDGROUP or COUNT_BY_TIME)
     * and returns an empty success for any other value.
     */
    public ResponseResult countSearch(RequestEntity requestEntity,String group,String methods) throws Exception;

    public ResponseResult findEsEntityList(RequestEntity requestEntity) throws IOException;

    public ResponseResult findEsEntityListByFuzzy(String connectName, Map<String, String> entityNameMap, Map<String, List> inEntityMap,
                                                  TimeInfo timeInfo, int pageIndex, int pageSize, String sortKey);

    /**
     * Returns the saved ArchiveLog or ExportLog given as objectLog, or null for any other type,
     * while the export runs in the background.
     */
    public Object findEsEntityDataListUpladMino(RequestEntity requestEntity,String fileType,Object objectLog);

    Long countSearchByEs(String indexName,Map<String,Object> entityName,TimeInfo timeInfo);

    List<Map<String,Object>> countByAggregateTimeByEs(String tableName, Map<String, Object> entityName, String timeFieldName,
                                                      long startTimestamp, long endTimestamp, String format,
                                                      DateHistogramInterval interval);
}
