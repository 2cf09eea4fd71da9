package com.zallavia.graphsdk.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON error body returned by Microsoft Graph.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphErrorResponseTO {

}
