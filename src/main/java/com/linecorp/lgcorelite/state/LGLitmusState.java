package com.linecorp.lgcorelite.state;

/**
 * The litmus command now in force, with the codes of LGLitmusCmdType.
 */
public enum LGLitmusState {
    LOGIN(0),
    INSTANTCHECK(1),
    INTERNALCHECK(2),
    UNKNOWN(-1);

    private final int code;

    LGLitmusState(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
