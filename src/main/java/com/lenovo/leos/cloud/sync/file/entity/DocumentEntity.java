package com.lenovo.leos.cloud.sync.file.entity;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One document, found on the phone by the searcher or listed by the cloud (then with its id and
 * download url). size and lastModif are boxed, as the cloud list may leave them out.
 */
public class DocumentEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String path;
	private Long size;
	private Long lastModif;
	private DocumentTypeEnum type;
	private String url;

	/**
	 * Reads one "doclist" entry: id, name, path, size, lastModify, type and url. The type is the
	 * constant's name (as uploaded) or else a file extension; an unknown type is left null.
	 */
	public static DocumentEntity buildJson2DocumentEntity(JSONObject json) {
		DocumentEntity entity = new DocumentEntity();
		entity.id = json.optLong("id");
		entity.name = json.optString("name", null);
		entity.path = json.optString("path", null);
		entity.size = json.optLong("size");
		entity.lastModif = json.optLong("lastModify");
		entity.url = json.optString("url", null);
		String type = json.optString("type", null);
		if (type != null) {
			try {
				entity.type = DocumentTypeEnum.valueOf(type);
			} catch (IllegalArgumentException e) {
				entity.type = DocumentTypeEnum.getName(type.toLowerCase());
			}
		}
		return entity;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getLastModif() {
		return lastModif;
	}

	public void setLastModif(Long lastModif) {
		this.lastModif = lastModif;
	}

	public DocumentTypeEnum getType() {
		return type;
	}

	public void setType(DocumentTypeEnum type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "DocumentEntity[id=" + id + ", name=" + name + ", path=" + path + ", type=" + type + "]";
	}
}
