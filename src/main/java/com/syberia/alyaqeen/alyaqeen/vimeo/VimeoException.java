/*
 * Carries the message of a failed stream lookup.
 */
package com.syberia.alyaqeen.alyaqeen.vimeo;

public class VimeoException extends Exception {
    public VimeoException(String message) {
        super(message);
    }
}
