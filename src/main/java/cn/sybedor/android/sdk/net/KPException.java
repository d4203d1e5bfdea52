/*
 * Unchecked exception that carries a NetError code and can turn it into a Chinese user-facing
 * message. Server error strings map to codes through errorMap, and codes map to messages through
 * errorInfo. Both static parse methods build an exception whose message is that text and fall back
 * to unknown for an unmatched string or a null code. The constructors take any message and keep
 * the code exactly as given.
 */
package cn.sybedor.android.sdk.net;

import java.util.HashMap;
import java.util.Map;

public class KPException extends RuntimeException {
	
	private static final long serialVersionUID = -1460769930025625060L;
	
	/**
	 * Stored as passed in and may be null; only the parse methods replace a null code.
	 */
	private NetError error;

	/**
	 * Leaves the message null. getErrorInfo still returns text as long as the code is not null.
	 */
	public KPException(NetError error) {
		super();
		this.error = error;
	}

	public KPException(String message,
			Throwable throwable, NetError error) {
		super(message, throwable);
		this.error = error;
	}

	public KPException(String message, NetError error) {
		super(message);
		this.error = error;
	}

	public KPException(Throwable throwable, NetError error) {
		super(throwable);
		this.error = error;
	}

	public NetError getError() {
		return error;
	}
	
	/**
	 * Every NetError constant has an entry in errorInfo, so only a null code gives null here.
	 */
	public String getErrorInfo() {
		return errorInfo.get(error);
	}
	
	/**
	 * Matches the whole string exactly, including case. For example, "file exist" gives
	 * file_exist, while "File exist", an unlisted text or null falls back to unknown.
	 */
	public static KPException parse(String str){
		NetError error = errorMap.get(str);
		if(error == null){
			error = NetError.unknown;
		}
		return new KPException(errorInfo.get(error), error);
	}
	
	/**
	 * Maps a null code to unknown, so the result always has a non-null code and message.
	 */
	public static KPException parse(NetError error){
		if(error == null){
			error = NetError.unknown;
		}
		return new KPException(errorInfo.get(error), error);
	}
	
	/**
	 * Keys are the server's exact error texts. reg_fail, net_error, client_not_login,
	 * socket_timeout, socket_error and io_error have no key here, so parse(String) never yields
	 * them, and unknown comes only as the fallback.
	 */
	private static Map<String, NetError> errorMap = new HashMap<String, KPException.NetError>();

	static {
		errorMap.put("account server error", NetError.account_server_error);
		errorMap.put("cannot create app folder", NetError.cannot_create_app_folder);
		errorMap.put("login fail", NetError.login_fail);
		errorMap.put("wrong verification code", NetError.wrong_verification_code);
		errorMap.put("commit fail", NetError.commit_fail);
		errorMap.put("bad openid", NetError.bad_openid);
		errorMap.put("bad parameters", NetError.bad_parameters);
		errorMap.put("bad request", NetError.bad_request);
		errorMap.put("no such api implemented", NetError.no_such_api_implemented);
		errorMap.put("bad signature", NetError.bad_signature);
		errorMap.put("request expired", NetError.request_expired);
		errorMap.put("bad consumer key", NetError.bad_consumer_key);
		errorMap.put("not supported auth mode", NetError.not_supported_auth_mode);
		errorMap.put("authorization expired", NetError.authorization_expired);
		errorMap.put("api daily limit", NetError.api_daily_limit);
		errorMap.put("no right to call this api", NetError.no_right_to_call_this_api);
		errorMap.put("reused nonce", NetError.reused_nonce);
		errorMap.put("bad verifier", NetError.bad_verifier);
		errorMap.put("authorization failed", NetError.authorization_failed);
		errorMap.put("file exist", NetError.file_exist);
		errorMap.put("forbidden", NetError.forbidden);
		errorMap.put("file not exist", NetError.file_not_exist);
		errorMap.put("too many files", NetError.too_many_files);
		errorMap.put("file too large", NetError.file_too_large);
		errorMap.put("server error", NetError.server_error);
		errorMap.put("over space", NetError.over_space);
	}

	/**
	 * Holds an entry for every NetError constant. A constant added without an entry here would get
	 * a null message from parse and getErrorInfo.
	 */
	private static Map<NetError, String> errorInfo = new HashMap<NetError, String>();

	static {
		errorInfo.put(NetError.account_server_error, "帐号服务器查询失败，请过一段时间重试");
		errorInfo.put(NetError.cannot_create_app_folder, "不能创建用户目录，请重新获取access token");
		errorInfo.put(NetError.login_fail, "登陆失败，可能用户密码不对或者无此帐号");
		errorInfo.put(NetError.reg_fail, "注册失败，可能用户邮箱已被占用");
		errorInfo.put(NetError.wrong_verification_code, "注册验证码错误或者失效");
		errorInfo.put(NetError.commit_fail, "上传失败，请过一段时间重试");
		errorInfo.put(NetError.bad_openid, "不能用此openid 注册");
		errorInfo.put(NetError.bad_parameters, "参数不正确");
		errorInfo.put(NetError.bad_request, "请求url、参数不对");
		errorInfo.put(NetError.no_such_api_implemented, "无此API");
		errorInfo.put(NetError.bad_signature, "签名不正确");
		errorInfo.put(NetError.request_expired, "请求过期（timestamp 或者nonce不正确）");
		errorInfo.put(NetError.bad_consumer_key, "没有这个consumer key （你确定申请了应用？）");
		errorInfo.put(NetError.not_supported_auth_mode, "你不能使用这种授权模式");
		errorInfo.put(NetError.authorization_expired, "用户的授权过期，请重新获取access_token");
		errorInfo.put(NetError.api_daily_limit, "您今天调用接口次数太多了吧");
		errorInfo.put(NetError.no_right_to_call_this_api, "无权限调用此api");
		errorInfo.put(NetError.reused_nonce, "nonce被重用了");
		errorInfo.put(NetError.bad_verifier, "verifier错误");
		errorInfo.put(NetError.authorization_failed, "授权失败（不是生产状态的应用）");
		errorInfo.put(NetError.file_exist, "同名文件（夹）已经存在");
		errorInfo.put(NetError.forbidden, "无权限访问，或者无权限进行此操作");
		errorInfo.put(NetError.file_not_exist, "文件夹不存在，父目录不存在");
		errorInfo.put(NetError.too_many_files, "一次操作太多文件");
		errorInfo.put(NetError.file_too_large, "文件大小超过能上传的上限");
		errorInfo.put(NetError.server_error, "服务器错误，应该是我们遇到bug了");
		errorInfo.put(NetError.over_space, "用户空间已满");
		errorInfo.put(NetError.net_error, "网络错误");
		errorInfo.put(NetError.unknown, "未知错误");
		errorInfo.put(NetError.client_not_login, "用户未登录");
		errorInfo.put(NetError.socket_timeout, "网络请求超时");
		errorInfo.put(NetError.socket_error, "网络请求错误");
		errorInfo.put(NetError.io_error, "I/O异常");
	}


	/**
	 * Each constant needs an entry in errorInfo to have a message. A constant also needs a key in
	 * errorMap before parse(String) can return it.
	 */
	public enum NetError {
		/** 帐号服务器查询失败*/ 
		account_server_error,
		/** 不能创建用户目录*/
		cannot_create_app_folder, 
		/** 登陆失败，可能用户密码不对，或者无此用户*/
		login_fail, 
		/** 注册失败，可能用户邮箱已被占用*/
		reg_fail,
		/** 注册验证码错误或者失效*/
		wrong_verification_code, 
		/** 上传失败*/
		commit_fail, 
		/** 不能用此openid 注册*/
		bad_openid, 
		/** 参数不正确*/
		bad_parameters,
		/** 请求url、参数不对*/
		bad_request, 
		/** 无此API*/
		no_such_api_implemented, 
		/** 签名不正确*/
		bad_signature,
		/** 请求过期（timestamp 或者nonce不正确）*/
		request_expired, 
		/** 没有这个consumer key */
		bad_consumer_key,
		/** 你不能使用这种授权模式*/
		not_supported_auth_mode, 
		/** 用户的授权过期*/
		authorization_expired,
		/** 您今天调用接口次数太多了吧*/
		api_daily_limit, 
		/** 无权限调用此api*/
		no_right_to_call_this_api,
		/** nonce被重用了*/
		reused_nonce, 
		/** verifier错误*/
		bad_verifier, 
		/** 授权失败（不是生产状态的应用）*/
		authorization_failed,
		/** 同名文件（夹）已经存在*/
		file_exist, 
		/** 无权限访问，或者无权限进行此操作*/
		forbidden,
		/** 文件夹不存在，父目录不存在*/
		file_not_exist, 
		/** 一次操作太多文件*/
		too_many_files,
		/** 文件大小超过能上传的上限*/
		file_too_large, 
		/** 服务器出错*/
		server_error, 
		/** 用户空间已满*/
		over_space, 
		/** 网络错误*/
		net_error,
		/** 未知错误*/
		unknown,
		/** 用户未登录*/
		client_not_login,
		/** 超时*/
		socket_timeout,
		/** 网络错误*/
		socket_error,
		/** IO出错*/
		io_error,
	}
	
	
}
