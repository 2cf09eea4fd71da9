/*
 * Shared helpers for servlet controllers that subclass this class. They turn request parameters,
 * HTTP headers or a raw header block into BluKryptElement, ChunkFileElement and FileInfo objects.
 * They also fetch a token element and a salt key from the remote cloud service, and list the chunk
 * files already on disk. A raw header string goes through parseHeader first, and its map then
 * feeds the Map-based getBluKryptElementValues. Apart from the static logger and constants there
 * is no shared state: each remote call builds its own HTTP client and tears it down before
 * returning, so no call depends on an earlier one.
 */
package com.pg.controller;

import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class BaseController {

	private static Logger logger = LoggerFactory.getLogger(BaseController.class);
	/**
	 * Path segment placed between the configured base URL and the cloud name in both remote calls,
	 * e.g. base + "/paracloud/cloud/" + cloudName + "/pcitoken".
	 */
	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";
	protected static final String XML_VIEW = "xmlview";
	protected static final String HTTP_ERROR_MESSAGE = "errorMessage";
	
	protected static final int BACKUP_USER = 0;
	
	protected static final int SYNC_USER = 1;
	protected static final String GZIP_VIEW = "xmlview";
	protected static final String JSON_VIEW = "jsonview";
	protected static final String APLLICATION_XML = "application/xml";

	/**
	 * Closes the input stream from request if exists.
	 * 
	 * @param request
	 */
	protected void closeInputStreamIfExists(HttpServletRequest request) {
		// An IOException from getting or closing the stream is logged at debug level and
		// swallowed, so it never reaches the caller.
		try {
			if (request.getInputStream() != null) {
				request.getInputStream().close();
			}
		} catch (IOException e) {
			logger.debug("Error trying to close inputstream .... ", e);
		}
	}

	/**
	 * Asks the remote service for the token of cloudName on behalf of userName and returns the
	 * parsed body with both names set on it. The user name travels as a request header, and the
	 * response is read as JSON, the only converter registered, into PciAuthorizationTokenElement.
	 */
	protected PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName, String userName) {

		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);

		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		// The string body is a fixed placeholder; only the userName header carries data for this
		// GET.
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD + cloudName + "/pcitoken";		
		ResponseEntity<PciAuthorizationTokenElement> result;
		try {
			result = restTemplate.exchange(url, HttpMethod.GET, entity, PciAuthorizationTokenElement.class);
		} finally {
			try {
				reqFactory.destroy();
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Getting Authorization Token Element :" + e.getMessage());
			}
		}
		// Reached only when exchange returned normally; cloud and user names are set from the
		// arguments rather than taken from the response.
		PciAuthorizationTokenElement pciAuthorizationTokenElement = result.getBody();
		pciAuthorizationTokenElement.setUserName(userName);
		pciAuthorizationTokenElement.setCloudName(cloudName);
		return pciAuthorizationTokenElement;
	}
	
	/**
	 * Posts the token as a multipart form field to the cloud's encryption-key endpoint and returns
	 * the value of the response header named saltKey. Exceptions are logged and not rethrown, so
	 * the result is null both when no such header arrives and when the call fails.
	 */
	protected String getEncryptedKey(String token,String cloudName){

		logger.debug("INSIDE getEncryptedKey ..... ");
		
	
		HttpClient httpclient=HttpClientUtil.getSSlConnection();
		String saltKey=null;
		String url=PCHelperConstant.getPropertyFileValueForParacloudUrl()+PARACLOUD_CLOUD+cloudName+"/load/encryptionKey/";
		HttpPost httpPost=new HttpPost(url);
		try{
			
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("token",new StringBody(token));
			
			httpPost.setEntity(entity);
			HttpResponse response= httpclient.execute(httpPost);
			Header[] headerarr=response.getAllHeaders();
			// Every header is scanned, so if saltKey appears more than once the last value wins.
			for(Header header:headerarr){
				
				if("saltKey".equals(header.getName())){
					saltKey=header.getValue();
					logger.debug("Recieved backup Id for file ..... ");
				}
				
			}
			
		
			
		}  catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Encryption Key :" + e.getMessage());
		}finally{
			// Cleanup runs on success and failure: the connection is released, connections idle
			// longer than one microsecond are closed, and the connection manager is shut down, so
			// the client from getSSlConnection cannot be reused afterwards.
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		
		return saltKey;
	}
	
	/**
	 * Gets the chunk file object from http request
	 * 
	 * @param request
	 * @return
	 */
	protected ChunkFileElement getChunkFileElementFromRequestHeader(HttpServletRequest request) {

		// Values are read only from request parameters, not headers. fileChunkNames must be
		// present, since split on a null value throws NullPointerException; other missing
		// parameters are simply stored as null.
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		String deviceUUID = request.getParameter("deviceUUID");
		String fileChunkNames = request.getParameter("fileChunkNames");
		String fileName = request.getParameter("fileName");
		String fileCompletePath = request.getParameter("fileCompletePath");
		String checkSum = request.getParameter("checkSum");

		// The comma list is split in order and copied into an ArrayList so the stored list can
		// grow. For example, "c1,c2,c3" gives [c1, c2, c3], and an empty string gives a single
		// empty entry.
		List<String> list = new ArrayList<String>(Arrays.asList(fileChunkNames.split(",")));
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(fileCompletePath);
		chunkFileElement.setFileName(fileName);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(deviceUUID);

		return chunkFileElement;
	}

	/**
	 * Returns the existing chunk files
	 * 
	 * @param chunkPath
	 * @return
	 */
	protected static List<String> getExistingChunkFileNames(String chunkPath) {

		List<String> namesList = new ArrayList<String>();
		File folder = new File(chunkPath);
		// listFiles returns null when chunkPath is not a directory or cannot be read; in that case
		// an empty list is returned.
		File[] listOfFiles = folder.listFiles();
		if(listOfFiles!=null)
		{
			// Files sort by full pathname, which is lexicographic, so "chunk10" comes before
			// "chunk2".
			Arrays.sort(listOfFiles);
			for (File file : listOfFiles) {
				namesList.add(file.getName());
			}
		}

		return namesList;
	}

	/**
	 * Creates a copy of the given fileInfo with actual file path and dedup backupId
	 * 
	 * @param fileName
	 * @param fileCompletePath
	 * @param dedupifiedBackupId
	 * @param fileInfo
	 * @return
	 */
	protected FileInfo updateDedupifiedBackup(String fileName, String fileCompletePath, String dedupifiedBackupId,
			FileInfo fileInfo) {

		// Name and path come from the arguments and everything else from fileInfo. No id or user
		// name is set on the copy, and the chunk names are appended to the copy's own list rather
		// than assigning fileInfo's list.
		FileInfo newFileInfo = new FileInfo();

		newFileInfo.setFileName(fileName);
		newFileInfo.setFilePath(fileCompletePath);
		newFileInfo.getChunkFiles().addAll(fileInfo.getChunkFiles());
		newFileInfo.setDeviceUUID(fileInfo.getDeviceUUID());
		newFileInfo.setMd5(fileInfo.getMd5());
		newFileInfo.setOsType(fileInfo.getOsType());
		newFileInfo.setSize(fileInfo.getSize());
		newFileInfo.setDedupBackupId(dedupifiedBackupId);

		return newFileInfo;
	}

	/**
	 * Converts an "HH:mm" time of day to milliseconds since midnight GMT, because the parsed Date
	 * falls on the epoch day; e.g. "01:30" gives 90 × 60,000 = 5,400,000. Returns null when the
	 * text cannot be parsed. A new SimpleDateFormat is built on each call because that class is
	 * not thread-safe.
	 */
	protected Long getmillisecondsForTime(String time) {

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = null;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Milliseconds For Time :" + e.getMessage());
			return null;
		}
		return date.getTime();
	}

	/**
	 * Builds a FileInfo for a backup from the element's metadata, with backupId as the id. Chunk
	 * names are copied into a fresh list, so later changes to list do not reach the result; no md5
	 * or dedup id is set here.
	 */
	protected FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupId, List<String> list) {

		FileInfo fileInfo = new FileInfo();
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(bluKryptElement.getFileName());
		fileInfo.setId(backupId);
		fileInfo.setFilePath(bluKryptElement.getFilePath());
		fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
		fileInfo.setOsType(bluKryptElement.getOsType());
		fileInfo.setUserName(bluKryptElement.getUserName());
		fileInfo.setSize(bluKryptElement.getFileSize());
		fileInfo.getChunkFiles().addAll(list);

		return fileInfo;
	}
	
	/**
	 * Same as the element-based overload but built from separate values; unlike it, no file size
	 * is set.
	 */
	protected FileInfo getFileInfo(String fileName,String backupId,String sourceFilePath,String deviceUUID,String osType,List<String> list,String userName)
	{
		FileInfo fileInfo = new FileInfo();
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(fileName);
		fileInfo.setId(backupId);
		fileInfo.setFilePath(sourceFilePath);
		fileInfo.setDeviceUUID(deviceUUID);
		fileInfo.setOsType(osType);
		fileInfo.setUserName(userName);
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}

	/**
	 * Each value is looked up first as a request parameter and then as a header of the same name.
	 * file-path fills both the complete path and the file path.
	 */
	protected BluKryptElement getBluKryptElementValues(HttpServletRequest request) {
		BluKryptElement bluKryptElement=new BluKryptElement();
		bluKryptElement.setCloudName(getValue(request, "cloudName"));
		bluKryptElement.setUserName(getValue(request, "userName"));
		String gatewayName = getValue(request, "gatewayName"); // static method
		String prevGatewayName = getValue(request, "prevGatewayName"); // static method
		// If both gateway names are given and differ, the previous one is kept; e.g. gatewayName
		// "g2" with prevGatewayName "g1" yields "g1".
		if(!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName) && !gatewayName.equals(prevGatewayName)) {
			gatewayName = prevGatewayName;
		}
		// A configured load balancer value, trimmed, overrides either gateway name whenever it is
		// non-empty.
		if(StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
			gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();	
		}
		bluKryptElement.setGatewayName(gatewayName);
		bluKryptElement.setDeviceUUID(getValue(request, "deviceUUID"));
		bluKryptElement.setFileName(getValue(request, "file-name"));
		bluKryptElement.setFileCompletePath(getValue(request, "file-path"));
		bluKryptElement.setVersionsToKeep(getValue(request, "maxVersions"));
		
		// file-size is required and must be a plain integer: Long.valueOf throws
		// NumberFormatException for null or non-numeric text. It is not trimmed here, so " 42"
		// fails.
		bluKryptElement.setFileSize(Long.valueOf(getValue(request, "file-size")));
		
		bluKryptElement.setFilePath(getValue(request, "file-path"));
		bluKryptElement.setOsType(getValue(request, "osType"));
		return bluKryptElement;
	}
	
	/**
	 * Map-based twin of the request version, fed by parseHeader output; the gateway rule and the
	 * load balancer override are the same.
	 */
	protected BluKryptElement getBluKryptElementValues(Map<String, String> headerMap) {
		BluKryptElement bluKryptElement=new BluKryptElement();
		bluKryptElement.setCloudName(headerMap.get("cloudName"));
		bluKryptElement.setUserName(headerMap.get("userName"));
		String gatewayName = headerMap.get("gatewayName");
		String prevGatewayName = headerMap.get("prevGatewayName");
		if(!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName) && !gatewayName.equals(prevGatewayName)) {
            gatewayName = prevGatewayName;
        }
		if(StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
			gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();	
		}
		bluKryptElement.setGatewayName(gatewayName);
		
		bluKryptElement.setDeviceUUID(headerMap.get("deviceUUID"));
		bluKryptElement.setFileName(headerMap.get("file-name"));
		bluKryptElement.setFileCompletePath(headerMap.get("file-path"));
		bluKryptElement.setVersionsToKeep(headerMap.get("maxVersions"));
		logger.debug(headerMap.get("deviceUUID")+" $$$$File size ......."+"&&&&"+headerMap.get("file-size")+"^^");
		// Here the size is trimmed before parsing, so " 42 " becomes 42; a missing file-size key
		// makes trim throw NullPointerException.
		String size=headerMap.get("file-size");
		size=size.trim();
		logger.debug(" $$$$File size .after trim......&*"+size+"**");
		bluKryptElement.setFileSize(Long.valueOf(size));
		
		bluKryptElement.setFilePath(headerMap.get("file-path"));
		bluKryptElement.setOsType(headerMap.get("osType"));
		// Container name and type are set only when non-empty; otherwise the element keeps
		// whatever values it started with.
		if(!StringUtils.isEmpty(headerMap.get("containerName")))
		bluKryptElement.setContainerName(headerMap.get("containerName"));
		if(!StringUtils.isEmpty(headerMap.get("containerType")))
		bluKryptElement.setContainerType(headerMap.get("containerType"));
		return bluKryptElement;
	}

	/**
	 * A parameter that is null or empty falls back to the header of the same name, which may
	 * itself be null.
	 */
	private static String getValue(HttpServletRequest request, String paramName) {

		if (!StringUtils.isEmpty(request.getParameter(paramName))) {
			return request.getParameter(paramName);
		} else {
			return request.getHeader(paramName);
		}

	}

	/**
	 * Parses a raw block of "name: value" lines into a map. Each line is cut at its first colon
	 * only, so "time: 01:30" gives key "time" and value "01:30". Lines without a colon are
	 * skipped, carriage returns from CRLF endings are removed, and both sides are trimmed. A
	 * repeated key keeps its last value, and a null header throws NullPointerException.
	 */
	protected static Map<String, String> parseHeader(String header) {
		
		Map<String, String> headerMap = new HashMap<String, String>();
		String[] headers = header.split("\n");
		logger.debug("Before Parse headers>>>>>>>>>>");
		
		for (String s : headers) {
			String[] keyValues = s.split(":", 2);
			if (keyValues.length > 1) {
				String key = keyValues[0].replaceAll("[\n\r]", "");
				String value = keyValues[1].replaceAll("[\n\r]", "");
				key = key.trim();
				value=value.trim();

				headerMap.put(key, value);
			}
		}

		return headerMap;
	}

	
}
