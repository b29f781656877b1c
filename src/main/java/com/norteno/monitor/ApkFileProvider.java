/*
 * Serves one file, update.apk in the external cache directory, with the package-archive MIME type.
 * Every URI opens that same file, and insert, update, delete and query change nothing and return 0
 * or null.
 */
package com.norteno.monitor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class ApkFileProvider
  extends ContentProvider {

  @Override
  public final int delete(Uri uri, String where, String[] whereArgs) {
    return 0;
  }

  @Override
  public final String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public final boolean onCreate() {
    return true;
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) {
    try {
      File apkFile = new File(getContext().getExternalCacheDir(),
          "update.apk");
      // The file opens read-only; the mode argument passed in is never consulted. Any failure to
      // open, such as a missing file, is printed and returns null.
      return ParcelFileDescriptor.open(apkFile,
          ParcelFileDescriptor.MODE_READ_ONLY);
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
