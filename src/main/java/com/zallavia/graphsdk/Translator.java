/*
 * Turns a JSON error body into a GraphErrorResponse paired with the HTTP status, using one
 * ObjectMapper and one JsonFactory held by the single constant INSTANCE.
 */
package com.zallavia.graphsdk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.graphsdk.dto.GraphErrorResponseTO;
import com.zallavia.graphsdk.entities.GraphErrorResponse;

import java.io.IOException;

/**
 * This Enum Translates errors from the Json received internally to the
 * Errorresponse object.
 * 
 */
public enum Translator {

    INSTANCE;

    private final ObjectMapper mapper;
    private final JsonFactory jsonFactory;

    Translator() {
        this.mapper = new ObjectMapper();
        this.jsonFactory = new JsonFactory();
    }

    /**
     * httpStatus is passed through unchanged. Returns null when the body cannot be parsed or
     * mapped to GraphErrorResponseTO; the exception is printed, not rethrown.
     */
    public GraphErrorResponse TranslateToError(int httpStatus, String response) {
        try {
            JsonParser parse = this.jsonFactory.createParser(response);
            GraphErrorResponseTO errorTO = this.mapper.readValue(parse, GraphErrorResponseTO.class);
            return new GraphErrorResponse(errorTO, httpStatus);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
