/*
 * Shows a full-screen MIDP TextBox in one of three setups and applies what the user typed. The
 * first constructor edits a TextField's encoded bytes. The second edits the text of Popup.active
 * or Board.current. The third builds a small named dialog whose result goes to DownloadTask,
 * BrowserStore or a queued private-message line. The thread is started after construction, and
 * run() puts the box on screen, first popping any ListMenu left by the previous instance.
 * commandAction then acts on each soft key and returns the display to the canvas. The static
 * fields sendPending, savedText, pendingMenu and mode carry state from one instance to the next:
 * the extra command saves the typed text, shows a list of recent post authors, and the next
 * instance restores that text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The instance both shows the box from run() and receives that box's commands, so each Worker owns
 * exactly one textBox.
 */
public final class Worker
extends Thread
implements CommandListener {
    /**
     * Set only by the first constructor; when it is null, commandAction and finishEdit write to
     * Popup.active instead.
     */
    private TextField editor;
    public TextBox textBox;
    /**
     * Read here and written elsewhere; the value 7 makes the second constructor take its text from
     * Popup.active or savedText and skip the URL constraint and the extra command.
     */
    public static byte mode;
    private static boolean sendPending = false;
    /**
     * Holds the typed text while the author list is open; the second constructor restores it when
     * THJava.pendingReset is set.
     */
    public static String savedText = "";
    public static String selectedName = "";
    /**
     * Set by the cmdExtra handler and popped and cleared by the next instance's run().
     */
    private static ListMenu pendingMenu = null;
    /**
     * Stays 0 for the two editing constructors, so the dialog branches at the end of commandAction
     * never match their primary or secondary command.
     */
    private int dialogType = 0;
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
    /**
     * Index into TabSlots.slotStates, where bits 256, 512 and 1024 choose which popup path is
     * taken throughout.
     */
    private int slot = 0;

    public Worker(TextField editor, int slot) {
        this.editor = editor;
        // Starts as the byte count; for kind 7 it is recomputed from the decoded text after tabs
        // are removed.
        int length = editor.textBytes.length;
        // Capacity rule, for example: a plain editor with 3000 bytes and no maxLength keeps 10240;
        // a non-plain one with 3000 bytes grows to 3000; a plain one with 12000 grows to 12256; a
        // maxLength of 5000 on a non-plain editor is cut to 2048.
        int maxChars = editor.plain ? 10240 : 2048;
        int capacity = maxChars;
        this.slot = slot;
        String text = BitmapFont.decode(editor.textBytes);
        if (this.editor.kind == 7) {
            text = Drawing.removeChar(text, '\t').toString();
            length = text.length();
        }
        if (editor.maxLength > 0) {
            if (editor.maxLength > maxChars) {
                // The clamp is written back into the editor, so its maxLength stays reduced after
                // the dialog closes.
                editor.maxLength = maxChars;
            }
            capacity = editor.maxLength;
        } else if (length > capacity) {
            capacity = length;
            if (editor.plain) {
                capacity += 256;
            }
        }
        // TextBox constraints: 131072 = UNEDITABLE, 65536 = PASSWORD
        int constraints = editor.readOnly ? 131072 : 0;
        if (editor.kind == 5 && !editor.readOnly) {
            constraints = 65536;
        }
        this.textBox = new TextBox(Strings.getString(62).toString(), "", capacity, constraints);
        // The platform may grant less than the requested capacity, so the text is cut to the size
        // the box actually has.
        int maxSize = this.textBox.getMaxSize();
        if (length > maxSize) {
            text = text.substring(0, maxSize);
        }
        this.textBox.setString(text);
        // A read-only box gets only cmdCancel, since there is nothing to commit.
        if (constraints != 131072) {
            this.textBox.addCommand(THJava.cmdPrimary);
        }
        if (constraints != 131072 && (editor.kind == 4 || editor.kind == 5 || editor.kind == 7)) {
            this.textBox.addCommand(THJava.cmdClose);
        }
        this.textBox.addCommand(THJava.cmdCancel);
        if (constraints != 131072) {
            this.textBox.addCommand(THJava.cmdMenu);
        }
        // cmdSettings appends THJava.getPendingText() to the box; it is offered only for slots
        // with flag 1024 and only when that text is non-empty.
        if ((TabSlots.slotStates[this.slot] & 1024) != 0 && THJava.getPendingText().length() > 0) {
            this.textBox.addCommand(THJava.cmdSettings);
        }
        this.textBox.setCommandListener(this);
    }

    public Worker(int slot) {
        this.editor = null;
        String text = "";
        this.slot = slot;
        // Text source, in order: the popup when the slot has flag 256 or the popup has type 6; the
        // board text when the slot has neither 1024 nor 512, or no popup is open; otherwise the
        // popup text, with tabs removed for type 7.
        if (Popup.active != null && ((TabSlots.slotStates[this.slot] & 256) != 0 || Popup.active.type == 6)) {
            text = Popup.active.getText();
            // sendPending is static; each branch below sets it, and it decides Help versus Cancel
            // and how cmdPrimary applies the text.
            sendPending = Popup.active.isDirectInput();
            Popup.active.editing = false;
        } else if ((TabSlots.slotStates[this.slot] & 1024) == 0 && (TabSlots.slotStates[this.slot] & 512) == 0 || Popup.active == null) {
            if (Board.current != null && Board.current.getText() != null) {
                text = Board.current.getText();
            }
            sendPending = false;
        } else {
            text = Popup.active.getText();
            if (Popup.active.type == 7) {
                text = Drawing.removeChar(text, '\t').toString();
            }
            sendPending = true;
        }
        // Later rules override earlier ones: types 5 and 8 ask for a password box, read-only
        // replaces that, and flag 256 outside mode 7 replaces both with the URL constraint below.
        int constraints = 0;
        if (Popup.active != null && (Popup.active.type == 5 || Popup.active.type == 8)) {
            constraints = 65536;
        }
        if (Popup.active != null && Popup.active.readOnly) {
            constraints = 131072;
        }
        String title;
        if ((TabSlots.slotStates[this.slot] & 256) != 0 && mode != 7) {
            // 4 = URL constraint
            constraints = 4;
            title = Strings.getString(59).toString();
        } else {
            title = Strings.getString(65).toString();
        }
        int capacity = Popup.active != null && Popup.active.type == 7 ? 10240 : 2048;
        this.textBox = new TextBox(title, "", capacity, constraints);
        int maxSize = this.textBox.getMaxSize();
        if (constraints != 131072) {
            this.textBox.addCommand(THJava.cmdPrimary);
        }
        if (constraints != 131072) {
            this.textBox.addCommand(THJava.cmdMenu);
        }
        // Mode 7 discards the text chosen above and uses the popup text or, with no popup,
        // savedText.
        if (mode == 7) {
            text = Popup.active != null ? Popup.active.getText() : savedText;
        }
        if (maxSize < text.length()) {
            text = text.substring(0, maxSize);
        }
        // A pending send gets Help instead of Cancel.
        if (sendPending) {
            this.textBox.addCommand(THJava.cmdHelp);
        } else {
            this.textBox.addCommand(THJava.cmdCancel);
        }
        this.textBox.setString(text);
        if ((TabSlots.slotStates[this.slot] & 1024) != 0 && THJava.getPendingText().length() > 0) {
            this.textBox.addCommand(THJava.cmdSettings);
        }
        // THJava.cmdExtra is recreated on each open and stored statically so commandAction can
        // match it by identity; savedText is cleared here whether or not it was restored.
        if (Board.recent.posts.size() > 0 && SettingsStore.editInPlace == 0 && mode != 7 && ((TabSlots.slotStates[this.slot] & 256) != 0 || mode == 1)) {
            THJava.cmdExtra = new Command(Strings.getString(238).toString(), Command.OK, 3);
            this.textBox.addCommand(THJava.cmdExtra);
            if (THJava.pendingReset) {
                this.textBox.setString(savedText);
            }
            savedText = "";
        }
        if (constraints != 131072 && (mode == 5 || mode == 6 || mode == 8)) {
            this.textBox.addCommand(THJava.cmdClose);
        }
        this.textBox.setCommandListener(this);
    }

    /**
     * Types 1, 8 and 12 start from a fixed prompt; type 2 starts from the slot name, type 3 from a
     * saved page name and type 13 from "favdata". Type 11 gets its own send and back labels.
     */
    Worker(int type, int slot) {
        this.dialogType = type;
        this.slot = slot;
        if (type == 1 || type == 8 || type == 12) {
            this.textBox = new TextBox(Strings.getString(0).toString(), Strings.getString(3).toString(), 2048, 0);
        } else if (type == 2) {
            this.textBox = new TextBox(Strings.getString(62).toString(), TabSlots.slotNames[slot], 2048, 0);
        } else if (type == 3) {
            // savePages holds three entries per page; the name is the first entry of each group,
            // the same one the type 3 handler replaces.
            this.textBox = new TextBox(Strings.getString(62).toString(), BrowserStore.savePages.elementAt(DownloadTask.selectedIndex * 3).toString(), 2048, 0);
        } else if (type == 13) {
            this.textBox = new TextBox(Strings.getString(62).toString(), "favdata", 2048, 0);
        } else if (type == 11) {
            this.textBox = new TextBox(Strings.getString(282).toString(), "", 2048, 0);
            this.primaryCommand = new Command(Strings.getString(281).toString(), Command.OK, 1);
            this.secondaryCommand = new Command(Strings.getString(26).toString(), Command.BACK, 2);
            this.textBox.addCommand(this.primaryCommand);
            this.textBox.addCommand(this.secondaryCommand);
        }
        if (type == 1 || type == 2 || type == 3 || type == 8 || type == 12 || type == 13) {
            this.primaryCommand = new Command(Strings.getString(48).toString(), Command.OK, 1);
            this.secondaryCommand = new Command(Strings.getString(20).toString(), Command.BACK, 2);
            this.textBox.addCommand(this.primaryCommand);
            this.textBox.addCommand(this.secondaryCommand);
        }
        this.textBox.addCommand(THJava.cmdMenu);
        this.textBox.setCommandListener(this);
    }

    public final void run() {
        try {
            if (pendingMenu != null) {
                Screen2.screenPushed = false;
                // The previous instance's author list is popped before this box is shown, with
                // screenPushed cleared first.
                pendingMenu.popScreen();
                pendingMenu = null;
            }
            // Cleared only after the constructor has used it to restore savedText, so the restore
            // happens once.
            THJava.pendingReset = false;
            Screen2.setDisplay(this.textBox);
            return;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // On low memory the box is not shown; the reserve is released instead.
            THJava.reclaimMemory(THJava.memoryReserve, null);
            return;
        }
    }

    /**
     * Used by cmdHelp and cmdExtra to end a popup-based edit without writing the box text:
     * field-editor slots (512 or 256) are closed, while flag 1024 slots apply the popup's current
     * text.
     */
    private void finishEdit() {
        if (this.editor == null) {
            if ((TabSlots.slotStates[this.slot] & 512) != 0 || (TabSlots.slotStates[this.slot] & 256) != 0) {
                THJava.closeFieldEditor(Popup.active != null ? Popup.active.type : -1);
            } else if ((TabSlots.slotStates[this.slot] & 1024) != 0 && Popup.active != null) {
                Popup.active.apply();
            }
            Screen2.setDisplay(THJava.app.getCanvas());
            // Flag 1024 slots also send command 97 unless the keyboard hint is on and editInPlace
            // is non-zero; commandAction sends 96 under the same test after a commit.
            if ((TabSlots.slotStates[this.slot] & 1024) != 0 && (!THJava.showKeyboardHint || SettingsStore.editInPlace == 0)) {
                THJava.app.handleCommand(this.slot, 97);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        THJava.needsRefresh = false;
        try {
            if (command == THJava.cmdPrimary) {
                try {
                    String text = this.textBox.getString();
                    if (this.editor != null) {
                        // Non-plain fields are single-line, so newlines become spaces before
                        // encoding; the reflow runs between beginUpdate and endUpdate.
                        if (!this.editor.plain) {
                            text = text.replace('\n', ' ');
                        }
                        this.editor.textBytes = BitmapFont.encode(text);
                        this.editor.page.beginUpdate();
                        this.editor.reflow();
                        this.editor.page.endUpdate();
                        this.editor.submit(text, false);
                    } else {
                        String value = text;
                        // A pending send is cut to 2048 characters; flag 1024 copies it into
                        // findText and editedText before apply(), and other popups close unless
                        // the slot has flag 256 or the popup is type 6.
                        if (sendPending) {
                            if (value == null) {
                                value = "";
                            } else if (value.length() > 2048) {
                                value = value.substring(0, 2048);
                            }
                            if (Popup.active != null) {
                                Popup.active.setText(value);
                                if ((TabSlots.slotStates[this.slot] & 1024) != 0) {
                                    THJava.app.findText = value;
                                    THJava.editedText = value;
                                    Popup.active.apply();
                                } else if ((TabSlots.slotStates[this.slot] & 256) == 0 && Popup.active.type != 6) {
                                    Popup.active.close(false, false);
                                }
                            }
                            if ((TabSlots.slotStates[this.slot] & 1024) != 0 && (!THJava.showKeyboardHint || SettingsStore.editInPlace == 0)) {
                                THJava.app.handleCommand(this.slot, 96);
                            }
                            if ((TabSlots.slotStates[this.slot] & 512) != 0 && Popup.active != null && Popup.active.type != 6) {
                                THJava.closeFieldEditor(Popup.active.type);
                            }
                        } else if (((TabSlots.slotStates[this.slot] & 512) != 0 || (TabSlots.slotStates[this.slot] & 256) != 0) && Popup.active != null) {
                            Popup.active.setText(value);
                            if ((TabSlots.slotStates[this.slot] & 256) != 0) {
                                Popup.active.submit(false);
                            } else {
                                Popup.active.close(false, false);
                            }
                        }
                    }
                }
                catch (Exception exception) {}
                Screen2.setDisplay(THJava.app.getCanvas());
                return;
            }
            if (command == THJava.cmdSettings) {
                // The box stays on screen with the pending text appended to it.
                if (THJava.getPendingText().length() > 0) {
                    this.textBox.setString(this.textBox.getString() + THJava.getPendingText());
                    return;
                }
                return;
            }
            if (command == THJava.cmdExtra) {
                int count = Board.recent.posts.size();
                Label[] items = new Label[count];
                for (int i = 0; i < count; ++i) {
                    items[i] = new Label(((Post) Board.recent.posts.elementAt(i)).author);
                }
                // The typed text is saved and the edit is finished before the author list opens;
                // the next Worker restores the text because pendingReset is set.
                if (count > 0) {
                    savedText = this.textBox.getString();
                    this.finishEdit();
                    THJava.pendingReset = true;
                    pendingMenu = new ListMenu(items, Strings.getString(255), 0, 31, this.slot);
                    pendingMenu.onShow();
                }
                return;
            }
            if (command == THJava.cmdHelp) {
                // Help stands in for Cancel when a send is pending, so it only finishes the edit
                // and resets the scroll mode.
                this.finishEdit();
                THJava.nextScrollMode = 0;
                return;
            }
            if (command == THJava.cmdCancel) {
                String text;
                // On cancel the typed text is kept in the popup only for flag 256 or 512 items
                // while editInPlace is 1.
                if (((TabSlots.slotStates[this.slot] & 256) != 0 || (TabSlots.slotStates[this.slot] & 512) != 0) && SettingsStore.editInPlace == 1 && Popup.active != null && (text = this.textBox.getString()) != null) {
                    Popup.active.setText(text);
                }
                Screen2.setDisplay(THJava.app.getCanvas());
                // For slots that are not field editors, the right soft key is reset: item 27 in
                // sub-type 1 or an active widget, item 5 on a page, or an empty item if none is
                // set.
                if ((TabSlots.slotStates[this.slot] & 256) == 0 && (TabSlots.slotStates[this.slot] & 512) == 0) {
                    if (THJava.currentSubType == 1 || InstalledWidget.isActive()) {
                        SoftKeyBar.instance.setItem(Strings.getString(29), 27, 1);
                    } else if (THJava.currentPageId >= 0) {
                        SoftKeyBar.instance.setItem(Strings.getString(26), 5, 1);
                    } else if (SoftKeyBar.instance.rightItem == null) {
                        SoftKeyBar.instance.setItem(THJava.emptyText, 0, 1);
                    }
                }
                if ((TabSlots.slotStates[this.slot] & 512) != 0 || (TabSlots.slotStates[this.slot] & 256) != 0) {
                    THJava.closeFieldEditor(Popup.active != null ? Popup.active.type : -1);
                }
                THJava.nextScrollMode = 0;
                THJava.app.getCanvas().repaint();
                return;
            }
            if (command == THJava.cmdMenu) {
                // This command only clears the box; the box stays shown.
                this.textBox.setString("");
                return;
            }
            if (command == THJava.cmdClose) {
                // Works like cmdPrimary but passes true to submit and ignores sendPending; a null
                // string is treated as empty.
                String text = this.textBox.getString();
                if (text == null) {
                    text = "";
                }
                if (this.editor != null) {
                    if (!this.editor.plain) {
                        text = text.replace('\n', ' ');
                    }
                    this.editor.textBytes = BitmapFont.encode(text);
                    this.editor.page.beginUpdate();
                    this.editor.reflow();
                    this.editor.page.endUpdate();
                    this.editor.submit(text, true);
                } else {
                    if (text.length() > 2048) {
                        text = text.substring(0, 2048);
                    }
                    if (Popup.active != null) {
                        Popup.active.setText(text);
                        Popup.active.submit(true);
                    }
                }
                Screen2.setDisplay(THJava.app.getCanvas());
                return;
            }
            if (command == this.secondaryCommand && this.dialogType == 11) {
                Screen2.setDisplay(THJava.app.getCanvas());
                return;
            }
            if (command == this.primaryCommand && this.dialogType == 11) {
                String text = this.textBox.getString();
                if (text.length() > 0) {
                    // message length is sent in hex ahead of the text
                    THJava.queueOutput("<PM 0 " + Integer.toHexString(text.length()) + " " + text + ">\r\n");
                    Screen2.setDisplay(THJava.app.getCanvas());
                }
                return;
            }
            // The file dialogs below need a file connection; without one the command is ignored
            // and the box stays shown.
            if (!THJava.hasFileConnection) return;
            if (command == this.primaryCommand) {
                Screen2.setDisplay(THJava.app.getCanvas());
                // Types 1, 8 and 12 start a DownloadTask in mode 3 with sub-modes 0, 2 and 3,
                // passing the folder name untrimmed; type 8 also needs THJava.fileConnectionFlag.
                if (this.dialogType == 1 || this.dialogType == 8 || this.dialogType == 12) {
                    DownloadTask task = null;
                    if (this.dialogType == 1) {
                        task = new DownloadTask(3, (byte) 0, this.slot);
                    } else if (THJava.fileConnectionFlag && this.dialogType == 8) {
                        task = new DownloadTask(3, (byte) 2, this.slot);
                    } else if (this.dialogType == 12) {
                        task = new DownloadTask(3, (byte) 3, this.slot);
                    }
                    task.folderName = this.textBox.getString();
                    new Thread(task).start();
                    return;
                }
                if (this.dialogType == 2) {
                    // A blank name is not stored; a page with action code 141 is opened instead,
                    // and types 3 and 13 use codes 142 and 200 the same way.
                    String name = this.textBox.getString().trim();
                    if (name.length() != 0) {
                        DownloadTask.slotNames[this.slot] = name;
                        DownloadTask.finishSlot(this.slot);
                        return;
                    }
                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(7), Strings.getString(48), 141, THJava.emptyText, 0, this.slot);
                    return;
                }
                if (this.dialogType == 3) {
                    String name = this.textBox.getString().trim();
                    if (name.length() != 0) {
                        // The name is replaced in place at the first entry of the selected page's
                        // group, then the list is saved and the account layout is rebuilt.
                        BrowserStore.savePages.removeElementAt(DownloadTask.selectedIndex * 3);
                        BrowserStore.savePages.insertElementAt(name, DownloadTask.selectedIndex * 3);
                        BrowserStore.saveSavePages();
                        AccountList.needsRebuild = true;
                        AccountList.needsRepaint = true;
                        AccountList.rebuildLayout();
                        return;
                    }
                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(7), Strings.getString(48), 142, THJava.emptyText, 0, this.slot);
                    return;
                }
                if (this.dialogType == 13) {
                    String name = this.textBox.getString().trim();
                    if (name.length() != 0) {
                        DownloadTask task = new DownloadTask(8, (byte) 3, this.slot);
                        // The file name gets the ".bff" suffix and is written by a DownloadTask in
                        // mode 8.
                        task.fileName = name.concat(".bff");
                        new Thread(task).start();
                        return;
                    }
                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(7), Strings.getString(48), 200, THJava.emptyText, 0, this.slot);
                    return;
                }
            } else {
                if (command == this.secondaryCommand) {
                    Screen2.setDisplay(THJava.app.getCanvas());
                    // Back returns to the canvas; only the folder dialog of type 1 also reopens
                    // the download entry.
                    if (this.dialogType == 1) {
                        DownloadTask.openEntry(this.slot);
                    }
                }
            }
            return;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Low memory during a command frees the reserve and shows confirm alert 0 in place of
            // the command's result.
            THJava.reclaimMemory(THJava.memoryReserve, null);
            Screen2.showConfirmAlert(0);
            return;
        }
    }
}
