package com.pg.service;

import com.zallavia.pcbd.domain.Device;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;

/**
 * Records backed-up files as BackUpImage versions of a device.
 */
public interface BackupService {

	/**
	 * Creates or versions the BackUpImage of the file. The returned bkpId is the new id,
	 * "ALREADY_EXISTS" for an unchanged file, or the existing id for an unchanged file on a full
	 * backup. Failures are thrown as ParacloudBackupException.
	 */
	FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement fileElement,
			Device device, String userUnderLegalHold, boolean isFullBackup);
}
