/*
 * STAND-IN for the phone's file system (JSR-75), the part of the host that MicroEmulator gets
 * wrong. It is microemu-jsr-75's file system as it is (run.sh and the tests' Emu name it with
 * --impl), except for availableSize(): MicroEmulator gives the free space of the target file
 * itself, 0 while the file does not exist yet, where a phone gives the free space of the file
 * system. So for a file that does not exist yet it gives the free space of the folder that will
 * hold it, and DownloadTask can write a new file.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;

public class FolderSpaceFileSystem extends FileSystem {
    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final String root = (String) parameters.get(fsRootConfigProperty);
        // takes MicroEmulator's "file" connector out without unloading the file system it registered
        ImplFactory.unregistedGCF("file", ImplFactory.getCGFImplementation("file:///"));
        ImplFactory.registerGCF("file", new FileSystemConnectorImpl(root) {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new FileSystemFileConnection(root, name.substring("file://".length()), this) {
                    public long availableSize() {
                        long free = super.availableSize();
                        // A missing parent folder still gives 0 here, since File.getFreeSpace is 0
                        // for an absent path.
                        return exists() ? free : new File(getRoot(root), getPath()).getFreeSpace();
                    }
                };
            }
        });
    }
}
