/*
 * Result holder filled by PsPushHttpRequest; code stays -1 unless a response arrives.
 */
package com.lenovo.leos.uss.push;

import java.io.InputStream;
import java.io.Reader;

public class PsPushHttpReturn
{
	public int code = -1;
	public String body = null;
	public Reader reader = null;
    public InputStream stream = null;
}
