/*
 * Mutable bean that keeps the range bounds as raw strings, each null until set. Nothing here
 * parses them, checks their format or checks that start comes before end.
 */
package com.ai.abc.jpa.elastic.model;

/**
 * 时间范围：fieldName 字段上 startTime（含）到 endTime（不含）
 */
public class TimeInfo {

    private String startTime;
    private String endTime;
    private String fieldName;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
