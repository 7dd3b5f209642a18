/*
 * Builds the path purely from the text of the tree's document id, without querying the document
 * provider.
 */
package com.mivonex.carcamerapro.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Resolves a document-tree URI, as the storage folder picker returns it, to a file-system path.
 */
public class DocumentPathResolver {

    /**
     * The tree's document id is "volume:relative/path": the "primary" volume is the external
     * storage, any other volume id is mounted at /storage/<id>. Returns null when the URI is not a
     * document tree.
     */
    public static String getPathFromTreeUri(Uri treeUri, Context context) {
        if (treeUri == null) {
            return null;
        }
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            ErrorLogger.logException(e);
            return null;
        }
        // A limit of 2 keeps any later colons in the relative part. Example: "primary:DCIM/Car"
        // gives the external storage path plus "/DCIM/Car"; "ABCD-1234:" gives
        // "/storage/ABCD-1234".
        String[] parts = documentId.split(":", 2);
        String volumePath = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + parts[0];
        // A volume with no relative part, or an empty one, is the volume root itself.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return volumePath;
        }
        return volumePath + "/" + parts[1];
    }
}
