/*
 * Ordered by ordinal; with NONE configured, isLoggable rejects every level from DEBUG to ERROR.
 */
package com.brareno.core;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR, NONE
}
