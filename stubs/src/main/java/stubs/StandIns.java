package stubs;

import java.io.File;

/**
 * Starts every stand-in on 127.0.0.1 (MongoDB, S3, the central server, the other clouds), prints one line for
 * each, and stays up; the gateway's tests start them through start(). The folder of this module is the system property stubs.dir (the pom sets
 * it), else ./stubs.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		File dir = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
		start(new File(dir, "src/main/resources/seed"), new File(dir, "target"));
		Thread.currentThread().join();
	}

	/** Starts them all, with the mount point under workDir/data and the S3 folder workDir/s3 (Azure: workDir/azure, FTP: workDir/ftp). */
	public static void start(File seedDir, File workDir) throws Exception {
		File dataDir = new File(workDir, "data");
		File s3Dir = new File(workDir, "s3");

		MongoStandIn.start(seedDir, dataDir);
		System.out.println("MongoDB stand-in:        " + MongoStandIn.URI + "/" + MongoStandIn.DATABASE
				+ " (seed " + seedDir + ", data folder " + dataDir + ")");
		S3StandIn.start(s3Dir);
		System.out.println("S3 stand-in:             " + S3StandIn.ENDPOINT + " (folder " + s3Dir + ", identity "
				+ S3StandIn.IDENTITY + ")");
		CentralStandIn.start();
		System.out.println("Central server stand-in: " + CentralStandIn.URL + "/paracloud/cloud/{cloud}/ (mails: GET "
				+ CentralStandIn.URL + "/paracloud/mails)");
		GraphStandIn.start(new File(seedDir.getParentFile(), "drives"), new File(workDir, "drives"));
		System.out.println("Microsoft Graph stand-in: " + GraphStandIn.URL + "/v1.0 (drives folder " + GraphStandIn.drives + ")");
		LiveStandIn.start(new File(workDir, "live"));
		System.out.println("OneDrive Live stand-in:  " + LiveStandIn.URL + "/v5.0/{fileId}/content (folder "
				+ new File(workDir, "live") + ")");
		AzureStandIn.start(new File(System.getProperty("stubs.dir", "stubs")), new File(workDir, "azure"));
		System.out.println("Azure blob stand-in:     " + AzureStandIn.ENDPOINT + " (azurite; jclouds: -Dazureblob.endpoint)");
		B2StandIn.start();
		System.out.println("B2 stand-in:             " + B2StandIn.ENDPOINT + " (jclouds: -Db2.endpoint)");
		SwiftStandIn.start();
		System.out.println("Swift stand-in:          " + SwiftStandIn.ENDPOINT + " (jclouds: -Dopenstack-swift.endpoint)");
		FtpStandIn.start(new File(workDir, "ftp"));
		System.out.println("FTP stand-in:            127.0.0.1:" + FtpStandIn.PORT + " (folder " + FtpStandIn.root + ")");
		SharePointStandIn.start();
		System.out.println("SharePoint stand-in:     " + SharePointStandIn.URL + " (token records' sharePointUrl)");
		GoogleDriveStandIn.start();
		System.out.println("Google Drive stand-in:   " + GoogleDriveStandIn.ROOT_URL + " (settings googleDriveRootUrl, googleTokenUrl)");
	}
}
