// Stand-in for com.android.internal.http.multipart.MultipartEntity, a platform-internal class not in
// android-all: a multipart/form-data request body, handed on to httpmime's multipart entity.
package com.android.internal.http.multipart;

/**
 * A multipart/form-data request body.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
