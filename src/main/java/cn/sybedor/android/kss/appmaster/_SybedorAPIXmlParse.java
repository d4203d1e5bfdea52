/*
 * Reads XML replies by taking the text of the first element with a given tag at any depth under
 * the root. Each parser catches every failure and returns its failure value rather than throwing.
 */
package cn.sybedor.android.kss.appmaster;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 解析XML接口的应答：&lt;response&gt;&lt;result&gt;..&lt;/result&gt;&lt;stub&gt;..&lt;/stub&gt;&lt;kss&gt;..&lt;/kss&gt;&lt;/response&gt;
 */
class _SybedorAPIXmlParse {

	/**
	 * 解析失败返回null
	 */
	static SybeDorMaster.RequestUploadResultPack parseRequestUploadInfoXml(String xml) {
		try {
			Element root = parse(xml);
			SybeDorMaster.RequestUploadResultPack pack = new SybeDorMaster.RequestUploadResultPack();
			// 秒传
			if ("autoCommit".equals(text(root, "result"))) {
				pack.RequestInfo = RequestUploadParse.getFileExistRequestInfo();
				return pack;
			}
			RequestUploadParse info = new RequestUploadParse();
			// Any other result, or a missing or unparsable kss element, gives null.
			if (!"ok".equals(text(root, "result")) || !info.parseRequestUploadInfo(text(root, "kss"))) {
				return null;
			}
			pack.Stub = text(root, "stub");
			pack.RequestInfo = info;
			return pack;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 返回result的内容，失败返回""
	 */
	static String parseCommitInfoXml(String xml) {
		try {
			String result = text(parse(xml), "result");
			return result == null ? "" : result;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 返回kss的内容（下载信息JSON），失败返回null
	 */
	static String parseRequestDownloadInfoXml(String xml) {
		try {
			return text(parse(xml), "kss");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	private static String text(Element root, String tag) {
		NodeList list = root.getElementsByTagName(tag);
		// An absent tag gives null; because getElementsByTagName searches all depths, a nested
		// element of the same name can also match.
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}
}
