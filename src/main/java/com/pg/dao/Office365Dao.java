/*
 * Talks to a SharePoint tenant through Apache HttpClient and reads or writes two kinds of Mongo
 * records. getAccessToken builds the token URL from the element's SharePoint address and delegates
 * the request to requestToken. updatePciAuthorizationTokensForServiceAcct stores the resulting
 * tokens. createLibraryIfNotExists walks a folder path level by level, checking each level with
 * isFolderExists and adding missing ones. All folder calls go through execute, which adds the
 * bearer and OData headers. Each HTTP call opens its own client and closes it in a finally block.
 */
package com.pg.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

/**
 * OneDrive for Business. The token refresh and the library folders are HTTP calls to the token
 * record's SharePoint address: the OAuth token endpoint is sharePointUrl + TOKEN_PATH (form
 * grant_type=refresh_token, client_id, client_secret, refresh_token, resource=sharePointUrl; JSON
 * answer with access_token and optionally refresh_token), folders are SharePoint REST resources
 * (PCHelperConstant's folder URLs). Only the folder name and the service account's tokens are
 * stored data.
 */
public class Office365Dao {

	private static Logger logger = LoggerFactory.getLogger(Office365Dao.class);

	public static final String TOKEN_PATH = "/oauth2/token";

	/** Root folder in the libraries when the cloud record names none (field odbFolderName). */
	private static final String DEFAULT_FOLDER_NAME = "PB";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Reads the raw document of the Cloud collection and takes the first record with this cloudId.
	 * If there is no record or the field is empty, the result is "PB".
	 */
	public String getOdbFolderName(int cloudId) {
		Document cloud = mongoTemplate.getCollection(mongoTemplate.getCollectionName(Cloud.class))
				.find(new Document("cloudId", cloudId)).first();
		String folderName = cloud == null ? null : cloud.getString("odbFolderName");
		return StringUtils.isEmpty(folderName) ? DEFAULT_FOLDER_NAME : folderName;
	}

	public void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken) {
		// updateFirst changes only the first matching service-account record that is not Google
		// Drive, and it overwrites both tokens with the values exactly as given.
		Query query = new Query(Criteria.where("serviceAcct").is(true).and("cloudStorageType")
				.ne(CloudStorageType.GOOGLE_DRIVE));
		mongoTemplate.updateFirst(query, new Update().set("accessToken", accessToken).set("refreshToken", refreshToken),
				PciAuthorizationTokens.class);
	}

	/** Refreshes the token element's access (and refresh) token; null when the refresh fails. */
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement token) {
		// Without a SharePoint address no request is made at all.
		if (token == null || StringUtils.isEmpty(token.getSharePointUrl())) {
			return null;
		}
		// A trailing '/' is dropped first, so the address and TOKEN_PATH join with exactly one
		// slash.
		JsonNode answer = requestToken(StringUtils.removeEnd(token.getSharePointUrl(), "/") + TOKEN_PATH, token);
		if (answer == null) {
			return null;
		}
		// The element is changed in place and returned. Its old refresh token stays when the
		// answer carries none.
		token.setAccessToken(answer.get("access_token").asText());
		if (answer.hasNonNull("refresh_token")) {
			token.setRefreshToken(answer.get("refresh_token").asText());
		}
		return token;
	}

	/** Creates rootFolderName/pathToBeCreated level by level where missing; true when all exist. */
	public boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId,
			String rootFolderName, String pathToBeCreated) {
		// folder holds the path built so far. Example: an empty root with the path "a/b" splits
		// "PB/a/b" into PB, a and b, so "PB" is added under "", then "PB/a" under "PB", then
		// "PB/a/b" under "PB/a". StringUtils.split drops empty tokens, so doubled or leading
		// slashes add no levels.
		String folder = "";
		for (String name : StringUtils.split(StringUtils.defaultIfEmpty(rootFolderName, DEFAULT_FOLDER_NAME) + "/"
				+ StringUtils.defaultString(pathToBeCreated), '/')) {
			String parent = folder;
			folder = parent.isEmpty() ? name : parent + "/" + name;
			if (!isFolderExists(PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(sharePointUrl, accountId, folder),
					accessToken)) {
				String addUrl = PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(sharePointUrl, accountId, parent)
						+ "/Folders/add('" + name + "')";
				// Only 200 and 201 count as created, and a -1 from execute counts as failure.
				// Levels created before a failure stay in place.
				int status = execute(new HttpPost(addUrl), accessToken);
				if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
					logger.error("Could not create folder " + folder + " : " + status);
					return false;
				}
			}
		}
		return true;
	}

	public boolean isFolderExists(String folderUrl, String accessToken) {
		// Any status but 200, including -1 when the request could not be sent, counts as missing,
		// which leads to an add attempt.
		return execute(new HttpGet(folderUrl), accessToken) == HttpStatus.SC_OK;
	}

	/** Posts a refresh-token grant to tokenUrl; the JSON answer, or null when there is no access token. */
	static JsonNode requestToken(String tokenUrl, PciAuthorizationTokenElement token) {
		// A new client is opened for each token request and closed in the finally block, whatever
		// happens.
		HttpClient httpClient = HttpClientUtil.getSSlConnection();
		try {
			List<NameValuePair> form = new ArrayList<>();
			form.add(new BasicNameValuePair("grant_type", "refresh_token"));
			form.add(new BasicNameValuePair("client_id", token.getClientId()));
			form.add(new BasicNameValuePair("client_secret", token.getClientSecret()));
			form.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));
			// getAccessToken always has a SharePoint address, so resource is always sent when
			// called from there.
			if (StringUtils.isNotEmpty(token.getSharePointUrl())) {
				form.add(new BasicNameValuePair("resource", token.getSharePointUrl()));
			}
			HttpPost post = new HttpPost(tokenUrl);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			// The body is read before the status is checked, which consumes the entity in every
			// case.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			// A non-200 answer is not parsed. A 200 answer without an access_token is treated the
			// same way, as a failure.
			JsonNode answer = status == HttpStatus.SC_OK ? new ObjectMapper().readTree(body) : null;
			if (answer == null || !answer.hasNonNull("access_token")) {
				logger.error("Token refresh at " + tokenUrl + " failed: " + status);
				return null;
			}
			return answer;
		} catch (IOException | RuntimeException e) {
			logger.error("Token refresh at " + tokenUrl + " failed: " + e.getMessage());
			return null;
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	/** Sends a SharePoint REST request; its status, or -1 when it could not be sent. */
	private static int execute(HttpRequestBase request, String accessToken) {
		request.setHeader("Authorization", "Bearer " + accessToken);
		// Requests the verbose OData JSON format from SharePoint REST.
		request.setHeader("Accept", "application/json;odata=verbose");
		// User-Agent is sent only when a decoration value is configured.
		if (StringUtils.isNotEmpty(PCHelperConstant.getODBDecorationValue())) {
			request.setHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
		}
		HttpClient httpClient = HttpClientUtil.getSSlConnection();
		try {
			HttpResponse response = httpClient.execute(request);
			// The body is discarded, because only the status code is used by callers.
			EntityUtils.consumeQuietly(response.getEntity());
			return response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			logger.error("SharePoint request " + request.getURI() + " failed: " + e.getMessage());
			return -1;
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
}
