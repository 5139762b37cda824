/*
 * Runs the browser's file-system work on background threads: listing directories, saving and
 * reopening pages as .blt files, downloading over HTTP into files, deleting files, uploading a
 * file, and writing or reading "%bff" bundles. A task is built with a kind and a mode, and run()
 * dispatches on the kind. Most branches read the static currentPath, entries and selectedIndex
 * that the listing code set on an earlier pass. writeToFile is the common writer: it picks the
 * target name, writes a header for the mode, copies data in 1024-byte blocks and then updates
 * saved-page lists or download progress screens. Downloads sit in the static tasks vector, which
 * saveTasks and loadTasks keep in a record store between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

final class DownloadTask implements Runnable {

    /**
     * Holds the task's fileName when a mode-3 write finds its target already present, set just
     * before the dialog is shown.
     */
    static String conflictName = null;
    /**
     * While true, a mode-3 write first checks whether the target exists and stops with a dialog if
     * it does. The first write to a missing target clears it.
     */
    boolean renamePending = true;

    /**
     * Selects the branch in run(): 0 lists currentPath, 1 opens a directory for the mode, 2 opens
     * a file, 3 makes a folder, 4 deletes, 5 saves a slot's page, 6 fetches over HTTP, 8 writes a
     * mode-3 bundle.
     */
    private byte kind = 0;
    /**
     * Static and shared. The constructor, startListing and writeToFile all overwrite it, so the
     * mode of the latest caller is the one every later read sees, including reads by tasks already
     * running.
     */
    private static byte mode = 0;
    /**
     * Rows of the last listing. For the roots list it holds (display, path) pairs; otherwise it
     * holds one name per row. entryCount counts rows, not elements.
     */
    private static Vector entries = new Vector();
    private static int entryCount = 0;
    /**
     * The first mode-2 write compares the content length with free space, then clears this so that
     * resumed writes skip the check.
     */
    boolean sizeCheck = true;

    /**
     * Row picked in the last list. openEntry, the saved-page delete and openFile use it, and
     * showEntries resets it to 0.
     */
    public static int selectedIndex = 0;

    static String currentPath = "/";
    /**
     * Per-slot save name. A non-null entry makes finishSlot save that slot's page, and kind 5
     * clears it after writing.
     */
    public static String[] slotNames = new String[THJava.maxSlots];

    public static boolean opening = false;
    public String folderName = null;
    /**
     * File connection opened by a run() branch. The finally block in run() closes it and nulls it.
     */
    private FileConnection connection = null;
    public boolean running = false;
    /**
     * Widget whose centre position goes into the upload request built in openFile mode 1.
     */
    public static Widget uploadItem;
    /**
     * Marker byte of the last opened saved page, or 0 for the one-byte header form.
     */
    public static byte fileVersion = 0;

    /**
     * Taken from PageDecoder.pendingUrl on the first fetch. It is then kept for resuming and is
     * persisted by serialize.
     */
    private String url = null;

    /**
     * Download state as the code uses it: 0 writes normally, 1 and 4 stop the copy (4 also deletes
     * the file afterwards), 2 keeps the stored name and directory on fetch, and 3 is set on
     * completion.
     */
    public byte state = 0;

    public String fileName = null;
    /**
     * Raw request header lines separated by CRLF, copied from PageDecoder.pendingTitle for a new
     * download.
     */
    private String headers = null;

    /**
     * Bytes already written. It is used both as the output offset in writeToFile and as the start
     * of the HTTP Range.
     */
    public long bytesDone = 0;

    /**
     * Formatted content length. A download counts as finished when the formatted bytesDone equals
     * this text exactly.
     */
    public String totalSizeText = null;
    /**
     * Downloads in the order added. The last element is the only one whose progress dialog is
     * updated.
     */
    public static Vector tasks = new Vector();

    /**
     * Directory of this download's file. A state-2 fetch restores it into currentPath.
     */
    private String directory = "/";

    private int slotIndex = 0;
    /**
     * Record store name shared by saveTasks and loadTasks.
     */
    private static String storeName = "dnld_store";

    /**
     * Besides filling the instance fields, this sets the static mode seen by every task.
     */
    DownloadTask(int kind, byte mode, int slotIndex) {
        this.kind = (byte)kind;
        DownloadTask.mode = mode;
        this.slotIndex = slotIndex;
    }

    /**
     * Every outcome ends in the finally block. Exceptions are swallowed, running is cleared and
     * the connection is closed, so callers see no error except through the dialogs shown here.
     */
    public final void run() {
        try {
        if (kind == 0) {
            loadDirectory();
        }
        if (kind == 1) {
            try {
                // Mode 0 remembers the directory as savePath and indexes its .blt files over this
                // same connection. Modes 2 and 3 remember it as rootDir and show a menu bound to
                // slotIndex.
                connection = (FileConnection)
                    Connector.open("file://" + currentPath);
                opening = false;
                if (mode == 0) {
                    BrowserStore.savePath = currentPath;
                    indexBltFiles(connection);
                } else if (THJava.fileConnectionFlag && mode == 2) {
                    BrowserStore.rootDir = currentPath;
                    new ListMenu(
                        new Label[]{ Strings.getString(51), Strings.getString(61), Strings.getString(5) },
                        Strings.getString(218), 0, 28, slotIndex)
                        .onShow();
                } else if (mode == 3) {
                    BrowserStore.rootDir = currentPath;
                    new ListMenu(
                        new Label[]{ Strings.getString(51), Strings.getString(5) },
                        Strings.getString(310), 0, 39, slotIndex)
                        .onShow();
                }
            } catch (SecurityException e) {
                // A SecurityException from the file API, which marks denied permission, shows the
                // message dialog that every branch here uses for that case.
                PageLoader.create(Strings.getString(58), Strings.getString(10), 1, 0, 0, THJava.activeSlot);
            } catch (Exception e) {
            }
        } else if (kind == 2) {
            openFile();
        } else if (kind == 3) {
            try {
                // Creates folderName under currentPath if it is absent. openEntry then acts on the
                // selected row, which starts a new listing.
                connection = (FileConnection)
                    Connector.open("file://" + currentPath + folderName + "/");
                if (!connection.exists()) connection.mkdir();
                openEntry(slotIndex);
            } catch (SecurityException e) {
                PageLoader.create(Strings.getString(58), Strings.getString(10), 1, 0, 0, THJava.activeSlot);
            } catch (Exception e) {
            }
        } else if (kind == 4) {
            boolean deleteKeyPressed = false;
            try {
                // In mode 2, when the overlay's pending key is 32, the file of the task selected
                // in that list is deleted and the list gets key releases 169 then 127. In any
                // other case the file at currentPath is deleted.
                if (THJava.fileConnectionFlag && mode == 2
                        && Screen2.overlay != null
                        && Screen2.overlay.getPendingKey() == 32) {
                    deleteKeyPressed = true;
                    DownloadTask task = (DownloadTask)
                        tasks.elementAt(((ListMenu)Screen2.overlay).selected);
                    if (task != null)
                        connection = (FileConnection)
                            Connector.open("file://"
                                + task.directory
                                + task.fileName);
                    if (connection != null && connection.exists())
                        connection.delete();
                    ((ListMenu)Screen2.overlay).onKeyReleased(169);
                    ((ListMenu)Screen2.overlay).onKeyReleased(127);
                    THJava.app.getCanvas().repaint();
                } else {
                    connection = (FileConnection)
                        Connector.open("file://" + currentPath);
                    if (connection != null && connection.exists())
                        connection.delete();
                }

                switch (mode) {
                case 0:
                    if (selectedIndex < 0) break;
                    // savePages holds three elements per saved page (name, path, null, as
                    // writeToFile adds them). Removing at selectedIndex*3 three times drops one
                    // whole triple; for example, row 2 removes elements 6, 7 and 8.
                    BrowserStore.savePages.removeElementAt(selectedIndex * 3);
                    BrowserStore.savePages.removeElementAt(selectedIndex * 3);
                    BrowserStore.savePages.removeElementAt(selectedIndex * 3);
                    BrowserStore.saveSavePages();
                    AccountList.needsRebuild = true;
                    AccountList.needsRepaint = true;
                    AccountList.rebuildLayout();
                    THJava.repaintCanvas();
                    break;
                default:
                    break;
                }
            } catch (SecurityException e) {
                // The first key release already went through before the failure, so only the 127
                // release is repeated here.
                if (deleteKeyPressed)
                    ((ListMenu)Screen2.overlay).onKeyReleased(127);
                PageLoader.create(Strings.getString(58), Strings.getString(10), 1, 0, 0, THJava.activeSlot);
            } catch (Exception e) {
            }
        } else if (kind == 5) {
            // Saves the slot's page bytes in mode 0 as currentPath plus the slot name plus ".blt".
            // The name is then cleared so the same page is not saved twice.
            writeToFile(mode, new ByteArrayInputStream(Loader2.pages[slotIndex]), currentPath + slotNames[slotIndex] + ".blt", -1L, null, null, slotIndex, false);
            slotNames[slotIndex] = null;
        } else if (kind == 6) {
            fetchHttp();
        } else if (kind == 8) {
            // There is no input stream here because mode 3 writes the bundle from
            // Loader2.writeBundle instead of copying bytes.
            writeToFile((byte) 3, null, currentPath + fileName,
                -1L, null, this, slotIndex, false);
        }
        } catch (Exception e) {
            return;
        } finally {
            // Clearing running and closing the connection here covers both the normal end and the
            // early return from the catch.
            running = false;
            try { if (connection != null) connection.close(); } catch (Exception ignored) {}
            connection = null;
        }
    }

    public static void setBasePath(String path) {
        currentPath = path;
    }

    public static String getBasePath() {
        return currentPath;
    }

    /**
     * Does nothing on devices without file connection support. Otherwise a kind-0 task lists
     * currentPath on its own thread.
     */
    public static void startListing(byte mode, int slot) {
        if (!THJava.hasFileConnection) return;
        DownloadTask.mode = mode;
        DownloadTask task = new DownloadTask(0, mode, slot);
        new Thread(task).start();
    }

    /**
     * A contentLength of -1 copies until the stream ends. When byteSource is non-null it is read
     * instead of in. A task makes the write resumable and drives its progress display, while a
     * null task writes once.
     */
    public static void writeToFile(byte mode, InputStream in, String filePath,
                                   long contentLength, ByteSource byteSource,
                                   DownloadTask task, int slot,
                                   boolean isIncrement) {
        DownloadTask.mode = mode;
        FileConnection conn = null;
        try {
            // An empty or null path returns before any connection is opened; the finally block
            // then has nothing to close.
            if (filePath == null || filePath.equals("")) return;
            if (task != null && (task.state == 4 || task.state == 1)) return;

            // Keeps only the part after the last slash. A path without a slash gives the whole
            // path.
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            conn = (FileConnection) Connector.open("file://" + filePath);

            // Checked once per task. For example, with 1 MB free and a 3 MB content length, the
            // dialog reports both sizes and the task is dropped from tasks.
            if (THJava.fileConnectionFlag && mode == 2 && task != null && task.sizeCheck) {
                long available = conn.availableSize();
                if (contentLength > available) {
                    Label msg = Label.concat(
                        Label.concat(new Label(Drawing.formatBytes(available, true)), Strings.getString(300)),
                        Label.concat(new Label(Drawing.formatBytes(contentLength, true)), Strings.getString(301))
                    );
                    PageLoader.createWithActions(Strings.getString(299), msg, Strings.getString(48), 192, Strings.getString(20), 0, THJava.activeSlot);
                    tasks.removeElement(task);
                    return;
                }
                task.sizeCheck = false;
            }

            // For a mode-3 export, an existing target stops the write behind a dialog. A missing
            // target clears renamePending, so later calls skip this check.
            if (mode == 3 && task != null && task.renamePending) {
                if (conn.exists()) {
                    conflictName = task.fileName;
                    conn.close();
                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(194), Strings.getString(48), 201, Strings.getString(20), 0, THJava.activeSlot);
                    return;
                } else task.renamePending = false;
            }

            // A new write to an existing file gets the first free name of the form base-i.ext,
            // where the base ends at the first dot. For example, "a.txt" with "a.txt" and
            // "a-1.txt" present lists 2 names, skips i=1 and picks "a-2.txt". Because the original
            // name is among the n listed names, at most n-1 of the candidates -1..-n can be taken
            // when the target lies in currentPath.
            if (mode != 3 && conn.exists() && (task == null || task.state == 0)) {
                conn.close();
                FileConnection dirConn = (FileConnection) Connector.open("file://" + currentPath);
                String nameWithoutExt;
                String extension;
                if (fileName.indexOf('.') == -1) { nameWithoutExt = fileName; extension = ""; }
                else { nameWithoutExt = fileName.substring(0, fileName.indexOf('.')); extension = fileName.substring(fileName.indexOf('.')); }
                Enumeration files = dirConn.list(nameWithoutExt + "*", false);
                Vector existing = new Vector();
                while (files.hasMoreElements()) existing.addElement(files.nextElement());
                dirConn.close();
                for (int i = 1; i <= existing.size(); i++) {
                    int j = 0;
                    while (j < existing.size() && !((String) existing.elementAt(j)).equals(nameWithoutExt + "-" + i + extension)) j++;
                    if (j == existing.size()) {
                        fileName = nameWithoutExt + "-" + i + extension;
                        conn = (FileConnection) Connector.open("file://" + currentPath + fileName);
                        break;
                    }
                }
            }

            // Records the name actually used, so list labels and a later resume point at the same
            // file.
            if (task != null) task.fileName = fileName;

            if (!conn.exists()) conn.create();

            // Resuming opens the output at bytesDone, so new data goes after the bytes already
            // saved. The state returns to 0 so the copy loop runs.
            long startOffset = 0;
            if (task != null) {
                task.state = 0;
                startOffset = task.bytesDone;
            }
            OutputStream out = conn.openOutputStream(startOffset);
            int remainder = 0;

            if (mode == 0) {
                // Saved-page header: byte 25, the text size, then the increment flag. openFile
                // reads a first byte of 24 or more as a version with an extra third byte.
                out.write(25);
                out.write(SettingsStore.textSize);
                out.write(isIncrement ? 1 : 0);
            } else if (THJava.fileConnectionFlag && mode == 2) {
                // Closes the overlay unless it is the download list, which is recognised by
                // pending key 32.
                if (Screen2.overlay != null && Screen2.overlay.getPendingKey() != 32) {
                    Screen2.overlay.popScreen();
                    Screen2.screenPushed = false;
                }
                // On a task's first write, this stores the formatted total. If the download list
                // is not showing, it also opens a progress dialog with result 33, which the later
                // progress and completion updates look for.
                if (task != null && task.totalSizeText == null) {
                    task.totalSizeText = Drawing.formatBytes(contentLength, false);
                    if (Screen2.overlay == null || !(Screen2.overlay instanceof ListMenu)) {
                        Label body = Label.concat(Strings.getString(219), new Label(" " + fileName + "\n" + Drawing.formatBytes(task.bytesDone, false) + "/" + task.totalSizeText));
                        PageLoader.createAndShow(Strings.getString(58), body, Strings.getString(264), Strings.getString(20), 145, THJava.activeSlot).setResult(33);
                    }
                }
            }

            if (mode == 3) {
                // openFile mode 4 accepts a file only if it starts with these four bytes.
                out.write("%bff".getBytes());
                Loader2.writeBundle(out);
            } else {
                byte[] buf = new byte[1024];
                try {
                    long totalRead = 0;
                    // Copies byte by byte into a 1024-byte block. bytesDone grows only by whole
                    // blocks inside the loop; the last partial block is counted after the loop,
                    // and only in mode 2.
                    while (totalRead < contentLength || contentLength == -1) {
                        // Leaves the loop once a mode-2 task is stopped (state 1 or 4), or when
                        // the task or the file connection flag is missing.
                        if (mode == 2 && (!THJava.fileConnectionFlag || task == null || task.state == 1 || task.state == 4)) break;
                        int b;
                        // A -1 from the stream ends the loop. A ByteSource signals its end by
                        // throwing EOFException, which the catch below absorbs.
                        if (byteSource == null) { if ((b = in.read()) == -1) break; } else { b = byteSource.nextByte(); }
                        buf[remainder++] = (byte) b;
                        if (remainder == buf.length) {
                            out.write(buf, 0, remainder);
                            remainder = 0;
                            if (task != null) task.bytesDone += buf.length;
                            // Only the newest task updates the dialog, and only while that dialog
                            // (result 33) is current and no list overlay is showing.
                            if (THJava.fileConnectionFlag && mode == 2
                                && (Screen2.overlay == null || !(Screen2.overlay instanceof ListMenu))
                                && PageLoader.current != null && PageLoader.current.getPendingKey() == 33
                                && task == tasks.elementAt(tasks.size() - 1)) {
                                PageLoader.current.update(Label.concat(Strings.getString(219), new Label(" " + fileName + "\n" + Drawing.formatBytes(task.bytesDone, false) + "/" + task.totalSizeText)), false);
                            }
                            // When the download list is showing, its rows are rebuilt from
                            // getTaskLabels after each block.
                            if (Screen2.overlay != null && Screen2.overlay.getPendingKey() == 32) {
                                ((ListMenu) Screen2.overlay).setItems(getTaskLabels());
                                THJava.app.getCanvas().repaint();
                            }
                        }
                        totalRead++;
                    }
                } catch (EOFException e) {
                    // expected at end of stream
                }
                // Writes the partial block left when the data ran out.
                if (remainder > 0) out.write(buf, 0, remainder);
            }
            out.flush();
            out.close();

            if (THJava.fileConnectionFlag && task != null && mode == 2) {
                // State 4 means the download was cancelled: the written file is deleted and
                // bytesDone goes back to 0, so a restart begins at the start.
                if (task.state == 4) {
                    task.bytesDone = 0;
                    conn.delete();
                    if (Screen2.overlay != null && Screen2.overlay.getPendingKey() == 32)
                        Screen2.overlay.onKeyReleased(169);
                    THJava.app.getCanvas().repaint();
                } else if (remainder > 0) {
                    task.bytesDone += remainder;
                    if (Screen2.overlay != null && Screen2.overlay.getPendingKey() == 32) {
                        ((ListMenu) Screen2.overlay).setItems(getTaskLabels());
                        THJava.app.getCanvas().repaint();
                    }
                }
            }

            switch (mode) {
            case 0:
                // Appends the triple (slot name, full path, null). If the save went to a different
                // directory than savePath, indexBltFiles then adds that directory's other .blt
                // files, skipping this path because it is already listed.
                BrowserStore.savePages.addElement(slotNames[slot]);
                BrowserStore.savePages.addElement(currentPath + fileName);
                BrowserStore.savePages.addElement(null);
                BrowserStore.saveSavePages();
                if (!currentPath.equals(BrowserStore.savePath)) indexBltFiles(null);
                BrowserStore.savePath = currentPath;
                break;
            case 2:
                // Completion is judged on formatted text, not raw counts. Only a match sets
                // rootDir, shows the finished message (updating the open dialog or creating a new
                // one) and sets state 3.
                if (THJava.fileConnectionFlag && task != null && Drawing.formatBytes(task.bytesDone, false).equals(task.totalSizeText)) {
                    BrowserStore.rootDir = currentPath;
                    if ((Screen2.overlay == null || !(Screen2.overlay instanceof ListMenu)) && task == tasks.elementAt(tasks.size() - 1)) {
                        if (PageLoader.current != null && PageLoader.current.getPendingKey() == 33) {
                            PageLoader.current.setActions(THJava.emptyText, Strings.getString(92));
                            Label b = Label.concat(Label.concat(Strings.getString(220), new Label(" " + fileName + "\n")), Label.concat(Strings.getString(247), new Label(" = " + task.totalSizeText)));
                            PageLoader.current.update(b, true);
                        } else {
                            Label b = Label.concat(Label.concat(Strings.getString(220), new Label(" " + fileName + "\n")), Label.concat(Strings.getString(247), new Label(" = " + task.totalSizeText)));
                            PageLoader.createAndShow(Strings.getString(58), b, THJava.emptyText, Strings.getString(92), 0, THJava.activeSlot).setResult(33);
                        }
                    }
                    task.state = 3;
                    // On BlackBerry the soft keys are refreshed when the finished task is the row
                    // selected in the list.
                    if (THJava.isBlackBerry && Screen2.overlay != null && Screen2.overlay instanceof ListMenu) {
                        DownloadTask selTask = (DownloadTask) tasks.elementAt(((ListMenu) Screen2.overlay).selected);
                        if (selTask != null && selTask == task) THJava.app.getCanvas().updateSoftKeys();
                    }
                }
                break;
            case 3:
                BrowserStore.rootDir = currentPath;
                PageLoader.create(Strings.getString(58), Strings.getString(312), 1, 0, 0, THJava.activeSlot);
                break;
            }

            return;
        } catch (SecurityException e) {
            BrowserStore.savePath = "/";
            if (Screen2.overlay != null) Screen2.overlay.popScreen();
            PageLoader.create(Strings.getString(58), Strings.getString(10), 1, 0, 0, THJava.activeSlot);
            if (task != null) tasks.removeElement(task);
        } catch (Exception e) {
            // An IOException resets the remembered directory for the current mode to "/".
            if (e instanceof IOException) {
                if (mode == 0) BrowserStore.savePath = "/";
                else if ((THJava.fileConnectionFlag && mode == 2) || mode == 3)
                    BrowserStore.rootDir = "/";
            }
            PageLoader.create(Strings.getString(58), Strings.getString(221), 1, 0, 0, THJava.activeSlot);
            if (task != null) tasks.removeElement(task);
        } finally {
            // conn may be the connection to the renamed file; the one opened first was already
            // closed before the rename.
            try { if (conn != null) conn.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Stops the slot's load by setting the aborted flag, sending "<ST>\r\n" and marking the slot's
     * loader stopped. A named page is then written to disk on its own thread.
     */
    public static void finishSlot(int slot) {
        Loader2.aborted = true;
        THJava.sendCommand(slot, "<ST>\r\n");
        if (Loader2.loaders[slot] != null) Loader2.loaders[slot].stopped = true;
        // A name given in the save dialog (Worker type 2): the slot's page goes to a .blt file.
        if (slotNames[slot] != null && Loader2.pages[slot] != null) new Thread(new DownloadTask(5, (byte) 0, slot)).start();
    }

    /**
     * The field order here must match the reads in loadTasks. Any failure, such as a null string
     * field, returns null for that task.
     */
    private static byte[] serialize(DownloadTask t) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(t.directory);
            dos.writeUTF(t.fileName);
            dos.writeUTF(t.totalSizeText);
            dos.writeUTF(t.url);
            dos.writeByte(t.state);
            dos.writeByte(t.kind);
            dos.writeLong(t.bytesDone);
            dos.close();
            return bos.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Tasks are added newest first. A task that serialize cannot write (no name or size yet) is
     * left out, so the others are still saved.
     */
    public static void saveTasks() {
        try {
            // Opens the store, creating it if needed, and adds one record per task. Because
            // loadTasks appends in record order, the restored vector is the reverse of the saved
            // one.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (int i = tasks.size() - 1; i >= 0; i--) {
                byte[] data = serialize((DownloadTask) tasks.elementAt(i));
                if (data != null) store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public static void loadTasks() {
        try {
            // Opens the store without creating it, so a missing store throws straight to the
            // catch. After a full read the store is deleted, so each saved list is loaded only
            // once.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            for (int i = 1; i <= store.getNumRecords(); i++) {
                byte[] data = store.getRecord(i);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // The placeholder constructor also resets the static mode to 0. kind is then
                // replaced by the stored value.
                DownloadTask restored = new DownloadTask(0, (byte) 0, 0);
                restored.directory = dis.readUTF();
                restored.fileName = dis.readUTF();
                restored.totalSizeText = dis.readUTF();
                restored.url = dis.readUTF();
                restored.state = dis.readByte();
                restored.kind = dis.readByte();
                restored.bytesDone = dis.readLong();
                dis.close();
                tasks.addElement(restored);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            try { RecordStore.deleteRecordStore(storeName); } catch (Exception ignored) {}
        }
    }

    private void fetchHttp() {
        // Without the file connection flag nothing is fetched and updateFlags is left untouched.
        if (!THJava.fileConnectionFlag) return;
        try {
            if (url == null) url = PageDecoder.pendingUrl;
            HttpConnection conn = (HttpConnection) Connector.open(url);
            // Asks for the part after bytesDone so the append in writeToFile resumes. A 200 reply
            // (the range was ignored) holds the whole file, which is written again from its start.
            conn.setRequestProperty("Range", "bytes=" + bytesDone + "-");
            // Sets the User-Agent from string 105 on every request.
            conn.setRequestProperty("User-Agent", Strings.getString(105).toString());
            // Only a new task (state 0) takes the pending header text. Clearing pendingTitle stops
            // the next download from reusing it.
            if (headers == null && PageDecoder.pendingTitle != null && this.state == 0)
                headers = PageDecoder.pendingTitle;
            if (headers != null) {
                String rest = headers;
                PageDecoder.pendingTitle = null;
                int pos;
                // Only lines that end in CRLF are used. The value starts two characters after the
                // colon, so "Cookie: a=1\r\nX: y" sets only Cookie to "a=1".
                while (rest.length() > 0 && (pos = rest.indexOf("\r\n")) != -1) {
                    String header = rest.substring(0, pos);
                    rest = rest.substring(pos + 2);
                    int colon;
                    if ((colon = header.indexOf(':')) != -1)
                        conn.setRequestProperty(header.substring(0, colon), header.substring(colon + 2));
                }
            }
            // Takes the text after "filename=", quotes and any later parameters included. For
            // example, attachment; filename="a.zip" gives "a.zip" in quotes, which sanitizeName
            // turns into a.zip.
            if (this.state != 2) {
                fileName = conn.getHeaderField("content-disposition");
                if (fileName != null) {
                    int quote;
                    if ((quote = fileName.indexOf("filename=")) != -1)
                        fileName = fileName.substring(quote + 9);
                    else fileName = null;
                }
            }
            InputStream in = null;
            int statusCode;
            // Any status other than 200 or 206 writes nothing and only clears the update flag.
            if ((statusCode = conn.getResponseCode()) == 200 || statusCode == 206) {
                if (statusCode == 200) bytesDone = 0;
                in = conn.openInputStream();
                if (this.state != 2) fileName = sanitizeName(fileName);
                // A state-2 task writes back into its stored directory; a new task remembers the
                // directory current at its start.
                if (this.state == 2) currentPath = directory;
                else directory = currentPath;
                String fullPath = currentPath + fileName;
                // getLength returns -1 when the server sends no length, and the copy loop then
                // reads until the stream ends.
                writeToFile((byte) 2, in, fullPath, conn.getLength(), null, this, this.slotIndex, false);
                if (in != null) in.close();
                if (conn != null) conn.close();
            }
            // Clears bit 1 (value 2) of updateFlags on both success and failure.
            Screen2.updateFlags &= -3;
        }
        catch (Exception e) { Screen2.updateFlags &= -3; }
    }

    /**
     * Turns each %XX into one character. Bad hex keeps the two characters without the '%', and a
     * '%' within the last two characters is dropped. For example, "a%20b" gives "a b", "%zz" gives
     * "zz" and "ab%4" gives "ab4".
     */
    private static String urlDecode(String s) {
        StringBuffer buf = new StringBuffer();
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < len) {
                try {
                    buf.append((char)
                        Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    buf.append(s.charAt(i + 1));
                    buf.append(s.charAt(i + 2));
                }
                i += 2;
            } else if (c != '%') {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Adds each .blt file in currentPath whose full path is not yet in savePages, as a (name,
     * path, null) triple, saving after each one. The connection is closed here only if this method
     * opened it.
     */
    private static void indexBltFiles(FileConnection conn) {
        boolean ownConn = false;

        try {
            if (conn == null) {
                ownConn = true;
                conn = (FileConnection)
                    Connector.open("file://" + currentPath);
            }

            Enumeration files = null;
            // Counted before the loop, so the existing-path check covers only triples present on
            // entry; the listing itself holds no duplicates.
            int existingCount = BrowserStore.savePages.size() / 3;
            String dir = currentPath;

            if ((files = conn.list("*.blt", false)) != null) {
                while (files.hasMoreElements()) {
                    boolean adding = true;
                    String name = (String)files.nextElement();
                    String fullPath = dir + name;

                    for (int i = 0; i < existingCount; i++) {
                        if (fullPath.equals(
                                BrowserStore.savePages.elementAt(i * 3 + 1))) {
                            adding = false;
                            break;
                        }
                    }

                    if (adding) {
                        BrowserStore.savePages.addElement(name);
                        BrowserStore.savePages.addElement(fullPath);
                        BrowserStore.savePages.addElement(null);
                        BrowserStore.saveSavePages();
                    }

                    dir = currentPath;
                }
            }

        } catch (Exception e) {
        } finally {
            if (ownConn) {
                try {
                    if (conn != null) conn.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Index 0 is the header and matches no branch. The entry equal to Strings.getString(1) means "this
     * folder" and appends nothing. ".." cuts the path to its parent. For "/a/b/" the search starts
     * before the last slash, giving "/a/".
     */
    public static void openEntry(int slot) {
        // The entry equal to string 1 becomes "", so appending it keeps currentPath and only lists
        // the same folder again.
        String entry = (String)entries.elementAt(selectedIndex);
        if (entry.equals(Strings.getString(1).toString())) entry = "";
        if (entry.equals("..")) {
            int last = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (last != -1) currentPath = currentPath.substring(0, last + 1);
            else currentPath = "/";
            startListing(mode, slot);
        } else if (selectedIndex < entryCount) {
            // The roots list stores (display, path) pairs, so row r's path is element 2r+1; for
            // example, row 1 reads element 3.
            if (currentPath.equals("/"))
                entry = (String)entries.elementAt((selectedIndex << 1) + 1);
            currentPath += entry;
            startListing(mode, slot);
        }
    }

    /**
     * "/" lists the roots, a path ending in "/" lists that directory, and any other path is opened
     * as a file.
     */
    private synchronized void loadDirectory() {
        Enumeration listing = null;
        try {
            if (currentPath.equals("/")) {
                showEntries(FileSystemRegistry.listRoots(), true);
                return;
            }
            if (currentPath.endsWith("/")) {
                connection =
                    (FileConnection)Connector.open("file://" + currentPath);
                if (connection != null) listing = connection.list();
                showEntries(listing, false);
            } else openFile();
        } catch (SecurityException e) {
            PageLoader.create(Strings.getString(58), Strings.getString(10), 1, 0, 0, THJava.activeSlot);
        } catch (Exception e) {
            // An IOException here resets savePath to "/".
            if (e instanceof IOException) BrowserStore.savePath = "/";
        }
    }

    /**
     * A null enumeration leaves the previous list untouched. Otherwise the list is rebuilt and
     * shown in a menu chosen by mode.
     */
    private void showEntries(Enumeration files, boolean isRoot) {
        if (files == null) return;

        entries.removeAllElements();
        entryCount = 0;
        selectedIndex = 0;

        // Modes 0, 2 and 3 put a title row, ".." and the "this folder" row first; modes 1 and 4
        // put only "..". Directories are always listed. Mode 1 lists every file, and mode 4 lists
        // files whose names contain ".bff".
        if (!isRoot) {
            if (mode == 1 || mode == 4) {
                entries.addElement("..");
                entryCount++;
            } else if (mode == 0 || mode == 2 || mode == 3) {
                entries.addElement(Strings.getString(2) + currentPath);
                entryCount++;
                entries.addElement("..");
                entryCount++;
                entries.addElement(Strings.getString(1).toString());
                entryCount++;
            }
            while (files.hasMoreElements()) {
                String name = (String)files.nextElement();
                if (mode == 1 ||
                    (mode == 4 && name.indexOf(".bff") != -1) ||
                    name.endsWith("/")) {
                    entries.insertElementAt(name, entryCount);
                    entryCount++;
                }
            }
        } else {
            String[] nativeRoots = {"photos", "graphics", "videos", "music", "tones"};
            for (int i = 0; i < nativeRoots.length; i++) {
                String dir = System.getProperty("fileconn.dir." + nativeRoots[i]);
                if (dir != null && dir.startsWith("file:///")) {
                    String display = System.getProperty("fileconn.dir." + nativeRoots[i] + ".name");
                    if (display == null || display.length() == 1) display = dir.substring(8);
                    int slash = display.lastIndexOf('/', display.length() - 2);
                    if (slash >= 0) display = display.substring(slash + 1);
                    String path = dir.substring(8);
                    entries.addElement(display);
                    entries.addElement(path);
                    entryCount++;
                }
            }
            // Root names are consumed from this ';'-separated property in the same order as the
            // roots; once the list runs out, the last name repeats.
            String names = System.getProperty("fileconn.dir.roots.names");
            while (files.hasMoreElements()) {
                String path = (String)files.nextElement();
                String display = path;
                if (names != null && names.length() > 0) {
                    int semi = names.indexOf(';');
                    if (semi != -1) {
                        display = names.substring(0, semi);
                        names = names.substring(semi + 1);
                    } else {
                        display = names;
                    }
                }
                entries.addElement(display);
                entries.addElement(path);
                entryCount++;
            }
        }

        int total = entries.size();
        // The roots list shows only the even (display) elements, so element i becomes label i>>1
        // and the paths stay hidden.
        Label[] labels = new Label[isRoot ? total >> 1 : total];
        for (int i = 0; i < total; i++) {
            if (isRoot && (i & 1) == 1) continue;
            if (entries.elementAt(i) instanceof String)
                labels[isRoot ? i >> 1 : i] = new Label((String)entries.elementAt(i));
            else
                labels[isRoot ? i >> 1 : i] = (Label)entries.elementAt(i);
        }

        if (mode == 0) new ListMenu(labels, Strings.getString(4), selectedIndex, 20, slotIndex).onShow();
        else if (mode == 1) new ListMenu(labels, Strings.getString(61), selectedIndex, 22, slotIndex).onShow();
        else if (THJava.fileConnectionFlag && mode == 2) new ListMenu(labels, Strings.getString(218), selectedIndex, 29, slotIndex).onShow();
        else if (mode == 3) new ListMenu(labels, Strings.getString(310), selectedIndex, 40, slotIndex).onShow();
        else if (mode == 4) new ListMenu(labels, Strings.getString(311), selectedIndex, 22, slotIndex).onShow();
    }

    private void openFile() {
        try {
            connection = (FileConnection)
                Connector.open("file://" + currentPath);
            // A missing file shows a message. In mode 0, unless the slot already has flag 8192,
            // the saved-page triple at selectedIndex is dropped first.
            if (!connection.exists()) {
                if (mode == 0 &&
                    (TabSlots.slotStates[slotIndex] & 8192) == 0) {
                    BrowserStore.savePages.removeElementAt(selectedIndex * 3);
                    BrowserStore.savePages.removeElementAt(selectedIndex * 3);
                    BrowserStore.savePages.removeElementAt(selectedIndex * 3);
                    BrowserStore.saveSavePages();
                }
                PageLoader.create(Strings.getString(58), Strings.getString(9), 1, 0, 0, slotIndex);
                return;
            }
            DataInputStream in =
                connection.openDataInputStream();
            switch (mode) {
            case 0:
                byte marker;
                {
                int incrementFlag = 0;
                // Loads a saved page into the slot. Flag 8 stays set for the load and is cleared
                // in the finally block; flag 8192 is set once the header is read.
                PageDecoder.cacheKey = Loader2.newStamp(slotIndex);
                TabSlots.slotStates[slotIndex] |= 8;
                try {
                    TabSlots.slotTextSizes[slotIndex] =
                        SettingsStore.textSize;
                    TabSlots.slotPaths[slotIndex] =
                        currentPath;

                    int skip = 1;
					// The first byte is a format marker. Below 20 it is the text size itself
					// (version 0, one byte header). From 20 up it is the version and the mode
					// follows, and above 23 a third flag byte is added. skip is the header length
					// taken off the size given to Loader2.
					if ((marker = (byte) in.read()) < 20) {
						fileVersion = 0;
						SettingsStore.textSize = marker;
					} else {
                        fileVersion = marker;
                        SettingsStore.textSize = (byte) in.read();
                        skip = 2;
						if (marker > 23) {
                            incrementFlag = in.read();
                            skip = 3;
                        }
                    }

                    PageDecoder.resetFonts();
					THJava.tabBar =
                        new ActionBar(THJava.app.getCanvas().viewWidth);
					Screen2.originOffset = ActionBar.rowHeight -
                        (-THJava.app.getCanvas().scrollY +
                         THJava.app.getCanvas().scrollOffsetY);
					ProgressBar.lastLabelWidth[slotIndex] = 0;
					TabSlots.slotStates[slotIndex] |= 8192;

					// The header bytes are not page data. For example, a 1000-byte file with
					// marker 25 has a 3-byte header, so 997 is passed.
					Loader2.startLoad(in,
                        connection.fileSize() - skip, slotIndex,
                        incrementFlag == 1);
                    if (THJava.showRetryOption)
                        PageDecoder.currentPage.endOffset =
                            connection.fileSize() - 1;
                } catch (Exception e) {
                } finally {
                    TabSlots.slotStates[slotIndex] &= -9;
				}
                }
                break;
            case 1:
                // The upload name keeps its leading slash. For example, "/e:/a.jpg" gives
                // "/a.jpg", and the request gets "<FN 6 /a.jpg>" followed by "<FD size " before
                // Loader2 streams the file.
                long fileSize = connection.fileSize();
				String uploadName =
                    currentPath.substring(currentPath.lastIndexOf('/'));

                try {
                    uploadItem.content.icon =
                        BitmapFont.loadImage(uploadName);
                    uploadItem.content.draw();
                } catch (Exception ignored) {}

                // When the widget has a parent, "<mc,...>" carries the widget centre relative to
                // the parent, then the parent's left, top and kind. Tops are reduced by
                // ActionBar.rowHeight when the parent's mode is not 0.
                String request =
                    PageDecoder.getPositionXml() +
                    (uploadItem.parent == null ? "" :
                        new StringBuffer().append("<mc,")
                            .append(((uploadItem.left + uploadItem.right)
                                >> 1) - uploadItem.parent.left)
                            .append(",")
                            .append(((uploadItem.top + uploadItem.bottom)
                                >> 1) - ActionBar.rowHeight -
                                (uploadItem.parent.top -
                                    (uploadItem.parent.mode == 0 ? 0 : ActionBar.rowHeight)))
                            .append(",")
                            .append(uploadItem.parent.left)
                            .append(",")
                            .append(uploadItem.parent.top -
                                (uploadItem.parent.mode == 0 ? 0 : ActionBar.rowHeight))
                            .append(",")
                            .append(uploadItem.parent.kind).append(">\r\n")
                            .toString()) + "<FN ";
				request = request + uploadName.length() + " " +
                               uploadName + ">\r\n";
				request = request + "<FD " + fileSize + " ";
				byte[] requestBytes = new byte[request.getBytes().length];
				System.arraycopy(request.getBytes(), 0, requestBytes, 0,
                                 requestBytes.length);
				Loader2 upload =
                    new Loader2(in, requestBytes, fileSize);
				// Puts slotIndex in both 16-bit halves; slot 3 gives 0x00030003.
				upload.slotId = slotIndex << 16 & -65536 | slotIndex;
				Loader2.loaders[slotIndex] = upload;
				upload.started = true;

				new Thread(upload).start();
				break;
            case 4:
                // Only a file that starts with "%bff" is read as a bundle, with the file size as
                // the source length. Anything else gets a different message.
                byte[] signature = new byte[4];
                in.read(signature);
                if (signature[0] == '%' && signature[1] == 'b' &&
                    signature[2] == 'f' && signature[3] == 'f') {
					ByteSource byteSource = new ByteSource(in);
					byteSource.length = connection.fileSize();
					Loader2.readBundle(byteSource);
					PageLoader.create(Strings.getString(58), Strings.getString(313), 1, 0, 0, THJava.activeSlot);
				} else PageLoader.create(Strings.getString(58), Strings.getString(316), 1, 0, 0, THJava.activeSlot);
            }
            return;
        } catch (SecurityException e) {
            PageLoader.create(Strings.getString(58), Strings.getString(10), 1, 0, 0, THJava.activeSlot);
        } catch (Exception e) {}
    }

    /**
     * Each label is "name\nbytes", with "/total" added once the total size is known.
     */
    static String[] getTaskLabels() {
        int count;
        String[] labels = new String[count = tasks.size()];
        for (int i = 0; i < count; i++) {
            DownloadTask task = (DownloadTask)tasks.elementAt(i);
            labels[i] =
                task.fileName + "\n" +
                Drawing.formatBytes(task.bytesDone, false);
            if (task.totalSizeText != null)
                labels[i] =
                    labels[i] + "/" + task.totalSizeText;
        }
        return labels;
    }

    /**
     * Without a name, the last segment of pendingUrl before any '?' is used; for example,
     * ".../dl/f%20a.zip?k=1" gives "f a.zip". Quotes become spaces and the name is trimmed and
     * decoded. Anything up to the last '/' or '\' is cut off, and an empty name, "." or ".."
     * becomes "default".
     */
    static String sanitizeName(String name) {
        boolean hasName = name != null && name.length() != 0;

        if (!hasName) {
            int slash = PageDecoder.pendingUrl.lastIndexOf('/');
            name = PageDecoder.pendingUrl.substring(slash + 1);
            int q = name.indexOf('?');
            if (q != -1) name = name.substring(0, q);
        }

        if (name != null && name.length() != 0)
            name = name.replace('"', ' ').trim();
        else
            name = "default";

        name = urlDecode(name);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.length() == 0 || name.equals(".") || name.equals(".."))
            name = "default";
        return name;
    }

    /**
     * Writes a short count, then for each index the length and bytes of data[0][i], then the
     * length and bytes of data[1][i], or 0 when it is null. For example, one entry {1,2,3} with
     * {4} gives 00 01 00 03 01 02 03 00 01 04. Null data gives just 00 00.
     */
    static byte[] packBundle(byte[][][] data) {
        byte[] packed = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            DataOutputStream dos = new DataOutputStream(bos);
            if (data == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(data[0].length);
                for (int i = 0; i < data[0].length; i++) {
                    dos.writeShort(data[0][i].length);
                    dos.write(data[0][i]);
                    if (data[1][i] != null) {
                        dos.writeShort(data[1][i].length);
                        dos.write(data[1][i]);
                    } else {
                        dos.writeShort(0);
                    }
                }
            }
            dos.flush();
            packed = bos.toByteArray();
            dos.close();
        } catch (Exception ignored) {}
        return packed;
    }

    /**
     * Reads the layout packBundle writes. Input of 8 bytes or fewer, null input, or a count of 0
     * or less gives null. A second part of length 0 comes back as null.
     */
    static byte[][][] unpackBundle(byte[] data) {
        if (data != null && data.length <= 8) return null;
        byte[][][] result = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            short count = dis.readShort();
            if (count > 0) {
                result = new byte[2][count][];
                for (int i = 0; i < count; i++) {
                    short len = dis.readShort();
                    result[0][i] = new byte[len];
                    dis.read(result[0][i]);
                    if ((len = dis.readShort()) > 0) {
                        result[1][i] = new byte[len];
                        dis.read(result[1][i]);
                    } else {
                        result[1][i] = null;
                    }
                }
            }
            dis.close();
        } catch (Exception ignored) {}
        return result;
    }
}
