/*
 * Holds the identifiers, caption and snapshot URL of one camera entry. id and cameraId are
 * separate values, and only the two server ids can change after construction.
 */
package com.talvolin.completeviewnvr.utils;

/* Contains attributes of a camera. */
public class CameraInfo {
	/*** Member Fields ***/
	private final int id;
	private long serverId;
	private long childServerId;
	private final int cameraId;
	private String caption;
	private final String snapshotURL;
	
	/*** Constructors ***/
	public CameraInfo(int id, long serverId, long childServerId, int cameraId, String caption, String snapshotURL) {
		this.caption = caption;
		this.snapshotURL = snapshotURL;
		this.serverId = serverId;
		this.childServerId = childServerId;
		this.cameraId = cameraId;
		this.id = id;
	}
	
	public CameraInfo(int id, long serverId, int cameraId, String caption, String snapshotURL) {
		// The short form stores -1 as childServerId.
		this(id, serverId, -1, cameraId, caption, snapshotURL);
	}

	
	/*** Accessor Methods ***/
	public int getId() { return id; }
	public int getCameraId() { return cameraId; }
	public long getServerId() { return serverId; }
	public void setServerId(long serverId) { this.serverId = serverId; }
	public long getChildServerId() { return childServerId; }
	public void setChildServerId(long childServerId) { this.childServerId = childServerId; }
	public String getCaption() { return caption; }
	public String getSnapshotURL() { return snapshotURL; }
}
