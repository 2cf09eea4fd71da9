package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.EncryptionKeyDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.service.DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DownloadServiceImpl implements DownloadService {

	private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	@Autowired
	private EncryptionKeyDao encryptionKeyDao;

	@Autowired
	private BackUpImageDao backUpImageDao;
	
	/**
	 * Writes one part header of the multipart restore stream. The header ends with a boundary
	 * line, the disposition, name, path, times, checksum and flags, then a blank line. The file
	 * body must follow directly after that blank line.
	 */
	private void addHeadersInMultiPart(HttpServletResponse response, long downloadedCountTemp,
								String path, BackupFile backupFile, ChunkFile chunkFile, String isChunk, 
								int skipValue, Boolean isEncodedEnabled) {
		try {
			
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, backupFile.getFileName());
			// Name and path are written as raw UTF-8 bytes rather than through println(String), so
			// characters outside ISO-8859-1 reach the client intact.
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, backupFile.getFilePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + backupFile.getUploadedTimestamp();
			response.getOutputStream().println(clientModifiedTimeHeader);
			// The access time line is optional and is sent only when a value exists. Here the
			// value is a nullable object; the FileInfo and BackUpImage variants test for 0
			// instead.
			if (backupFile.getAccessTime()!=null) {
				String clientAccessTimeHeader = "accessTime:" + backupFile.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			String md5 = "md5Checksum:" + chunkFile.getMd5();
			response.getOutputStream().println(md5);
			logger.debug(" File md5 .......... " + md5 + ".....client...." + clientModifiedTimeHeader);
			response.getOutputStream().println("isCompressed:" + String.valueOf(backupFile.isCompressed()));
			response.getOutputStream().println("isAChunkFile:" + isChunk);
			response.getOutputStream().println("skipValue:" + skipValue);
			response.getOutputStream().println("count:" + downloadedCountTemp);
			response.getOutputStream().println();
		} catch (Exception e) {
			// A client disconnect is recognised by the simple class name of the cause. Temporary
			// files under path are then removed and BlukryptClientAbortException is thrown so the
			// caller stops sending parts. Any other failure only closes the output stream.
			String simpleName = e.getCause().getClass().getSimpleName();
			logger.trace("" + e);
			logger.error("Error trying to write data .....%%%%%%%%% " 
								+ simpleName + "file path>>>"+ backupFile.getFilePath()
								+ "file name>>>"+ backupFile.getFileName()+ e.getMessage());
			try {
				if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					deleteFilesUnderMergeAndDecrypt(path);
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted", 1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace("" + e1);
				logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
			}
		}
	}

	
	/**
	 * Derives the checksum from a stored chunk name. With no dot the whole name is used. With one
	 * dot the part before it is used ("abc.gz" gives "abc"). With more dots the part between the
	 * first and last dot is used ("x.abc.gz" gives "abc", "a.b.c.d" gives "b.c"). A null name has
	 * no dot matches and comes back as null.
	 */
	private static String getMd5FromFileName(String fileName) {
		int occurance = StringUtils.countMatches(fileName, ".");
		String md5 = "";
		logger.debug("File name inside getmd5$$$$>>:"+fileName);
		if (occurance == 0) {
			md5 = fileName;
		} else if (occurance == 1) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		
		// drop the trailing "_..." suffix, keeping the part before the last underscore
		if(StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			// Applied after the dot handling, so "x.abc_2.gz" gives "abc". Only the last
			// underscore counts: "a_b_c" gives "a_b".
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}
		return md5;
	}


	
	/**
	 * The checksum is supplied by the caller, and the part is always flagged as a chunk file.
	 */
	private void addHeaderFieldsToMultiPartFrFilesInPG(HttpServletResponse response,
									long downloadedCountTemp, String path,
									FileInfo fileInfo, String md5, int skipValue, Boolean isEncodedEnabled) {
		try {
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
			response.getOutputStream().println(clientModifiedTimeHeader);
			if (fileInfo.getAccessTime()!=0) {
				String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			String chunkMd5 = "md5Checksum:" + md5;
			response.getOutputStream().println(chunkMd5);
			response.getOutputStream().println("isCompressed:" + String.valueOf(fileInfo.isCompressed()));
			logger.debug("cccc... File md5 .......... " + chunkMd5);
			// always marked as a chunk file here
			response.getOutputStream().println("isAChunkFile:true");
			response.getOutputStream().println("skipValue:" + skipValue);
			response.getOutputStream().println("count:" + downloadedCountTemp);
			// End of the header part
			response.getOutputStream().println();
			logger.debug("...completed response...");
		} catch (Exception e) {
			String simpleName = e.getCause().getClass().getSimpleName();
			logger.trace("" + e);
			logger.error("Error trying to write data .....%%%%%%%%% " + simpleName + "file path>>>"
					+ fileInfo.getFilePath() + "file name>>>" + fileInfo.getFileName() + e.getMessage());
			try {
				if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					deleteFilesUnderMergeAndDecrypt(path);
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted", 1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace("" + e1);
				logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
			}
		}
		logger.debug("...outisde 11...");
	}
	
	/**
	 * Checksum and compression flag come from pgBkp, while name, path and times come from
	 * fileInfo. The count is returned unchanged.
	 */
	private long addHeadersInMultiPartForFilesInOthrPG(HttpServletResponse response,
						long downloadedCountTemp, String path,
						BackUpImage pgBkp, FileInfo fileInfo, int skipValue, Boolean isEncodedEnabled) {
		try {
			
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
			response.getOutputStream().println(clientModifiedTimeHeader);
			if (fileInfo.getAccessTime()!=0) {
				String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			String md5 = "md5Checksum:" + pgBkp.getMd5Checksum();
			response.getOutputStream().println(md5);
			logger.debug(" File md5 .......... " + md5);
			response.getOutputStream().println("isCompressed:" + String.valueOf(pgBkp.isCompressed()));
			response.getOutputStream().println("count:" + downloadedCountTemp);
			response.getOutputStream().println("skipValue:" + skipValue);
			// End of the header part
			response.getOutputStream().println();
		} catch (Exception e) {
			String simpleName = e.getCause().getClass().getSimpleName();
			logger.trace("" + e);
			logger.error("Error trying to write data .....%%%%%%%%% " + simpleName + "file path>>>"
					+ fileInfo.getFilePath() + "file name>>>" + fileInfo.getFileName() + e.getMessage());
			try {
				if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					deleteFilesUnderMergeAndDecrypt(path);
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted", 1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace("" + e1);
				logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
			}
		}
		return downloadedCountTemp;
	}
	
	/**
	 * Builds a single-chunk BackupFile from a backup image and appends it to list.
	 */
	private  void createBackupFile(List<BackupFile> list, BackUpImage backUpImage) {
		BackupFile backupFile = new BackupFile();
		// The explicit setters below run after copyProperties, so they override any same-named
		// properties copied from the image.
		BeanUtils.copyProperties(backUpImage, backupFile);
		backupFile.setBackupId(backUpImage.getId());
		backupFile.setFilePath(backUpImage.getDevicePath());
		backupFile.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
		backupFile.setMd5(backUpImage.getMd5Checksum());
		List<ChunkFile> pgChunkFiles = new ArrayList<ChunkFile>();
		ChunkFile chunkFile = new ChunkFile();
		// The chunk name has the form "<md5>.<backup id>". getMd5FromFileName reads that one-dot
		// form back to the md5.
		chunkFile.setFileName(
								backUpImage.getMd5Checksum() 
								+ "." + backUpImage.getId().toString());
		chunkFile.setFileId(
								backUpImage.getMd5Checksum() 
								+ "." + backUpImage.getId().toString());
		chunkFile.setMd5(backUpImage.getMd5Checksum());
		pgChunkFiles.add(chunkFile);
		backupFile.setChunkFiles(pgChunkFiles);
		list.add(backupFile);
	}
	
	// retries decryption with the salt key of the backup the chunk originally belongs to
	private File retryWithParentSaltKey(int cloudId, String cloudName, String deviceUUID, 
										String restorePath, ChunkFile chunkFile, ChunkDetail chunkDetail, 
										String decryptUserName, BufferedInputStream csis, File decryptedFile1) {
		File decryptedFile = decryptedFile1;
			String saltKey = "";
		if(chunkDetail==null) {
				return null;
		}
			logger.debug("decrypted file is null so get salt key for parent file id>>>>>" 
								+ chunkDetail.getCloudChunkName());
			int occurance = StringUtils.countMatches(chunkDetail.getCloudChunkName(), ".");
			String backupIdOfchunkFile = getBackupIdFromFileName(chunkDetail.getCloudChunkName(), occurance);

			logger.debug("Backup id of chunk file is>>>>>>" + backupIdOfchunkFile);
			if (!StringUtils.isEmpty(backupIdOfchunkFile)) {	
				logger.debug("inside getting bkp image Backup id of chunk file is>>>>>>" 
									+ backupIdOfchunkFile);
				// The owning backup is looked up by the id parsed from the chunk name. ObjectId
				// requires a 24-character hex string here.
				BackUpImage bkpImage = 
						backUpImageDao.getBackupFileForIDOnly(cloudId, new ObjectId(backupIdOfchunkFile));
				
				if(bkpImage!=null) {
					if(!CollectionUtils.isEmpty(bkpImage.getChunkFiles())) {
						logger.debug("Backup image is not null>>>>>>" 
											+ bkpImage.getChunkFiles().size());
						for (com.zallavia.pcbd.domain.ChunkFile chunkFile2 : bkpImage.getChunkFiles()) {
							
							// Chunks stored without an md5 get one derived from their file name,
							// so the comparison below cannot meet a null.
							if(chunkFile2.getMd5()==null) {
									chunkFile2.setMd5(getMd5FromFileName(chunkFile2.getFileName()));
							}
							// The salt key is taken from the upload time of the first chunk whose
							// md5 matches. If none matches, saltKey is still the empty string when
							// decryption is attempted.
							if(chunkFile2.getMd5().equals(chunkDetail.getMd5())) {
									logger.debug("BEFORE ####Salt key for retry to get decrypt file "
													+ "with parent file salt key############:");
									saltKey = getEncryptOrDecryptKey(cloudId, 
														chunkFile2.getUploadedTimeStamp(), "backup");
									
									logger.debug("Salt key for retry to get decrypt file"
														+ " with parent file salt key############:");
									break;
							}
						}
					decryptedFile = getDecryptedFile1(cloudName, saltKey, deviceUUID, 
														chunkFile.getFileName(), csis, decryptUserName, restorePath);
					} else {
						List<EncryptionKey> encryptionKeysList = new ArrayList<EncryptionKey>();
						// The full key list is fetched only when the chunk has no upload
						// timestamp. Otherwise the loop does not run, and decryptedFile keeps its
						// incoming value.
						if(chunkFile.getUploadedTimeStamp() == 0) {
							encryptionKeysList = encryptionKeyDao.getAllEncryptionKeys(cloudId, "backup");
						}
						// Each backup key is tried in turn. The first one that yields a non-null
						// decrypted file wins.
						for (EncryptionKey key : encryptionKeysList) {
							logger.debug("inside else part salt key is>>>>>>" 
											+ backupIdOfchunkFile);
							decryptedFile =  getDecryptedFile1(cloudName, key.getSaltKey(), deviceUUID, 
													chunkFile.getFileName(), csis, decryptUserName, restorePath);
							if(decryptedFile!=null) {
								break;
							}
							logger.debug("inside getting bkp image is null for id>>>>>>" 
												+ backupIdOfchunkFile);
						}
					}
				} else {
				// No backup image was found for the id, so decryption is attempted with saltKey
				// still unset.
				decryptedFile = getDecryptedFile1(cloudName, saltKey, deviceUUID, chunkFile.getFileName(), 
													csis, decryptUserName, restorePath);
				logger.debug("inside getting saltKey is null for id>>>>>>" 
									+ saltKey);
				}
			}
		return decryptedFile;
	}
	
	/**
	 * A null input is only logged, and no body is written for that file.
	 */
	private void writeDataToStream(HttpServletResponse response, 
									String path, FileInfo fileInfo, 
									String chunkName, String filePath, InputStream input) {
		if (input != null) {
			logger.debug(" writeDataToStream file from pg.size................." + filePath);
			try {
				writeDataToStreamForPg(response,  path, fileInfo, input, chunkName);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Writting Data to Stream :" + e.getMessage());
			}
		} else {
			logger.error(" file does not exists........" + filePath);
		}
	}
	
	
	/**
	 * Writes a header for a file whose content is not available, then hands off to
	 * sendEmptyContents. Unlike the other header writers, no temporary files are removed on a
	 * client abort.
	 */
	private long createEmptyFileContents(HttpServletResponse response,
			BackUpImage backUpImage, long downloadedCount, long totalCount, Boolean isEncodedEnabled) {
		long downloadedCountTemp = downloadedCount;
		try {
			logger.error("FILESNOTINPG....................." + downloadedCountTemp);
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, backUpImage.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, backUpImage.getDevicePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + backUpImage.getLastClientModifiedTime();
			response.getOutputStream().println(clientModifiedTimeHeader);
			if (backUpImage.getAccessTime()!=0) {
				String clientAccessTimeHeader = "accessTime:" + backUpImage.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			
			String md5 = "md5Checksum:" + backUpImage.getMd5Checksum();
			response.getOutputStream().println(md5);
			logger.debug(" File md5 .......... " + md5);
			// The count is incremented before it is written, so the header carries this file's
			// 1-based position. For example, downloadedCount 4 sends "count:5" and returns 5.
			downloadedCountTemp++;
			response.getOutputStream().println("count:" + downloadedCountTemp);
			sendEmptyContents(response);
		} catch (Exception e) {
			String simpleName = e.getCause().getClass().getSimpleName();
			logger.trace(""+e);
			logger.error("Error trying to write data .....%%%%%%%%% "+simpleName+"file path>>>"+backUpImage.getDevicePath()+"file name>>>"+backUpImage.getFileName()+e.getMessage());
			try {
				
				if("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted",1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace(""+e1);
				logger.error("Exception While Creating Empty Contents :"+e1.getMessage());
			}
		}
		return downloadedCountTemp;
	}
	
	/**
	 * Returns the updated count on success. On failure it returns the count as it was passed in.
	 */
	private long writeDataToStream(HttpServletResponse response,
						long totalCount, long downloadedCount, String path, String restorePath
						,BackupFile backupFile, File decryptedFile) {
		long downloadedCountTemp = downloadedCount;
		try {
			logger.debug("!!!!NO MERGE..................");
			downloadedCountTemp = writeDataToStream(decryptedFile,  backupFile, response, totalCount, downloadedCountTemp, restorePath);
	     } catch(Exception e) {
	    	String simpleName = e.getCause().getClass().getSimpleName();
				logger.trace(""+e);
				logger.error("Error trying to write data ..... " + simpleName + e.getMessage());
				 try {
					 // The decrypted temporary file is removed before the abort check, so it is
					 // deleted whether or not the client went away.
					 if(decryptedFile.exists()) {
					 decryptedFile.delete();
					 }
					if("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
						deleteFilesUnderMergeAndDecrypt(path);
						logger.error(" throw client abort exception .......");
						throw new BlukryptClientAbortException("Client Aborted",1);
					}
					response.getOutputStream().close();
					
				} catch (IOException e1) {
					logger.trace(""+e1);
					logger.error("Exception While Writting Data to Stream :"+e1.getMessage());
				}
	     }
			return downloadedCountTemp;
	}
	
	private void writeDataToStreamForPg(HttpServletResponse response,												
												String path,
												
												FileInfo fileInfo,												
												InputStream fif,
												String fileName) {
		try {
			logger.debug("!!!!NO MERGE..................");
			writeDataToStreamForPg(fileInfo , response, fif, fileName);
	     } catch(Exception e) {
	    	String simpleName = e.getCause().getClass().getSimpleName();
				logger.trace(""+e);
				logger.error("Error trying to write data ..... " + simpleName + e.getMessage());
				 try {
					
					if("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
						deleteFilesUnderMergeAndDecrypt(path);
						logger.error(" throw client abort exception .......");
						throw new BlukryptClientAbortException("Client Aborted",1);
					}
					response.getOutputStream().close();
					
				} catch (IOException e1) {
					logger.trace(""+e1);
					logger.error("Exception While Writting Data To Stream For PG :"+e1.getMessage());
				}
	     }
					
	}	
	
	/**
	 * Only storage path, md5 and the given name are set. Other ChunkFile fields keep their
	 * defaults.
	 */
	private ChunkFile getChunkFileFromDetail(String fileNameValue, ChunkDetail chunkDetail) {
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
		chunkFile.setMd5(chunkDetail.getMd5());
		chunkFile.setFileName(fileNameValue);
		return chunkFile;
	}
	
	/**
	 * fileInfo's id is used both as the string id and as the backup ObjectId, so it must be a
	 * valid 24-character hex id.
	 */
	private BackupFile getBackupFile(FileInfo fileInfo) {
		BackupFile backupFile = new BackupFile();
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setId(fileInfo.getId());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		return backupFile;
	}
	
	/**
	 * Returns an empty string rather than null when no key matches the cloud, timestamp and
	 * product type.
	 */
	public String getEncryptOrDecryptKey(int cloudId, long timeStamp, String productType) {
		EncryptionKey encryptionKey = encryptionKeyDao.getKeyForDecrypt(cloudId, timeStamp, productType);
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;
	}

}
