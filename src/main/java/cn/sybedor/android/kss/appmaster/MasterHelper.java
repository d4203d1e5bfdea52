/*
 * Builds and reads the block-list JSON exchanged with the server. genRequestUploadJson cuts a
 * stream into BLOCK_SIZE blocks and hashes each block and the whole stream in one pass, and the
 * commit JSON uses the same shape. readInfo fills a FileInfo from the server's reply, which also
 * gives each block's URL and exist flag.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssUpload;
import cn.sybedor.android.kss.utils.ApiUtil;
import cn.sybedor.android.kss.utils.KssUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成与解析块信息JSON：{"sha1":..,"size":..,"blocks":[{"sha1":..,"size":..},...]}
 */
public class MasterHelper {

	/**
	 * 4194304 bytes; every block except a stream's last is this long.
	 */
	public static final int BLOCK_SIZE = 4 * 1024 * 1024;

	/**
	 * 按BLOCK_SIZE分块读完数据流，生成申请上传的块信息
	 */
	public static JSONObject genRequestUploadJson(InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		KssDef.FileInfo info = new KssDef.FileInfo();
		byte[] buf = new byte[BLOCK_SIZE];
		int n;
		// Example: a 9437184-byte stream gives blocks of 4194304, 4194304 and 1048576 bytes, then
		// readBlock returns 0 and the loop ends; an empty stream gives no blocks and size 0.
		while ((n = KssUtility.readBlock(in, buf, BLOCK_SIZE)) > 0) {
			md.update(buf, 0, n);
			KssDef.BlockInfo block = new KssDef.BlockInfo();
			block.sha1 = ApiUtil.calSha1(buf, n);
			block.size = n;
			info.blocks.add(block);
			info.size += n;
		}
		info.sha1 = ApiUtil.toHex(md.digest());
		return toJson(info);
	}

	public static JSONObject genRequestUploadJson(byte[] data) throws Exception {
		return genRequestUploadJson(new ByteArrayInputStream(data));
	}

	public static JSONObject genCommiteUploadJson(KssUpload.UploadResult result) throws JSONException {
		return toJson(result);
	}

	private static JSONObject toJson(KssDef.FileInfo info) throws JSONException {
		JSONArray array = new JSONArray();
		for (KssDef.BlockInfo block : info.blocks) {
			JSONObject b = new JSONObject();
			b.put("sha1", block.sha1);
			b.put("size", block.size);
			array.put(b);
		}
		JSONObject json = new JSONObject();
		json.put("sha1", info.sha1);
		json.put("size", info.size);
		json.put("blocks", array);
		return json;
	}

	/**
	 * 读出服务器给出的sha1、大小和块列表（块含地址，以及可选的exist），解析失败返回false
	 */
	static boolean readInfo(String text, KssDef.FileInfo info) {
		try {
			JSONObject json = new JSONObject(text);
			info.sha1 = json.getString("sha1");
			info.size = json.getLong("size");
			JSONArray array = json.getJSONArray("blocks");
			// Blocks are appended, so info should start with an empty list; a missing required key
			// returns false with info partly filled, while a missing exist reads as false.
			for (int i = 0; i < array.length(); i++) {
				JSONObject b = array.getJSONObject(i);
				KssDef.BlockInfo block = new KssDef.BlockInfo();
				block.sha1 = b.getString("sha1");
				block.size = b.getInt("size");
				block.url = b.getString("url");
				block.exist = b.optBoolean("exist");
				info.blocks.add(block);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
