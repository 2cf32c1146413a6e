/*
 * Serves the external storage documents authority to tests over the real files below each external
 * volume root. The outer ContentProvider passes every call to the nested DocumentsProvider, which
 * on each call rebuilds the volume map and turns a "<volume>:<path>" id into a File through
 * fileFor.
 */
package host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's external storage documents provider (ExternalStorageProvider,
 * authority "com.android.externalstorage.documents"), which the host lacks. The work is done by
 * the DocumentsProvider below (Documents), over the real file system below each external volume
 * root, derived as MediaUtils.getExternalStorageRoot does (getExternalFilesDirs cut at
 * "/Android/data"); the first volume is "primary", any other is named by its root folder.
 * Document ids are "<volume>:<path below the root>", "primary:" being the root itself, as on a
 * device. It lists, opens (read or write), renames and deletes documents; the grant a user gives
 * by picking a folder is the test's part (takePersistableUriPermission on
 * DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:")).
 * This outer class only hands the calls on: the host's content resolver calls a provider's
 * query(uri, projection, selection, args, sortOrder) directly, a form DocumentsProvider refuses
 * ("Pre-Android-O query format not supported"), so the query is passed on in the Bundle form a
 * device's resolver uses.
 * Set up from a test: Robolectric.buildContentProvider(StorageDocumentsStub.class)
 * .create(StorageDocumentsStub.providerInfo());
 */
public class StorageDocumentsStub extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private final Documents documents = new Documents();

    /**
     * What the provider's manifest entry says on a device. DocumentsProvider refuses to attach
     * without it: exported, granting URI permissions, guarded by MANAGE_DOCUMENTS.
     */
    public static ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return info;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        documents.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return documents.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        return documents.query(uri, projection, queryArgs, signal);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return documents.openFile(uri, mode);
    }

    /**
     * DocumentsContract.renameDocument and deleteDocument arrive here.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return documents.call(method, arg, extras);
    }

    @Override
    public String getType(Uri uri) {
        return documents.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return documents.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return documents.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return documents.update(uri, values, selection, selectionArgs);
    }

    /**
     * The documents provider proper.
     */
    public static class Documents extends DocumentsProvider {

        private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
                Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
        private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
            for (Map.Entry<String, File> volume : volumes().entrySet()) {
                // Each root gets only the create and is-child flags, with its id as its title. The
                // device's provider also flags its roots as local-only and searchable and titles
                // them with the volume's description, so root search is not offered here.
                result.newRow()
                        .add(Root.COLUMN_ROOT_ID, volume.getKey())
                        .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                        .add(Root.COLUMN_TITLE, volume.getKey())
                        .add(Root.COLUMN_DOCUMENT_ID, volume.getKey() + ":")
                        .add(Root.COLUMN_AVAILABLE_BYTES, volume.getValue().getFreeSpace());
            }
            return result;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            MatrixCursor result = new MatrixCursor(
                    projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
            addRow(result, documentId, fileFor(documentId));
            return result;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
                throws FileNotFoundException {
            MatrixCursor result = new MatrixCursor(
                    projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
            File parent = fileFor(parentDocumentId);
            File[] children = parent.listFiles();
            if (children != null) {
                Arrays.sort(children);
                String prefix = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
                for (File child : children) {
                    addRow(result, prefix + child.getName(), child);
                }
            }
            return result;
        }

        /**
         * Opens the file in the mode asked, read as ParcelFileDescriptor.parseMode reads it (so "w"
         * writes from the start without truncating, as on Android 10 and later).
         */
        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(fileFor(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Renames within the same folder. Characters a FAT volume can't hold become '_'. Returns the
         * new document id, or null when it is the same; an existing target or a failed rename throws.
         */
        @Override
        public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
            File before = fileFor(documentId);
            String name = displayName.replaceAll("[\\x00-\\x1f\"*/:<>?\\\\|\\x7f]", "_");
            File after = new File(before.getParentFile(), name);
            // An existing target throws here, while the device's provider picks a unique name
            // beside it and renames to that instead.
            if (after.exists()) {
                throw new IllegalStateException("Already exists " + after);
            }
            if (!before.renameTo(after)) {
                throw new IllegalStateException("Failed to rename to " + after);
            }
            String afterId = documentId.substring(0, documentId.length() - before.getName().length()) + name;
            return afterId.equals(documentId) ? null : afterId;
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            File file = fileFor(documentId);
            if (!deleteContentsAndDir(file)) {
                throw new IllegalStateException("Failed to delete " + file);
            }
        }

        /**
         * True when the child's file is the parent's or lies below it, compared by canonical paths
         * so that ".." in an id can't leave the granted tree.
         */
        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            try {
                File parent = fileFor(parentDocumentId).getCanonicalFile();
                File file = fileFor(documentId).getCanonicalFile();
                for (; file != null; file = file.getParentFile()) {
                    if (file.equals(parent)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // An id that names no volume, or a path that can't be resolved, is no child.
            }
            return false;
        }

        /**
         * Volume id to root folder, in the order getExternalFilesDirs lists them.
         */
        private Map<String, File> volumes() {
            Map<String, File> volumes = new LinkedHashMap<>();
            for (File dir : getContext().getExternalFilesDirs("external")) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int rootIndex = path.lastIndexOf("/Android/data");
                if (rootIndex < 0) {
                    continue;
                }
                File root = new File(path.substring(0, rootIndex));
                try {
                    root = root.getCanonicalFile();
                } catch (IOException ignored) {
                }
                volumes.put(volumes.isEmpty() ? "primary" : root.getName(), root);
            }
            return volumes;
        }

        /**
         * The file a document id names; FileNotFoundException when the volume is unknown or the file
         * is missing.
         */
        private File fileFor(String documentId) throws FileNotFoundException {
            int colon = documentId.indexOf(':');
            File root = colon < 0 ? null : volumes().get(documentId.substring(0, colon));
            if (root == null) {
                throw new FileNotFoundException("No volume for " + documentId);
            }
            String path = documentId.substring(colon + 1);
            File file = path.isEmpty() ? root : new File(root, path);
            if (!file.exists()) {
                throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
            }
            return file;
        }

        private static void addRow(MatrixCursor result, String documentId, File file) {
            int flags;
            if (file.isDirectory()) {
                flags = file.canWrite() ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME : 0;
            } else {
                flags = file.canWrite() ? Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME : 0;
            }
            result.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, documentId)
                    .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                    .add(Document.COLUMN_FLAGS, flags)
                    .add(Document.COLUMN_SIZE, file.length());
        }

        private static String mimeType(File file) {
            if (file.isDirectory()) {
                return Document.MIME_TYPE_DIR;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Only these few extensions get a type here and everything else is
            // application/octet-stream, while the device's provider looks the extension up in the
            // platform's full MIME table.
            switch (name.substring(name.lastIndexOf('.') + 1)) {
                case "mp3":
                    return "audio/mpeg";
                case "flac":
                    return "audio/flac";
                case "ogg":
                case "oga":
                case "opus":
                    return "audio/ogg";
                case "m4a":
                case "m4b":
                    return "audio/mp4";
                case "wav":
                    return "audio/x-wav";
                case "png":
                    return "image/png";
                case "jpg":
                case "jpeg":
                    return "image/jpeg";
                default:
                    return "application/octet-stream";
            }
        }

        private static boolean deleteContentsAndDir(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteContentsAndDir(child);
                }
            }
            return file.delete();
        }
    }
}
