/*
 * Declares four operations over a Cloud, chunk details and backup files. Chunks are identified
 * through ChunkDetail objects and ObjectId lists, and only deleteChunkFromCloud returns a
 * FileStatusElement result.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;

import java.util.List;

import org.bson.types.ObjectId;

public interface DeleteExternalStorageDataService {

  public void deleteExternalStorageData(Cloud cloud);

  public void deleteODTableEntriesAndMarkchunksToDelete(int userId, String folderName,
      String userName, List<BackupFile> backupFiles);

  public List<ChunkDetail> getUnreferencedChunks(int userId, String userName,
      List<ObjectId> unReferencedChunkIdList, int chunksDeleteLimit);

  public FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunk,
      List<BlocklistedFolders> blockListedFoldersList);
}
