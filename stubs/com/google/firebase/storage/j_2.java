package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for a reference of the blob store: a path under its folder. */
public class j_2 {
    private final c_2 storage;
    private final String path;

    j_2(c_2 storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    private File file() {
        return new File(storage.root, path);
    }

    private <T> Task<T> missing() {
        return Task.forException(new IOException("Object does not exist at location: " + path));
    }

    public j_2 i(String child) {
        String joined = (path + "/" + child).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new j_2(storage, joined);
    }

    public x_2 y(byte[] bytes) {
        x_2 task = new x_2(bytes.length);
        try {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), bytes);
            // The upload reports its progress before it succeeds.
            new Handler(Looper.getMainLooper()).post(() -> task.setResult(task.snapshot));
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<g_2> w() {
        return v(Integer.MAX_VALUE);
    }

    public Task<g_2> v(int max) {
        List<j_2> items = new ArrayList<>();
        String[] names = file().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (new File(file(), name).isFile() && items.size() < max) {
                    items.add(i(name));
                }
            }
        }
        return Task.forResult(new g_2(items));
    }

    public Task<Void> k() {
        return file().delete() ? Task.forResult(null) : missing();
    }

    public Task<byte[]> m(long max) {
        if (!file().isFile()) {
            return missing();
        }
        if (file().length() > max) {
            return Task.forException(new IOException("Object is larger than " + max + " bytes: " + path));
        }
        try {
            return Task.forResult(Files.readAllBytes(file().toPath()));
        } catch (IOException e) {
            return Task.forException(e);
        }
    }

    public Task<Uri> n() {
        return file().isFile() ? Task.forResult(Uri.fromFile(file())) : missing();
    }

    public Task<i_2> o() {
        return file().isFile() ? Task.forResult(new i_2(file().lastModified())) : missing();
    }

    public String p() {
        return file().getName();
    }

    public String r() {
        return "/" + path;
    }
}
