/*
 * Stand-in for the Tencent MTA analytics SDK's report strategies: the one the code names.
 */
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT
}
