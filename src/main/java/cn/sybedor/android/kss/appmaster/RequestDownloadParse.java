package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDownload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的下载信息
 */
public class RequestDownloadParse extends KssDownload.RequestDownloadInfo {

	public boolean parseRequestDownloadInfo(String text) {
		try {
			JSONObject json = new JSONObject(text);
			sha1 = json.getString("sha1");
			size = json.getLong("size");
			MasterHelper.readBlocks(json.getJSONArray("blocks"), blocks);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
