package net.jalvinex.graylog;

/**
 * GrayLog search response sorting order enumeration
 */
public enum GrayLogSort {
    desc,
    asc
}
