package com.lenovo.leos.cloud.sync.app.content;

/**
 * Pairs an integer id with a payload of any type in two public, mutable fields.
 */
public class WrapperAppInfo<Resource> {

	public int id;
	public Resource data;
	
	public WrapperAppInfo(int id, Resource data) {
		this.id = id;
		this.data = data;
	}
}
