/*
 * Turns a RequestEntity into calls on ElasticEntityService: it parses the entity JSON into a flat
 * filter map, builds paging, sort and time-window objects, and wraps results in ResponseResult.
 * executeEsEntity routes each request by its methods string to saving, counting or paged search.
 * An export first saves an archive or export log that carries the future file URL. It then runs
 * the search and upload on a fixed pool of 20 threads and returns at once, marking the log failed
 * if that task throws. Every call goes through getElasticEntityService, which re-applies the
 * configured server and credentials first.
 */
package com.ai.bss.es.esmanage.service.impl;

import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;
import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.abc.jpa.elastic.service.ElasticEntityService;
import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.archive.model.ArchiveLog;
import com.ai.bss.archive.service.ArchiveLogService;
import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.business.spec.service.BusinessExportLogService;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.infrastructure.util.DateUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class EsServiceImpl implements EsService {
    private final static Logger log = LoggerFactory.getLogger(EsServiceImpl.class);

    /**
     * Each property falls back to the literal text "Empty" when unset, so a missing setting
     * reaches initServer as that string rather than null.
     */
    @Value(value = "${es.server:Empty}")
    String esServer;

    @Value(value = "${es.server.username:Empty}")
    String userName;

    @Value(value = "${es.server.password:Empty}")
    String password;

    // export file
    @Value(value = "${myminio.bucketExportFile:Empty}")
    private String exportFilebucket;
    /**
     * Host and port only build the file URL stored on the log; the upload call itself receives
     * just the bucket.
     */
    @Value(value = "${minio.endpoint:Empty}")
    private String minioHost;
    @Value(value = "${minio.port:Empty}")
    private String minioPort;

    /**
     * Shared by all export requests: at most 20 uploads run at once, and further tasks wait in the
     * pool's queue.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(20);

    //archive table
    @Autowired
    ArchiveLogService archiveLogService;

    // export table
    @Autowired
    BusinessExportLogService businessExportLogService;

    @Autowired
    ElasticEntityService elasticEntityService;

    /**
     * Calls initServer on the single injected instance before returning it, so every operation in
     * this class re-applies esServer, userName and password as configured.
     */
    private ElasticEntityService getElasticEntityService() {
        log.debug("esServer:" + esServer);
        elasticEntityService.initServer(esServer, userName, password);
        return elasticEntityService;
    }

    @Override
    public ResponseResult executeEsEntity(RequestEntity requestEntity) throws Exception {
        // A null request yields a null response body rather than an error.
        if (requestEntity == null) return null;
        String methods = requestEntity.getMethods();
        if ("SAVE".equals(methods)) {
            saveEsEntity(requestEntity);
            return ResponseResult.sucess();
        } else if ("COUNT".equals(methods)) {
            return countSearch(requestEntity,null,methods);
        } else if ("COUNTANDGROUP".equals(methods)) {
            return countSearch(requestEntity,"GROUP",methods);
        } else if ("COUNT_BY_TIME".equals(methods)) {
            return countSearch(requestEntity,"GROUP",methods);
        }else {
            // Any other or missing methods value, null included, falls through to a paged search.
            return findEsEntityList(requestEntity);
        }
    }

    @Override
    public void saveEsEntity(RequestEntity requestEntity) {
        // Stores the entity's raw JSON text, unparsed, in the index named by tableName with an
        // empty id.
        getElasticEntityService().purePersist(requestEntity.getTableName(), "", requestEntity.getEntity());
    }

    @Override
    public ResponseResult findEsEntityList(RequestEntity requestEntity) throws IOException {
        PageInfo pageInfo = new PageInfo();
        // Paging defaults to 10 rows from the start. startNumber is a page index turned into an
        // offset, e.g. startNumber 3 with pageSize 10 gives offset 30.
        int pageSize = requestEntity.getPageSize() == null ? 10 : requestEntity.getPageSize();
        int startNum = requestEntity.getStartNumber() == null ? 0 : requestEntity.getStartNumber() * pageSize;

        pageInfo.setStartNumber(startNum);
        pageInfo.setPageSize(pageSize);

        Map<String, Object> entityMap = null;
        // A null or empty entity string leaves entityMap null, which in turn leaves fieldMap null,
        // so the search gets no field filters.
        if (!StringUtils.isEmpty(requestEntity.getEntity())) {
            // parse the entity json string into a map
            String entityStr = requestEntity.getEntity();
            entityMap = JSONObject.parseObject(entityStr, new TypeReference<Map<String,Object>>(){});
        }

        Map<String, Object> fieldMap = null;
        if(entityMap!=null&&!entityMap.isEmpty()) {
            fieldMap = new HashMap<String, Object>();
            for (Iterator<Map.Entry<String, Object>> entryIt = entityMap.entrySet().iterator(); entryIt.hasNext(); ) {
                Map.Entry<String, Object> entry = entryIt.next();
                String entityKey = entry.getKey();
                // Keys with null values are dropped instead of being filtered on null.
                if (entry.getValue() == null) continue;

                // Only an exact JSONArray becomes a list of strings; every other value is filtered
                // on by its toString text. For example, {"status":1,"ids":[5,6]} becomes status
                // "1" and ids ["5","6"].
                if (entry.getValue().getClass() == JSONArray.class) {
                    fieldMap.put(entityKey, JSONArrayToArrayList((JSONArray) entry.getValue()));
                }else {
                    String mapValue = entry.getValue().toString();
                    fieldMap.put(entityKey, mapValue);
                }
            }
        }
        Map<String,String>  sortMap = new HashMap<String,String>();
        // Sorting is added only when a sort field is named, and sortType is copied as given,
        // possibly null. Without a sort field, an empty map is passed rather than null.
        if(!StringUtils.isEmpty(requestEntity.getSortFieldName())) {
            sortMap.put("sortFieldName",requestEntity.getSortFieldName());
            sortMap.put("sortType",requestEntity.getSortType());
        }

        // Start and end are forwarded as the raw request strings; the export path instead converts
        // them to epoch milliseconds.
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setStartTime(requestEntity.getStartTime());
        timeInfo.setEndTime(requestEntity.getEndTime());
        timeInfo.setFieldName(requestEntity.getTimeFieldName());
        log.debug("es-server: "+esServer);

        ElasticPage elasticPage = getElasticEntityService().findEntity(requestEntity.getTableName(), fieldMap, timeInfo, pageInfo, sortMap);
        // A null page from the search layer becomes a null response body.
        if(elasticPage==null) { return null; }
        return ResponseResult.sucess(elasticPage.getTotalSize(), elasticPage.getResults());
    }

    @Override
    public ResponseResult findEsEntityListByFuzzy( String connectName, Map<String, String> entityNameMap, Map<String, List> inEntityMap, TimeInfo timeInfo, int pageIndex, int pageSize, String sortKey) {
        log.debug("fuzzy es-server: "+esServer);
        PageInfo pageInfo = new PageInfo();
        // pageIndex is used directly as the start number and is not multiplied by pageSize.
        pageInfo.setStartNumber(pageIndex);
        pageInfo.setPageSize(pageSize);
        ElasticPage elasticPage = getElasticEntityService().findEntityByFuzzy(connectName,entityNameMap,inEntityMap,
                timeInfo,pageInfo,sortKey);
        if(elasticPage==null) { return null; }
        return ResponseResult.sucess(elasticPage.getTotalSize(), elasticPage.getResults());
    }

    @Override
    public Object findEsEntityDataListUpladMino(RequestEntity requestEntity,String fileType,Object archiveOrExportLog) {
        PageInfo pageInfo = new PageInfo();
        // Exports default to 10000 rows instead of 10; startNumber is still a page index scaled by
        // pageSize.
        int pageSize = requestEntity.getPageSize() == null ?
                10000 : requestEntity.getPageSize();
        int startNum = requestEntity.getStartNumber() == null ?
                0 : requestEntity.getStartNumber() * pageSize;
        String fileName = requestEntity.getFileName();

        pageInfo.setStartNumber(startNum);
        pageInfo.setPageSize(pageSize);


        Map<String, Object> entityMap = null;
        if (!StringUtils.isEmpty(requestEntity.getEntity())) {
            String entityStr = requestEntity.getEntity();
            entityMap = JSONObject.parseObject(entityStr, new TypeReference<Map<String,Object>>(){});
        }

        Map<String, Object> fieldMap = null;
        if(entityMap!=null&&!entityMap.isEmpty()) {
            fieldMap = new HashMap<String, Object>();
            for (Iterator<Map.Entry<String, Object>> entryIt = entityMap.entrySet().iterator(); entryIt.hasNext(); ) {
                Map.Entry<String, Object> entry = entryIt.next();
                String entityKey = entry.getKey();
                if (entry.getValue() == null) continue;

                if (entry.getValue().getClass() == JSONArray.class) {
                    fieldMap.put(entityKey, JSONArrayToArrayList((JSONArray) entry.getValue()));
                }else {
                    String mapValue = entry.getValue().toString();
                    fieldMap.put(entityKey, mapValue);
                }
            }
        }
        Map<String,String>  sortMap = new HashMap<String,String>();
        if(!StringUtils.isEmpty(requestEntity.getSortFieldName())) {
            sortMap.put("sortFieldName",requestEntity.getSortFieldName());
            sortMap.put("sortType",requestEntity.getSortType());
        }

        TimeInfo timeInfo = new TimeInfo();
        // Both time strings are converted through TimestampUtils and stored as epoch-millisecond
        // text, the form the export search receives.
        Timestamp ts = TimestampUtils.dateTimeStringToTimestamp(requestEntity.getStartTime());
        timeInfo.setStartTime(ts.getTime()+"");
        Timestamp te = TimestampUtils.dateTimeStringToTimestamp(requestEntity.getEndTime());
        timeInfo.setEndTime(te.getTime()+"");
        timeInfo.setFieldName(requestEntity.getTimeFieldName());
        log.debug("es-server: "+esServer);

        final String SPLIT_CHAR = "_";
        final String SPLIT_URL = "/";
        // The file name is the given name, or the table name when none is given, then an
        // underscore, the current time as yyyyMMddHHmmss, a dot and fileType. For example, table
        // logs with fileType csv gives logs_<yyyyMMddHHmmss>.csv, so exports made in different
        // seconds get different names.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            fileName = requestEntity.getTableName()+ SPLIT_CHAR +
                    DateUtils.getCurFullDateString("yyyyMMddHHmmss") + "."+fileType;
        }else {
            fileName = fileName+ SPLIT_CHAR +
                    DateUtils.getCurFullDateString("yyyyMMddHHmmss") + "."+fileType;
        }

        // The URL is host, colon, port, slash, bucket, slash, file name. It is stored on the log
        // before the file exists, because the upload runs later.
        StringBuffer minioFileUrl = new StringBuffer().append(minioHost).append(":").append(minioPort).append(SPLIT_URL)
                .append(exportFilebucket).append(SPLIT_URL).append(fileName);
        // These copies are needed because the anonymous Runnable can capture only effectively
        // final variables, and both fieldMap and fileName are reassigned above.
        Map<String, Object> finalFieldMap = fieldMap;
        String finalFileName = fileName;
        // The branch compares the exact runtime class name, so a subclass of either log type or
        // any other object returns null without starting an upload. A null argument throws here.
        String type = archiveOrExportLog.getClass().getTypeName();
        ArchiveLog archiveLog = null;
        ExportLog exportLog = null;
        if (type.equals("com.ai.bss.archive.model.ArchiveLog")) {
            archiveLog = (ArchiveLog) archiveOrExportLog;
            archiveLog.setArchiveFileUrl(minioFileUrl.toString());
            // The log is saved before the task is submitted, so the caller receives the persisted
            // record and the task works on that same saved instance.
            archiveLog = archiveLogService.saveArchiveLog(archiveLog);
            ArchiveLog finalArchiveLog = archiveLog;
            // The method returns as soon as the task is queued; on success only
            // findEntityAndUploadMino, which receives the log, acts further.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        getElasticEntityService().findEntityAndUploadMino(exportFilebucket, requestEntity.getTableName(),
                                finalFieldMap, timeInfo, pageInfo, sortMap,finalFileName,fileType, finalArchiveLog);
                    } catch (Exception e) {
                        // On any failure the log gets status "-1", the exception message goes into
                        // remarks and the record is updated, so the error shows on the same log
                        // the caller got back.
                        log.error("upload task failed: " + e.getMessage(), e);
                        finalArchiveLog.setArchiveStatus("-1");
                        finalArchiveLog.setRemarks(e.getLocalizedMessage());
                        archiveLogService.updateArchiveLog(finalArchiveLog);
                    }
                }
            });
            return archiveLog;
        } else if (type.equals("com.ai.bss.business.spec.model.ExportLog")) {
            exportLog = (ExportLog) archiveOrExportLog;
            exportLog.setExportFileUrl(minioFileUrl.toString());
            // Same flow as the archive branch, using the export URL field, status field and export
            // log service.
            exportLog = businessExportLogService.saveExportLog(exportLog);
            ExportLog finalExportLog = exportLog;
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        getElasticEntityService().findEntityAndUploadMino(exportFilebucket, requestEntity.getTableName(),
                                finalFieldMap, timeInfo, pageInfo, sortMap,finalFileName,fileType, finalExportLog);
                    } catch (Exception e) {
                        log.error("upload task failed: " + e.getMessage(), e);
                        finalExportLog.setExportStatus("-1");
                        finalExportLog.setRemarks(e.getLocalizedMessage());
                        businessExportLogService.updateExportLog(finalExportLog);
                    }
                }
            });
            return exportLog;
        }
        return null;
    }

    /**
     * Converts each element with getString, so numbers become their decimal text. A null array
     * gives null and an empty one gives an empty list.
     */
    private ArrayList<String> JSONArrayToArrayList(JSONArray jsonArray) {
        ArrayList<String> listdata=null ;
        if (jsonArray != null) {
             listdata = new ArrayList<String>();
            for (int i = 0; i < jsonArray.size(); i++) {
               listdata.add(jsonArray.getString(i));
            }
        }
        return listdata;
    }

    private Object findEsEntity() {
        return null;
    }


    @Override
    public ResponseResult countSearch(RequestEntity requestEntity,String group,String methods) throws Exception {

        // Builds the same flattened filter map as findEsEntityList: null values dropped, arrays as
        // string lists and everything else as text.
        Map<String, Object> entityMap = null;
        if (!StringUtils.isEmpty(requestEntity.getEntity())) {
            String entityStr = requestEntity.getEntity();
            entityMap = JSONObject.parseObject(entityStr, new TypeReference<Map<String,Object>>(){});
        }

        Map<String, Object> fieldMap = null;
        if(entityMap!=null&&!entityMap.isEmpty()) {
            fieldMap = new HashMap<String, Object>();
            for (Iterator<Map.Entry<String, Object>> entryIt = entityMap.entrySet().iterator(); entryIt.hasNext(); ) {
                Map.Entry<String, Object> entry = entryIt.next();
                String entityKey = entry.getKey();
                if (entry.getValue() == null) continue;

                if (entry.getValue().getClass() == JSONArray.class) {
                    fieldMap.put(entityKey, JSONArrayToArrayList((JSONArray) entry.getValue()));
                }else {
                    String mapValue = entry.getValue().toString();
                    fieldMap.put(entityKey, mapValue);
                }
            }
        }

        // Times pass through as raw strings, as in the paged search.
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setStartTime(requestEntity.getStartTime());
        timeInfo.setEndTime(requestEntity.getEndTime());
        timeInfo.setFieldName(requestEntity.getTimeFieldName());
        // methods picks the query. COUNT returns a single total, COUNTANDGROUP a list of maps
        // grouped on groupField, and COUNT_BY_TIME one map from countAndGroupWhitEventTime. Any
        // other value succeeds with no data.
        if("COUNT".equals(methods)) {
            Long count = getElasticEntityService().countSearch(requestEntity.
                    getTableName(), fieldMap, timeInfo,null);
            return ResponseResult.sucess(count);
        }else if("COUNTANDGROUP".equals(methods)) {
            List<Map> groupMap=getElasticEntityService().countAndSearch(requestEntity.getTableName(),
                    fieldMap,requestEntity.getGroupField(), timeInfo,null);
            return ResponseResult.sucess(groupMap);
        }else if("COUNT_BY_TIME".equals(methods)){
            Map countMap=getElasticEntityService().countAndGroupWhitEventTime(requestEntity.getTableName(),
                    fieldMap,requestEntity.getGroupField(), timeInfo,null);
            return ResponseResult.sucess(countMap);
        }else {
            return ResponseResult.sucess();
        }

    }

    @Override
    public Long countSearchByEs(String indexName, Map<String, Object> entityName, TimeInfo timeInfo) {
        // Any exception is logged and turned into a count of 0, so this method never throws.
        try {
            return getElasticEntityService().countSearch(indexName, entityName, timeInfo,null);
        }catch (Exception e){
            log.error("countSearchByEs error: " + e.getMessage(), e);
            return 0L;
        }
    }

    @Override
    public List<Map<String, Object>> countByAggregateTimeByEs(String tableName, Map<String, Object> entityName, String timeFieldName,
                                                              long startTimestamp, long endTimestamp, String format,
                                                              DateHistogramInterval interval) {
        // Errors are logged and turned into an empty list instead of being thrown.
        try {
            return getElasticEntityService().countByAggregateTime(tableName, entityName, timeFieldName, startTimestamp, endTimestamp, format, interval);
        }catch (Exception e){
            log.error("countByAggregateTimeByEs error: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }


}
