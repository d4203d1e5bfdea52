/*
 * Shared types for block transfer: a file is an SHA-1, a total size and an ordered block list
 * whose entries carry their own hash, size, URL and exist flag, while OnUpDownload lets the caller
 * retry failures and cancel between blocks.
 */
package cn.sybedor.android.kss;

import java.util.ArrayList;
import java.util.List;

/**
 * 块传输的公共定义
 */
public class KssDef {

	/**
	 * 传输过程回调
	 */
	public interface OnUpDownload {
		/**
		 * 传输失败时调用，返回true则再试一次
		 * @param tryCountAfterFail 本块已失败的次数
		 */
		boolean OnTransFail(int tryCountAfterFail);

		/**
		 * 一块传输完成时调用，返回false则取消传输
		 * @param dataLen 本块的字节数
		 */
		boolean OnTransData(int dataLen);
	}

	public enum KssAPIResult { OK, Error, Cancel, SpaceError }

	public enum NetState { MN3G }

	/**
	 * 一个块的描述：sha1、大小、地址，以及存储是否已有
	 */
	public static class BlockInfo {
		public String sha1;
		public int size;
		public String url;
		public boolean exist;
	}

	/**
	 * 一个文件的sha1、大小和块列表
	 */
	public static class FileInfo {
		public String sha1;
		public long size;
		public List<BlockInfo> blocks = new ArrayList<BlockInfo>();
	}
}
