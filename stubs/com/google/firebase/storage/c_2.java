package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the blob store: each object is a file under one folder of this machine, named by
 * the system property storage.dir, or a new temporary folder.
 */
public class c_2 {
    private static c_2 instance;
    final File root;

    private c_2(File root) {
        this.root = root;
    }

    public static synchronized c_2 f() {
        if (instance == null) {
            String dir = System.getProperty("storage.dir");
            try {
                instance = new c_2(dir != null ? new File(dir) : Files.createTempDirectory("storage").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public j_2 k() {
        return new j_2(this, "");
    }

    public j_2 m(String path) {
        return k().i(path);
    }
}
