package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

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

    private <T> e6.j_2<T> missing() {
        return e6.j_2.forException(new IOException("Object does not exist at location: " + path));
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

    public e6.j_2<g_2> w() {
        return v(Integer.MAX_VALUE);
    }

    public e6.j_2<g_2> v(int max) {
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
        return e6.j_2.forResult(new g_2(items));
    }

    public e6.j_2<Void> k() {
        return file().delete() ? e6.j_2.forResult(null) : missing();
    }

    public e6.j_2<byte[]> m(long max) {
        if (!file().isFile()) {
            return missing();
        }
        if (file().length() > max) {
            return e6.j_2.forException(new IOException("Object is larger than " + max + " bytes: " + path));
        }
        try {
            return e6.j_2.forResult(Files.readAllBytes(file().toPath()));
        } catch (IOException e) {
            return e6.j_2.forException(e);
        }
    }

    public e6.j_2<Uri> n() {
        return file().isFile() ? e6.j_2.forResult(Uri.fromFile(file())) : missing();
    }

    public e6.j_2<i_2> o() {
        return file().isFile() ? e6.j_2.forResult(new i_2(file().lastModified())) : missing();
    }

    public String p() {
        return file().getName();
    }

    public String r() {
        return "/" + path;
    }
}
