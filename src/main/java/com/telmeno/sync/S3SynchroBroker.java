/*
 * Moves files over HTTP through HttpUtils. getFile passes a path and a URL to HttpUtils.fetch.
 * sendFile uploads a plain file directly, or first zips a directory into an archive beside it, and
 * posts it as a form with the key, ACL, policy, signature and access key from UploadInfo. A
 * response equal to HttpUtils.SUCCESS_RESPONSE, ignoring case, counts as success, and the uploaded
 * file is then deleted.
 */
package com.telmeno.sync;

import android.content.Context;

import com.telmeno.helpers.FileUtils;
import com.telmeno.helpers.HttpUtils;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.ZipUtils;
import com.telmeno.naosdk.api.ISynchroBroker;
import com.telmeno.naosdk.api.UploadInfo;

import java.io.File;

public class S3SynchroBroker extends ISynchroBroker {

	

	
	private Context context;

	
	
	public S3SynchroBroker(Context context) {
		this.context = context;

	}
	


	/**
	 * A null response counts as failure.
	 */
	@Override
	public boolean getFile(String filePath, String s3ConfigFileURL) {

		boolean result = false;
		
		Log.restricted(getClass().getName(), "getFile request... " + filePath + ", " + s3ConfigFileURL);

		String httpResponse = HttpUtils.fetch(filePath, s3ConfigFileURL);
		
		if (httpResponse != null ) {
			if (httpResponse.equalsIgnoreCase(HttpUtils.SUCCESS_RESPONSE) == true) {
				result = true;
			}
		}

		return result;

	}

	@Override
	public boolean sendFile(String sensorFile, String remoteHost,
			UploadInfo uploadInfo) {

		boolean success;
		
		Log.alwaysWarn(getClass().getName(), "Send file :"+sensorFile);

		// A path that is missing, or that is neither a file nor a directory, yields false without
		// any request.
		File f = new File(sensorFile);
		if (f.exists() && f.isFile()) {
			success = uploadToS3(sensorFile, remoteHost, uploadInfo);
		} 
		// if it's a directory zip it and send to S3
		else if (f.exists() && f.isDirectory()) {
			success = zipAndUpload(sensorFile, remoteHost, uploadInfo);
		} else {
			success = false;
		}

		return success;
	}
	
	private boolean zipAndUpload(String sensorFile, String remoteHost,
			UploadInfo uploadInfo) {

		boolean success = false;
		
		// Example: directory /data/scan becomes /data/scan.zip; after a successful upload that
		// archive is deleted, not the directory.
		String zipFile = sensorFile + ".zip";
		

		try {
			ZipUtils.zipFolder(sensorFile, zipFile);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		success = uploadToS3(zipFile, remoteHost, uploadInfo);
		return success;
	}
	


	/**
	 * Any exception during the post is logged and yields false; failing to delete the file
	 * afterward is logged but does not change the result.
	 */
	private boolean uploadToS3(String path, String remoteHost,
			UploadInfo uploadInfo) {

		boolean result = false;

		try {
			String httpResponse = HttpUtils.postForm(remoteHost, "file", path,
					"key", uploadInfo.getS3key(),
					"acl", uploadInfo.getAcl(), "policy", uploadInfo.getPolicy(),
					"signature", uploadInfo.getSignature(),
					"AWSAccessKeyId", uploadInfo.getAwsKey());

			if (httpResponse != null && httpResponse.equalsIgnoreCase(HttpUtils.SUCCESS_RESPONSE) == true) {
				result = true;
				Log.alwaysWarn(getClass().getName(), "S3 Uploading success.");
				
				if (!FileUtils.delete(path)) {
					Log.alwaysWarn(getClass().getName(), "Cannot delete file :" + path);
				}
			} else {
				Log.alwaysWarn(getClass().getName(), "S3 Error Response :  " + httpResponse);
			}

		} catch (Exception e) {
			Log.alwaysError(getClass().getName(), "Error during upload to S3 !");
		}
		return result;
	}



	
}
