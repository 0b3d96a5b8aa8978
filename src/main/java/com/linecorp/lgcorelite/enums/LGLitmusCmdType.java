/*
 * Maps each litmus command type to a fixed integer code, from LOGIN as 0 to UNKNOWN as -1.
 */
package com.linecorp.lgcorelite.enums;

public enum LGLitmusCmdType {
    LOGIN(0),
    INSTANTCHECK(1),
    INTERNALCHECK(2),
    UNKNOWN(-1);

    private final int code;

    LGLitmusCmdType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
