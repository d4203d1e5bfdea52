/*
 * Base for block uploaders: init stores the server's plan, the listener and the network state, and
 * upload then reads the stream against that plan and blocks until done. getCommitInfo returns what
 * the commit step needs, and terminal stops an upload that is running.
 */
package cn.sybedor.android.kss;

import java.io.InputStream;

/**
 * 按块上传文件数据
 */
public abstract class KssUpload {

	/**
	 * 服务器分配的上传信息
	 */
	public static class RequestUploadInfo extends KssDef.FileInfo {
		// 存储已有同样内容（秒传），无需上传
		public boolean fileExist;
	}

	/**
	 * 上传完成后提交所需的信息
	 */
	public static class UploadResult extends KssDef.FileInfo {
	}

	/**
	 * 传输控制
	 */
	public interface UploadTransControl {
	}

	protected RequestUploadInfo requestInfo;
	protected KssDef.OnUpDownload listener;
	protected KssDef.NetState netState;

	public void init(RequestUploadInfo info, KssDef.OnUpDownload listener, KssDef.NetState netState) {
		this.requestInfo = info;
		this.listener = listener;
		this.netState = netState;
	}

	/**
	 * 阻塞上传整个数据流
	 */
	public abstract KssDef.KssAPIResult upload(InputStream in);

	public abstract UploadResult getCommitInfo();

	/**
	 * 结束上传，正在进行的请求被中止
	 */
	public abstract void terminal();
}
