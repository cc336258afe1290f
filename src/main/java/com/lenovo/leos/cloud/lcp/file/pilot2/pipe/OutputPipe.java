/*
 * Sink that takes bytes at offsets within a task and exposes flush, close, content length, an
 * odometer loaded per pipe type, and a typed target.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ReadOdometer;

import java.io.IOException;

public interface OutputPipe<Target> {

    public void write(byte[] data, long offsetInTask, int length) throws IOException;

    public void flush();

    public long contentLength();

    public boolean close();

    public ReadOdometer loadOdometer(int pipeType);

    public void removeOdometer();

    public Target target();

}
