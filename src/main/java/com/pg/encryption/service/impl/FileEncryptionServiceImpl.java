/*
 * Encrypts and decrypts whole files as streams, with keys from deriveKeys, so encrypt and decrypt
 * must be given the same salt key and user key. encrypt writes the IV and a zeroed MAC slot,
 * streams cipher text while feeding it to the MAC, then patches the finished MAC into its slot.
 * decrypt reads the header, decrypts while MACing the incoming cipher text, and compares the MACs
 * only after the whole stream. encrypt reports failure by throwing ParacloudBackupException with
 * code 500, while decrypt logs, deletes its target and returns null.
 */
package com.pg.encryption.service.impl;

import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.ParacloudBackupException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AES-256 in CTR mode with an HMAC-SHA256 over the IV and the cipher text. Both keys come from
 * PBKDF2 over the user key, salted with the salt key. File layout: IV (16 bytes), MAC (32 bytes),
 * cipher text. A MAC that does not match means the key does not fit, and decrypt returns null.
 */
@Service
public class FileEncryptionServiceImpl implements FileEncryptionService {

	private static Logger logger = LoggerFactory.getLogger(FileEncryptionServiceImpl.class);

	private static final String CIPHER = "AES/CTR/NoPadding";
	private static final String MAC = "HmacSHA256";
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;
	private static final int ITERATIONS = 10000;
	/**
	 * A single SecureRandom is shared by all calls; a fresh random IV per file keeps CTR key
	 * streams under the same key from repeating.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public File encrypt(String saltKey, String userKey, File plainFile, File target) {
		// Only a null user key is refused, so an empty one passes, while an empty salt key is
		// rejected.
		if (StringUtils.isEmpty(saltKey) || userKey == null) {
			throw new ParacloudBackupException("No encryption key for " + plainFile.getName(), 500);
		}
		try {
			SecretKeySpec[] keys = deriveKeys(saltKey, userKey);
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, keys[0], new IvParameterSpec(iv));
			Mac mac = Mac.getInstance(MAC);
			mac.init(keys[1]);
			// The IV goes into the MAC first, as in decrypt, so an altered IV also fails the
			// check.
			mac.update(iv);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			try (InputStream in = new FileInputStream(plainFile);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
				out.write(iv);
				// Zero bytes hold the MAC's place, so cipher text starts at offset 16 + 32 = 48,
				// where decrypt expects it.
				out.write(new byte[MAC_LENGTH]);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					byte[] encrypted = cipher.update(buffer, 0, read);
					mac.update(encrypted);
					out.write(encrypted);
				}
				// The bytes from doFinal are MACed and written like every other block, so the MAC
				// covers exactly what is stored.
				byte[] encrypted = cipher.doFinal();
				mac.update(encrypted);
				out.write(encrypted);
			}
			// the MAC is known only at the end, so it is written into its slot afterwards
			try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
				// Example: the 32-byte MAC overwrites bytes 16 to 47, the placeholder written
				// above.
				file.seek(IV_LENGTH);
				file.write(mac.doFinal());
			}
			return target;
		} catch (GeneralSecurityException | IOException e) {
			throw new ParacloudBackupException("Unable to encrypt " + plainFile.getName() + " : " + e.getMessage(), 500);
		}
	}

	@Override
	public File decrypt(String saltKey, String userKey, InputStream in, File target) {
		if (in == null || StringUtils.isEmpty(saltKey) || userKey == null) {
			IOUtils.closeQuietly(in);
			return null;
		}
		try (InputStream input = in) {
			SecretKeySpec[] keys = deriveKeys(saltKey, userKey);
			byte[] iv = new byte[IV_LENGTH];
			byte[] expectedMac = new byte[MAC_LENGTH];
			// IOUtils.read keeps reading until the buffer is full or the stream ends, so a short
			// count means there is no complete 48-byte header.
			if (IOUtils.read(input, iv) != IV_LENGTH || IOUtils.read(input, expectedMac) != MAC_LENGTH) {
				logger.error("Encrypted data too short for " + target.getName());
				return null;
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, keys[0], new IvParameterSpec(iv));
			Mac mac = Mac.getInstance(MAC);
			mac.init(keys[1]);
			mac.update(iv);
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// The MAC takes the cipher text as read, before decryption, in the same order
					// encrypt used.
					mac.update(buffer, 0, read);
					out.write(cipher.update(buffer, 0, read));
				}
				out.write(cipher.doFinal());
			}
			// isEqual compares in time that does not depend on where the bytes differ. The plain
			// text is already on disk at this point, so on a mismatch the target is deleted before
			// returning null.
			if (!MessageDigest.isEqual(expectedMac, mac.doFinal())) {
				logger.debug("Key does not fit for " + target.getName());
				target.delete();
				return null;
			}
			return target;
		} catch (GeneralSecurityException | IOException e) {
			logger.error("Unable to decrypt " + target.getName() + " : " + e.getMessage());
			// A failure part-way leaves a partial target, which is removed here.
			target.delete();
			return null;
		}
	}

	/**
	 * Returns the cipher key and the MAC key.
	 */
	private SecretKeySpec[] deriveKeys(String saltKey, String userKey) throws GeneralSecurityException {
		// A 512-bit request yields 64 bytes: bytes 0 to 31 become the AES-256 key and bytes 32 to
		// 63 the HMAC key, so one derivation gives two keys that do not overlap.
		PBEKeySpec spec = new PBEKeySpec(userKey.toCharArray(), saltKey.getBytes(StandardCharsets.UTF_8), ITERATIONS, 512);
		byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		// Clears the password copy held by the spec once the key bytes exist.
		spec.clearPassword();
		return new SecretKeySpec[] { new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, 32), "AES"),
				new SecretKeySpec(Arrays.copyOfRange(keyBytes, 32, 64), MAC) };
	}
}
