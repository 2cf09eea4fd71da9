/*
 * Empty Jackson type: unknown properties are ignored, so any JSON object maps to it.
 */
package com.zallavia.cloudcontroller.backupengine.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupMessageResponseItemTO {

}
