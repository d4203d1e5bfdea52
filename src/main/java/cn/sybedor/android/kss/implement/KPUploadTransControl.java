/*
 * Declares an implementation of KssUpload.UploadTransControl that adds no fields or methods of its
 * own.
 */
package cn.sybedor.android.kss.implement;

import cn.sybedor.android.kss.KssUpload;

public class KPUploadTransControl implements KssUpload.UploadTransControl {

}
