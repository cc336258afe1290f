/*
 * Groups document file extensions into categories and gives each category a MIME type string. Each
 * constant holds one or two extension names; getName finds a constant from an extension, and
 * getApplicationType gives that constant's MIME string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity;

public enum DocumentTypeEnum {

	/**
	 * 1、PDF
	 */
	PDF("pdf"),
	
	/**
	 * 2、word文档
	 */
	WORD("doc", "docx"),
	
	/**
	 * 3、 excel文档
	 */
	EXCEL("xls", "xlsx"),
	
	/**
	 * 4、 ppt文档
	 */
	PPT("ppt", "pptx"),
	
	/**
	 * 5、文本文档
	 */
	TXT("txt", "text"),
	
	/**
	 * 6、电子书
	 */
	EPUB("epub"),
	

	UMD("umd"),

	/***
	 * 7、 网页文档
	 */
	HTML("html", "htm");

    private String firstName;
    private String secondName;

    /**
     * Single-extension constants leave secondName null, and getName checks for that before
     * comparing.
     */
    private DocumentTypeEnum(String fName){
        firstName = fName;
    }
    private DocumentTypeEnum(String fName,String sName){
    	firstName = fName;
    	secondName = sName;
    }

    /**
     * Matching uses case-sensitive equals with no dot, so "docx" gives WORD but "DOCX" or ".docx"
     * gives null. The first match in declaration order is returned.
     */
    public static DocumentTypeEnum getName(String name){
        DocumentTypeEnum result = null;
        for(DocumentTypeEnum rt:DocumentTypeEnum.values()){
            if((rt.getFirstName() != null && rt.getFirstName().equals(name)) 
            	|| (rt.getSecondName() != null && rt.getSecondName().equals(name))){
                result = rt;
                break;
            }
        }
        return result;
    }


    public String getFirstName() {
        return firstName;
    }

    /**
     * The setters change the shared enum constant, which affects every later getName lookup in the
     * process.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName(){
    	return secondName;
    }

    public void setSecondName(String secondName){
    	this.secondName = secondName;
    }

    public String getApplicationType(){
    	// Constants without a case, such as TXT, keep this "text/plain" default.
    	String type = "text/plain";
    	switch(this){
	    	case PDF :
	    		type = "application/pdf";
	    		break;
	    	case WORD :
	    		type = "application/msword";
	    		break;
	    	case EXCEL :
	    		type = "application/vnd.ms-excel";
	    		break;
	    	case PPT :
	    		type = "application/vnd.ms-powerpoint";
	    		break;
	    	case HTML :
	    		type = "text/html";
	    		break;
	    	case UMD :
	    		type = "application/umd";
	    		break;  
	    	case EPUB :
	    		type = "application/epub";
	    		break;   		
    	}
    	return type;
    }
}
