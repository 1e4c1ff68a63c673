/*
 * Stand-in for com.folioreader.util.ObjectMapperSingleton of FolioReader (not served by any
 * registry): one shared Jackson ObjectMapper.
 */
package com.folioreader.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperSingleton {

    private static ObjectMapper objectMapper;

    public static synchronized ObjectMapper getObjectMapper() {
        if (objectMapper == null) objectMapper = new ObjectMapper();
        return objectMapper;
    }
}
