package com.pg.dao;

import org.apache.commons.lang.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.pg.element.PciAuthorizationTokenElement;

/**
 * OneDrive (Live Connect) access tokens: an OAuth refresh over HTTP, no stored data. The token
 * endpoint is the token record's sharePointUrl + Office365Dao.TOKEN_PATH when it carries one, else
 * Live's own.
 */
public class OneDriveDao {

	private static final String LIVE_TOKEN_URL = "https://login.live.com/oauth20_token.srf";

	/** A fresh access token for the token element; null when the refresh fails. */
	public String getOneDriveAccessToken(PciAuthorizationTokenElement token) {
		String tokenUrl = StringUtils.isEmpty(token.getSharePointUrl()) ? LIVE_TOKEN_URL
				: StringUtils.removeEnd(token.getSharePointUrl(), "/") + Office365Dao.TOKEN_PATH;
		JsonNode answer = Office365Dao.requestToken(tokenUrl, token);
		return answer == null ? null : answer.get("access_token").asText();
	}
}
