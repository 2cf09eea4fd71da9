package com.pg.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins chunk files into one file and splits a large file into chunk files. Not
 * org.apache.commons.io.FileUtils, which the same callers use by its full name.
 */
public class FileUtils {

	private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	private static final long MIB = 1024L * 1024L;

	private FileUtils() {
	}

	/**
	 * Writes sourceDir/name of each name, in list order, into destinationFilePath, replacing it.
	 * A name whose file is missing is retried without its last ".part" (the ".backupId" that the
	 * lists carry and the files on disk lack).
	 */
	public static void merge(List<String> names, String sourceDir, String destinationFilePath) {
		File destination = new File(destinationFilePath);
		if (destination.getParentFile() != null) {
			destination.getParentFile().mkdirs();
		}
		try (OutputStream out = Files.newOutputStream(destination.toPath())) {
			for (String name : names) {
				File part = new File(sourceDir + "/" + name);
				if (!part.exists() && name.lastIndexOf('.') > 0) {
					part = new File(sourceDir + "/" + name.substring(0, name.lastIndexOf('.')));
				}
				Files.copy(part.toPath(), out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot merge into " + destinationFilePath, e);
		}
		logger.debug(names.size() + " chunks merged into " + destinationFilePath);
	}

	/**
	 * Cuts largeFilePath into pieces of chunkDetails[0] MiB written into destDir (which ends in a
	 * separator) as "part0001.<md5 of the piece>", so the names sort in file order. Returns piece
	 * number to file name.
	 */
	public static Map<String, String> splitAndWrite(int[] chunkDetails, String largeFilePath, String destDir,
			String userName) throws IOException {
		long chunkSize = (chunkDetails != null && chunkDetails.length > 0 && chunkDetails[0] > 0 ? chunkDetails[0] : 4) * MIB;
		Map<String, String> pieces = new LinkedHashMap<String, String>();
		byte[] buffer = new byte[(int) chunkSize];
		try (InputStream in = Files.newInputStream(new File(largeFilePath).toPath())) {
			int number = 1;
			int read;
			while ((read = IOUtils.read(in, buffer)) > 0) {
				String name = String.format("part%04d.%s", number, DigestUtils.md5Hex(Arrays.copyOf(buffer, read)));
				try (OutputStream out = Files.newOutputStream(new File(destDir + name).toPath())) {
					out.write(buffer, 0, read);
				}
				pieces.put(String.valueOf(number), name);
				number++;
			}
		}
		return pieces;
	}
}
