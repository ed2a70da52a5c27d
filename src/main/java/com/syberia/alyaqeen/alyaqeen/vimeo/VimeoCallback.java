/*
 * Receives the result of a stream lookup: either the stream URL or the error.
 */
package com.syberia.alyaqeen.alyaqeen.vimeo;

public interface VimeoCallback {
    void vimeoURLCallback(String url);

    void videoExceptionCallback(VimeoException exception);
}
