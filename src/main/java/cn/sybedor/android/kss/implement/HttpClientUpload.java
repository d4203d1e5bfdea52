/*
 * Uploads a stream against the server's block plan, POSTing each block to its own URL with one
 * HttpClient. upload reads blocks in plan order and checks each against the planned size and
 * SHA-1. It sends only blocks not marked exist and adds each finished block to the commit result.
 * terminal sets a flag and aborts the POST in flight, and the loop checks that flag after a failed
 * post and after each block.
 */
package cn.sybedor.android.kss.implement;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssUpload;
import cn.sybedor.android.kss.utils.ApiUtil;
import cn.sybedor.android.kss.utils.KssUtility;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * 用HttpClient逐块POST到各块地址
 */
public class HttpClientUpload extends KssUpload {

	private HttpClient client;
	private UploadResult result;
	/**
	 * Non-null only while a POST runs, so terminal on another thread can abort it.
	 */
	private volatile HttpPost current;
	private volatile boolean terminated;

	// UploadTransControl 暂无成员，无需保存
	public HttpClientUpload(HttpClient client, UploadTransControl control) {
		this.client = client;
	}

	@Override
	public KssDef.KssAPIResult upload(InputStream in) {
		// Rebuilt on every call; after an early return it holds only the blocks finished so far.
		result = new UploadResult();
		result.sha1 = requestInfo.sha1;
		result.size = requestInfo.size;
		// 秒传：存储已有该内容
		if (requestInfo.fileExist) {
			return KssDef.KssAPIResult.OK;
		}
		try {
			for (KssDef.BlockInfo block : requestInfo.blocks) {
				byte[] buf = new byte[block.size];
				int len = KssUtility.readBlock(in, buf, block.size);
				if (len != block.size || !ApiUtil.calSha1(buf, len).equals(block.sha1)) {
					return KssDef.KssAPIResult.Error;
				}
				int tries = 0;
				// A post that fails because terminal aborted it returns Cancel instead of asking
				// the listener to retry.
				while (!block.exist && !post(block.url, buf)) {
					if (terminated) {
						return KssDef.KssAPIResult.Cancel;
					}
					tries++;
					if (listener == null || !listener.OnTransFail(tries)) {
						return KssDef.KssAPIResult.Error;
					}
				}
				if (terminated || (listener != null && !listener.OnTransData(len))) {
					return KssDef.KssAPIResult.Cancel;
				}
				result.blocks.add(block);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return KssDef.KssAPIResult.Error;
		}
		return KssDef.KssAPIResult.OK;
	}

	private boolean post(String url, byte[] data) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new ByteArrayEntity(data));
		current = post;
		try {
			HttpResponse response = client.execute(post);
			EntityUtils.consume(response.getEntity());
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			post.abort();
			return false;
		} finally {
			current = null;
		}
	}

	@Override
	public UploadResult getCommitInfo() {
		return result;
	}

	@Override
	public void terminal() {
		terminated = true;
		HttpPost post = current;
		if (post != null) {
			post.abort();
		}
	}
}
