package com.brareno.core;

/**
 * The external platform whose session the game hands over (external_platform_code).
 */
public enum PlatformCode {
    PMANG, KAKAO, LINE
}
