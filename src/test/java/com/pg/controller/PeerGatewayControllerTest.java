/*
 * Checks the endpoints one gateway offers its peers: file info by backup id, file info for a given
 * user, and chunk download by path. holdFile puts a chunk on disk together with its fileInfo
 * record, and get sends a GET whose arguments travel as headers. The restore tests reuse both
 * helpers.
 */
package com.pg.controller;

import static com.pg.job.CloudUploadJobTest.DEVICE;
import static com.pg.job.CloudUploadJobTest.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pg.GatewayContext;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

class PeerGatewayControllerTest {

	@Test
	void aPeerGetsTheFileInfoAndChunksOfAFileThisGatewayHolds() throws Exception {
		// Makes sure the shared gateway context exists before anything else in the test; the
		// returned object is not kept.
		GatewayContext.get();
		// The ObjectId in the text keeps these bytes distinct from chunks that other tests hold.
		byte[] chunk = ("held chunk " + new ObjectId()).getBytes(StandardCharsets.UTF_8);
		String backupId = holdFile(new ObjectId().toHexString(), chunk, "peer.txt");
		// This is the same file holdFile writes: the cloud1 upload path, then DEVICE/chunk/, then
		// the backup id.
		String chunkPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath("cloud1") + DEVICE + "/chunk/" + backupId;

		MockHttpServletResponse info = get("/get/fileInfo/", "backupId", backupId, "cloudName", "cloud1");
		assertEquals(200, info.getStatus());
		FileInfo fileInfo = new ObjectMapper().readValue(info.getContentAsByteArray(), FileInfo.class);
		assertEquals(Arrays.asList(backupId), fileInfo.getChunkFiles());
		assertEquals(200, get("/get/user/fileInfo/", "backupId", backupId, "cloudName", "cloud1", "userName", USER).getStatus());
		// The record belongs to USER, so another user's name gets 204 instead of 200.
		assertEquals(204, get("/get/user/fileInfo/", "backupId", backupId, "cloudName", "cloud1", "userName", "other@example.com").getStatus());
		// A fresh id has no record, so the answer is 204.
		assertEquals(204, get("/get/fileInfo/", "backupId", new ObjectId().toHexString(), "cloudName", "cloud1").getStatus());

		MockHttpServletResponse bytes = get("/download/frompg/", "filePath", chunkPath);
		assertEquals(200, bytes.getStatus());
		assertArrayEquals(chunk, bytes.getContentAsByteArray());
		// A name that does not exist in the chunk folder gives 204.
		assertEquals(204, get("/download/frompg/", "filePath", chunkPath + "-gone").getStatus());
		// A system path is refused with 400 and is not served.
		assertEquals(400, get("/download/frompg/", "filePath", "/etc/hostname").getStatus());
	}

	/**
	 * A file queued on this gateway with one chunk, named like its backup id, in its chunk folder.
	 * The push job leaves it alone: it is marked as passed on by this gateway, as a file held by
	 * another gateway is.
	 */
	static String holdFile(String backupId, byte[] chunk, String fileName) throws Exception {
		File chunkDir = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("cloud1") + DEVICE + "/chunk");
		chunkDir.mkdirs();
		Files.write(new File(chunkDir, backupId).toPath(), chunk);
		// backupId must be 24 hex digits because it becomes the ObjectId _id; holding the same id
		// twice makes the insert fail on the duplicate key.
		GatewayContext.get().db.getCollection("fileInfo").insertOne(new Document("_id", new ObjectId(backupId))
				.append("fileName", fileName).append("filePath", "/home/u/held").append("userName", USER)
				.append("deviceUUID", DEVICE).append("chunkFiles", Arrays.asList(backupId))
				.append("processedPgList", Arrays.asList(PCHelperConstant.getPropertyFileValueGatewayname())));
		return backupId;
	}

	static MockHttpServletResponse get(String uri, String... headers) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		// Arguments are name/value pairs, so ("backupId", id, "cloudName", "cloud1") gives two
		// headers; an odd count fails on the missing value.
		for (int i = 0; i < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		return GatewayContext.get().perform(request);
	}
}
