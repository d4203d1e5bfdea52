/*
 * Download info filled from the server's block-list JSON; parseRequestDownloadInfo returns false
 * on bad text.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDownload;

/**
 * 解析服务器返回的下载信息
 */
public class RequestDownloadParse extends KssDownload.RequestDownloadInfo {

	public boolean parseRequestDownloadInfo(String text) {
		return MasterHelper.readInfo(text, this);
	}
}
