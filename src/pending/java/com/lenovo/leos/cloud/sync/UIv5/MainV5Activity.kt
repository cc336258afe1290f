package com.lenovo.leos.cloud.sync.UIv5

/**
 * A process-wide flag that starts false in each new process.
 */
var showedMain = false
