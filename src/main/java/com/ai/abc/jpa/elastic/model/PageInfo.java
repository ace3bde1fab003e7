/*
 * Mutable bean with no checks: both ints read zero until set, and nothing here rejects negative or
 * oversized values.
 */
package com.ai.abc.jpa.elastic.model;

/**
 * 分页参数：startNumber 为起始偏移量（from），pageSize 为每页条数
 */
public class PageInfo {

    private int startNumber;
    private int pageSize;

    public int getStartNumber() {
        return startNumber;
    }

    public void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
