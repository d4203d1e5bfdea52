/*
 * A facade for the server side of a file transfer that exchanges XML bodies with the master
 * server. An upload runs in order: requestUpload sends file metadata plus block info and gets a
 * stub and a RequestUploadInfo. uploadData then streams the file through HttpClientUpload using
 * that info, and uploadCommit sends the resulting UploadResult with the token and stub.
 * requestDownload posts a file id and unwraps the XML reply into download info. Each body is a
 * parameter map turned into XML by XmlUtil.convert and posted by _genSybedorAPIPost to a path
 * under ServerURL.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.KssUpload;
import cn.sybedor.android.kss.implement.HttpClientUpload;
import cn.sybedor.android.kss.utils.ApiUtil;
import cn.sybedor.android.kss.utils.KssUtility;
import cn.sybedor.android.kss.utils.XmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SybeDorMaster {
	
	/**
	 * uploadCommit maps the parsed reply "ok" to OK and "overSpace" to SpaceError, and every other
	 * reply to Error.
	 */
	public enum KPMasterResult { OK, Error, SpaceError, }
	
	/**
	 * Filled by _SybedorAPIXmlParse.parseRequestUploadInfoXml, and both fields stay null unless
	 * that parser sets them.
	 */
	public static class RequestUploadResultPack
	{
		public String Stub = null;
		public KssUpload.RequestUploadInfo RequestInfo = null;
		
	}
	
	public static class UploadResultPack
	{
		/**
		 * Starts as Error, so the pack reports failure unless upload returns OK, and UploadInfo is
		 * set only in that case.
		 */
		public KssDef.KssAPIResult KssResult = KssDef.KssAPIResult.Error;
		public KssUpload.UploadResult UploadInfo = null;
	}
		
	/**
	 * Holds the host plus a path prefix, and it is public and non-final, so changing it redirects
	 * every call in both classes.
	 */
	public static String ServerURL = "api-filesys.wps.cn/xsvr";
	
	public static final String URI_METHOD_REQUESTUPLOADKSSBYNAME = "/requestUploadKssByName";
	public static final String URI_METHOD_REQUESTDOWNLOADKSS = "/requestDownloadKss";
	public static final String URI_METHOD_COMMITKSS = "/commitKss"; 
	public static String ServerUrlForOpenApi = "openapi.sybedor.cn/open";
	/**
	 * These names have no leading slash, unlike the URI_METHOD constants, so they cannot be passed
	 * to _genSybedorAPIPost as they are.
	 */
	public static String OPENAPI_URI_METHOD_REQUESTUPLOADKSS  = "requestUploadKss"; 		//到open/requestUploadKss
	public static String OPENAPI_URI_METHOD_COMMITKSS  = "commitKss";					//到open/commitKss
	public static String OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS = "requestDownloadKss";	//到open/requestDownloadKss
	
	/**
	 * These are the keys of the parameter maps that XmlUtil.convert turns into request bodies.
	 */
	static final String URI_PARAMNAME_FILEID = "fileId";
	static final String URI_PARAMNAME_PARENTID = "parentId";
	static final String URI_PARAMNAME_TOKEN = "token"; 
	static final String URI_PARAMNAME_NAME = "name";
	static final String URI_PARAMNAME_SHA1 = "sha1";
	static final String URI_PARAMNAME_MODTIME = "modTime";
	static final String URI_PARAMNAME_OVERWRITE = "overWrite";
	static final String URI_PARAMNAME_BLOCKINFOS = "blockInfos";
	
	static final String URI_PARAMNAME_COMMIT_META_JSONS = "commit_metas";
	static final String URI_PARAMNAME_COMMIT_META_JSON = "commit_meta";
	static final String URI_PARAMNAME_FILE_META ="file_meta";
	static final String URI_PARAMNAME_METAS = "metas";
	static final String URI_PARAMNAME_STUB = "stub";

	static final String URI_PARAMNAME_FILEVER = "fileVer";
	
	/**
	 * 请求服务器分配上传权限，即申请KssUpload.RequestUpload对象。
	 * @param httpClient 应用层Http访问客户端句柄
	 * @param file 待上传的文件
	 * @param parentId 待上传文件所属目录
	 * @param token 开发者为此次指定的token值
	 * @return 请求结果数据包
	 */
	public static RequestUploadResultPack requestUpload(HttpClient httpClient, File file, String parentId, String token)
	{
		// This stays null when building or sending the request fails, since failures are only
		// printed and not thrown.
		String responseXMLStr = null;
		
		//生成XML内容字符串
		HttpPost httpPost = null;
		try {
			String bodyXMLStr = _genRequestUploadBodyXML(file, parentId, token);
			//将XML内容字符串放入StringEntity
			httpPost = _genSybedorAPIPost(URI_METHOD_REQUESTUPLOADKSSBYNAME, bodyXMLStr);
			//Http通信
			HttpResponse httpResponse = httpClient.execute(httpPost);
			//返回请求结果描述
			responseXMLStr = KssUtility.getResponseStringBody(httpResponse);
		} catch (IOException e) {
			if(null != httpPost)
				httpPost.abort();
			e.printStackTrace();
		}
		catch (Exception ee)
		{
			if(null != httpPost)
				httpPost.abort();
			ee.printStackTrace();
		}
		
		// The null reply from a failed request is still passed here, so what the caller gets on
		// failure depends on this parser.
		return _SybedorAPIXmlParse.parseRequestUploadInfoXml(responseXMLStr);
	}
	
    /**
     * 该方法会阻塞当前线程
     * @param httpClient 根据目标服务器决定是否这里要传入
     * @param file 待上传文件指针
     * @param requestUpload 由系统调用requestUpload返回
     * @param ldr 要对上传状态监测的需求方，就填写自身对象，无则填null
     */
	public static UploadResultPack uploadData(HttpClient httpClient, File file, KssUpload.RequestUploadInfo requestUpload,KssDef.OnUpDownload ldr)
    {
		// The upload engine gets the caller's HttpClient and null as its second argument, and it
		// is initialised with a fixed MN3G network state.
		KssUpload kssUpload = new HttpClientUpload(httpClient,null);
		kssUpload.init(requestUpload, ldr, KssDef.NetState.MN3G);
		UploadResultPack resultPack = new UploadResultPack();
		InputStream in = null;
		try
		{
			//打开文件数据流
			in = new BufferedInputStream(new FileInputStream(file)); 
			//开始上传数据
			resultPack.KssResult = kssUpload.upload(in);
			//判断上传结果
			if(resultPack.KssResult == KssDef.KssAPIResult.OK)
				resultPack.UploadInfo = kssUpload.getCommitInfo();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any exception forces Error, even if upload had already reported success.
			resultPack.KssResult = KssDef.KssAPIResult.Error;
		}
		finally
		{
			// terminal and closing the stream run in finally, so both happen on success and on
			// failure.
			kssUpload.terminal();
			KssUtility.closeInputStream(in);
		}
		
		return resultPack;
    }

	/**
	 * 将上传完成的文件信息数据提交至服务器
	 * @param httpClient 应用层Http访问客户端句柄,可设置参数，所有发起和响应也是使用此句柄，推荐使用一个HttpClient
	 * @param token 开发者为此次上传指定的令牌
	 * @param stub 上传前向服务器申请的stub
	 * @param uploadData 上传完成的文件信息数据
	 * @return 请求结果返回对象
	 */
    public static KPMasterResult uploadCommit(HttpClient httpClient, String token, String stub, KssUpload.UploadResult uploadData)
    {
		String result = null;
		HttpPost httpPost = null;
		HttpResponse httpResponse;
		// This try covers building the body and executing the request, and aborting frees the
		// connection when execute fails.
		try {
			String bodyXML = _genCommitUploadBodyXml(token, stub, uploadData);
			httpPost = _genSybedorAPIPost(URI_METHOD_COMMITKSS, bodyXML);
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			if(null != httpPost)
				httpPost.abort();
			return KPMasterResult.Error;
		}
		//提取服务器返回的字符串
		String commitXML = KssUtility.getResponseStringBody(httpResponse);
		result = _SybedorAPIXmlParse.parseCommitInfoXml(commitXML);

		// For example, a reply parsed to "overSpace" gives SpaceError, and one parsed to "error"
		// falls through to Error.
		if(result.equals("ok"))
		{
			return KPMasterResult.OK;
		}
		else if(result.equals("overSpace"))
		{
			return KPMasterResult.SpaceError;
		}
		return KPMasterResult.Error;
    }
    
    
    /**
     * Unlike requestUpload and uploadCommit, this method aborts the request and then rethrows, so
     * callers must handle the failure themselves.
     */
    public static KssDownload.RequestDownloadInfo requestDownload(HttpClient httpClient, String token, String fileId) throws Exception
    {
		HttpPost httpPost = null;
		try {
			
			String strBody = _genRequestDownloadBodyXml(token, fileId);
			httpPost = _genSybedorAPIPost(URI_METHOD_REQUESTDOWNLOADKSS, strBody );
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String requestDownloadStr = KssUtility.getResponseStringBody(httpResponse);
			// The XML reply is first unwrapped to a JSON string, and that string is then parsed
			// into the returned info.
			String jsonResult = _SybedorAPIXmlParse.parseRequestDownloadInfoXml(requestDownloadStr);
			RequestDownloadParse requestDownloadInfo = new RequestDownloadParse();
			requestDownloadInfo.parseRequestDownloadInfo(jsonResult);
			return requestDownloadInfo;
			
		} catch (Exception e) {
			e.printStackTrace();
			if(null != httpPost)
				httpPost.abort();
			throw e;
		}
    } 
	
    //////内部通用方法
    /**
     * 生成requestUpload时候的xml内容
     */
	private static String _genRequestUploadBodyXML(File file, String parentId, String token) throws Exception
	{
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// The format uses the default time zone, and a missing file has lastModified 0, so it is
		// sent as the epoch in that zone.
		SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		paramsMap.put(URI_PARAMNAME_MODTIME, smt.format(new Date(file.lastModified())));
		paramsMap.put(URI_PARAMNAME_NAME, file.getName());
		// overWrite is always sent as "true".
		paramsMap.put(URI_PARAMNAME_OVERWRITE, Boolean.toString(true));
		// calSha1 reads the file once, and the block info below opens and reads it a second time.
		paramsMap.put(URI_PARAMNAME_SHA1, ApiUtil.calSha1(file));
		paramsMap.put(URI_PARAMNAME_TOKEN, token);
		paramsMap.put(URI_PARAMNAME_PARENTID, parentId);
		
		//追加块信息，增加相应新的JSON格式，
		BufferedInputStream inputStream = null;
		try 
		{
			inputStream = new BufferedInputStream(new FileInputStream(file));
			JSONObject kssInfo = MasterHelper.genRequestUploadJson(inputStream);
			// The block info JSON is stored as a string, so it appears nested as text inside the
			// XML body.
			paramsMap.put(URI_PARAMNAME_BLOCKINFOS, kssInfo.toString());
			
		}
		finally
		{
			// The stream is closed even if building the block JSON throws, and the exception still
			// reaches requestUpload's catch.
			KssUtility.closeInputStream(inputStream);
		}
		// 生成xml字符串
		return XmlUtil.convert(paramsMap);
	}
	
	/**
	 * 生成请求上传结果后的XML主体内容
	 */
	private static String _genCommitUploadBodyXml(String token, String stub, KssUpload.UploadResult uploadResult) throws Exception
	{
		JSONObject kssInfo = MasterHelper.genCommiteUploadJson(uploadResult);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// metas carries the commit JSON as text, alongside the stub that requestUpload obtained.
		paramsMap.put(URI_PARAMNAME_METAS, kssInfo.toString());
		paramsMap.put(URI_PARAMNAME_TOKEN, token);
		paramsMap.put(URI_PARAMNAME_STUB, stub);
		return XmlUtil.convert(paramsMap);
	}
	
	private static String _genRequestDownloadBodyXml(String token,String fileId)
	{
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put(URI_PARAMNAME_FILEID, fileId);
		// fileVer is always sent as "0".
		paramsMap.put(URI_PARAMNAME_FILEVER, "0"); 
		paramsMap.put(URI_PARAMNAME_TOKEN, token);
		return XmlUtil.convert(paramsMap);
	}
	
	private static HttpPost _genSybedorAPIPost(String methodURL,String bodyXMLStr) throws Exception
	{
		URI uri = URIUtils.createURI("https", ServerURL, -1, methodURL, null, null);
		HttpPost httpPost = new HttpPost(uri);
		// The entity is encoded as UTF-8 explicitly, whereas the example class uses StringEntity's
		// default charset.
		StringEntity entity = new StringEntity(bodyXMLStr,"UTF-8");
		httpPost.setEntity(entity);
		return httpPost;
	}
}
