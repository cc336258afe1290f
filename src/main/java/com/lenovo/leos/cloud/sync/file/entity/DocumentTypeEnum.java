/*
 * Maps file extensions to document kinds, and each kind to a MIME type string. getName checks both
 * stored extensions of each constant, and getApplicationType turns a constant into its MIME type.
 */
package com.lenovo.leos.cloud.sync.file.entity;

public enum DocumentTypeEnum {
	PDF("pdf"), WORD("doc", "docx"), EXCEL("xls", "xlsx"), PPT("ppt", "pptx"), TXT(
			"txt", "text"), EPUB("epub"), UMD("umd"), HTML("html", "htm");

	DocumentTypeEnum(String firstName) {
		this.firstName = firstName;
	}

	DocumentTypeEnum(String firstName, String secondName) {
		this.firstName = firstName;
		this.secondName = secondName;
	}

	/**
	 * The match is exact and case-sensitive against either extension, so "docx" gives WORD, while
	 * "DOCX" or an unknown extension gives null.
	 */
	public static DocumentTypeEnum getName(String name) {
		for (DocumentTypeEnum c : DocumentTypeEnum.values()) {
			if ((c.getFirstName() != null && c.getFirstName().equals(name))
					|| (c.getSecondName() != null && c.getSecondName().equals(
							name))) {
				return c;
			}
		}
		return null;
	}

	private String firstName;

	private String secondName;

	public String getFirstName() {
		return this.firstName;
	}

	/**
	 * Each constant is one shared instance, so a setter changes the extension for every user of
	 * that constant and for later getName lookups.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSecondName() {
		return this.secondName;
	}

	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}

	public String getApplicationType() {
		String type = "text/plain";
		switch (this) {
		case PDF:
			type = "application/pdf";
			break;
		case WORD:
			type = "application/msword";
			break;
		case EXCEL:
			type = "application/vnd.ms-excel";
			break;
		case PPT:
			type = "application/vnd.ms-powerpoint";
			break;
		case TXT:
			type = "text/plain";
			break;
		case HTML:
			type = "text/html";
			break;
		case UMD:
			type = "application/umd";
			break;
		case EPUB:
			type = "application/epub";
			break;
		default:
			break;
		}
		return type;
	}

}
