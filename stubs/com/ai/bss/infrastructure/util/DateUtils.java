package com.ai.bss.infrastructure.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the infrastructure module's DateUtils (outside code).
 */
public class DateUtils {

    public static String getCurFullDateString(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
