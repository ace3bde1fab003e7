/*
 * Holds one lazily built Elasticsearch high-level REST client and uses it to index JSON documents,
 * run paged and wildcard searches, count matches, and build terms or date-histogram aggregations,
 * plus one export path that writes hits to a delimited file and uploads it to object storage.
 * initServer has to run before any other call, because every query reads the client field that
 * only getProducer assigns, and until then those calls fail with a NullPointerException. Most
 * query methods build a BoolQueryBuilder whose must clauses come from a field-to-value map and an
 * optional time range, then turn the hits into fastjson JSONObjects or the buckets into plain
 * maps. Error handling differs by method: some return null on failure, some throw, and the export
 * records the outcome on a log entity instead.
 */
package com.ai.abc.jpa.elastic.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;
import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.abc.jpa.elastic.service.ElasticEntityService;
import com.ai.bss.archive.model.ArchiveLog;
import com.ai.bss.archive.service.ArchiveLogService;
import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.business.spec.service.BusinessExportLogService;
import com.ai.bss.components.minio.service.MinioService;
import com.ai.bss.infrastructure.util.ExportExcelUtils;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ExtendedBounds;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ElasticEntityServiceImpl implements ElasticEntityService{

	private static final Logger log = LoggerFactory.getLogger(ElasticEntityServiceImpl.class);
	
	/**
	 * Shared by every method and null until the first initServer call. getProducer assigns it only
	 * once, so a later initServer with another server list or other credentials keeps the first
	 * client.
	 */
	private RestHighLevelClient client = null;
	
	@Autowired
	private MinioService minioService;
	
	@Autowired
	private ArchiveLogService archiveLogService;
	
	@Autowired
	private BusinessExportLogService businessExportLogService;
	
	/**
	 * Prefix for export file paths. When the oss_folder property is absent, the literal "Empty" is
	 * used. The prefix is joined to the file name with no separator, so it must end with its own
	 * path separator.
	 */
	@Value("${oss_folder:Empty}")
    private String ossFolder;
	
	/**
	 * Builds the shared client with no authentication headers. It has effect only if no client
	 * exists yet.
	 */
	@Override
	public void initServer(String esServer) {
		log.debug("ElasticEntityRepositoryImpl esServer="+esServer);
		getProducer(esServer, null, null);
	}

	/**
	 * Same as the overload above, except that when both credentials are non-empty they are sent as
	 * default headers on every request.
	 */
	@Override
	public void initServer(String esServer, String userName, String passWord) {
		log.debug("ElasticEntityServiceImpl esServer="+esServer + " userName:" + userName);
		getProducer(esServer, userName, passWord);
	}


    /**
     * Returns the shared client and creates it on the first call. The server string is a
     * comma-separated host list, and credentials are optional.
     */
    private RestHighLevelClient getProducer(String elasticSearchServer, String userName, String passWord) {
     
        // The null check makes creation one-time, so the arguments of any later call are ignored.
        if (client == null) {
            //不同节点以逗号分隔
            String[] servers = elasticSearchServer.split(",");
            HttpHost[] httpHosts = new HttpHost[servers.length];
            for (int i = 0; i < servers.length; i++) {
                // HttpHost.create parses each entry separately. For example,
                // "host1:9200,host2:9200" gives two hosts, and an entry without a scheme defaults
                // to http.
                httpHosts[i] = HttpHost.create(servers[i]);
            }
 
            RestClientBuilder builder = RestClient.builder(httpHosts);
            //设置连接es集群的认证用户名和密码
            Header[] headers = new Header[2];
            // Headers are installed only when both username and password are non-empty; otherwise
            // the builder keeps its defaults. The Authorization value is Base64 of
            // "user:password", built with the platform default charset.
            if(!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(passWord)) {
	            headers[0] = new BasicHeader("Authorization", "Basic " + Base64.getEncoder()
	                    .encodeToString((userName + ":" + passWord).getBytes()));
	            headers[1] = new BasicHeader("Content-Type", "application/json");
	            builder.setDefaultHeaders(headers);
            }
            this.client = new RestHighLevelClient(builder);
        }
        return this.client;
    }
	
	/**
	 * 存储实体
	 * @param index 索引
	 * @param type 索引中的分类
	 * @param messageBody
	 */
	@Override
	public void purePersist(String index, String type, String messageBody) {
		
		 // Only the index and the JSON source are set and no document id is given, so
		 // Elasticsearch generates an id and every call adds a new document.
		 IndexRequest request = new IndexRequest(index).source(messageBody, XContentType.JSON);
		 //执行更新插入
		 try {
			IndexResponse indexResponse = client.index(request, RequestOptions.DEFAULT);
			// The id logged here is the one the server generated for the new document.
			log.debug(String.format("索引名称:%s; 更新内容:%s; 文档ID:%s; 状态：%s", indexResponse.getIndex(), messageBody, indexResponse.getId(), indexResponse.status()));
		 } catch (IOException e) {
			// The IOException is logged and rethrown unchecked, so the caller sees the failed write.
			log.error(e.getMessage());
			throw new UncheckedIOException(e);
		 }
	}

	/**
	 * Filters on the map entries and on the fixed field create_date, pages with pageInfo, and
	 * returns the matching sources as JSONObjects. It returns null when the search hits an
	 * IOException.
	 */
	@Override
	public <T extends Serializable> ElasticPage<T> findEntity(String connectionName, 
			   Map<String, Object> hashMap, String startDate, 
			   String stopDate, PageInfo pageInfo){
		
		SearchRequest searchRequest = new SearchRequest();
		
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		List<TermsQueryBuilder>  list = new ArrayList<>();
		// Entries whose value is null add no filter. Every other value becomes one string term via
		// toString, so 5 matches "5" and a list value becomes a single literal term such as "[a,
		// b]".
		if (hashMap != null && !hashMap.isEmpty()) {
			for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
				String mapKey = entry.getKey();
				if (entry.getValue() != null) {
					String mapValue = entry.getValue().toString();
					TermsQueryBuilder termsQueryBuilder = QueryBuilders.termsQuery(mapKey, mapValue);
					list.add(termsQueryBuilder);
				}
			}
		}

		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		// With both bounds the range is half-open, start inclusive and stop exclusive. With one
		// bound it is open on the other side, and with neither no time filter is added. The
		// strings go to the server unparsed, so their format must suit the field mapping.
		if(StringUtils.isNotEmpty(startDate) && 
				StringUtils.isNotEmpty(stopDate)) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery("create_date").gte(startDate).lt(stopDate));
		}else if(StringUtils.isNotEmpty(startDate)) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery("create_date").gte(startDate));
		}else if(StringUtils.isNotEmpty(stopDate)) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery("create_date").lt(stopDate));
		}
		
		for(TermsQueryBuilder termsQueryBuilder : list) {
			boolQueryBuilder.must(termsQueryBuilder);
		}
		
		sourceBuilder.query(boolQueryBuilder);
		// from is the hit offset and size is the page length. Without pageInfo the server's
		// default page of 10 hits applies.
		if(pageInfo != null) {
			sourceBuilder.from(pageInfo.getStartNumber())
			   .size(pageInfo.getPageSize());
		}
	   
		searchRequest.indices(connectionName); 
		searchRequest.source(sourceBuilder);
		// DFS_QUERY_THEN_FETCH first gathers term statistics from all shards so that scores are
		// comparable across shards, at the cost of an extra round trip.
		searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
		
		SearchResponse searchResponse = null;
		// Only IOException is caught. Runtime exceptions from the client, such as error responses
		// from the server, propagate to the caller.
		try {
			searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		} catch (IOException e) {
			log.error("elastic client.search error"+e.getLocalizedMessage());
		}
		// A logged IOException leaves the response null, and the caller receives null rather than
		// an empty page.
		if(searchResponse==null) {
			return null;
		}
		
		log.debug("searchResponse="+searchResponse);
		
		// The raw ElasticPage means the results are JSONObjects whatever T the caller binds.
		// totalSize is the server's total hit count, not the number of hits on this page.
		ElasticPage elasticPage = new ElasticPage<>();
		long totalSize = searchResponse.getHits().getTotalHits().value;
		Iterator<SearchHit> searchHits = searchResponse.getHits().iterator();
		List<JSONObject> listResult = new ArrayList<>();
		while (searchHits.hasNext()) {
			SearchHit searchHit = searchHits.next();
			JSONObject jsonObject = JSONObject.parseObject(searchHit.getSourceAsString());
			listResult.add(jsonObject);
		}
		log.debug("listResult="+listResult);
		elasticPage.setTotalSize(totalSize);
		elasticPage.setResults(listResult);
		return elasticPage;
	} 
	
	@Override
	public <T extends Serializable> ElasticPage<T> findEntity(Object entity, Date startDate, Date stopDate,
			PageInfo pageInfo) {
		return null;
	}
	
	/**
	 * Same flow as the findEntity above, but the range field comes from timeInfo and the sort is
	 * optional. Like that method, it returns null on IOException.
	 */
	@Override
	public <T extends Serializable> ElasticPage<T> findEntity(String connectionName, 
			Map<String, Object> hashMap, TimeInfo timeInfo, PageInfo pageInfo, Map<String, String> sortMap){
		
		SearchRequest searchRequest = new SearchRequest();
		
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		List<TermsQueryBuilder>  list = new ArrayList<>();
		if (hashMap != null && !hashMap.isEmpty()) {
			for(Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry)iterator.next();
				String mapKey = (String)entry.getKey();
				if(entry.getValue() != null) {
					TermsQueryBuilder termsQueryBuilder = null;
					// Only a value whose class is exactly ArrayList becomes a multi-value terms
					// filter that matches any of its elements. Other collection types, subclasses
					// included, fall through to toString and become one term.
					if(entry.getValue().getClass() == ArrayList.class) {
						log.debug("mapKey="+mapKey+",entry.getValue()="+entry.getValue());
						termsQueryBuilder = QueryBuilders.termsQuery(mapKey, (ArrayList)entry.getValue());
					}else {
						String mapValue = entry.getValue().toString();
						termsQueryBuilder = QueryBuilders.termsQuery(mapKey, mapValue);
					}
					list.add(termsQueryBuilder);
				}
			}
		}

		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		// A null timeInfo adds no range. Otherwise the bound logic matches the create_date version
		// above, using timeInfo's field name.
		if(timeInfo!=null && (StringUtils.isNotEmpty(timeInfo.getStartTime()) && 
				StringUtils.isNotEmpty(timeInfo.getEndTime()))) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime())
					.lt(timeInfo.getEndTime()));
		}else if(timeInfo!=null && StringUtils.isNotEmpty(timeInfo.getStartTime())) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()));
		}else if(timeInfo!=null && StringUtils.isNotEmpty(timeInfo.getEndTime())) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).lt(timeInfo.getEndTime()));
		}

		for(TermsQueryBuilder termsQueryBuilder : list) {
			boolQueryBuilder.must(termsQueryBuilder);
		}
		
		sourceBuilder.query(boolQueryBuilder);
		if(pageInfo != null) {
			sourceBuilder.from(pageInfo.getStartNumber())
			   .size(pageInfo.getPageSize());
		}
		
		// Sorting needs both keys present. sortType "ASC" is matched case-sensitively, so "asc",
		// null or any other value sorts descending.
		if(sortMap != null && sortMap.containsKey("sortFieldName") && 
				sortMap.containsKey("sortType")) {
			SortBuilder sortBuilder = SortBuilders.fieldSort(sortMap.get("sortFieldName"));
			String sortType = sortMap.get("sortType");
			if("ASC".equals(sortType)) {
				sortBuilder.order(SortOrder.ASC);
			}else {
				sortBuilder.order(SortOrder.DESC);
			}
			sourceBuilder.sort(sortBuilder);
		}
		
		searchRequest.indices(connectionName); 
		searchRequest.source(sourceBuilder);
		searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
		
		SearchResponse searchResponse = null;
		try {
			searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		} catch (IOException e) {
			log.error("elastic client.search error"+e.getLocalizedMessage());
		}
		if(searchResponse==null) {
			return null;
		}
		log.debug("searchResponse="+searchResponse);
		
		ElasticPage elasticPage = new ElasticPage<>();
		long totalSize = searchResponse.getHits().getTotalHits().value;
		Iterator<SearchHit> searchHits = searchResponse.getHits().iterator();
		List<JSONObject> listResult = new ArrayList<>();
		while (searchHits.hasNext()) {
			SearchHit searchHit = searchHits.next();
			JSONObject jsonObject = JSONObject.parseObject(searchHit.getSourceAsString());
			listResult.add(jsonObject);
		}
		log.debug("listResult="+listResult);
		elasticPage.setTotalSize(totalSize);
		elasticPage.setResults(listResult);
		return elasticPage;
	} 
	
	/**
	 * 模糊查询
	 * @param connectionName
	 * @param fuzzyHashMap
	 * @param batchHashMap
	 * @param timeInfo
	 * @param pageInfo
	 * @param sortField
	 * @return
	 */
	@Override
	public <T extends Serializable> ElasticPage<T> findEntityByFuzzy(String connectionName, 
			Map<String, String> fuzzyHashMap, Map<String, List> batchHashMap, TimeInfo timeInfo, PageInfo pageInfo, String sortField){
		// Unlike the other finders, this one always adds the time range and always reads pageInfo,
		// so both timeInfo and pageInfo must be non-null. It always sorts descending on sortField,
		// and it returns null on IOException.
		SearchRequest searchRequest = new SearchRequest();
		
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		if (MapUtils.isNotEmpty(fuzzyHashMap)) {
			for(Iterator iterator = fuzzyHashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry)iterator.next();
				String mapKey = entry.getKey();
				String mapValue = entry.getValue();
				//模糊查询
				if(org.apache.commons.lang3.StringUtils.isNoneEmpty (mapKey, mapValue)) {
					// Each value is wrapped in asterisks, so "abc" matches any indexed term
					// containing "abc". Entries with an empty key or value are skipped. Wildcards
					// match whole indexed terms, so on analyzed text fields the match works per
					// token.
					boolQueryBuilder.must(QueryBuilders.wildcardQuery(mapKey,"*" + mapValue + "*"));
				}
			}
		}
		//存在批量查询需求
		if (MapUtils.isNotEmpty(batchHashMap)) {
			for(Iterator iterator = batchHashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, List> entry = (Map.Entry)iterator.next();
				String mapKey = entry.getKey();
				List mapValue = entry.getValue();
				if(StringUtils.isNotEmpty(mapKey) && CollectionUtils.isNotEmpty(mapValue)) {
					// A non-empty list becomes a terms filter that matches documents holding any
					// of the listed values. Empty lists and empty keys add nothing.
					boolQueryBuilder.must(QueryBuilders.termsQuery(mapKey, mapValue));
				}
			}
		}
		
		//时间范围
		boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime())
				.lt(timeInfo.getEndTime()));

		//排序字段
		SortBuilder sortBuilder = SortBuilders.fieldSort(sortField).order(SortOrder.DESC);
		//查询条件
		sourceBuilder.query(boolQueryBuilder)
		.from(pageInfo.getStartNumber())
		.size(pageInfo.getPageSize())
		.sort(sortBuilder);
		//索引
		searchRequest.indices(connectionName); 
		searchRequest.source(sourceBuilder);
		searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
		log.debug(sourceBuilder.toString());
		
		//执行搜索
		SearchResponse searchResponse = null;
		try {
			searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		} catch (IOException e) {
			log.error("elastic client.search error"+e.getLocalizedMessage());
		}
		if(searchResponse==null) {
			return null;
		}
		log.debug("searchResponse="+searchResponse);
		
		ElasticPage elasticPage = new ElasticPage<>();
		long totalSize = searchResponse.getHits().getTotalHits().value;
		Iterator<SearchHit> searchHits = searchResponse.getHits().iterator();
		List<JSONObject> listResult = new ArrayList<>();
		while (searchHits.hasNext()) {
			SearchHit searchHit = searchHits.next();
			JSONObject jsonObject = JSONObject.parseObject(searchHit.getSourceAsString());
			listResult.add(jsonObject);
		}
		log.debug("listResult="+listResult);
		elasticPage.setTotalSize(totalSize);
		elasticPage.setResults(listResult);
		return elasticPage;
	} 
	
	/**
	 * Runs the same query as findEntity, writes the hits to a file under ossFolder, and uploads it
	 * to MinIO. It then records success or failure on the given ArchiveLog or ExportLog. Any
	 * failure between search and upload is caught and written to that log, not thrown. Only
	 * building the query and the status update itself can throw.
	 */
	@Override
	public void findEntityAndUploadMino(String bucketName, String connectionName, 
			Map<String, Object> hashMap, TimeInfo timeInfo, PageInfo pageInfo, 
			Map<String, String> sortMap, String fileName, String fileType, Object archiveOrExportLog) throws IOException {
		// The query built here is the same as in the three-argument-map findEntity overload,
		// including the exact-ArrayList rule and the optional sort. The search is done inside the
		// try below.
		SearchRequest searchRequest = new SearchRequest();
		
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		List<TermsQueryBuilder>  list = new ArrayList<>();
		if (hashMap != null && !hashMap.isEmpty()) {
			for(Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry)iterator.next();
				String mapKey = (String)entry.getKey();
				if(entry.getValue() != null) {
					TermsQueryBuilder termsQueryBuilder = null;
					if(entry.getValue().getClass() == ArrayList.class) {
						log.debug("mapKey="+mapKey+",entry.getValue()="+entry.getValue());
						termsQueryBuilder = QueryBuilders.termsQuery(mapKey, (ArrayList)entry.getValue());
					}else {
						String mapValue = entry.getValue().toString();
						termsQueryBuilder = QueryBuilders.termsQuery(mapKey, mapValue);
					}
					list.add(termsQueryBuilder);
				}
			}
		}

		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		if(timeInfo!=null && (StringUtils.isNotEmpty(timeInfo.getStartTime()) && 
				StringUtils.isNotEmpty(timeInfo.getEndTime()))) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime())
					.lt(timeInfo.getEndTime()));
		}else if(timeInfo!=null && StringUtils.isNotEmpty(timeInfo.getStartTime())) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()));
		}else if(timeInfo!=null && StringUtils.isNotEmpty(timeInfo.getEndTime())) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).lt(timeInfo.getEndTime()));
		}

		for(TermsQueryBuilder termsQueryBuilder : list) {
			boolQueryBuilder.must(termsQueryBuilder);
		}
		
		sourceBuilder.query(boolQueryBuilder);
		if(pageInfo != null) {
			sourceBuilder.from(pageInfo.getStartNumber())
			   .size(pageInfo.getPageSize());
		}
		
		if(sortMap != null && sortMap.containsKey("sortFieldName") && 
				sortMap.containsKey("sortType")) {
			SortBuilder sortBuilder = SortBuilders.fieldSort(sortMap.get("sortFieldName"));
			String sortType = sortMap.get("sortType");
			if("ASC".equals(sortType)) {
				sortBuilder.order(SortOrder.ASC);
			}else {
				sortBuilder.order(SortOrder.DESC);
			}
			sourceBuilder.sort(sortBuilder);
		}
		
		searchRequest.indices(connectionName); 
		searchRequest.source(sourceBuilder);
		searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
		
		SearchResponse searchResponse = null;
		// status and msg carry the result of the try block to the log update after it. msg stays
		// "" on success.
		boolean status = true;
		String msg = "";
		try {
			searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			
			log.debug("searchResponse="+searchResponse);
			
			ElasticPage elasticPage = new ElasticPage<>();
			long totalSize = searchResponse.getHits().getTotalHits().value;
			Iterator<SearchHit> searchHits = searchResponse.getHits().iterator();
			List<JSONObject> listResult = new ArrayList<>();
			// For example, "/data/export/" + "events.csv" gives "/data/export/events.csv".
			String filePath = ossFolder + fileName;
			// The header line joins the column names with "~@~". The same names are used below as
			// the JSON keys read from each hit, so their order fixes the column order.
			StringBuffer title = new StringBuffer().append("terminalEventId").append("~@~").
					append("resourceId").append("~@~").
					append("resourceName").append("~@~").
					append("physicalProtocol").append("~@~").
					append("messageTopic").append("~@~").
					append("eventSpecName").append("~@~").
					append("messageType").append("~@~").
					append("messageType").append("~@~").
					append("eventTypeName").append("~@~").
					append("imei").append("~@~").
					append("resourceSpecId").append("~@~").
					append("eventTimeStr").append("~@~").
					append("detailInfo");
			
			// Splitting the header gives 13 column names, and each one is looked up in every hit.
			String[] titleArr = title.toString().split("~@~");
			
			List<String> csvList = new ArrayList<>();
			StringBuffer lineData = null;
			while (searchHits.hasNext()) {
				SearchHit searchHit = searchHits.next();
				JSONObject jsonObject = JSONObject.parseObject(searchHit.getSourceAsString());
				lineData = new StringBuffer();
				// Each column gets the hit's value as a string, or "" when the key is missing or
				// null. Every field, the last included, is followed by "~@~", so each line with 13
				// columns has 13 separators.
				for(int i=0;i< titleArr.length; i++) {
					lineData.append(jsonObject.get(titleArr[i])==null?"":jsonObject.getString(titleArr[i])).append("~@~");
				}
				csvList.add(lineData.toString());
			}
			// A false return from exportFile is turned into a BaseException. It is caught below,
			// so it ends as a failure status and never reaches the caller.
			if(!ExportExcelUtils.exportFile(fileName, title.toString(), 
					csvList, 1000000, filePath)) {
				log.error("生成excel文件失败");
				throw new BaseException("生成临时文件失败！");
			}
			// A failed URL lookup yields "" without an exception, so the export still counts as a
			// success. Only exceptions change status.
			String minioFileUrl = uploadFileToMino(bucketName, fileName, filePath, fileType);
			log.debug("listResult="+listResult);
			log.debug("minioFileUrl="+minioFileUrl);
		
		} catch (Exception e) {
			// Catching Exception covers the search, JSON parsing, file export and upload.
			// getLocalizedMessage can be null, for example for a NullPointerException, and that
			// null is then stored as the remark.
			log.error("elastic client.search error"+e.getLocalizedMessage());
			status = false;
			msg = e.getLocalizedMessage();
		}
		
		//更新归档或者导出任务的状态
		String type = archiveOrExportLog.getClass().getTypeName();
		// The dispatch below compares the exact runtime class name. A subclass or any other type
		// gets no status update, and a null archiveOrExportLog throws a NullPointerException at
		// the getClass call above.
		ArchiveLog archiveLog = null;
		ExportLog exportLog = null;
		if("com.ai.bss.archive.model.ArchiveLog".equals(type)) {
			archiveLog = (ArchiveLog)archiveOrExportLog;
			//1：成功，-1：失败
			if(status) {
				archiveLog.setArchiveStatus("1");
			}else {
				archiveLog.setArchiveStatus("-1");
				archiveLog.setRemarks(msg);
			}
			// On success the remarks are left untouched; only a failure writes msg into them.
			archiveLogService.updateArchiveLog(archiveLog);
		}else if("com.ai.bss.business.spec.model.ExportLog".equals(type)) {
			exportLog = (ExportLog)archiveOrExportLog;
			//1：成功，-1：失败
			if(status) {
				exportLog.setExportStatus("1");
			}else {
				exportLog.setExportStatus("-1");
				exportLog.setRemarks(msg);
			}
			businessExportLogService.updateExportLog(exportLog);
		}
		
	}
	
	/**
	 * Uploads the local file under fileName, passing fileType through, and then asks for its
	 * object URL. Failures to open the file or to upload propagate, while a failed URL lookup is
	 * logged and returns "".
	 */
	public String uploadFileToMino(String bucketName, String fileName, String filePath, 
			String fileType)throws FileNotFoundException {
		FileInputStream is = new FileInputStream(new File(filePath));
		minioService.putObject(bucketName,  fileName, is, fileType);
		
		String fileUrl = "";
        try{
            fileUrl = minioService.getObjectUrl(bucketName, fileName);
        }catch (Exception e){
            log.error("获取到文件的url路径异常，minioFileName: "+fileName);
            return "";
        }
        return fileUrl;
	}

	/**
	 * 根据索引、类别和指定条件进行计数返回数目和聚合查询
	 * @param index
	 * @param hashMap
	 * @param groupField
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map> countAndSearch(String index, Map<String, Object> hashMap, String groupField,
									TimeInfo timeInfo, String fuzzySearchStr) throws Exception {
		// countAndGroup catches every exception and returns null, so this call returns null on
		// failure instead of throwing.
		return countAndGroup(index, hashMap, groupField, timeInfo, fuzzySearchStr);
	}

	/**
	 * 根据索引、类别和指定条件进行计数返回数据总数
	 * @param index
	 * @param hashMap
	 * @return
	 */
	@Override
	public long countSearch(String index, Map<String, Object> hashMap, TimeInfo timeInfo,
							String fuzzySearchStr) throws Exception {
		// Counts matches of the map filters, an optional time range and an optional query_string
		// search. Any IOException or server error from count propagates.
		CountRequest countRequest=new CountRequest(new String[]{index});
		//指定查询条件
		SearchSourceBuilder builder = new SearchSourceBuilder();

		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		if (hashMap != null && !hashMap.isEmpty()) {
			for (Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String mapKey = (String)entry.getKey();
				if (entry.getValue() != null) {
					// Unlike the finders, any Collection becomes a terms filter that matches any
					// element. Scalar values become an exact term filter on their toString form.
					if(entry.getValue() instanceof Collection){
						boolQueryBuilder.must(QueryBuilders.termsQuery(mapKey, (Collection) entry.getValue()));
					}else{
						String mapValue = entry.getValue().toString();
						boolQueryBuilder.must(QueryBuilders.termQuery(mapKey, mapValue));
					}
				}
			}
		}

		// The range is added only when timeInfo names a field. The bound rules are the same
		// half-open ones used in the finders.
		if(timeInfo != null && StringUtils.isNotEmpty(timeInfo.getFieldName())) {
			if (StringUtils.isNotEmpty(timeInfo.getStartTime())
				&& StringUtils.isNotEmpty(timeInfo.getEndTime())) {
				boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()).lt(timeInfo.getEndTime()));
			} else if (StringUtils.isNotEmpty(timeInfo.getStartTime())) {
				boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()));
			} else if (StringUtils.isNotEmpty(timeInfo.getEndTime())) {
				boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).lt(timeInfo.getEndTime()));
			}
		}

		// query_string parses its input as query syntax, so characters such as ':' or '(' in
		// fuzzySearchStr act as operators. A malformed string makes the count request fail. With
		// no field given, the search runs against the index's default fields.
		if (StringUtils.isNotBlank(fuzzySearchStr)) {
			boolQueryBuilder.must(QueryBuilders.queryStringQuery("*" + fuzzySearchStr + "*"));
		}

		builder.query(boolQueryBuilder);
		countRequest.source(builder);
		log.debug("countSearch request:{}", builder.toString());
		CountResponse countResponse = client.count(countRequest, RequestOptions.DEFAULT);
		return countResponse.getCount();
	}

	/**
	 * Returns one {"name", "count"} map per term bucket of groupField, for documents that match
	 * the map filters and time range.
	 */
	private List<Map> countAndGroup(String index, Map<String, Object> hashMap, String groupField,
									TimeInfo timeInfo, String fuzzySearchStr) throws Exception{


		// Every exception in the body is logged and turned into null. An empty list means the
		// response status was not OK, or that no buckets came back.
		try {
		// 创建查询请求
		SearchRequest searchRequest = new SearchRequest(new String[]{index});
		// Filter building matches the finders: only an exact ArrayList gives a multi-value terms
		// filter, and null values are skipped.
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

		//时间范围跟group_key精确查询的混合查询
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		List<TermsQueryBuilder> list = new ArrayList<>();
		if (hashMap != null && !hashMap.isEmpty()) {
			for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
				String mapKey = entry.getKey();
				if (entry.getValue() != null) {
					TermsQueryBuilder termsQueryBuilder = null;
					if(entry.getValue().getClass() == ArrayList.class) {
						log.debug("mapKey="+mapKey+",entry.getValue()="+entry.getValue());
						termsQueryBuilder = QueryBuilders.termsQuery(mapKey, (ArrayList)entry.getValue());
					}else {
						String mapValue = entry.getValue().toString();
						termsQueryBuilder = QueryBuilders.termsQuery(mapKey, mapValue);
					}
					list.add(termsQueryBuilder);
				}
			}
		}

		for(TermsQueryBuilder termsQueryBuilder : list) {
			boolQueryBuilder.must(termsQueryBuilder);
		}
		if(timeInfo != null && (StringUtils.isNotEmpty(timeInfo.getStartTime()) &&
				StringUtils.isNotEmpty(timeInfo.getEndTime()))) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()).lt(timeInfo.getEndTime()));
		}else if(timeInfo != null && StringUtils.isNotEmpty(timeInfo.getStartTime())) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()));
		}else if(timeInfo != null && StringUtils.isNotEmpty(timeInfo.getEndTime())) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).lt(timeInfo.getEndTime()));
		}

		sourceBuilder.query(boolQueryBuilder);
		// 聚合统计类型代码
		TermsAggregationBuilder aggregation = AggregationBuilders.terms(groupField + "group").field(groupField);
		// The aggregation name is groupField plus "group", so "status" gives "statusgroup", and
		// the same name is used to read it back below. No size is set, so the server's default of
		// 10 buckets, largest doc count first, applies.
		sourceBuilder.aggregation(aggregation);
		searchRequest.source(sourceBuilder);
		// 执行查询
		SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		List<Map> result = new ArrayList<>();
		// 处理查询结果
		if (RestStatus.OK.equals(searchResponse.status())) {
			Aggregations aggregations = searchResponse.getAggregations();
			Terms groupAggregation = aggregations.get(groupField + "group");
			// Each bucket becomes a map of its key as a string and its document count.
			for (Terms.Bucket buck : groupAggregation.getBuckets()) {
				Map map = new HashMap();
				map.put("name", buck.getKeyAsString());
				map.put("count", buck.getDocCount());
				result.add(map);
			}
		}
		return result;

		}catch (Exception e){
			log.error(e.getMessage());
			return null;
		}
	}

	/**
	 * 高级查询根据时间时序对groupField字段进行聚合
	 * @param index
	 * @param hashMap
	 * @param groupField
	 * @param timeInfo
	 * @return
	 */
	@Override
	public Map countAndGroupWhitEventTime(String index, Map<String, Object> hashMap, String groupField, TimeInfo timeInfo,
										  String fuzzySearchStr) throws Exception {
		try {
			// 创建查询请求与查询条件构造
			SearchRequest searchRequest = new SearchRequest(new String[]{index});
			// Builds per-hour document counts on the fixed field eventTime, split by the
			// groupField terms when one is given. Any exception is logged with its stack trace and
			// gives null.
			SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

			//时间范围跟group_key精确查询的混合查询
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			// Filters are built as in countAndGroup, and the same timeInfo half-open range rules
			// apply.
			List<TermsQueryBuilder> list = new ArrayList<>();
			if (hashMap != null && !hashMap.isEmpty()) {
				for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
					String mapKey = entry.getKey();
					if (entry.getValue() != null) {
						TermsQueryBuilder termsQueryBuilder = null;
						if (entry.getValue().getClass() == ArrayList.class) {
							log.debug("mapKey=" + mapKey + ",entry.getValue()=" + entry.getValue());
							termsQueryBuilder = QueryBuilders.termsQuery(mapKey, (ArrayList) entry.getValue());
						} else {
							String mapValue = entry.getValue().toString();
							termsQueryBuilder = QueryBuilders.termsQuery(mapKey, mapValue);
						}
						list.add(termsQueryBuilder);
					}
				}
			}
			for(TermsQueryBuilder termsQueryBuilder : list) {
				boolQueryBuilder.must(termsQueryBuilder);
			}
			if(timeInfo != null && (StringUtils.isNotEmpty(timeInfo.getStartTime()) &&
					StringUtils.isNotEmpty(timeInfo.getEndTime()))) {
				boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()).lt(timeInfo.getEndTime()));
			}else if(timeInfo != null && StringUtils.isNotEmpty(timeInfo.getStartTime())) {
				boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).gte(timeInfo.getStartTime()));
			}else if(timeInfo != null && StringUtils.isNotEmpty(timeInfo.getEndTime())) {
				boolQueryBuilder.must(QueryBuilders.rangeQuery(timeInfo.getFieldName()).lt(timeInfo.getEndTime()));
			}
			sourceBuilder.query(boolQueryBuilder);

			//桶排序规则：key降序、count降序
			List<BucketOrder> orders = new ArrayList<>();
			// Buckets are ordered by key descending first, then by document count descending.
			orders.add(BucketOrder.key(false));
			orders.add(BucketOrder.count(false));

			// Buckets are hourly in the Asia/Shanghai zone, with keys formatted as "yyyy-MM-dd
			// HH:mm:ss". Both extended bounds are the current time rounded down to the day.
			DateHistogramAggregationBuilder timeFieldBuilder = AggregationBuilders.dateHistogram("groupDate")
					.field("eventTime")//按eventTime字段聚合
					.extendedBounds(new ExtendedBounds("now/d", "now/d"))//范围为今天的0点到24点
					.format("yyyy-MM-dd HH:mm:ss")
					.timeZone(ZoneId.of("Asia/Shanghai"))//指定东8区
					.dateHistogramInterval(DateHistogramInterval.hours(1));//按照1小时分桶聚合
			if(!StringUtils.isEmpty(groupField)){
				//指定桶聚合key，返回大小
				TermsAggregationBuilder aggregation = AggregationBuilders.terms(groupField).field(groupField);

				//先按groupField字段分桶，再按eventTime的小时分桶
				aggregation.subAggregation(timeFieldBuilder).size(12).order(orders);//分桶数量12*24
				// The terms aggregation is named groupField itself, with no suffix, and keeps at
				// most 12 groups, each with its own hourly histogram. The trailing size(12) is on
				// the SearchSourceBuilder, so it limits returned hits, not buckets.
				sourceBuilder.aggregation(aggregation).size(12);
			}else{
				// Without groupField only the hourly histogram is requested. Its size(12) again
				// applies to hits.
				sourceBuilder.aggregation(timeFieldBuilder).size(12);
			}

			searchRequest.source(sourceBuilder);
			// 执行查询
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

			// The outer key is a group key, or "eventData" when there is no groupField, and the
			// inner map goes from hour label to count. HashMap keeps neither the server's bucket
			// order nor the hour order.
			Map<String, Map<String, Long>> map = new HashMap<>();
			// 处理查询结果
			if (RestStatus.OK.equals(searchResponse.status())) {
				Aggregations aggregations = searchResponse.getAggregations();

				/**
				 * 根据ES返回结果转换
				 * */
				if(!StringUtils.isEmpty(groupField)){//标签处理
					// The cast to ParsedStringTerms requires groupField to be a string or keyword
					// field. A numeric field parses as a different Terms type, throws
					// ClassCastException, and ends in the catch as null.
					ParsedStringTerms groupTerms = aggregations.get(groupField);
					for(Terms.Bucket groupBucket : groupTerms.getBuckets()){
						ParsedDateHistogram dateHistogram = groupBucket.getAggregations().get("groupDate");
						Map<String, Long> dateCounts = new HashMap<>();
						for (Histogram.Bucket dateBucket : dateHistogram.getBuckets()) {
							dateCounts.put(dateBucket.getKeyAsString(), dateBucket.getDocCount());
						}
						map.put(groupBucket.getKeyAsString(), dateCounts);
					}
				}else {//时间分桶处理
					ParsedDateHistogram dateHistogram = aggregations.get("groupDate");
					Map<String, Long> dateCounts = new HashMap<>();
					for (Histogram.Bucket dateBucket : dateHistogram.getBuckets()) {
						dateCounts.put(dateBucket.getKeyAsString(), dateBucket.getDocCount());
						map.put("eventData", dateCounts);
					}
				}
			}
			return map;
		}catch (Exception e){
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<Map<String, Object>> countByAggregateTime(String index, Map<String, Object> hashMap,
														  String timeField, long startTimestamp, long endTimestamp,
														  String timeFormat, DateHistogramInterval dateHistogramInterval) throws Exception {
		// Counts matching documents per dateHistogramInterval over the epoch-millisecond window
		// [startTimestamp, endTimestamp). Unlike the two methods above, it does not catch
		// exceptions, so IOException and server errors propagate.
		SearchRequest searchRequest = new SearchRequest(new String[]{index});
		//指定查询条件
		SearchSourceBuilder builder = new SearchSourceBuilder();

		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		// Collections become terms filters and scalars become exact term filters on their toString
		// form, as in countSearch.
		if (hashMap != null && !hashMap.isEmpty()) {
			for (Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String mapKey = (String)entry.getKey();
				if (entry.getValue() != null) {
					if(entry.getValue() instanceof Collection){
						boolQueryBuilder.must(QueryBuilders.termsQuery(mapKey, (Collection) entry.getValue()));
					}else{
						String mapValue = entry.getValue().toString();
						boolQueryBuilder.must(QueryBuilders.termQuery(mapKey, mapValue));
					}
				}
			}
		}

		// The range is half-open, so a document stamped exactly endTimestamp is excluded.
		boolQueryBuilder.must(QueryBuilders.rangeQuery(timeField).gte(startTimestamp).lt(endTimestamp));

		builder.query(boolQueryBuilder);

		//桶排序规则：key降序、count降序
		List<BucketOrder> orders = new ArrayList<>();
		orders.add(BucketOrder.key(false));
		orders.add(BucketOrder.count(false));

		// The extended bounds end at endTimestamp - 1 because the max bound is inclusive. With a
		// one-hour interval, start 0 and end 3600000, the max of 3599999 falls in the first
		// bucket, so exactly one bucket comes back. Using 3600000 would add an empty bucket. Empty
		// intervals inside the bounds are returned with a count of 0.
		DateHistogramAggregationBuilder timeFieldBuilder = AggregationBuilders.dateHistogram("groupDate")
				.field(timeField)
				.extendedBounds(new ExtendedBounds(startTimestamp, endTimestamp - 1))
				.format(timeFormat)
				.timeZone(ZoneId.of("Asia/Shanghai"))//指定东8区
				.dateHistogramInterval(dateHistogramInterval);//按指定时间间隔分桶聚合
		// size(1000) is on the SearchSourceBuilder, so it sets the number of hits returned, not
		// the number of buckets.
		builder.aggregation(timeFieldBuilder).size(1000);
		searchRequest.source(builder);
		log.debug("countByAggregateTime request:{}", builder.toString());
		// 执行查询
		SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		List<Map<String, Object>> result = new ArrayList<>();
		// A non-OK status gives an empty list rather than an error.
		if (RestStatus.OK.equals(searchResponse.status())) {
			Aggregations aggregations = searchResponse.getAggregations();
			ParsedDateHistogram dateHistogram = aggregations.get("groupDate");
			// The list follows the histogram's bucket order, which is ascending by time. Each
			// entry holds the formatted key under "timeKey" and the count under "docCount".
			for(Histogram.Bucket bucket : dateHistogram.getBuckets()){
				Map<String, Object> map = new HashMap<>();
				map.put("timeKey", bucket.getKeyAsString());
				map.put("docCount", bucket.getDocCount());
				result.add(map);
			}
		}
		return result;
	}
}
