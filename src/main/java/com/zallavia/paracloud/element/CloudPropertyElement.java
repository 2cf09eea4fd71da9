/*
 * Plain bean: the mount path and SSL flag have getters and setters, but adfsUrl has only a getter
 * and nothing in the class assigns it.
 */
package com.zallavia.paracloud.element;

/**
 * Cloud-wide gateway settings: the paracloud mount point and SSL/ADFS authentication.
 */
public class CloudPropertyElement {

	private String mntParacloudPath;
	private boolean sslAuthEnabled;
	private String adfsUrl;

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}
}
