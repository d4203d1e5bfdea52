/*
 * Talks to the open API through OAuth-signed HTTPS POSTs to obtain storage (KSS) download info and
 * to upload a file in three calls. First requestUploadForOpenApi sends the file's SHA-1, modify
 * time and block info and gets back a stub plus upload info. Then uploadData streams the file
 * using that info, and uploadCommitForOpenApi sends the stub and the resulting commit info. Each
 * body builder fills a key-sorted parameter map, signs it with the session's consumer and token,
 * adds the signature and form-encodes the map. The static server value is shared by the signing
 * step and by the request URI, so both always name the same endpoint.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.KssUpload;
import cn.sybedor.android.kss.implement.HttpClientUpload;
import cn.sybedor.android.kss.utils.ApiUtil;
import cn.sybedor.android.kss.utils.KssUtility;
import cn.sybedor.client.OauthUtility;
import cn.sybedor.client.session.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenApiMaster {

	/**
	 * Outcome of the commit call: OK when the server's msg is "ok", SpaceError for "overSpace",
	 * Error for any other reply or failure.
	 */
	public enum KPMasterResult {
		OK,
		Error,
		SpaceError
	}

	// server网络访问请求
	static public String ServerUrlForOpenApi = "openapi.sybedor.cn/open";
	static public String OPENAPI_URI_METHOD_REQUESTUPLOADKSS = "requestUploadKss";
	static public String OPENAPI_URI_METHOD_COMMITKSS = "commitKss";
	static public String OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS = "requestDownloadKss";

	// OPENAPI访问参数
	static final String OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	static final String OPENAPI_URI_PARAMNAME_OAUTH_TOKEN = "oauth_token";
	static final String OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
	static final String OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE = "oauth_signature";
	static final String OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP = "oauth_timestamp";
	static final String OPENAPI_URI_PARAMNAME_OAUTH_NONCE = "oauth_nonce";
	static final String OPENAPI_URI_PARAMNAME_OAUTH_VERSION = "oauth_version";
	static final String OPENAPI_URI_PARAMNAME_ROOT = "root";
	static final String OPENAPI_URI_PARAMNAME_PATH = "path";
	static final String OPENAPI_URI_PARAMNAME_SHA1 = "sha1";
	static final String OPENAPI_URI_PARAMNAME_BLOCK_INFOS = "block_infos";
	static final String OPENAPI_URI_PARAMNAME_MODIFY_TIME = "modify_time";
	static final String OPENAPI_URI_PARAMNAME_OVERWRITE = "overwrite";
	static final String OPENAPI_URI_PARAMNAME_FILEPATH = "path";
	static final String OPENAPI_URI_PARAMNAME_REV = "rev";
	static final String OPENAPI_URI_PARAMNAME_STUB = "stub";
	static final String OPENAPI_URI_PARAMNAME_METAS = "metas";
	
	/**
	 * Starts as Error with no info, and only a successful upload fills UploadInfo.
	 */
	static public class UploadResultPack {
		public KssDef.KssAPIResult KssResult = KssDef.KssAPIResult.Error;
		public KssUpload.UploadResult UploadInfo = null;
	};
	/**
	 * When the server reports autoCommit, Stub stays null and RequestInfo marks the file as
	 * already present.
	 */
	static public class RequestUploadResultPack {
		public String Stub = null;
		public KssUpload.RequestUploadInfo RequestInfo = null;
	};

	/**
	 * Posts the signed body, reads the JSON reply and parses its "kss" string into download info.
	 * Any failure is caught, the pending post is aborted, and null is returned, so callers must
	 * check for null rather than rely on the declared exception.
	 */
	static public KssDownload.RequestDownloadInfo requestDownloadForOpenApi(
			HttpClient client, Session session, String path) throws Exception {
		HttpPost post = null;
		try {
			String strBody = _genRequestDownloadBodyForOpenApi(session, path);
			post = _genSybedorAPIPostForOpenApi(
					OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS, strBody);
			HttpResponse response = client.execute(post);
			String requestInfo = KssUtility.getResponseStringBody(response);
			JSONObject jsonStr = new JSONObject(requestInfo);
			String kss = jsonStr.getString("kss");
			RequestDownloadParse requestDownload = new RequestDownloadParse();
			requestDownload.parseRequestDownloadInfo(kss);
			return requestDownload;

		} catch (Exception e) {
			e.printStackTrace();
			if (post != null) {
				post.abort();
			}
		}
		return null;
	}

	/**
	 * Exceptions are only logged, leaving the response string null. The parser below catches its
	 * own failure on that null, so the caller receives null in the same way as for a malformed
	 * reply.
	 */
	static public RequestUploadResultPack requestUploadForOpenApi(
			HttpClient client, File file, Session session, boolean isSecur,
			String path) {

		HttpPost post = null;
		String responseJsonStr = null;
		try {
			// 1、准备请求体参数
			String bodyStr = _genRequestUploadBodyForOpenApi(file, session, isSecur, path);
			post = _genSybedorAPIPostForOpenApi(
					OPENAPI_URI_METHOD_REQUESTUPLOADKSS, bodyStr);
			// 2、网络请求
			HttpResponse response = client.execute(post);
			responseJsonStr = KssUtility.getResponseStringBody(response);

		} catch (IOException e) {
			if (post != null) {
				post.abort();
			}
			e.printStackTrace();
		} catch (Exception e) {
			if (post != null) {
				post.abort();
			}
			e.printStackTrace();
		}

		// 3、解析、打包回调结果
		return parseRequestUploadInfoJson(responseJsonStr);
	}

	static public UploadResultPack uploadData(HttpClient client, File file,
			KssUpload.RequestUploadInfo reqUpload, KssDef.OnUpDownload onUpDownload) {
		
		// The client is passed in and used as given; the second constructor argument is null.
		KssUpload upload = new HttpClientUpload(client, null);
		// init must run before upload. The network state is fixed at MN3G whatever the real
		// connection is.
		upload.init(reqUpload, onUpDownload, KssDef.NetState.MN3G);
		
		UploadResultPack result = new UploadResultPack();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			result.KssResult = upload.upload(in);
			// Commit info is read only after an OK result, so UploadInfo stays null on Error.
			if (result.KssResult == KssDef.KssAPIResult.OK) {
				result.UploadInfo = upload.getCommitInfo();
			}

		} catch (Exception e) {
			e.printStackTrace();
			result.KssResult = KssDef.KssAPIResult.Error;

		} finally {
			// Runs on success and on failure, so the uploader is terminated and the file stream
			// closed even when opening the file throws; in that case `in` is still null.
			upload.terminal();
			KssUtility.closeInputStream(in);
		}
		return result;
	}

	// 生成下载得到KSS的请求参数
	static private String _genRequestDownloadBodyForOpenApi(Session session,
			String path) {

		// 创建参数集合，按照key排序
		TreeMap<String, String> paramsMap = new TreeMap<String, String>(
				new Collator() {
					private Collator collator = Collator.getInstance();

					@Override
					public int compare(String source, String target) {
						CollationKey key1 = collator.getCollationKey(source);
						CollationKey key2 = collator.getCollationKey(target);
						return key1.compareTo(key2);
					}

					@Override
					public CollationKey getCollationKey(String source) {
						return null;
					}

					@Override
					public int hashCode() {
						return 0;
					}
				});

		// 设置 OAuth 标准参数
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY,
				session.consumer.key);
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_TOKEN, session.token.key);
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_NONCE,
				OauthUtility.generateNonce());
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP,
				Long.toString(System.currentTimeMillis() / 1000));
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_VERSION, "1.0");

		// 添加方法要求的特定参数
		paramsMap.put(OPENAPI_URI_PARAMNAME_ROOT, session.root);
		paramsMap.put(OPENAPI_URI_PARAMNAME_PATH, path);

		// 产生签名
		String signature;
		try {
			signature = OauthUtility.generateSignature("POST",
					ServerUrlForOpenApi, "/"
							+ OPENAPI_URI_METHOD_REQUESTDOWNLOADKSS,
					paramsMap, session.consumer, session.token, true);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		}
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE, signature);

		// 编码为URI
		return OauthUtility.encodeParameters(paramsMap);
	}

	// 生成commit步骤请求参数
	static private String _genCommitUploadBodyForOpenApi(File file,
			Session session, String stub, KssUpload.UploadResult uploadResult)
			throws Exception {

		// 创建参数集合，按照key排序
		TreeMap<String, String> paramsMap = new TreeMap<String, String>(
				new Collator() {
					private Collator collator = Collator.getInstance();

					@Override
					public int compare(String source, String target) {
						CollationKey key1 = collator.getCollationKey(source);
						CollationKey key2 = collator.getCollationKey(target);
						return key1.compareTo(key2);
					}

					@Override
					public CollationKey getCollationKey(String source) {
						return null;
					}

					@Override
					public int hashCode() {
						return 0;
					}
				});

		// 构造上传结果提交Json
		JSONObject kssInfo = MasterHelper.genCommiteUploadJson(uploadResult);
		paramsMap.put(OPENAPI_URI_PARAMNAME_METAS, kssInfo.toString());

		// 设置 OAuth 标准参数
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY,
				session.consumer.key);
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_TOKEN, session.token.key);
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_NONCE,
				OauthUtility.generateNonce());
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP,
				Long.toString(System.currentTimeMillis() / 1000));
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_VERSION, "1.0");

		// 添加方法要求的特定参数
		paramsMap.put(OPENAPI_URI_PARAMNAME_STUB, stub);

		// 产生签名
		String signature;
		try {
			signature = OauthUtility.generateSignature("POST",
					ServerUrlForOpenApi, "/" + OPENAPI_URI_METHOD_COMMITKSS,
					paramsMap, session.consumer, session.token, true);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		}
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE, signature);

		// 编码为URI
		return OauthUtility.encodeParameters(paramsMap);
	}

	static public KPMasterResult uploadCommitForOpenApi(File file,
			HttpClient client, Session session, String stub,
			KssUpload.UploadResult uploadResult) {

		HttpPost post = null;
		HttpResponse response;
		try {
			// 准备参数
			String bodyStr = _genCommitUploadBodyForOpenApi(file, session, stub, uploadResult);
			post = _genSybedorAPIPostForOpenApi(OPENAPI_URI_METHOD_COMMITKSS, bodyStr);
			// 网络操作
			response = client.execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			if (post != null) {
				post.abort();
			}
			return KPMasterResult.Error;
		}
		// Reached only when execute returned a response; failures before this point already
		// produced Error.
		String strJsonBody = KssUtility.getResponseStringBody(response);

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(strJsonBody);
			// A reply without "msg" throws JSONException, which also maps to Error.
			if ("ok".equals(jsonObject.getString("msg"))) {
				return KPMasterResult.OK;
			} else if ("overSpace".equals(jsonObject.getString("msg"))) {
				return KPMasterResult.SpaceError;
			} else {
				return KPMasterResult.Error;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return KPMasterResult.Error;
		}
	}

	/**
	 * Any parse failure, including a null or non-JSON string, returns null rather than a partly
	 * filled pack.
	 */
	static private RequestUploadResultPack parseRequestUploadInfoJson(
			String jsonStr) {
		RequestUploadResultPack packResult = new RequestUploadResultPack();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// 处理文件秒传成功的情况
			if ("autoCommit".equals(jsonObject.getString("msg"))) {
				packResult.RequestInfo = RequestUploadParse.getFileExistRequestInfo();
				return packResult;
			}

			// 需要实际上传到对应KSS
			packResult.Stub = jsonObject.getString("s");
			RequestUploadParse requestInfo = new RequestUploadParse();
			if (requestInfo.parseRequestUploadInfo(jsonObject
					.getString("kss")) == false) {
				return null;
			} else {
				packResult.RequestInfo = requestInfo;
				return packResult;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static private String _genRequestUploadBodyForOpenApi(File file,
			Session session, boolean isSecur, String path) throws Exception {

		// 创建参数集合，按照key排序
		TreeMap<String, String> paramsMap = new TreeMap<String, String>(
				new Collator() {
					private Collator collator = Collator.getInstance();

					@Override
					public int compare(String source, String target) {
						CollationKey key1 = collator.getCollationKey(source);
						CollationKey key2 = collator.getCollationKey(target);
						return key1.compareTo(key2);
					}

					@Override
					public CollationKey getCollationKey(String source) {
						return null;
					}

					@Override
					public int hashCode() {
						return 0;
					}
				});

		// 添加方法要求的特定参数
		paramsMap.put(OPENAPI_URI_PARAMNAME_ROOT, session.root);
		paramsMap.put(OPENAPI_URI_PARAMNAME_PATH, path);
		// Overwrite is always sent as "true".
		paramsMap.put(OPENAPI_URI_PARAMNAME_OVERWRITE,
				Boolean.toString(true));

		// 设置 OAuth 标准参数
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_NONCE,
				OauthUtility.generateNonce());
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_TIMESTAMP,
				Long.toString(System.currentTimeMillis() / 1000));
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_VERSION, "1.0");
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_CONSUMER_KEY,
				session.consumer.key);
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_TOKEN,
				session.token.key);
		// Formats the file's last-modified millis in the device's default time zone, as
		// "yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		paramsMap.put(OPENAPI_URI_PARAMNAME_MODIFY_TIME,
				smt.format(new Date(file.lastModified())));
		// The file is read once here for its SHA-1 and again below for block info, so it should
		// not change between the two reads.
		paramsMap.put(OPENAPI_URI_PARAMNAME_SHA1, ApiUtil.calSha1(file));

		// 构造上传步骤Json
		BufferedInputStream in = null;
		// The block-info stream is closed in finally even if building the JSON throws, and that
		// exception then propagates to the caller.
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			JSONObject kssInfo = MasterHelper.genRequestUploadJson(in);
			paramsMap.put(OPENAPI_URI_PARAMNAME_BLOCK_INFOS,
					kssInfo.toString());

		} finally {
			KssUtility.closeInputStream(in);
		}

		// 产生签名
		String signature;
		try {
			signature = OauthUtility.generateSignature("POST",
					ServerUrlForOpenApi, "/"
							+ OPENAPI_URI_METHOD_REQUESTUPLOADKSS, paramsMap,
					session.consumer, session.token, true);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		}
		paramsMap.put(OPENAPI_URI_PARAMNAME_OAUTH_SIGNATURE, signature);

		// 编码为URI
		return OauthUtility.encodeParameters(paramsMap);
	}

	static private HttpPost _genSybedorAPIPostForOpenApi(String funcName,
			String bodyStr) throws Exception {

		// Port -1 selects the scheme's default. createURI adds a leading "/" to funcName after the
		// host value, giving the "/open" prefix plus "/" plus the method name, which matches the
		// "/"+method path each builder signs.
		URI uri = URIUtils.createURI("https", ServerUrlForOpenApi, -1, funcName,
				null, null);
		HttpPost post = new HttpPost(uri);
		// The already form-encoded body is sent as a UTF-8 string entity.
		StringEntity entity = new StringEntity(bodyStr, "UTF-8");
		post.setEntity(entity);
		return post;
	}
};
