/*
 * Contract for turning a task's result bundle into user-facing text.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder;

import android.os.Bundle;

public interface IMessageBuilder {

    public String buildResultMessage(Bundle extraData);
    
}
