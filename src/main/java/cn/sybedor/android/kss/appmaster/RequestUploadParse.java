package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssUpload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的上传信息
 */
public class RequestUploadParse extends KssUpload.RequestUploadInfo {

	public boolean parseRequestUploadInfo(String text) {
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

	/**
	 * 秒传时的上传信息：存储已有该内容，不必上传
	 */
	public static RequestUploadParse getFileExitRequestInfo() {
		RequestUploadParse info = new RequestUploadParse();
		info.fileExist = true;
		return info;
	}
}
