package com.zallavia.cloudbackup;

/**
 * Contains message ID that is used to tag and link
 * the acknowledgement of the upload to the original data.
 *
 */
public class UploadStatus 
{
   private final String messageID;
   private final boolean success;
   private final int status;
   
   /**
    * Immutable once built. success and status are stored independently; nothing here ties one to
    * the other.
    */
   public UploadStatus(String messageID,boolean success, int status)
   {
      this.messageID = messageID;
      this.success = success;
      this.status  = status;
   }

   public String getMessageID() {
      return messageID;
   }

   public boolean isSuccess() {
      return success;
   }

   public int getStatus() {
      return status;
   }
   
   
}
