package com.pg.service.impl;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.zeroturnaround.zip.ZipUtil;

@Service
public class DownloadServiceImpl implements DownloadService {

    private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

    @Autowired
    private ExternalStorageBackupFileDao externalStorageBackupFileDao;

    @Autowired
    private FileDao fileDao;

    @Autowired
    private CloudSupportService cloudSupportService;

    /**
     * Restores the selected backup folder from the cloud into a staging folder, zips it and puts the
     * path of the zip into the "filePath" response header.
     *
     * @param response response that receives the zip path
     * @param downloadFileTO DTO used for to get device details and file name.
     */
    private void downloadZipFileFromCloudForPortal(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO, DownloadTO downloadTO, Device device) {
        String deviceUUID = downloadFileTO.getDeviceUUID();
        int cloudId = cloud.getCloudId();
        String cloudName = cloud.getCloudName();
        String userName = downloadFileTO.getUserName();
        String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID
                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
        File tempdownloadDir = new File(path);
        if (!tempdownloadDir.exists()) {
            tempdownloadDir.mkdirs();
        }
        long currentMills = System.currentTimeMillis();
        String restorePath =
                path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + currentMills + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
        File restoreFolderPath = new File(restorePath);
        if (!restoreFolderPath.exists()) {
            restoreFolderPath.mkdirs();
        }
        String devicePath = downloadFileTO.getFileName();
        logger.debug(devicePath + "Restore folder path is create :" + restoreFolderPath);
        try {
            long folderSize = 0;
            List<BackUpImage> backupImageList = new ArrayList<>();
            BackUpImage backupImage = externalStorageBackupFileDao.getBackupFileById(cloudId, device, downloadFileTO.getBackupID());
            if (backupImage != null) {
                backupImageList.add(backupImage);
            }
            logger.debug("....backupImage..." + backupImage.getId());
            List<BackUpImage> backupImages = new ArrayList<>();
            if (!StringUtils.isEmpty(backupImage.getDevicePath())) {
                getAllFolderChildrenByDevicePath(cloudName, userName,
                        backupImage.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getFileName(),
                        device, cloudId, backupImages);
            } else {
                getAllFolderChildrenByDevicePath(cloudName, userName, backupImage.getFileName(), device, cloudId, backupImages);
            }
            backupImageList.addAll(backupImages);
            logger.debug("...Size..." + backupImageList.size());
            if (!CollectionUtils.isEmpty(backupImageList)) {
                for (BackUpImage backupImagedata : backupImageList) {
                    List<BackUpImage> backupImagesFolderFile = new ArrayList<>();
                    if (StringUtils.isNotEmpty(backupImagedata.getDevicePath())) {
                        backupImagesFolderFile = externalStorageBackupFileDao.getBackupFilesForBasePath(cloudId, cloudName,
                                userName, device,
                                backupImagedata.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImagedata.getFileName());
                    } else {
                        backupImagesFolderFile = externalStorageBackupFileDao.getBackupFilesForBasePath(cloudId, cloudName,
                                userName, device, backupImagedata.getFileName());
                    }
                    if (!CollectionUtils.isEmpty(backupImagesFolderFile)) {
                        folderSize = restoreBackupFolder(cloud, response, downloadFileTO, deviceUUID, path, tempdownloadDir,
                                backupImagesFolderFile, folderSize, restorePath);
                    }
                }
            }
            downloadTO.setSize(folderSize);
            logger.debug("Complted .....");
            ZipUtil.pack(new File(restorePath), new File(path + "/" + devicePath + ".zip"));
            logger.debug("Path..." + path);
            response.setHeader("filePath", path + "/" + devicePath + ".zip");
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(new File(restorePath));
            } catch (Exception e) {
                logger.trace("" + e);
                logger.error(" error trying to delete dir ...." + e.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception" + e.getMessage());
            logger.trace("Exception" + e);
        }
    }

    private long restoreBackupFolder(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO,
            String deviceUUID, String path, File tempdownloadDir, List<BackUpImage> backupImages,
            long folderSize, String restoreFolderPath) {
        List<BackupFile> backupFiles = new ArrayList<>();
        List<BackupFile> backupFilesForPg = new ArrayList<>();
        long zipFileSize = 0;
        logger.debug("Size..." + backupImages.size());
        for (BackUpImage backupImage : backupImages) {
            BackupFile backupFileData = new BackupFile();
            if (StringUtils.isNotEmpty(backupImage.getStoragePlace())
                    && backupImage.getStoragePlace().equalsIgnoreCase("CLOUD")
                    && !CollectionUtils.isEmpty(backupImage.getChunkFiles())) {
                convertBackupImageToBackupFile(backupImage, backupFileData);
                backupFiles.add(backupFileData);
                zipFileSize = zipFileSize + backupImage.getSize();
            } else {
                convertBackupImageToBackupFile(backupImage, backupFileData);
                backupFileData.setId(backupImage.getId().toString());
                backupFilesForPg.add(backupFileData);
                zipFileSize = zipFileSize + backupImage.getSize();
            }
            if (backupImage.getSizeInBytes() != 0) {
                folderSize = folderSize + backupImage.getSizeInBytes();
            } else {
                folderSize = folderSize + backupImage.getSize();
            }
        }
        zipFileSize = zipFileSize + zipFileSize;
        logger.debug("total size required create zip " + zipFileSize);
        restoreBackupFolder(cloud, response, downloadFileTO, deviceUUID, path, tempdownloadDir,
                backupFiles, backupFilesForPg, restoreFolderPath);
        return folderSize;
    }

    private boolean checkMachineStorage(String fileSizeInString) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long incomingFileSize = 0;
        if (!StringUtils.isEmpty(fileSizeInString)) {
            incomingFileSize = Long.valueOf(fileSizeInString);
        }
        long availableSpaceInServer = file.getFreeSpace();
        logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
                + "incoming File Size:" + incomingFileSize);
        if ((availableSpaceInServer - incomingFileSize) <= 0) {
            logger.debug("Space in server is exceeded........");
            return true;
        }
        return false;

    }

    private void convertBackupImageToBackupFile(BackUpImage backupImage, BackupFile backupFileData) {
        BeanUtils.copyProperties(backupImage, backupFileData);
        List<ChunkFile> chunkList = new ArrayList<>();
        for (com.zallavia.pcbd.domain.ChunkFile chunkFile : backupImage.getChunkFiles()) {
            ChunkFile file = new ChunkFile();
            BeanUtils.copyProperties(chunkFile, file);
            chunkList.add(file);
        }
        backupFileData.setChunkFiles(chunkList);
        backupFileData.setFilePath(backupImage.getDevicePath());
    }

    private void getAllFolderChildrenByDevicePath(String cloudName, String userName, String filePath, Device device, int cloudId,
            List<BackUpImage> backupImages) {

        List<BackUpImage> backUpImagesTemp = externalStorageBackupFileDao.
                getBackupFolderForBasePath(cloudId, cloudName, userName, device, filePath);
        // children are collected from several threads of the parallel stream below
        synchronized (backupImages) {
            backupImages.addAll(backUpImagesTemp);
        }
        if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
            Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
            stream.forEach(backUpImage -> {
                String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
                logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
                if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
                    devicePath = backUpImage.getFileName();
                }
                logger.debug("Inside loop to get immediate folders" + "deevicePath:" + devicePath);
                getAllFolderChildrenByDevicePath(cloudName, userName, devicePath, device, cloudId, backupImages);
            });
        }
    }

    private void restoreBackupFolder(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO,
            String deviceUUID, String path, File tempdownloadDir, List<BackupFile> backupFiles,
            List<BackupFile> backupFilesForPg, String restoreFolderPath) {

        String saltKeyTemp = StringUtils.EMPTY;
        String userName = downloadFileTO.getUserName();
        logger.debug("backupFilesForPg  " + backupFilesForPg.size());
        for (BackupFile backupFilePg : backupFilesForPg) {
            FileInfo fileInfo = fileDao.getFileFromPG(downloadFileTO.getUserName(), cloud.getCloudName(), backupFilePg.getId(), false);
            if (fileInfo != null) {
                String filePath = fileInfo.getFilePath();
                filePath = filePath.replace("\\", "/");
                fileInfo.setFilePath(filePath);
                downloadZipFileFromPGForPortal(cloud.getCloudName(), response, fileInfo, downloadFileTO, restoreFolderPath);
            }
        }
        logger.debug(".....SIZE...." + backupFiles.size());
        for (BackupFile backupFile : backupFiles) {
            String folderPath = "";
            String replaceValue = "";
            if (StringUtils.isNotEmpty(downloadFileTO.getFilePath())) {
                folderPath = downloadFileTO.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			} else {
                folderPath = ":";
                replaceValue = "_DRIVE";
            }
            String backupFileName = backupFile.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                    + backupFile.getFileName();
            String fileName = backupFileName.replaceAll(folderPath, replaceValue);
            String tempPath = backupFile.getFilePath().replace(":", "_DRIVE");
            logger.debug("....fileName..." + fileName);
            fileName = fileName.replace("//", "\\");
            logger.debug(tempPath + "....fileName after replace..." + fileName);
            String fileCompletePath =
                    restoreFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + tempPath;
            logger.debug(tempPath + "....fileCompletePath.." + fileCompletePath);
            File file = new File(fileCompletePath);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception mkdirError) {
                    logger.trace("" + mkdirError);
                    logger.error("EXCPTION" + mkdirError.getMessage());
                }
            }
            fileCompletePath = fileCompletePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupFile.getFileName();
            logger.debug(".#############...fileCompletePath.." + fileCompletePath);
            List<ChunkFile> chunkFilesList = backupFile.getChunkFiles();
            int totalChunks = chunkFilesList.size();
            Collections.sort(chunkFilesList, new Comparator<ChunkFile>() {
                @Override
                public int compare(ChunkFile c1, ChunkFile c2) {
                    if (c1 != null && c2 != null && c1.getFileName() != null && c2.getFileName() != null) {
                        return new CompareToBuilder().append(c1.getFileName().toLowerCase(), c2.getFileName().toLowerCase())
                                .toComparison();
                    }
                    return -1;
                }
            });
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileCompletePath))) {
                for (ChunkFile chunkFile : chunkFilesList) {
                    logger.debug("chunk file-------" + chunkFile.toString());
                    String syncDecryptKey = "SYNC_DECRYPT_KEY_PLACEHOLDER";
                    String productType = "sync";
                    String dedupVal = getDedupValue(userName);
                    logger.debug("..before chunk detail...." + userName + "...." + dedupVal + "...ch..." + chunkFile.getMd5());
                    ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(),
                            dedupVal, userName, false, false);
                    if (chunkDetail == null) {
                        chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupVal,
                                userName, false, true);
                    }
                    BufferedInputStream inputStream = null;
                    try {
                        if (chunkDetail == null) {
                            logger.debug("Chunk detail is null>>>>>>>>");
                            chunkDetail = new ChunkDetail();
                            chunkDetail.setCloudChunkName(chunkFile.getFileName());
                            chunkDetail.setUserName(userName);
                            chunkDetail.setContainerName(userName.toLowerCase());
                            chunkDetail.setMd5(chunkFile.getMd5());
                        }
                        logger.debug("CLOUD CHUNK NAME>>>>>>>>>" + chunkDetail.getCloudChunkName());
                        String backupId = backupFile.getId();
                        String containerName = null;
                        containerName = chunkDetail.getContainerName();
                        StringBuilder fileNameToDownload = new StringBuilder();
                        fileNameToDownload.append(chunkDetail.getCloudChunkName());
                        int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");
                        if (occurance == 0 || (occurance == 1 && chunkFilesList.size() > 1
                                && fileNameToDownload.toString().startsWith("part"))) {
                            fileNameToDownload.append(".").append(backupId);
                        }
                        if (chunkDetail != null) {
                            containerName = chunkDetail.getContainerName();
                            if (!StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) {
                                chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
                            }
                        }

                        if (!StringUtils.isEmpty(chunkDetail.getContainerName())
                                && !"ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName())) {
                            productType = "backup";
                            syncDecryptKey = chunkDetail.getContainerName();
                        }
                        ChunkFile pgChunkFile = new ChunkFile();
                        BeanUtils.copyProperties(chunkFile, pgChunkFile);
                        boolean isGDEnabled=isGDEnabled(cloud.getCloudCustomisableDetails());
                        String fileToDownload=fileNameToDownload.toString();
                        if(isGDEnabled) {
                        		fileToDownload=chunkDetail.getCloudChunkName();
                        		logger.debug(fileNameToDownload.toString()+"....chunk fileid... "+chunkDetail.getCloudChunkName());
                        }
                        logger.debug(chunkFile.getCloudStoragePath() + "for loop " + " BEFORE DOWNLOADING Chunks file " + " >>>>>> "
                                + fileToDownload + " ..new");
                        FileStatusElement fileStatusElement=new FileStatusElement();
                        inputStream = cloudSupportService.downloadFile(cloud, tempdownloadDir.getPath(),
                                fileToDownload,
                                userName,backupFile.getDeviceUUID(),containerName, pgChunkFile, false,backupFile, fileStatusElement, chunkDetail.getUserName(),chunkDetail);
                        // no stream for this chunk: stop writing this file
                        if (inputStream == null) {
                            break;
                        }
                    } catch (Exception downloadError) {
                        logger.trace("" + downloadError);
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException closeError) {
                            logger.trace("" + closeError);
                            logger.error("EXCPTION" + closeError.getMessage());
                        }
                        logger.error("ERROR Trying to download from orginal source path ..... "
                                + downloadError.getMessage());
                        throw new ParacloudBackupException("Azure download error", 507);
                    }
                    saltKeyTemp = getEncryptOrDecryptKey(cloud.getCloudId(), chunkFile.getUploadedTimeStamp(),
                            "backup");
                    File decryptedFile = getDecryptedFileForPortal(cloud.getCloudName(), saltKeyTemp,
                            deviceUUID, chunkFile.getFileName(), inputStream, chunkDetail.getUserName(), path,
                            chunkFile, cloud.getCloudId(), chunkDetail);

                    try {
                        FileInputStream copyFileInput = new FileInputStream(decryptedFile.getAbsolutePath());
                        InputStream fif = new BufferedInputStream(copyFileInput);
                        logger.debug("$$$$$ isCompressed>>>>" + backupFile.isCompressed());
                        if (backupFile.isCompressed()) {
                            fif = new GZIPInputStream(copyFileInput);
                        }
                        byte[] b = new byte[4096];
                        int buff;
                        while ((buff = fif.read(b)) != -1) {
                            bos.write(b, 0, buff);
                        }
                        fif.close();
                    } catch (IOException copyError) {
                        logger.error("Exception" + copyError.getMessage());
                    }
                    totalChunks--;
                    logger.debug(" remaining chunks ......" + totalChunks);
                    logger.debug("....Download Done for " + backupFile.getFileName() + "...");
                }
            } catch (FileNotFoundException notFoundError) {
                logger.trace("" + notFoundError);
                logger.error("EXCPTION" + notFoundError.getMessage());
            } catch (IOException ioError) {
                logger.trace("" + ioError);
                logger.error("EXCPTION" + ioError.getMessage());
            }
        }
    }

    private void downloadZipFileFromPGForPortal(String cloudName, HttpServletResponse response, FileInfo fileInfo,
            DownloadFileTO downloadFileTO, String restoreFolderPath) {
        String folderPath = "";
        String replaceValue = "";
        if (StringUtils.isNotEmpty(downloadFileTO.getFilePath())) {
            folderPath = downloadFileTO.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
        } else {
            folderPath = ":";
            replaceValue = "_DRIVE";
        }
        String backupFileName = fileInfo.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                + fileInfo.getFileName();
        String fileName = backupFileName.replaceAll(folderPath, replaceValue);
        String tempPath = fileInfo.getFilePath().replace(":", "_DRIVE");
        logger.debug("....fileName..." + fileName);
        fileName = fileName.replace("//", "\\");
        logger.debug(tempPath + "....fileName after replace..." + fileName);
        String fileCompletePath =
                restoreFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        logger.debug(tempPath + "....fileCompletePath.." + fileCompletePath);
        logger.debug(" file is in pg .... " + fileInfo.getFileName() + "...." + fileInfo.getFilePath());

        List<String> list = fileInfo.getChunkFiles();
        Collections.sort(list);
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID();
        if (!StringUtils.isEmpty(fileInfo.getBatchId())) {
            deviceTempPath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getBatchId();
        }
        String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
        for (String chunkName : list) {
            if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
                int endIndex = chunkName.lastIndexOf('.');
                if (endIndex != -1) {
                    chunkName = chunkName.substring(0, endIndex);
                }
            }
            logger.debug(" file from pg.................." + chunkName);
            String filePath = chunkFilePath + "/" + chunkName;
            File file = new File(filePath);
            if (file.exists()) {
                long size = file.length();
                logger.debug(size + " file from pg.size................." + filePath);
                File copied = new File(fileCompletePath);
                try {
                    org.apache.commons.io.FileUtils.copyFile(file, copied);
                } catch (IOException e) {
                    logger.trace("" + e);
                    logger.error("EXCPTION" + e.getMessage());
                }

            } else {
                logger.error(" file does not exists........" + filePath);
            }
        }
    }
}
