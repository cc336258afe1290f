/*
 * Contract for closing and for selecting or unselecting all entries.
 */
package com.lenovo.leos.cloud.sync.contact.service;

public interface ActionListener {	
	boolean close();
	void selectAll();
	void unSelectALl();
}
