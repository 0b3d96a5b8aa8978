/*
 * Four service names as lower-case constants, so name() gives lower-case text.
 */
package com.brareno.core.model;

public enum SnsService {
    facebook, twitter, google, guest
}
