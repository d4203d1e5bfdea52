/*
 * Upload info that is either filled from the server's block-list JSON or, from
 * getFileExistRequestInfo, left without blocks and with fileExist set.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssUpload;

/**
 * 解析服务器返回的上传信息
 */
public class RequestUploadParse extends KssUpload.RequestUploadInfo {

	public boolean parseRequestUploadInfo(String text) {
		return MasterHelper.readInfo(text, this);
	}

	/**
	 * 秒传时的上传信息：存储已有该内容，不必上传
	 */
	public static RequestUploadParse getFileExistRequestInfo() {
		RequestUploadParse info = new RequestUploadParse();
		info.fileExist = true;
		return info;
	}
}
