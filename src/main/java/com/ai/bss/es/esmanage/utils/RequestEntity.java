/*
 * Mutable holder for request parameters, one private field per value, each read and written only
 * through its own getter and setter with no checks, defaults or conversions, so every field starts
 * as null and returns exactly what was last set.
 */
package com.ai.bss.es.esmanage.utils;

public class RequestEntity {

    private String tableName;
    private String type;
    private String methods;
    private String entity;
    /**
     * Paging values are boxed Integer, so null means unset; a caller unboxing them to int before
     * they are set gets a NullPointerException.
     */
    private Integer startNumber;//分页参数
    private Integer pageSize;
    /**
     * Times stay raw strings here; nothing parses them or checks that startTime comes before
     * endTime.
     */
    private String startTime;
    private String endTime;
    private String timeFieldName;
    private String sortFieldName;
    /**
     * Stored as given, with no check that the value is a valid sort direction.
     */
    private String sortType;//排序字段升序降序
    private String fileName;
    private String groupField;

    public void setFileName(String fileName) { this.fileName = fileName; }

    public void setGroupField(String groupField) { this.groupField = groupField; }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMethods(String methods) {
        this.methods = methods;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Null, zero and negative values are all accepted unchanged.
     */
    public void setStartNumber(Integer startNumber) {
        this.startNumber = startNumber;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setTimeFieldName(String timeFieldName) {
        this.timeFieldName = timeFieldName;
    }

    public void setSortFieldName(String sortFieldName) {
        this.sortFieldName = sortFieldName;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getType() {
        return type;
    }

    public String getMethods() {
        return methods;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * May return null if setStartNumber was never called or was given null.
     */
    public Integer getStartNumber() {
        return startNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTimeFieldName() {
        return timeFieldName;
    }

    public String getSortFieldName() {
        return sortFieldName;
    }

    public String getSortType() {
        return sortType;
    }

    public String getFileName() { return fileName; }

    public String getGroupField() { return groupField; }
}
