package com.ai.bss.infrastructure.protocol;

/**
 * Stand-in for the infrastructure module's ResponseResult (outside code): the JSON body of a
 * successful answer, with its data and, for a list, the total number of hits.
 */
public class ResponseResult {

    private final Long total;
    private final Object data;

    private ResponseResult(Long total, Object data) {
        this.total = total;
        this.data = data;
    }

    public static ResponseResult sucess() {
        return new ResponseResult(null, null);
    }

    public static ResponseResult sucess(Object data) {
        return new ResponseResult(null, data);
    }

    public static ResponseResult sucess(long total, Object data) {
        return new ResponseResult(total, data);
    }

    public Long getTotal() {
        return total;
    }

    public Object getData() {
        return data;
    }
}
