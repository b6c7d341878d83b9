package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for a reference of the blob store: a path under its folder. */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    private File file() {
        return new File(storage.root, path);
    }

    private <T> Task<T> missing() {
        return Tasks.forException(new IOException("Object does not exist at location: " + path));
    }

    public StorageReference child(String child) {
        String joined = (path + "/" + child).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask(bytes.length);
        try {
            file().getParentFile().mkdirs();
            // The file is written before putBytes returns, and an IO failure fails the task at
            // once; the service uploads in the background.
            Files.write(file().toPath(), bytes);
            // The upload reports its progress before it succeeds.
            new Handler(Looper.getMainLooper()).post(() -> task.source.setResult(task.snapshot));
        } catch (IOException e) {
            task.source.setException(e);
        }
        return task;
    }

    public Task<ListResult> listAll() {
        return list(Integer.MAX_VALUE);
    }

    public Task<ListResult> list(int max) {
        List<StorageReference> items = new ArrayList<>();
        String[] names = file().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (new File(file(), name).isFile() && items.size() < max) {
                    items.add(child(name));
                }
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null) : missing();
    }

    public Task<byte[]> getBytes(long max) {
        if (!file().isFile()) {
            return missing();
        }
        if (file().length() > max) {
            return Tasks.forException(new IOException("Object is larger than " + max + " bytes: " + path));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file().toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * This is a file Uri of the local copy, where the service gives an https download URL.
     */
    public Task<Uri> getDownloadUrl() {
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : missing();
    }

    public Task<StorageMetadata> getMetadata() {
        return file().isFile() ? Tasks.forResult(new StorageMetadata(file().lastModified())) : missing();
    }

    public String getName() {
        return file().getName();
    }

    public String getPath() {
        return "/" + path;
    }
}
