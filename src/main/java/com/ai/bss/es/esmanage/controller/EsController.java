/*
 * Exposes two POST endpoints under /es that take a JSON RequestEntity body, log it as JSON at
 * debug level and hand it to EsService. Because of @ResponseBody the returned ResponseResult is
 * written directly as the response body. /es/execute lets the request's methods field choose among
 * save, counts and paged search.
 */
package com.ai.bss.es.esmanage.controller;

import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@ResponseBody
@RequestMapping(value = "/es")
public class EsController {

    private static final Logger log = LoggerFactory.getLogger(EsController.class);

    @Autowired
    private EsService esService;

    @PostMapping(value = "/execute")
    ResponseResult execute(@RequestBody RequestEntity requestEntity) throws Exception {
        log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
        return esService.executeEsEntity(requestEntity);
    }

    @PostMapping(value = "/countSearch")
    ResponseResult countSearch(@RequestBody RequestEntity requestEntity) throws Exception {
        log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
        // Passes "COUNT" regardless of the request's methods field, so this endpoint always
        // answers with a single document count.
        return esService.countSearch(requestEntity,null,"COUNT");
    }

}
