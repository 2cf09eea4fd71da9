/*
 * Parses backup-framework JSON message text into BackupMessageItemTO or
 * BackupMessageResponseItemTO objects. This goes through the single enum constant GETINST, which
 * holds one Jackson ObjectMapper and one JsonFactory, created once and reused by every call.
 */
package com.zallavia.cloudcontroller.backupengine.message;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * This Enum translates all messages for the backup framework from String to TO
 * object
 * 
 */
public enum TranslateBackupMessage {

    GETINST;

    private final ObjectMapper mapper;
    private final JsonFactory jsonFactory;

    TranslateBackupMessage() {
        this.mapper = new ObjectMapper();
        this.jsonFactory = new JsonFactory();
    }

    /**
     * Returns null when the text is not valid JSON or does not map onto the target type; the error
     * is only printed, so callers must check for null.
     */
    public BackupMessageItemTO translateStringToItem(String messageText) {
        try {
            JsonParser parse = this.jsonFactory.createParser(messageText);
            return this.mapper.readValue(parse, BackupMessageItemTO.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public BackupMessageResponseItemTO translateStringToResponseItem(String messageText) {
        try {
            JsonParser parse = this.jsonFactory.createParser(messageText);
            return this.mapper.readValue(parse, BackupMessageResponseItemTO.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
