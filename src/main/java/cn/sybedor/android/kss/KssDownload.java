/*
 * Downloads remote content into a local file block by block, and init must run first to supply the
 * block list and listener. download walks the blocks in order with a running offset, fetches each
 * missing block over HTTP, and checks its status, length and SHA-1 before appending it. On resume,
 * blocks wholly on disk are skipped and only the unwritten tail of the block crossing the existing
 * length is written. After each failure the listener decides whether to retry, and after each
 * block whether to go on.
 */
package cn.sybedor.android.kss;

import cn.sybedor.android.kss.utils.ApiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 按块下载文件数据
 */
public class KssDownload {

	/**
	 * 服务器给出的下载信息
	 */
	public static class RequestDownloadInfo extends KssDef.FileInfo {
	}

	private HttpClient client;
	private RequestDownloadInfo info;
	private KssDef.OnUpDownload listener;

	public KssDownload(HttpClient client) {
		this.client = client;
	}

	public void init(RequestDownloadInfo info, KssDef.OnUpDownload listener, KssDef.NetState netState) {
		this.info = info;
		this.listener = listener;
	}

	/**
	 * 阻塞下载到file
	 * @param append 为true时从文件现有长度续传，已有部分不再下载
	 */
	public KssDef.KssAPIResult download(File file, boolean append) {
		long held = append ? file.length() : 0;
		// A local file longer than the total size cannot be resumed.
		if (held > info.size) {
			return KssDef.KssAPIResult.Error;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			long pos = 0;
			for (KssDef.BlockInfo block : info.blocks) {
				long end = pos + block.size;
				if (end > held) {
					byte[] data;
					int tries = 0;
					// Without a listener the first failed fetch ends the download.
					while ((data = fetch(block)) == null) {
						tries++;
						if (listener == null || !listener.OnTransFail(tries)) {
							return KssDef.KssAPIResult.Error;
						}
					}
					// Example: with 4194304-byte blocks and 5242880 bytes held, the second block
					// starts at 4194304, so 1048576 bytes are skipped and 3145728 written; later
					// blocks skip 0.
					int skip = (int) Math.max(0, held - pos);
					out.write(data, skip, data.length - skip);
					if (listener != null && !listener.OnTransData(data.length - skip)) {
						return KssDef.KssAPIResult.Cancel;
					}
				}
				pos = end;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return KssDef.KssAPIResult.Error;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return KssDef.KssAPIResult.OK;
	}

	// 取一块，并校验大小与SHA-1；失败返回null
	private byte[] fetch(KssDef.BlockInfo block) {
		HttpGet get = new HttpGet(block.url);
		try {
			HttpResponse response = client.execute(get);
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && data.length == block.size
					&& ApiUtil.calSha1(data, data.length).equals(block.sha1)) {
				return data;
			}
		} catch (Exception e) {
			get.abort();
		}
		return null;
	}
}
