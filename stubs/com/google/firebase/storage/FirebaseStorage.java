package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the blob store: each object is a file under one folder of this machine, named by
 * the system property storage.dir, or a new temporary folder.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("storage.dir");
            try {
                instance = new FirebaseStorage(dir != null ? new File(dir) : Files.createTempDirectory("storage").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }
}
