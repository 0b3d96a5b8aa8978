package com.brareno.core.model;

/**
 * Two-valued flag that the models use in place of booleans.
 */
public enum YN {
    Y, N
}
