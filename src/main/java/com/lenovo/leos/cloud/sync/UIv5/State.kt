/*
 * Lists the phases a Progress result can carry, with IDE as its default.
 */
package com.lenovo.leos.cloud.sync.UIv5

enum class State {
    IDE,
    RUNNING,
    INSTALL,
    FINISH
}
