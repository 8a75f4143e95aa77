/*
 * Reads an HTTP request's whole body as UTF-8 text.
 */
package com.cytatia.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StreamUtils;

public class IOHandle {

    /**
     * 请求体，UTF-8
     */
    public static String getIoParams(HttpServletRequest request) {
        try {
            // A servlet input stream can be read only once, so later reads of this request's body
            // find nothing.
            return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrows I/O errors unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
