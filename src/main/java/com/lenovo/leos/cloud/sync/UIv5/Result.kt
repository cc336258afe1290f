/*
 * Models an operation's outcome as one of three variants. Success carries data. Error carries an
 * optional throwable and a result code that defaults to 2. Progress carries an item, a number and
 * a State that defaults to IDE.
 */
package com.lenovo.leos.cloud.sync.UIv5

sealed class Result<out T> {
    data class Success<out T>(val data: T, val traceInfo: String? = null) : Result<T>()
    data class Error<out T>(val exception: Throwable?, val extra: T? = null,
                            val resultCode: Int = 2, val traceInfo: String? = null) : Result<T>()
    data class Progress<out T>(val item: T, val progress: Int,
                               val state: State = State.IDE, val extra: Any? = null,
                               val traceInfo: String? = null): Result<T>()

    /**
     * Prints only each variant's main field, so traceInfo and the other fields never appear in the
     * text.
     */
    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data]=$data"
            is Error<*> -> "Error[exception]=$exception"
            is Progress<*> -> "Progress[item]=$item"
        }
    }
}
