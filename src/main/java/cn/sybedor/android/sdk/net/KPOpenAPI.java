/*
 * Runs each cloud-storage request on an AsyncTask and reports the outcome only through the given
 * KPCallback, so every public method returns before any network work happens. Each task calls the
 * matching blocking method on the shared api and passes its result, or null when the api returns
 * nothing, to cb.onSuccess. Any exception goes to handleException, which maps the exception type
 * to a KPException.NetError and a code before calling cb.onFail. The transfer methods wrap cb in a
 * KPCallbackAdapter and hand its listener to the api. The two big-file methods also turn any
 * KssAPIResult other than OK into a failure.
 */
package cn.sybedor.android.sdk.net;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.client.SybedorAPI;
import cn.sybedor.client.exception.SybedorAuthExpiredException;
import cn.sybedor.client.exception.SybedorServerException;
import cn.sybedor.client.model.SybedorFile;
import cn.sybedor.client.model.SybedorHistory;
import cn.sybedor.client.model.SybedorPublicLink;
import cn.sybedor.client.model.SybedorUser;
import cn.sybedor.client.session.OauthSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Wraps each blocking SybedorAPI call in an AsyncTask. Every KPCallback method runs on the
 * background thread, not the UI thread. If cb.onSuccess throws, the exception is caught and
 * cb.onFail is called as well.
 */
public class KPOpenAPI {

	/**
	 * One SybedorAPI and its session are shared by every request made through this instance.
	 */
	private SybedorAPI api;

	/**
	 * The api is built once here, and every task below uses it from its own background thread.
	 */
	public KPOpenAPI(OauthSession session) {
		api = new SybedorAPI(session);
	}

	public void accountInfo(final KPCallback cb) {

		// execute() is called on the caller's thread and returns at once, so the result reaches
		// the caller only through cb.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					SybedorUser user = api.accountInfo();
					// The object handed to onSuccess differs per method; here it is the
					// SybedorUser from accountInfo.
					cb.onSuccess(user);

				} catch (Exception e) {
					handleException(e, cb);
				}

				return null;
			}

		}.execute();

	}

	public void metadata(final String path, final Boolean list,
			final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// path and list are passed to api.metadata unchanged, including a null list.
					SybedorFile file = api.metadata(path, list);
					cb.onSuccess(file);

				} catch (Exception e) {
					handleException(e, cb);
				}

				return null;
			}

		}.execute();
	}

	public void shares(final String path, final String name,
			final String access_code, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The new SybedorPublicLink returned by shares is what onSuccess receives.
					SybedorPublicLink link = api.shares(path, name, access_code);
					cb.onSuccess(link);

				} catch (Exception e) {
					handleException(e, cb);
				}

				return null;
			}

		}.execute();
	}

	public void createFolder(final String path, final KPCallback cb) {
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					SybedorFile file = api.createFolder(path);
					cb.onSuccess(file);
					
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void move(final String from_path, final String to_path,final KPCallback cb) {
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					api.move(from_path, to_path);
					// move returns no value, so onSuccess is always given null here.
					cb.onSuccess(null);
					
				}catch(Exception e){
					
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}

	public void copy(final String from_path,final String to_path,final KPCallback cb) {
		new AsyncTask<Void,Void,Void>(){
			// This still overrides doInBackground without @Override, because the signature
			// matches.
			protected Void doInBackground(Void... params) {
				try{
					SybedorFile file  = api.copyFromPath(from_path, to_path);
					
					cb.onSuccess(file);
				}catch(Exception e){
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void delete(final String path,final KPCallback cb) {
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					api.delete(path);
					// As with move, success is signalled with null because delete returns nothing.
					cb.onSuccess(null);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}
	
	public void thumbnail(final int width,final int height,final String path,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					// The whole thumbnail is buffered in memory before it is decoded, so its size
					// is bounded only by available heap.
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					
					api.thumbnail(width, height, path, os, null);
					// The path is passed as the Drawable's source name, and the decoded Drawable
					// is what onSuccess receives.
					Drawable img = Drawable.createFromStream(new ByteArrayInputStream(os.toByteArray()), path);
					cb.onSuccess(img);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}
	
	public void documentView(final SybedorAPI.ConvType type,final SybedorAPI.ConvView view,final boolean isZip,final String path,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					api.documentView(type, view, isZip, path, os, null);
					// onSuccess receives the ByteArrayOutputStream itself, not a byte array; the
					// caller must call toByteArray on it.
					cb.onSuccess(os);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}
	
	public void history(final String path,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					SybedorHistory history = api.history(path);
					cb.onSuccess(history);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}
	
	public void downloadSmallFile(final String path,final OutputStream os,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					// Progress flows through the adapter's listener, and success also goes through
					// cba. Failures bypass the adapter and reach cb directly through
					// handleException.
					KPCallbackAdapter cba = new KPCallbackAdapter(cb);
					api.downloadFile(path, os, cba.getLr());
					cba.onSuccess(null);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}
	
	public void uploadSmallFile(final String path,final InputStream is,final long size,final boolean overwrite,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					KPCallbackAdapter cba = new KPCallbackAdapter(cb);
					// size comes from the caller and is passed to the api unchanged. The stream is
					// neither opened nor closed here, so the caller owns it.
					api.uploadFile(path, is, size, overwrite, cba.getLr());
					cba.onSuccess(null);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}
	
	public void downloadBigFile(final String path,final File file,final boolean append,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					KPCallbackAdapter cba = new KPCallbackAdapter(cb);
					// For a download this is the local file's current length, which is 0 when the
					// file does not exist yet.
					cba.setTotalSize(file.length());
					KssDef.KssAPIResult result = api.downloadKSS(file, path, append, cba.getKlr());
					// The result name becomes the message of a plain Exception. handleException
					// maps that to NetError.unknown with the default code.
					if(result != KssDef.KssAPIResult.OK){
						throw new Exception(result.toString());
					}
					cba.onSuccess(null);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}
	
	public void uploadBigFile(final String path,final File file,final KPCallback cb){
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					
					KPCallbackAdapter cba = new KPCallbackAdapter(cb);
					cba.setTotalSize(file.length());
					// The argument order differs from downloadKSS: file, listener, then the remote
					// path.
					KssDef.KssAPIResult result = api.uploadKSS(file, cba.getKlr(),path);
					if(result != KssDef.KssAPIResult.OK){
						throw new Exception(result.toString());
					}
					cba.onSuccess(null);
					
				}catch(Exception e){
					handleException(e, cb);
				}
				
				return null;
			}
		}.execute();
	}

	/**
	 * The checks run in order. The two socket checks must come before the IOException check,
	 * because both socket exceptions are IOExceptions and would otherwise be reported as io_error.
	 */
	private void handleException(Exception e, KPCallback cb) {
		KPException.NetError err = KPException.NetError.unknown;
		// This code is kept for every exception except SybedorServerException, which supplies its
		// own.
		int code = 888;


		if (e instanceof SybedorAuthExpiredException) {

			err = KPException.NetError.client_not_login;

		} else if (e instanceof SybedorServerException) {

			// Only the NetError parsed from the server message is kept. A fresh KPException is
			// built from that error below, so other detail from the parsed exception is not passed
			// on.
			err = KPException.parse(((SybedorServerException) e).msg)
					.getError();
			code = ((SybedorServerException) e).code;

		} else if (e instanceof SocketTimeoutException) {
			err = KPException.NetError.socket_timeout;
		} else if (e instanceof SocketException) {
			err = KPException.NetError.socket_error;
		} else if (e instanceof IOException) {
			err = KPException.NetError.io_error;
		}

		KPException kpException = new KPException(err);

		cb.onFail(code, kpException, kpException.getErrorInfo());
	}
}
