package com.pg.service;

/**
 * Local file system access. Office365UploadServiceImpl holds it; no member is called.
 */
public class LocalFileSystemService {
}
