package com.syteza.filemanager.sync.inter;

import com.syteza.filemanager.sync.vo.ProgressEvent;

/**
 * Receives the progress of a cloud-disk transfer or search.
 */
public interface LcpIProgressEvent {
    void onEvent(ProgressEvent event);
}
