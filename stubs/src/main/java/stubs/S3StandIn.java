/*
 * Stands in for the S3-compatible cloud: s3proxy on 127.0.0.1:8081 (system property stubs.s3Port) over a folder (jclouds
 * filesystem blobstore), with the identity and credential of the seeded S3 cloud credential.
 */
package stubs;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.reference.FilesystemConstants;

public class S3StandIn {

	public static final String ENDPOINT = "http://127.0.0.1:" + Integer.getInteger("stubs.s3Port", 8081);
	public static final String IDENTITY = "pgidentity";
	public static final String CREDENTIAL = "pgcredential";

	public static void start(File baseDir) throws Exception {
		baseDir.mkdirs();
		Properties properties = new Properties();
		properties.setProperty(FilesystemConstants.PROPERTY_BASEDIR, baseDir.getAbsolutePath());
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").overrides(properties)
				.buildView(BlobStoreContext.class);
		S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create(ENDPOINT))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL).build();
		proxy.start();
		while (!proxy.getState().equals("STARTED")) {
			Thread.sleep(50);
		}
	}
}
