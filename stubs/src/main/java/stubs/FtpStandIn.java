/*
 * Stands in for the FTP server of the sync copies (settings ftpHost, ftpPort, ftpUser, ftpPwd, syncUploadPath):
 * Apache FtpServer on 127.0.0.1:2121 (system property stubs.ftpPort), one user with write access whose root is a
 * local folder.
 */
package stubs;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {

	public static final int PORT = Integer.getInteger("stubs.ftpPort", 2121);
	public static final String USER = "pgftp";
	public static final String PASSWORD = "pgftppass";
	/** The user's root folder: FTP path /a/b is ROOT/a/b. */
	public static File root;

	public static void start(File rootDir) throws Exception {
		root = rootDir.getAbsoluteFile();
		root.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(PORT);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.getPath());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
	}
}
