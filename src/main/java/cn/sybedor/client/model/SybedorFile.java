/*
 * Plain bean for one file or folder entry read from API JSON; SybedorAPI decodes the entry first
 * and then sets files from the reply's files key separately.
 */
package cn.sybedor.client.model;

import java.util.Date;
import java.util.List;

/**
 * A file or folder as metadata reports it. type is "file" or "folder"; files holds a listed folder's children.
 */
public class SybedorFile {

	private String fileId;

	private String name;

	private String path;

	private String type;

	/**
	 * A long, so sizes beyond the int range fit.
	 */
	private long size;

	private String rev;

	private Date createTime;

	private Date modifyTime;

	/**
	 * Not decoded with the entry itself; readFile in SybedorAPI fills it in a second pass over the
	 * same JSON.
	 */
	private List<SybedorFile> files;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getRev() {
		return rev;
	}

	public void setRev(String rev) {
		this.rev = rev;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public List<SybedorFile> getFiles() {
		return files;
	}

	public void setFiles(List<SybedorFile> files) {
		this.files = files;
	}
}
