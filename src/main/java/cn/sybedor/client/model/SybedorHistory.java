package cn.sybedor.client.model;

import java.util.List;

/**
 * A file's earlier revisions, newest first.
 */
public class SybedorHistory {

	private List<SybedorFile> versions;

	public List<SybedorFile> getVersions() {
		return versions;
	}

	public void setVersions(List<SybedorFile> versions) {
		this.versions = versions;
	}
}
