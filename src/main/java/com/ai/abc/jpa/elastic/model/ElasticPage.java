/*
 * Mutable bean with no checks: results stays null until it is set, and the long totalSize reads
 * zero until then.
 */
package com.ai.abc.jpa.elastic.model;

import java.util.List;

/**
 * 分页查询结果：命中总数与本页数据
 */
public class ElasticPage<T> {

    private long totalSize;
    private List<T> results;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }
}
