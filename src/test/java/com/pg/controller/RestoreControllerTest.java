package com.pg.controller;

import static com.pg.job.CloudUploadJobTest.DEVICE;
import static com.pg.job.CloudUploadJobTest.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.pg.GatewayContext;
import com.pg.job.CloudUploadJobTest;

public class RestoreControllerTest {

	@Test
	void oneBackupIdIsCountedThenStreamedBackFromTheCloud() throws Exception {
		String content = "restore me " + new ObjectId();
		String backupId = CloudUploadJobTest.backUp("/home/u/restore", "one.txt", content.getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(backupId));

		assertEquals("1", restore("/restore/files/count/", "backupId", backupId).getHeader("count"));
		MockHttpServletResponse response = restore("/restore/files/", "backupId", backupId);
		assertEquals(200, response.getStatus());
		String stream = response.getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
		assertTrue(stream.startsWith("\n----PARABLUEOF\nContent-Disposition: form-data;\nfileName:one.txt\n"
				+ "filePath:/home/u/restore\nclientModifiedTime:"), stream);
		assertTrue(stream.contains("\nmd5Checksum:" + CloudUploadJobTest.md5(content) + "\ncount:1\n\n" + content), stream);
	}

	public static MockHttpServletResponse restore(String uri, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.addParameter("cloudName", "cloud1");
		request.addParameter("userName", USER);
		request.addParameter("deviceUUID", DEVICE);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return GatewayContext.get().perform(request);
	}
}
