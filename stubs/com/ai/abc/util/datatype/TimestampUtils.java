package com.ai.abc.util.datatype;

import java.sql.Timestamp;

/**
 * Stand-in for the platform's TimestampUtils (outside code).
 */
public class TimestampUtils {

    /**
     * @param dateTime yyyy-MM-dd HH:mm:ss, in the JVM's time zone
     */
    public static Timestamp dateTimeStringToTimestamp(String dateTime) {
        return Timestamp.valueOf(dateTime);
    }
}
