package kd.bos.dataentity.utils;

/** Stand-in for the host platform: string checks. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
