/*
 * Builds and runs a popup form for one of several modes: the settings page, adding favorites or
 * entries, creating or renaming favorite folders, feedback, SMS and email composition, and
 * server-driven forms numbered from MODE_BASE_ID. The constructor stores the mode in a static
 * field, and onShow calls commit, which opens the form and lays out its widgets. Each widget
 * reports edits to onChanged, which keeps them in optionValues or the context fields. Confirm
 * (command 1) applies the edits and cancel (command 2) discards them; both call finish, whose
 * second pass through commit restores the previous page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// popup screen for settings, compose, and menu forms
public final class SettingsScreen implements ValueListener {
    /**
     * Form modes held in the static mode field. Values from MODE_BASE_ID upward act as a base plus
     * offset: an offset of 2 shows one text field, 3 shows two prefilled fields, 4 adds a third
     * field, and other offsets show only the message text.
     */
    static final byte MODE_SETTINGS = 0;
    static final byte MODE_ADD_FAVORITE = 1;
    static final byte MODE_ADD_REDIRECT = 2;
    static final byte MODE_ADD_ENTRY = 3;
    static final byte MODE_CREATE_FOLDER = 4;
    static final byte MODE_RENAME_FOLDER = 5;
    static final byte MODE_FEEDBACK = 6;
    static final byte MODE_SMS = 7;
    static final byte MODE_WRITE_SMS = 8;
    static final byte MODE_EMAIL = 9;
    static final byte MODE_BASE_ID = 10;

    /**
     * Holds the form's page, widgets and entered values. The opening pass of commit creates it and
     * the closing pass sets it to null, so each widget helper returns 0 when it is missing.
     */
    FormContext context;
    /**
     * Static, so it outlives a single instance. It is set when a base+3 form raises a confirmation
     * dialog, which holds back the immediate DR send, and it is reset to false before that confirm
     * path returns.
     */
    private static boolean pendingConfirm = false;
    /**
     * Static and shared with markChanged and paintTooltip; each construction overwrites it, so it
     * describes the newest instance.
     */
    static int mode;
    /**
     * True only while the add-entry confirm path runs its AccountList.handleCommand calls; it is
     * reset to false right after them.
     */
    boolean checkingOnly;
    static int instanceCount = 0;
    /**
     * When true, saving a favorite whose name and group already exist replaces that list element
     * in place instead of refusing or asking for confirmation.
     */
    boolean replacing;
    /**
     * Holds 0 or 1. Outside the settings mode, any tick-box change flips it; in practice that is
     * the "fav" box of the redirect and entry modes. Only MODE_ADD_ENTRY reads it on confirm.
     */
    private byte toggleState = 0;
    /**
     * The instance whose form is open. The opening pass of commit sets it and the closing pass
     * clears it; paintTooltip draws nothing while it is null.
     */
    static SettingsScreen current = null;
    /**
     * Set only when the settings form is confirmed. commit checks it before switching orientation,
     * so cancelling the settings form leaves the orientation as it is.
     */
    private boolean applied = false;
    /**
     * Command text collected for the server. Settings layout starts it as "", the settings confirm
     * appends to it, and the closing pass of commit sends it if it is non-empty and then sets it
     * to null.
     */
    static String pendingOutput = null;
    /**
     * One slot per setting, where -1 means the value was never loaded or changed. Used indexes: 0
     * text size index, 1 volume, 2 https, 3 video quality minus 1, 4 zoom mode, 5 user-agent flag,
     * 6 landscape, 8 edit in place, 9 vibrate, 11 clock format. The confirm path writes back only
     * slots that are 0 or more.
     */
    private byte[] optionValues = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Read by the closing pass of commit together with needsRefresh: on a bit-0 slot, either flag
     * triggers Loader2.reload. needsRefresh also resets and repaints the view.
     */
    boolean dirty = false;
    boolean needsRefresh = false;
    /**
     * Prefilled recipient in MODE_SMS, and wrapped message text at the top of the MODE_BASE_ID
     * forms.
     */
    String inputText = "";
    /**
     * Key of the saved StringPair in SettingsStore, written as its decimal string, for example 42
     * becomes "42". With 0 the base+3 confirm skips the new-entry confirmation and compares
     * against the saved pair instead.
     */
    int itemId = 0;
    /**
     * Form heading chosen per mode by layoutItems. The message modes also pass it as text to
     * sendFeedback on confirm.
     */
    Label title = THJava.emptyText;
    /**
     * Chooses which branch of commit runs. finish sets it to true, and the closing branch resets
     * it, so the next commit opens a form again.
     */
    private boolean closing;
    /**
     * Index in favorites of an entry that matched the selected item when the add-favorite form was
     * laid out, or -1. On confirm, a name clash with a different index asks before saving.
     */
    private int selectedIndex = -1;
    /**
     * Started by the constructor; the closing pass of commit sets its stopped flag and waits on
     * it.
     */
    AnimationThread worker = null;
    boolean busy = false;

    /**
     * Stores the mode in the shared static field and starts an AnimationThread bound to the
     * canvas. No form exists until onShow runs commit.
     */
    public SettingsScreen(int settingsMode) {
        mode = settingsMode;
        replacing = false;
        closing = false;
        checkingOnly = false;
        worker = new AnimationThread(THJava.app.getCanvas(), (byte) 7);
        worker.start();
    }

    /**
     * Returns true only while a form is open over a previous page whose loadType is 2 or more. The
     * closing pass of commit clears previousPage, so the result is false once the form has closed.
     */
    public final boolean isReady() {
        if (context != null && context.previousPage != null && context.previousPage.loadType >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Builds the form widgets for the current mode, stacking them downward from layoutY and
     * growing the layout height to fit. Exceptions are swallowed and the layout is always built.
     */
    private void layoutItems() {
        try {
            // Every widget is attached to this base layer box. When it is null nothing is added,
            // but the finally block still builds the layout.
            Box rootBox = context.getBaseLayer();
            BitmapFont labelFont = PageDecoder.selectFont(2, false);

            if (rootBox != null) {
                // Widgets start one and a half action-bar rows down; for example, a rowHeight of
                // 20 gives layoutY 30.
                int layoutY = ActionBar.rowHeight + (ActionBar.rowHeight >> 1);
                int screenW = THJava.app.getCanvas().screenWidth;
                Font buttonFont = SoftKeyBar.createFont(0);

                if (mode == MODE_SETTINGS) {
                    title = Strings.getString(31);
                    pendingOutput = "";
                    int dropdownXLeft = 4;
                    // maxLabelW is the widest of the three dropdown captions plus 2. It serves
                    // both as the dropdown width and as the x offset of the dropdowns from
                    // dropdownXLeft.
                    int maxLabelW = 2 + Math.max(Math.max(Strings.getString(11).measureWidth(labelFont, buttonFont), Strings.getString(43).measureWidth(labelFont, buttonFont)), Strings.getString(44).measureWidth(labelFont, buttonFont));
                    // on narrow screens the lists move left instead of getting wider
                    if (screenW - (maxLabelW << 1) - 4 < 12) {
                        dropdownXLeft++;
                    } else {
                        // Example: screenW 240 and maxLabelW 80 give 240 - 160 - 4 = 76, which is
                        // not below 12. maxLabelW becomes 86, so each list sits at x = 4 + 86 = 90
                        // and is 86 wide.
                        maxLabelW += 6;
                    }
                    int rowHeight = buttonFont.getHeight() + 2;

                    int textSizeHeight;
                    if (THJava.singleColumn) {
                        // In a file-connection slot with bit 0x2000 set, the label is built with
                        // style 2 in its high half (grey, not focusable) and the list with
                        // changeFlags 0. The list then has no listener and cannot change
                        // optionValues. The rows below repeat this pattern.
                        if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                            // Each row's height is the larger of its label and its list, and the
                            // next row starts that height plus 10 lower. The list opens on index
                            // textSize - 1; for example, textSize 1 selects the first entry.
                            textSizeHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.getString(11), "", 0x02 | (2 << 16)),
                                    addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                            new Label[]{Strings.getString(12), Strings.getString(95), Strings.getString(16), Strings.getString(13), Strings.getString(14), Strings.getString(15), Strings.getString(17)},
                                            (short) (SettingsStore.textSize - 1), (byte) 0, (byte) 0));
                        } else {
                            textSizeHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.getString(11), "", 2),
                                    addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                            new Label[]{Strings.getString(12), Strings.getString(95), Strings.getString(16), Strings.getString(13), Strings.getString(14), Strings.getString(15), Strings.getString(17)},
                                            (short) (SettingsStore.textSize - 1), (byte) 1, (byte) 0));
                        }
                    } else if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        textSizeHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.getString(11), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                        new Label[]{Strings.getString(12), Strings.getString(95), Strings.getString(16), Strings.getString(13), Strings.getString(14), Strings.getString(15), Strings.getString(17)},
                                        (short) (SettingsStore.textSize - 1), (byte) 0, (byte) 0));
                    } else {
                        textSizeHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.getString(11), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                        new Label[]{Strings.getString(12), Strings.getString(95), Strings.getString(16), Strings.getString(13), Strings.getString(14), Strings.getString(15), Strings.getString(17)},
                                        (short) (SettingsStore.textSize - 1), (byte) 1, (byte) 0));
                    }
                    // Seeded with the current index so that confirming without a change compares
                    // equal to textSize - 1, and no text-size update happens.
                    optionValues[0] = (byte) (SettingsStore.textSize - 1);

                    int volumeY = layoutY + (textSizeHeight + 10);
                    // Volume levels 1 to 3 map to list indexes 0 to 2, and level 0 maps to index
                    // 3, the fourth entry. onChanged reverses this: selected + 1, with 4 turned
                    // back into 0.
                    int volumeIndex = SettingsStore.volumeLevel > 0 ? SettingsStore.volumeLevel - 1 : 3;
                    int volumeHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        volumeHeight = Math.max(addLabel(4, volumeY + 12, screenW - 8, Strings.getString(43), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, volumeY + 12, maxLabelW, textSizeHeight,
                                        new Label[]{Strings.getString(96), Strings.getString(95), Strings.getString(97), Strings.getString(185)},
                                        (short) volumeIndex, (byte) 0, (byte) 1));
                    } else {
                        volumeHeight = Math.max(addLabel(4, volumeY + 12, screenW - 8, Strings.getString(43), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, volumeY + 12, maxLabelW, textSizeHeight,
                                        new Label[]{Strings.getString(96), Strings.getString(95), Strings.getString(97), Strings.getString(185)},
                                        (short) volumeIndex, (byte) 1, (byte) 1));
                    }
                    optionValues[1] = SettingsStore.volumeLevel;

                    int videoQualityY = volumeY + (volumeHeight + 10);
                    int videoQualityHeight;
                    // Unlike the other rows, this condition enables the list; it needs MPEG-4
                    // support and must not be in the file-connection 0x2000 state.
                    if (THJava.supportsMpeg4 && (!THJava.hasFileConnection || (TabSlots.slotStates[THJava.activeSlot] & 0x2000) == 0)) {
                        videoQualityHeight = Math.max(addLabel(4, videoQualityY + 12, screenW - 8, Strings.getString(44), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, videoQualityY + 12, maxLabelW, volumeHeight,
                                        new Label[]{Strings.getString(96), Strings.getString(95), Strings.getString(97)},
                                        (short) (2 - (SettingsStore.videoQuality - 1)), (byte) 1, (byte) 2));
                    } else {
                        videoQualityHeight = Math.max(addLabel(4, videoQualityY + 12, screenW - 8, Strings.getString(44), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, videoQualityY + 12, maxLabelW, volumeHeight,
                                        new Label[]{Strings.getString(96), Strings.getString(95), Strings.getString(97)},
                                        (short) (2 - (SettingsStore.videoQuality - 1)), (byte) 0, (byte) 2));
                    }
                    optionValues[3] = (byte) (SettingsStore.videoQuality - 1);

                    int vibrateY = videoQualityY + (videoQualityHeight + 10);
                    int vibrateHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        vibrateHeight = Math.max(addLabel(4, vibrateY + 12, screenW - 8, Strings.getString(176), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, vibrateY + 12, maxLabelW, videoQualityHeight,
                                        new Label[]{Strings.getString(186), Strings.getString(187)},
                                        (short) SettingsStore.vibrateMode, (byte) 0, (byte) 3));
                    } else {
                        vibrateHeight = Math.max(addLabel(4, vibrateY + 12, screenW - 8, Strings.getString(176), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, vibrateY + 12, maxLabelW, videoQualityHeight,
                                        new Label[]{Strings.getString(186), Strings.getString(187)},
                                        (short) SettingsStore.vibrateMode, (byte) 1, (byte) 3));
                    }
                    optionValues[9] = SettingsStore.vibrateMode;

                    int rowY = vibrateY + (vibrateHeight + 14);
                    int itemHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        // The https tick box gets a listener only when focusable is non-zero. In
                        // the file-connection 0x2000 state it is shown but cannot be toggled.
                        itemHeight = addCheckBox(rowY + 10, SettingsStore.httpsMode == 1, "https", (byte) 0, Strings.getString(32));
                    } else {
                        itemHeight = addCheckBox(rowY + 10, SettingsStore.httpsMode == 1, "https", (byte) 1, Strings.getString(32));
                    }
                    optionValues[2] = SettingsStore.httpsMode;

                    rowY += itemHeight + 10;
                    // The edit-in-place box is always focusable; onChanged flips optionValues[8]
                    // between 0 and 1.
                    itemHeight = addCheckBox(rowY + 10, SettingsStore.editInPlace == 1, "iedit", (byte) 1, Strings.getString(188));
                    optionValues[8] = SettingsStore.editInPlace;

                    rowY += itemHeight + 10;
                    // The box is ticked for any non-zero savedZoomMode. Toggling in onChanged uses
                    // 2 - value, which swaps 0 and 2.
                    optionValues[4] = PageDecoder.savedZoomMode;
                    itemHeight = addCheckBox(rowY + 10, PageDecoder.savedZoomMode != 0, "split", (byte) 1, Strings.getString(38));
                    // Option 5 records whether the user agent is string 104; the checkbox shows
                    // ticked when it is not.
                    optionValues[5] = (byte) (Strings.getString(104).toString().equals(SettingsStore.userAgent) ? 1 : 0);

                    rowY += itemHeight + 10;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        itemHeight = addCheckBox(rowY + 10, optionValues[5] == 0, "mdlayout", (byte) 0, Strings.getString(138));
                    } else {
                        itemHeight = addCheckBox(rowY + 10, optionValues[5] == 0, "mdlayout", (byte) 1, Strings.getString(138));
                    }

                    rowY += itemHeight + 10;
                    int orientationHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        // This box always starts unticked, and its caption depends on whether the
                        // canvas is currently wider than tall. Ticking it flips optionValues[6]
                        // away from the current landscape flag, which commit later reads as a
                        // request to rotate.
                        orientationHeight = addCheckBox(rowY + 10, false, "lsorient", (byte) 0, THJava.app.getCanvas().getWidth() > THJava.app.getCanvas().getHeight() ? Strings.getString(35) : Strings.getString(34));
                    } else {
                        orientationHeight = addCheckBox(rowY + 10, false, "lsorient", (byte) 1, THJava.app.getCanvas().getWidth() > THJava.app.getCanvas().getHeight() ? Strings.getString(35) : Strings.getString(34));
                    }
                    optionValues[6] = (byte) (SettingsStore.landscape ? 1 : 0);

                    rowY += orientationHeight + 10;
                    // This row has no file-connection variant; its list is always changeable and
                    // is tagged index 5.
                    int extraHeight = Math.max(addLabel(4, rowY + 12, screenW - 8, Strings.getString(319), "", 2),
                            addChoice(dropdownXLeft + maxLabelW, rowY + 12, maxLabelW, orientationHeight,
                                    new Label[]{Strings.getString(320), Strings.getString(321), Strings.getString(322)},
                                    (short) SettingsStore.clockFormat, (byte) 1, (byte) 5));
                    optionValues[11] = SettingsStore.clockFormat;

                    rowY += extraHeight + 10;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        // addButton returns the button height, which is added to rowY, followed by
                        // a further 12-pixel gap before the next button.
                        rowY += addButton(rowY + 12, Strings.getString(257).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(257), (byte) 0);
                    } else {
                        rowY += addButton(rowY + 12, Strings.getString(257).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(257), (byte) 1);
                    }
                    rowY += 12;

                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        rowY += addButton(rowY + 12, Strings.getString(169).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(169), (byte) 0);
                    } else {
                        rowY += addButton(rowY + 12, Strings.getString(169).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(169), (byte) 1);
                    }
                    rowY += 12;

                    // The button for string 181 appears only when there is more than one prompt
                    // entry, since its list would otherwise offer a single choice.
                    if (BrowserStore.promptEntries.size() > 1) {
                        rowY += addButton(rowY + 12, Strings.getString(181).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(181), (byte) 1);
                        rowY += 12;
                    }

                    // This button is disabled by bit 0x2000 alone, without the hasFileConnection
                    // check used by the rows above.
                    if ((TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        rowY += addButton(rowY + 12, Strings.getString(237).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(237), (byte) 0);
                    } else {
                        rowY += addButton(rowY + 12, Strings.getString(237).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(237), (byte) 1);
                    }
                    rowY += 12;

                    rowY += addButton(rowY + 12, Strings.getString(283).measureWidth(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.getString(283), (byte) 1);
                    rowY += 12;

                    // The form height gets room for the soft key bar plus 2 pixels. The screen is
                    // only ever enlarged here, never shrunk.
                    int totalHeight = rowY + (SoftKeyBar.barHeight + 2);
                    if (context.getScreen().height < totalHeight) {
                        context.getScreen().setHeight(totalHeight);
                    }
                } else if ((mode == MODE_ADD_FAVORITE || mode == MODE_ADD_REDIRECT || mode == MODE_ADD_ENTRY || MODE_CREATE_FOLDER == mode || MODE_RENAME_FOLDER == mode) && context != null && context.pageInfo != null) {
                    if (mode == MODE_ADD_FAVORITE) {
                        // MODE_ADD_REDIRECT sets no title here, so it keeps the empty default.
                        title = Label.concat(Label.concat(Strings.getString(60), new Label("/")), Strings.getString(124));
                    } else if (mode == MODE_ADD_ENTRY) {
                        title = Strings.getString(137);
                    } else if (mode == MODE_CREATE_FOLDER) {
                        title = Strings.getString(0);
                    } else if (mode == MODE_RENAME_FOLDER) {
                        title = Strings.getString(151);
                    }

                    int iconWidth = Screen2.rssIcon.getWidth();
                    EntryData existingEntry = null;
                    // An existing favorite is looked up by the selected item's caption and hint
                    // (its group), and only for a selected item whose kind is not 5.
                    if ((mode == MODE_ADD_FAVORITE || mode == MODE_CREATE_FOLDER) && Attachment.selectedItem != null && Attachment.selectedItem.hint != null && Attachment.selectedItem.kind != 5) {
                        existingEntry = AccountList.findEntryByName(PageDecoder.history.favorites, Attachment.selectedItem.caption.toString(), Attachment.selectedItem.hint);
                    }

                    if (mode == MODE_ADD_FAVORITE && existingEntry != null) {
                        // Remembered so that the confirm path can tell whether a name clash refers
                        // to this same entry.
                        selectedIndex = PageDecoder.history.favorites.indexOf(existingEntry);
                    }

                    // The entry modes show the page image, decoded from pageInfo.data, or the
                    // canvas default icon when there is no data. The folder modes show no image.
                    if (MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode) {
                        Image imageToShow;
                        if (context.pageInfo.data != null) {
                            imageToShow = ImageItem.decodeImage(context.pageInfo.data);
                        } else {
                            imageToShow = THJava.app.getCanvas().defaultFavIcon;
                        }
                        if (imageToShow != null) {
                            layoutY += layoutImage(layoutY + 4, imageToShow) + 8;
                        }
                    }

                    Label fieldText = THJava.emptyText;
                    if (existingEntry != null) {
                        // An existing entry's title replaces the page title, so the name field
                        // shows the stored name.
                        context.pageInfo.title = existingEntry.title;
                    }
                    if (context.pageInfo.title != null) {
                        // A rename prefills the name field from the current attachment's caption
                        // and writes it back to pageInfo.title.
                        fieldText = new Label(context.pageInfo.title = MODE_RENAME_FOLDER == mode && Attachment.selectedItem != null ? Attachment.selectedItem.caption.toString() : context.pageInfo.title);
                    }

                    if (fieldText != null) {
                        int labelBottom = layoutY + addLabel(4, layoutY + 2, screenW - 8,
                                mode == MODE_ADD_FAVORITE ? Strings.getString(177) : MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode ? Strings.getString(189) : Strings.getString(190), "", 2);
                        // The name field is built with editable false. onChanged uses that flag to
                        // route the text to pageInfo.title, while the editable url field below
                        // goes to pageInfo.url.
                        layoutY = labelBottom + (addTextField(labelBottom + 2, false, fieldText.toString(), (byte) 0, 3) + 8);
                    }

                    if (MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode) {
                        int rowY;
                        // The redirect and entry modes put the RSS icon beside their caption; the
                        // row takes the taller of the icon and the label.
                        if (mode != MODE_ADD_REDIRECT && mode != MODE_ADD_ENTRY) {
                            rowY = layoutY + addLabel(4, layoutY + 2, screenW - 4, Strings.getString(178), "", 2);
                        } else {
                            int iconHeight = layoutImage(layoutY + 2, Screen2.rssIcon);
                            rowY = layoutY + Math.max(addLabel(iconWidth + 8, layoutY + 2, screenW - (iconWidth + 10), Strings.getString(191), "", 2), iconHeight);
                        }

                        // The url field is filled from the selected item's title on a bit-0 slot
                        // when that item's kind is neither 5 nor 13, and otherwise from
                        // pageInfo.url. If neither applies, it keeps the name text.
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && Attachment.selectedItem != null && Attachment.selectedItem.kind != 5 && Attachment.selectedItem.kind != 13) {
                            fieldText = new Label(Attachment.selectedItem.title);
                        } else if (context.pageInfo.url != null) {
                            fieldText = new Label(context.pageInfo.url);
                        }

                        if (fieldText != null) {
                            rowY += addTextField(rowY + 2, true, fieldText.toString(), (byte) 0, 3) + 8;
                        }

                        // The extra info lines are skipped only on a bit-0 slot with no selected
                        // item. The text becomes a stamp line: style 1 time for favorites, style 3
                        // time plus string 250 for the other modes.
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 || Attachment.selectedItem != null) {
                            if (fieldText != null && !"".equals(fieldText)) {
                                Label info;
                                if (mode == MODE_ADD_FAVORITE) {
                                    info = Label.concat(Strings.getString(192), new Label(Drawing.formatTime(context.pageInfo.stamp, 1)));
                                } else {
                                    info = Label.concat(Label.concat(Strings.getString(193), new Label(Drawing.formatTime(context.pageInfo.stamp, 3))),
                                            Label.concat(new Label(" "), Strings.getString(250)));
                                }
                                fieldText = info;
                            }

                            BitmapFont bodyFont = PageDecoder.mediumFont;
                            // The info text is wrapped to the canvas width minus 10 with the
                            // medium font, and each line is added as its own label 4 pixels below
                            // the previous one.
                            Vector lines = Drawing.wrapText(fieldText, THJava.app.getCanvas().screenWidth - 10, bodyFont, null);
                            for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
                                rowY += addLabel(5, rowY + 4, screenW - 2, new Label(lines.elementAt(lineIdx)), "", 2);
                            }
                            rowY += 8;
                        }

                        if (mode == MODE_ADD_FAVORITE) {
                            // The group list holds every folder from favFolders plus one final
                            // entry (string 159). Its default selection is that final entry; for
                            // example, with 3 folders, index 3 is selected.
                            int groupCount = PageDecoder.history.favFolders.size();
                            BrowserStore.currentFolder = "";
                            Label groupCaption;
                            int captionWidth = (groupCaption = (TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && Attachment.selectedItem != null && Attachment.selectedItem.kind == 0
                                    ? Strings.getString(123) : Strings.getString(236)).measureWidth(labelFont, buttonFont) + 6;
                            int rowHeight = buttonFont.getHeight() + 2;
                            int listWidth = Strings.getString(159).measureWidth(labelFont, buttonFont) + rowHeight + 4;
                            // Static, so onChanged can map the dropdown's selected index back to a
                            // folder name after layout.
                            SettingsStore.folderNames = new String[groupCount + 1];
                            int i;
                            for (i = 0; i < groupCount; i++) {
                                SettingsStore.folderNames[i] = (String) PageDecoder.history.favFolders.elementAt(i);
                            }
                            // last entry lets the user create a new group
                            SettingsStore.folderNames[i] = Strings.getString(159).toString();
                            int groupIndex = groupCount;
                            if (Attachment.selectedItem != null && Attachment.selectedItem.hint != null && !"".equals(Attachment.selectedItem.hint)) {
                                // indexOf gives -1 for an unknown group, and then currentFolder stays
                                // empty.
                                groupIndex = PageDecoder.history.favFolders.indexOf(Attachment.selectedItem.hint);
                            }

                            Label[] groupLabels = new Label[SettingsStore.folderNames.length];
                            for (int j = 0; j < SettingsStore.folderNames.length; j++) {
                                groupLabels[j] = new Label(SettingsStore.folderNames[j]);
                            }

                            rowY += Math.max(addLabel(4, rowY + 12, screenW - 8, groupCaption, "", 2),
                                    addChoice(captionWidth + 4, rowY + 12, listWidth, rowHeight, groupLabels, (short) groupIndex, (byte) 1, (byte) 0)) + 14;

                            // currentFolder becomes a folder name only for a real folder index;
                            // both -1 and the final extra entry leave it as "".
                            if (groupIndex >= 0 && groupIndex != groupCount) {
                                BrowserStore.currentFolder = SettingsStore.folderNames[groupIndex];
                            }
                        }

                        // The "fav" tick box flips toggleState in onChanged, and MODE_ADD_ENTRY
                        // reads that value on confirm.
                        if (mode == MODE_ADD_REDIRECT || mode == MODE_ADD_ENTRY) {
                            rowY += addCheckBox(rowY + 10, false, "fav", (byte) 1, Strings.getString(231));
                            rowY += 10;
                        }

                        int totalHeight = rowY + (SoftKeyBar.barHeight + 2);
                        if (context.getScreen().height < totalHeight) {
                            context.getScreen().setHeight(totalHeight);
                        }
                    }
                } else if (mode == MODE_FEEDBACK) {
                    // The feedback form has three fields with tabIndex 0, 1 and 2. onChanged
                    // routes them into context.title, subtitle and url, which confirm passes to
                    // sendFeedback.
                    title = Strings.getString(126);
                    int fieldY = layoutY + addWrappedText(layoutY + 2, screenW - 8, Strings.getString(129), "");
                    int rowY = fieldY + (addTextField(fieldY + 2, false, "", (byte) 0, 3) + 8);
                    rowY += 8;
                    rowY += addWrappedText(rowY + 2, screenW - 8, Strings.getString(133), "");
                    fieldY = rowY + addWrappedText(rowY + 2, screenW - 8, Label.concat(Strings.getString(130), Label.concat(new Label("/"), Strings.getString(131))), "");
                    rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 1, 3) + 8);
                    rowY += 8;
                    fieldY = rowY + addWrappedText(rowY + 2, screenW - 8, Strings.getString(132), "");
                    rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 2, 3) + 8);
                    rowY += 8;
                    rowY += addWrappedText(rowY + 2, screenW - 8, Strings.getString(135), "");

                    // Unlike the settings and entry modes, these modes size the screen to the last
                    // row without adding room for the soft key bar.
                    if (context.getScreen().height < rowY) {
                        context.getScreen().setHeight(rowY);
                    }
                } else if (mode == MODE_SMS) {
                    title = Strings.getString(117);
                    int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.getString(184), "", 2);
                    int rowY = fieldY + (addTextField(fieldY + 2, false, inputText, (byte) 0, 3) + 8);
                    // Field edits reach context.title only through onChanged, so the prefilled
                    // recipient is copied in here for a confirm that happens without any edit.
                    context.title = inputText;
                    rowY += 8;
                    fieldY = rowY + addLabel(4, rowY + 2, screenW - 8, Strings.getString(251), "", 2);
                    rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 1, 3) + 8);
                    rowY += 8;
                    if (context.getScreen().height < rowY) {
                        context.getScreen().setHeight(rowY);
                    }
                } else if (mode == MODE_WRITE_SMS || mode == MODE_EMAIL) {
                    title = mode == MODE_WRITE_SMS ? Strings.getString(116) : Strings.getString(352);

                    // The recipient field (tabIndex 0) appears only when the messaging API is
                    // present. Without it, context.title stays unset, and confirm sends no SMS.
                    if (THJava.hasMessagingApi) {
                        int fieldY = layoutY + addWrappedText(layoutY + 2, screenW - 8, Strings.getString(207), "");
                        layoutY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 0, 9) + 8);
                        layoutY += 8;
                    }

                    if (mode == MODE_EMAIL) {
                        String emailSubject = "";
                        if (PageDecoder.currentPage != null) {
                            // The subject is prefilled from the current page title and copied into
                            // context.subtitle, so an unedited subject is still sent.
                            emailSubject = PageDecoder.currentPage.getTitle();
                        }
                        int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.getString(229), "", 2);
                        layoutY = fieldY + (addTextField(fieldY + 2, false, emailSubject, (byte) 1, 3) + 8);
                        context.subtitle = emailSubject;
                        layoutY += 8;
                    }

                    int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.getString(208), "", 2);
                    // The body uses tabIndex 2, so its text lands in context.url. buildMessage and
                    // the SM command read it from there.
                    int rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 2, 3) + 8);
                    rowY += 8;

                    if (context.getScreen().height < rowY) {
                        context.getScreen().setHeight(rowY);
                    }
                } else if (mode >= MODE_BASE_ID) {
                    title = Strings.getString(58);
                    if (inputText != "") {
                        layoutY += addWrappedText(layoutY + 2, screenW - 8, new Label(inputText), "");
                    }

                    layoutY += 8;

                    if (mode - MODE_BASE_ID == 2) {
                        layoutY += addTextField(layoutY + 2, false, "", (byte) 0, 3) + 8;
                    }

                    if (mode - MODE_BASE_ID == 3 || mode - MODE_BASE_ID == 4) {
                        String recipient = "";
                        String subject = "";
                        StringPair pair;
                        // The stored pair is used only when it has at least two values. Its first
                        // and second strings prefill the two fields and are copied into
                        // context.title and subtitle, so an unedited confirm sends them.
                        if (SettingsStore.hasEntry(new StringBuffer().append("").append(itemId).toString())
                                && (pair = SettingsStore.getEntry(new StringBuffer().append("").append(itemId).toString())).count >= 2) {
                            recipient = pair.first;
                            subject = pair.second;
                            context.title = recipient;
                            context.subtitle = subject;
                        }

                        int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.getString(85), "", 2);
                        int rowY = fieldY + (addTextField(fieldY + 2, false, recipient, (byte) 0, 3) + 8);
                        rowY += 8;
                        fieldY = rowY + addLabel(4, rowY + 2, screenW - 8, Strings.getString(86), "", 2);
                        layoutY = fieldY + (addTextField(fieldY + 2, false, subject, (byte) 1, 8) + 8);
                        layoutY += 8;
                    }

                    if (mode - MODE_BASE_ID == 4) {
                        // The third field (tabIndex 2) of offset 4 feeds context.url, which
                        // confirm adds as the third part of the DR request.
                        addTextField(layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.getString(87), "", 2) + 2, false, "", (byte) 2, 3);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // The layout is built even after a layout exception, so the form still closes off with
            // whatever widgets were added.
            context.getScreen().root.buildLayout();
        }
    }

    /**
     * Adds a non-focusable image at x = 4 and returns the image height. It returns 0, adding
     * nothing, when there is no context, base layer or image.
     */
    private int layoutImage(int y, Image img) {
        if (context == null)
            return 0;
        if (context.getBaseLayer() == null)
            return 0;

        Box root = context.getBaseLayer();

        if (img != null) {
            ImageItem item = new ImageItem(4, y, new PageImage(img), root);
            item.flags = 0;
            context.addWidget(item);
            return img.getHeight();
        }
        return 0;
    }

    /**
     * Adds a full-width text field at x = 4. groupId is stored in tabIndex, and onChanged reads it
     * to decide which context field receives the text. Returns the field height, or 0 without a
     * context or base layer.
     */
    private int addTextField(int y, boolean editable, String value, byte groupId, int inputFlags) {
        if (context == null)
            return 0;
        if (context.getBaseLayer() == null)
            return 0;

        Box root = context.getBaseLayer();
        int screenW = THJava.app.getCanvas().screenWidth;

        TextField field = new TextField(
                4,
                y,
                screenW - 8,
                0,
                inputFlags,
                0,
                BitmapFont.encode(value),
                root,
                true,
                0,
                0,
                THJava.activeSlot);
        // tabIndex, not position, is what onChanged uses to route the field's text.
        field.tabIndex = groupId;
        field.flags = 1;
        field.editable = editable;
        field.listener = this;
        context.addWidget(field);

        return field.getHeight();
    }

    // adds the text as one label per wrapped line
    private int addWrappedText(int y, int width, Label text, String fontName) {
        int totalHeight = 0;
        // Lines are wrapped with the small soft-key font and stacked so that each starts where the
        // previous one ended. The return value is the summed height, or 0 when wrapping yields no
        // lines.
        Vector lines = Drawing.wrapText(text, width, SoftKeyBar.smallFont, null);

        for (int i = 0; i < lines.size(); ++i) {
            totalHeight += addLabel(4, y + totalHeight, width, new Label(lines.elementAt(i)), fontName, 2);
        }

        return totalHeight;
    }

    // low 16 bits select the widget type, high 16 bits the style (2 = grey, not focusable)
    private int addLabel(int x, int y, int width, Label text, String fontName, int widgetFlags) {
        if (context == null)
            return 0;
        if (context.getBaseLayer() == null)
            return 0;

        Box root = context.getBaseLayer();

        // Only widget type 2 is built; any other low half adds nothing and returns 0.
        switch (widgetFlags & 0xffff) {
            case 2:
                {
                    Attachment label = new Attachment(x, y, 0, 0, null, root, fontName, text, null, false, false);
                    // Style 2 makes the label non-focusable and grey (0x808080). Other styles are
                    // copied into flags, and flags 1 also gets a listener, so onChanged can send
                    // the label's title as a url request.
                    if ((byte) (widgetFlags >> 16 & 0xffff) == 2) {
                        label.flags = 0;
                        label.setTextColor(8421504);
                    } else {
                        label.flags = (byte) (widgetFlags >> 16 & 0xffff);
                    }

                    if (label.flags == 1) {
                        label.listener = this;
                    }

                    label.useDefaultFont();
                    label.measure();
                    // The width is set after measuring, so the reported height comes from the
                    // label's own measure step before it is widened to the row.
                    label.setWidth(width);

                    context.addWidget(label);
                    return label.getHeight();
                }
            default:
                return 0;
        }
    }

    /**
     * Adds a 15 by 15 tick box at x = 4. Its encoded group name is what onChanged and paintTooltip
     * compare to identify the setting. Only a box with non-zero focusable gets this screen as
     * listener.
     */
    private int addCheckBox(int y, boolean checked, String group, byte focusable, Label label) {
        if (context == null)
            return 0;
        if (context.getBaseLayer() == null)
            return 0;

        Box root = context.getBaseLayer();

        CheckBox box = new CheckBox(4, y, 15, 15, BitmapFont.encode(group), checked, root, true, label, focusable);

        if (focusable != 0) {
            box.listener = this;
        }

        context.addWidget(box);

        return box.getHeight();
    }

    /**
     * Adds a button at x = 4. Non-focusable buttons get flags 0 and no listener. onChanged and
     * paintTooltip tell buttons apart only by comparing their text with the string table, so the
     * caption doubles as the button's identity.
     */
    private int addButton(int y, int width, int height, Label text, byte focusable) {
        if (context == null)
            return 0;
        if (context.getBaseLayer() == null)
            return 0;

        Box root = context.getBaseLayer();

        AlertItem button = new AlertItem(4, y, width, height, BitmapFont.encode(text.toString()), root, 0);

        if (focusable != 0) {
            button.flags = 1;
            button.listener = this;
        } else {
            button.flags = 0;
        }

        button.variant = 64;

        if (Label.mode == 0)
            button.font = SoftKeyBar.createFont(0);

        context.addWidget(button);

        return button.getHeight();
    }

    /**
     * Adds a dropdown holding labels and starting on selected. The index argument tags which
     * setting it edits, and onChanged and paintTooltip switch on it. changeFlags 0 leaves the list
     * without a listener.
     */
    private int addChoice(int x, int y, int width, int height, Label[] labels, short selected,
            byte changeFlags, byte index) {
        if (context == null)
            return 0;
        if (context.getBaseLayer() == null)
            return 0;

        Box root = context.getBaseLayer();

        MenuList choice = new MenuList(x, y, width, height, null, selected, root, true);

        for (int i = 0; i < labels.length; i++) {
            choice.items.addElement(labels[i]);
        }

        choice.customFont = SoftKeyBar.createFont(0);

        if (changeFlags != 0) {
            choice.flags = 1;
            choice.listener = this;
        } else {
            choice.flags = 0;
        }

        choice.index = index;

        context.addWidget(choice);

        return choice.getHeight();
    }

    /**
     * When the slot has bit 0x10 set, no form is opened and only the soft keys are refreshed.
     * Otherwise, closing is still false, so commit takes its opening branch.
     */
    final void onShow() {
        if ((TabSlots.slotStates[THJava.activeSlot] & 0x10) != 0) {
            THJava.app.getCanvas().updateSoftKeys();
            return;
        }
        commit();
    }

    /**
     * Setting closing before commit makes commit run its tear-down branch, which restores the
     * previous page and sends pendingOutput.
     */
    final void finish() {
        closing = true;
        commit();
        THJava.app.getCanvas().resetInput();
    }

    /**
     * Only settings edits set the global flag, and the settings confirm path saves the store only
     * when that flag is set.
     */
    private static void markChanged() {
        if (mode == MODE_SETTINGS) {
            THJava.settingsChanged = true;
        }
    }

    // commandId 1 confirms the form, 2 cancels it; otherwise a widget changed
    public final void onChanged(Widget widget, int commandId) {
        // A null widget is accepted only for the confirm and cancel commands; a null widget change
        // is ignored.
        if (widget == null && commandId != 1 && commandId != 2) {
            return;
        }
        try {
            Vector favorites = PageDecoder.history.favorites;

            // Confirm: each mode applies its values and calls finish, except the entry modes,
            // which stay open when validation fails.
            if (commandId == 1) {
                boolean resendNeeded = false;
                if (mode == MODE_SETTINGS) {
                    applied = true;
                    // A slot still at -1 leaves its stored value unchanged.
                    SettingsStore.httpsMode = optionValues[2] >= 0 ? optionValues[2] : SettingsStore.httpsMode;
                    SettingsStore.editInPlace = optionValues[8] >= 0 ? optionValues[8] : SettingsStore.editInPlace;
                    PageDecoder.savedZoomMode = optionValues[4] >= 0 ? optionValues[4] : PageDecoder.savedZoomMode;
                    SettingsStore.vibrateMode = optionValues[9] >= 0 ? optionValues[9] : SettingsStore.vibrateMode;
                    SettingsStore.clockFormat = optionValues[11] >= 0 ? optionValues[11] : SettingsStore.clockFormat;
                    String settingsCommand = "";
                    // A changed volume adds a line "<IQ level>\r\n"; for example, level 2 gives
                    // "<IQ 2>\r\n". It also marks that the tabs may need clearing.
                    if (optionValues[1] >= 0 && optionValues[1] != SettingsStore.volumeLevel) {
                        SettingsStore.volumeLevel = optionValues[1];
                        settingsCommand = new StringBuffer().append(settingsCommand).append("<IQ ").append(SettingsStore.volumeLevel).append(">\r\n").toString();
                        resendNeeded = true;
                    }
                    // optionValues[3] holds videoQuality - 1, so a choice of 2 stores videoQuality
                    // 3 and appends the video tag built by THJava.
                    if (optionValues[3] >= 0 && optionValues[3] != SettingsStore.videoQuality - 1) {
                        SettingsStore.videoQuality = (byte) (optionValues[3] + 1);
                        settingsCommand = new StringBuffer().append(settingsCommand).append(THJava.buildVideoTag()).toString();
                    }
                    // optionValues[5] is 1 when the user agent equals string 104; 0 switches
                    // to user agent 105. Bit-0 slots requeue the "<UA" line through Loader2 after
                    // dropping any queued one, others append it to the settings command.
                    if (optionValues[5] == 0) {
                        if (!Strings.getString(105).toString().equals(SettingsStore.userAgent)) {
                            SettingsStore.setUserAgent(Strings.getString(105).toString());
                            if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                                if (Loader2.active) {
                                    Loader2.removeQueued("<UA");
                                    Loader2.enqueue(new StringBuffer().append("<UA ").append(Integer.toHexString(Strings.getString(105).length()))
                                            .append(" ").append(Strings.getString(105).toString()).append(">\r\n").toString());
                                }
                            } else {
                                settingsCommand = new StringBuffer().append(settingsCommand).append("<UA ")
                                        .append(Integer.toHexString(Strings.getString(105).length())).append(" ").append(Strings.getString(105))
                                        .append(">\r\n").toString();
                            }
                            resendNeeded = true;
                        }
                    } else if (optionValues[5] == 1 && !Strings.getString(104).toString().equals(SettingsStore.userAgent)) {
                        SettingsStore.setUserAgent(Strings.getString(104).toString());
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                            if (Loader2.active) {
                                Loader2.removeQueued("<UA");
                                Loader2.enqueue(new StringBuffer().append("<UA ").append(Integer.toHexString(Strings.getString(104).length()))
                                        .append(" ").append(Strings.getString(104).toString()).append(">\r\n").toString());
                            }
                        } else {
                            settingsCommand = new StringBuffer().append(settingsCommand).append("<UA ")
                                    .append(Integer.toHexString(Strings.getString(104).length())).append(" ").append(Strings.getString(104).toString())
                                    .append(">\r\n").toString();
                        }
                        resendNeeded = true;
                    }

                    // When the text size changed, the collected command goes through
                    // setTextSize with the new choice; otherwise a non-empty command is appended
                    // to pendingOutput and sent when commit closes the form.
                    if (optionValues[0] >= 0 && optionValues[0] != SettingsStore.textSize - 1) {
                        THJava.app.setTextSize(settingsCommand, optionValues[0]);
                    } else if (!"".equals(settingsCommand)) {
                        pendingOutput = new StringBuffer().append(pendingOutput).append(settingsCommand).toString();
                    }
                    // On a full-page-mode slot, a volume or user-agent change clears all tabs.
                    if (resendNeeded && THJava.fullPageMode) {
                        TabSlots.clearAllTabs();
                    }
                    // settingsChanged is set by markChanged on any settings edit, so settings are
                    // saved only after something was touched (before finish, which clears it).
                    if (THJava.settingsChanged) {
                        SettingsStore.save();
                        THJava.settingsChanged = false;
                    }
                    finish();
                    return;
                }
                if (mode == MODE_FEEDBACK) {
                    // context.title, subtitle and url hold the three feedback fields, filled
                    // through onChanged by tabIndex.
                    THJava.sendFeedback(context.title, context.subtitle, context.url);
                    finish();
                    return;
                }
                if (mode == MODE_SMS) {
                    try {
                        // The SMS is sent on a new thread. An Error while starting it shows a
                        // message dialog, and the form closes either way.
                        new Thread(new SmsSender(context.title, context.subtitle)).start();
                    } catch (Error e) {
                        PageLoader.create(Strings.getString(217), new Label(e.toString()), 1, 0, 0, THJava.activeSlot);
                    }
                    finish();
                    return;
                }
                // The write-SMS and email modes skip this block and build their SM command after
                // it.
                if (mode != MODE_WRITE_SMS && mode != MODE_EMAIL) {
                    if (mode >= MODE_BASE_ID) {
                        String request = null;
                        if (mode - MODE_BASE_ID == 2) {
                            String value = context.title;
                            // The request is "<DR 1 " + hex length + "," + value + ">\r\n"; for
                            // example, a 26-character value gives "<DR 1 1a,...>".
                            request = new StringBuffer().append("<DR 1 ").append(Integer.toHexString(value.length()))
                                    .append(",").append(value).append(">\r\n").toString();
                        }
                        if (mode - MODE_BASE_ID == 3) {
                            // Offset 3 joins the two fields with "|". For example, "a" and "bc"
                            // give "a|bc", length 4, and request "<DR 1 4,a|bc>\r\n".
                            String combined = new StringBuffer().append(context.title).append("|").append(context.subtitle).toString();
                            request = new StringBuffer().append("<DR 1 ").append(Integer.toHexString(combined.length()))
                                    .append(",").append(combined).append(">\r\n").toString();
                            Loader2.linkChanged = true;
                            StringPair entry = new StringPair(context.title, context.subtitle, (byte) 2);
                            // A new itemId with no saved pair, or a saved pair that differs,
                            // raises a confirmation dialog. The dialog gets this form, the new
                            // pair and the request through THJava's pending fields. pendingConfirm
                            // then stops the direct send below, and an unchanged pair is sent at
                            // once.
                            if (itemId != 0 && !SettingsStore.hasEntry(new StringBuffer().append("").append(itemId).toString())) {
                                THJava.pendingObject = this;
                                THJava.pendingEntry = entry;
                                THJava.pendingPrefix = request;
                                pendingConfirm = true;
                                PageLoader.createWithActions(Strings.getString(58), Strings.getString(256), Strings.getString(51), 160, Strings.getString(20), 161, THJava.activeSlot);
                            } else {
                                Loader2.linkChanged = true;
                                StringPair saved = SettingsStore.getEntry(new StringBuffer().append("").append(itemId).toString());
                                if (saved.first.equals(entry.first) && saved.second.equals(entry.second)) {
                                    pendingConfirm = false;
                                } else {
                                    THJava.pendingObject = this;
                                    THJava.pendingEntry = entry;
                                    THJava.pendingPrefix = request;
                                    pendingConfirm = true;
                                    PageLoader.createWithActions(Strings.getString(58), Strings.getString(256), Strings.getString(51), 160, Strings.getString(20), 161, THJava.activeSlot);
                                }
                            }
                        }
                        if (mode - MODE_BASE_ID == 4) {
                            String combined = new StringBuffer().append(context.title).append("|").append(context.subtitle).append("|")
                                    .append(context.url).toString();
                            request = new StringBuffer().append("<DR 1 ").append(Integer.toHexString(combined.length()))
                                    .append(",").append(combined).append(">\r\n").toString();
                        }
                        // Offsets without a request, and a request held back for confirmation,
                        // send nothing here.
                        if (request != null && !pendingConfirm) {
                            THJava.sendCommand(THJava.activeSlot, request);
                        }
                        // Reset so that the next base-mode confirm starts without a held request.
                        pendingConfirm = false;
                        finish();
                        return;
                    }
                    // Entry modes need both a title and a url; a missing one shows a
                    // message and leaves the form open.
                    if (MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode
                            && (context.pageInfo.url == null || context.pageInfo.title == null || "".equals(context.pageInfo.url) || "".equals(context.pageInfo.title))) {
                        PageLoader.create(Strings.getString(58), Strings.getString(175), 1, 0, 0, THJava.activeSlot);
                        return;
                    }
                    if (mode == MODE_ADD_FAVORITE) {
                        if (PageDecoder.history != null && favorites != null) {
                            EntryData existing;
                            // The clash check uses the edited title and the group chosen in the
                            // dropdown (BrowserStore.currentFolder).
                            if ((existing = AccountList.findEntryByName(favorites, context.pageInfo.title, BrowserStore.currentFolder)) != null) {
                                int index;
                                if ((index = favorites.indexOf(existing)) >= 0) {
                                    // When an entry with this name and group exists, a
                                    // non-replacing save is refused if its kind is 2, asks for
                                    // confirmation if it is a different entry from the one
                                    // selected at layout, and otherwise updates state without
                                    // writing.
                                    if (!replacing) {
                                        if (existing.kind == 2) {
                                            PageLoader.create(Strings.getString(58), Strings.getString(230), 2, 0, 0, THJava.activeSlot);
                                            return;
                                        }
                                        if (selectedIndex != index) {
                                            PageLoader.createWithActions(Strings.getString(58), Strings.getString(194), Strings.getString(260), 150, Strings.getString(20), 0, THJava.activeSlot);
                                            return;
                                        }
                                        AccountList.handleCommand(2);
                                        if (current != null) {
                                            finish();
                                        }
                                        AccountList.pendingFolder = "";
                                        THJava.app.getCanvas().updateSoftKeys();
                                        return;
                                    }
                                    // In replace mode the stored entry at that index becomes the
                                    // form's pageInfo object.
                                    favorites.setElementAt(context.pageInfo, index);
                                }
                            } else {
                                // With no clash, the new favorite is handled by two AccountList
                                // commands, 2 then 0.
                                AccountList.handleCommand(2);
                                AccountList.handleCommand(0);
                            }
                        }
                        finish();
                    }
                    if (MODE_CREATE_FOLDER == mode || MODE_RENAME_FOLDER == mode) {
                        if (PageDecoder.history != null && favorites != null) {
                            if (favorites == null) {
                                return;
                            }
                            EntryData modified;
                            (modified = current.context.pageInfo.copy()).kind = 1;
                            // A rename to the same caption closes the form without changing
                            // anything.
                            if (MODE_RENAME_FOLDER == mode && Attachment.selectedItem.caption.equals(modified.title)) {
                                finish();
                                return;
                            }
                            // The old name is taken before any change; the rename loop below
                            // matches entries by it.
                            String previousName = Attachment.selectedItem != null ? Attachment.selectedItem.caption.toString() : "";
                            // Folder names must be unique in favFolders; a duplicate shows a
                            // message and keeps the form open.
                            if (PageDecoder.history.favFolders.contains(modified.title)) {
                                PageLoader.create(Strings.getString(58), Strings.getString(160), 1, 0, 0, THJava.activeSlot);
                                return;
                            }
                            if (MODE_CREATE_FOLDER == mode) {
                                // The folder name comes from the copy's folder field, or from its
                                // title when that is empty, and is then trimmed. For example, "
                                // News " becomes "News", and a blank name shows a message and
                                // keeps the form open.
                                modified.folder = modified.folder != null && !"".equals(modified.folder) ? modified.folder : modified.title;
                                modified.folder = modified.folder.trim();
                                if ("".equals(modified.folder)) {
                                    PageLoader.create(Strings.getString(58), Strings.getString(161), 1, 0, 0, THJava.activeSlot);
                                    return;
                                }
                                // The name is added to favFolders and the folder entry to the end
                                // of favorites, so indexOf below finds it at the last position.
                                PageDecoder.history.favFolders.addElement(modified.folder);
                                favorites.addElement(modified);
                                EntryData selectedFav;
                                if (Attachment.selectedItem != null && Attachment.selectedItem.kind == 0
                                        && (selectedFav = AccountList.findEntryByName(favorites, Attachment.selectedItem.caption.toString(), Attachment.selectedItem.hint)) != null) {
                                    selectedFav.folder = modified.folder;
                                    // The selected entry is moved to sit where the new folder entry
                                    // was added, after its group is changed to the new folder.
                                    int insertAt = favorites.indexOf(modified);
                                    favorites.removeElement(selectedFav);
                                    favorites.insertElementAt(selectedFav, insertAt);
                                }
                                AccountList.needsRebuild = true;
                                AccountList.needsRepaint = true;
                            } else {
                                // The new name is trimmed first, so a name of only spaces is
                                // refused like an empty one.
                                modified.title = modified.title.trim();
                                if ("".equals(modified.title)) {
                                    PageLoader.create(Strings.getString(58), Strings.getString(161), 1, 0, 0, THJava.activeSlot);
                                    return;
                                }
                                // Renaming moves every entry in the old group to the new name;
                                // folder entries, those with kind 1, also take the new name.
                                for (int itemIndex = 0; itemIndex < favorites.size(); itemIndex++) {
                                    EntryData item = (EntryData) favorites.elementAt(itemIndex);
                                    if (previousName.equals(item.folder)) {
                                        item.folder = modified.title;
                                        if (item.kind == 1) {
                                            item.title = modified.title;
                                        }
                                    }
                                }
                                int folderIndex;
                                // The folder keeps its position in favFolders: the old name is
                                // removed and the new one inserted at the same index.
                                if ((folderIndex = PageDecoder.history.favFolders.indexOf(Attachment.selectedItem.caption.toString())) != -1) {
                                    PageDecoder.history.favFolders.removeElementAt(folderIndex);
                                    PageDecoder.history.favFolders.insertElementAt(modified.title, folderIndex);
                                    AccountList.needsRebuild = true;
                                    AccountList.needsRepaint = true;
                                }
                            }
                        }
                        // Both folder modes mark favorites as changed; the rename-to-same-name
                        // case returned earlier.
                        BrowserStore.favoritesDirty = true;
                        finish();
                    }
                    if (mode == MODE_ADD_ENTRY) {
                        // When the "fav" box was ticked, the page is processed through AccountList
                        // command 2 if its url is found among the favorites with 0, and command 3
                        // if not. checkingOnly is set for the duration.
                        if (toggleState == 1 && PageDecoder.history != null && favorites != null) {
                            checkingOnly = true;
                            if (AccountList.findEntry(context.pageInfo.url, favorites, 0) != null) {
                                AccountList.handleCommand(2);
                            } else {
                                AccountList.handleCommand(3);
                            }
                            checkingOnly = false;
                        }
                        PageDecoder.history.formChanged = false;
                        // A second lookup of the url, with 10, chooses AccountList command 4 when
                        // it is found and 5 when it is not.
                        if (AccountList.findEntry(context.pageInfo.url, favorites, 10) == null) {
                            AccountList.handleCommand(5);
                        } else {
                            AccountList.handleCommand(4);
                        }
                        // The server then gets "<AR " with the current time. The slot's page text
                        // is emptied and its view flags zeroed before the form closes.
                        THJava.sendCommand(THJava.activeSlot,
                                new StringBuffer().append("<AR ").append(Drawing.formatNow()).append(">\r\n").toString());
                        if (THJava.slotPages[THJava.activeSlot] != null) {
                            THJava.slotPages[THJava.activeSlot].text = BitmapFont.encode("");
                            ((SlotView) THJava.slotPages[THJava.activeSlot]).flags = 0;
                        }
                        finish();
                    }
                    return;
                }
                String recipient = null;
                // An empty recipient counts as none: the SM command is still sent, but no SMS goes
                // through the messaging API.
                if (context.title != null && context.title.length() > 0) {
                    recipient = context.title;
                }
                String positionXml = PageDecoder.getPositionXml();
                // The SM command is the position XML followed by each field in
                // Drawing.prefixLength form: recipient, subject (subtitle) and body (url).
                String xmlCommand = new StringBuffer().append(positionXml).append("<SM ").append(Drawing.prefixLength(recipient)).append(Drawing.prefixLength(context.subtitle))
                        .append(Drawing.prefixLength(context.url)).append(" >").toString();
                THJava.sendCommand(THJava.activeSlot, xmlCommand);
                if (THJava.hasMessagingApi && recipient != null && recipient.length() > 0) {
                    new SmsSender(recipient, buildMessage()).send();
                }
                THJava.sendFeedback(title.toString(), recipient, context.url);
                finish();
                return;
            }
            // Cancel: base-mode forms with a non-zero offset tell the server with "<DR 0>\r\n".
            // Every cancel closes the form without applying values.
            if (commandId == 2) {
                if (mode >= MODE_BASE_ID && mode - MODE_BASE_ID != 0) {
                    THJava.sendCommand(THJava.activeSlot, "<DR 0>\r\n");
                }
                finish();
                return;
            }
            if (widget instanceof CheckBox) {
                CheckBox checkBox;
                // A tick box toggles its option on every change, unticking as well as ticking.
                if ((checkBox = (CheckBox) widget).multiSelect) {
                    if (mode == MODE_SETTINGS) {
                        markChanged();
                        if (checkBox.getGroupName().equals("https")) {
                            if (optionValues[2] == 1) {
                                // Switching https off from 1 first shows a message dialog; the
                                // value is then flipped, 1 - 1 = 0 or 1 - 0 = 1.
                                PageLoader.create(Strings.getString(58), Strings.getString(98), 1, 0, 0, THJava.activeSlot);
                            }
                            optionValues[2] = (byte) (1 - optionValues[2]);
                            return;
                        }
                        if (checkBox.getGroupName().equals("split")) {
                            optionValues[4] = (byte) (2 - optionValues[4]);
                            return;
                        }
                        if (checkBox.getGroupName().equals("mdlayout")) {
                            optionValues[5] = (byte) (1 ^ optionValues[5]);
                            return;
                        }
                        if (checkBox.getGroupName().equals("lsorient")) {
                            optionValues[6] = (byte) (1 ^ optionValues[6]);
                            return;
                        }
                        if (checkBox.getGroupName().equals("iedit")) {
                            optionValues[8] = (byte) (1 ^ optionValues[8]);
                            return;
                        }
                    } else {
                        // In every other mode any tick box flips toggleState, whatever its group.
                        toggleState = (byte) (1 - toggleState);
                    }
                }
                return;
            }
            if (widget instanceof Attachment) {
                Attachment label;
                // Only labels built with style 1 have a listener; one with a title sends that
                // title as a url request.
                if ((label = (Attachment) widget).title != null) {
                    THJava.sendCommandWithPrefix(THJava.activeSlot, Loader2.urlRequest(label.title), 0);
                }
                return;
            }
            if (widget instanceof AlertItem) {
                if (mode == MODE_SETTINGS) {
                    AlertItem button;
                    if ((button = (AlertItem) widget).getText().equalsText(Strings.getString(169))) {
                        int size;
                        // Lists the names of all lpkEntries in a ListMenu opened on item 0 with id
                        // 25, and closes this form.
                        Label[] names = new Label[size = BrowserStore.lpkEntries.size()];
                        for (int i = 0; i < size; i++) {
                            names[i] = new Label(((BookmarkEntry) BrowserStore.lpkEntries.elementAt(i)).name);
                        }
                        new ListMenu(names, Strings.getString(169), 0, 25, THJava.activeSlot).onShow();
                        finish();
                        return;
                    }
                    if (button.getText().equalsText(Strings.getString(181))) {
                        int size;
                        Label[] names = new Label[size = BrowserStore.promptEntries.size()];
                        int activeIndex = 0;
                        // The language list opens on the entry whose id equals Strings.languageId,
                        // or on 0 if none matches.
                        for (int i = 0; i < size; i++) {
                            BookmarkEntry item = (BookmarkEntry) BrowserStore.promptEntries.elementAt(i);
                            names[i] = new Label(item.name);
                            if (item.id == Strings.languageId) {
                                activeIndex = i;
                            }
                        }
                        new ListMenu(names, Strings.getString(181), activeIndex, 27, THJava.activeSlot).onShow();
                        finish();
                        return;
                    }
                    if (button.getText().equalsText(Strings.getString(237))) {
                        // Switches the slot to tab 2, resets its record, sets its flag and, on a
                        // bit-0 slot, marks it busy before sending "<VW>\r\n".
                        SettingsStore.lastTab = 2;
                        PageDecoder.slotRecords[THJava.activeSlot] = 0;
                        THJava.slotFlags[THJava.activeSlot] = true;
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                            PageDecoder.slotBusy[THJava.activeSlot] = true;
                        }
                        THJava.sendCommand(THJava.activeSlot, "<VW>\r\n");
                        finish();
                        return;
                    }
                    if (button.getText().equalsText(Strings.getString(283))) {
                        THJava.app.handleCommand(THJava.activeSlot, 181);
                        finish();
                        return;
                    }
                    // Any other focusable settings button (in this layout, the one captioned
                    // string 257) opens a dialog with string 258 and left label string 46, and
                    // leaves the form open.
                    PageLoader.create(Strings.getString(58), Strings.getString(258), 3, 162, 0, THJava.activeSlot).leftLabel = Strings.getString(46);
                    return;
                }
            } else {
                if (widget instanceof TextField) {
                    markChanged();
                    TextField field;
                    // Values come from the shared Popup editor. In the entry modes an editable
                    // field sets the url and any other field sets the title; in the message modes
                    // field.tabIndex picks primary, secondary or body text.
                    if ((field = (TextField) widget) != null && context != null && context.pageInfo != null && Popup.active != null && Popup.active.getText() != null
                            && Popup.active.getText().length() >= 0) {
                        if (mode != MODE_FEEDBACK && mode != MODE_SMS && mode != MODE_WRITE_SMS && mode != MODE_EMAIL && mode < MODE_BASE_ID) {
                            // In the entry modes the editor text is trimmed before it is stored.
                            Popup.active.setText(Popup.active.inputText.trim());
                            if (field.editable) {
                                context.pageInfo.url = Popup.active.getText();
                                return;
                            }
                            context.pageInfo.title = Popup.active.getText();
                        } else {
                            if (field.tabIndex == 0) {
                                context.title = Popup.active.getText();
                            } else if (field.tabIndex == 1) {
                                context.subtitle = Popup.active.getText();
                            }
                            if (field.tabIndex == 2) {
                                context.url = Popup.active.getText();
                            }
                            // A tabIndex of 3 stores nothing.
                            if (field.tabIndex == 3) {
                                Popup.active.getText();
                                return;
                            }
                        }
                    }
                    return;
                }
                if (widget instanceof MenuList) {
                    MenuList dropdown = (MenuList) widget;
                    if (mode == MODE_SETTINGS) {
                        markChanged();
                        // Dropdown index 0 stores the text-size list position; confirm compares it
                        // with textSize - 1.
                        if (dropdown.index == 0) {
                            optionValues[0] = (byte) dropdown.selected;
                            return;
                        }
                        if (dropdown.index == 1) {
                            // Example: picking the fourth entry (selected 3) gives 4, which is
                            // stored as 0, matching the layout's mapping of volume 0 to index 3.
                            optionValues[1] = (byte) (dropdown.selected + 1);
                            if (optionValues[1] == 4) {
                                optionValues[1] = 0;
                                return;
                            }
                        } else {
                            if (dropdown.index == 2) {
                                // The video quality list is reversed: position 0 is the top value,
                                // stored as videoQuality-1 = 2.
                                optionValues[3] = (byte) (2 - dropdown.selected);
                                return;
                            }
                            if (dropdown.index == 3) {
                                optionValues[9] = (byte) dropdown.selected;
                                return;
                            }
                            if (dropdown.index == 5) {
                                optionValues[11] = (byte) dropdown.selected;
                                return;
                            }
                        }
                    } else if (mode == MODE_ADD_FAVORITE && (BrowserStore.currentFolder = SettingsStore.folderNames[dropdown.selected]).equals(Strings.getString(159).toString())) {
                        BrowserStore.currentFolder = "";
                    }
                }
            }
            return;
        } catch (OutOfMemoryError oom) {
            // Running out of memory in any branch hands the reserve back through reclaimMemory,
            // and the event is dropped.
            THJava.reclaimMemory(THJava.memoryReserve, (Box) null);
            return;
        }
    }

    private void commit() {
        try {
            if (closing) {
                THJava.settingsChanged = false;
                closing = false;
                if (this.context != null) {
                    FormContext form;
                    // The page that was showing before the form comes back, together with its
                    // saved scroll bars. The bars are detached from the form screen so that the
                    // form can be released.
                    PageDecoder.currentPage = (form = this.context).previousPage;
                    Screen2.horizontalBar = form.savedHorizontalBar;
                    Screen2.verticalBar = form.savedVerticalBar;
                    form.screen = null;
                    form.previousPage = null;
                    if (form.savedHorizontalBar != null) {
                        form.savedHorizontalBar.parent = null;
                    }
                    if (form.savedVerticalBar != null) {
                        form.savedVerticalBar.parent = null;
                    }
                    form.savedHorizontalBar = null;
                    form.savedVerticalBar = null;
                    // This runs while current still points at this form, before it is cleared
                    // below; on a bit-0 slot the page height is recomputed unless the form is
                    // dirty.
                    if (PageDecoder.currentPage != null && (TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && current != null && !current.dirty) {
                        PageDecoder.currentPage.setHeight(PageDecoder.computePageHeight());
                    }
                    Screen2 screen = THJava.app.getCanvas();
                    // Clears bit 0x80, which the opening branch sets while the form is up. The
                    // mask also clears any bits above the low 16.
                    TabSlots.slotStates[THJava.activeSlot] &= 0xff7f;
                    this.context = null;
                    current = null;
                    if (needsRefresh) {
                        THJava.app.getCanvas().resetView();
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                            screen.renderPage();
                        }
                    }
                    if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && (dirty || needsRefresh)) {
                        // two navigation bits are kept per slot
                        Loader2.reload(PageDecoder.navState >> (THJava.activeSlot << 1) & 3, true);
                        dirty = false;
                    }
                    // A page exactly as wide as the screen has its horizontal scroll reset to 0.
                    if (PageDecoder.currentPage != null && PageDecoder.currentPage.width == THJava.app.getCanvas().screenWidth) {
                        THJava.app.getCanvas().scrollX = 0;
                        THJava.app.getCanvas().offsetX = 0;
                    }
                    // The whole screen is filled white before scrolling back, so no trace of the
                    // form remains.
                    PageDecoder.graphics.setColor(16777215);
                    PageDecoder.graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
                    if (PageDecoder.currentPage != null) {
                        screen.scrollTo(PageDecoder.offsetX, PageDecoder.offsetY);
                    }
                    // When the stored vertical offset lies past the scrollable end of the page,
                    // scrollOffsetY is clamped to the page height.
                    if (PageDecoder.savedZoomMode != 0 && PageDecoder.currentPage != null && PageDecoder.offsetY > PageDecoder.currentPage.height - screen.screenHeight) {
                        screen.scrollOffsetY = Math.min(PageDecoder.currentPage.height, PageDecoder.offsetY) + screen.scrollY;
                    }
                    // The cursor returns to the page position kept by saveScrollState, shifted by
                    // the saved steps and the current scroll.
                    screen.cursorPosX = PageDecoder.offsetX + PageDecoder.savedStepY - screen.offsetX + screen.scrollX;
                    screen.cursorPosY = PageDecoder.offsetY + PageDecoder.savedOverviewOffsetY - screen.scrollOffsetY + screen.scrollY;
                    if (needsRefresh) {
                        THJava.app.getCanvas().flushPending();
                    }
                    needsRefresh = false;
                    // The mode saved when the form opened is put back on screen; on slots without
                    // bit 0 savedZoomMode is then zeroed because it only held that saved mode.
                    if (PageDecoder.savedZoomMode != 0) {
                        screen.smoothScroll = false;
                        screen.setZoomMode(PageDecoder.savedZoomMode);
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                            PageDecoder.savedZoomMode = 0;
                        }
                    }
                    Popup.pendingText = "";
                }
                Screen2.focusedWidget = null;
                Screen2.cursorMode = 0;
                THJava.showDefaultKeys();
                THJava.setMenuOffset(true);
                // The idle timer restarts only when no 0x200 state, overlay, open-form bit or bit
                // 0 is set on the slot.
                if ((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0 && Screen2.overlay == null && (TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0
                        && (TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                    THJava.startIdleTimer();
                }
                // The orientation option is applied only after the form was confirmed and the
                // chosen value differs from landscape; XOR of the 0/1 values is non-zero
                // exactly when they differ.
                if (applied && optionValues[6] >= 0 && mode == MODE_SETTINGS && (optionValues[6] ^ (!SettingsStore.landscape ? 0 : 1)) != 0) {
                    // Leaving landscape clears all tabs before THJava command 153 switches the
                    // orientation.
                    if (SettingsStore.landscape) {
                        TabSlots.clearAllTabs();
                    }
                    THJava.app.handleCommand(THJava.activeSlot, 153);
                }
                // Collected settings commands are sent once here, and the field is nulled whether
                // or not anything was sent.
                if (pendingOutput != null && !"".equals(pendingOutput)) {
                    THJava.sendCommand(THJava.activeSlot, pendingOutput);
                }
                pendingOutput = null;
                AccountList.rebuildLayout();
                THJava.app.getCanvas().setZoomMode(0);
                busy = false;
                // The animation thread started by the constructor is stopped and waited on, so it
                // ends with the form.
                if (worker != null) {
                    worker.stopped = true;
                    Drawing.waitOn(worker, worker);
                }
            } else {
                // Bit 0x80 marks the slot as showing this form; paintTooltip requires it, and the
                // closing branch clears it.
                TabSlots.slotStates[THJava.activeSlot] |= 0x80;
                current = this;
                // The closing path above scrolls back to the place kept here.
                PageDecoder.saveScrollState();
                int screenW = THJava.app.getCanvas().screenWidth;
                int maxHeight = THJava.app.getCanvas().getHeight();
                try {
                    if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                        // On a non-bit-0 slot the screen mode is saved into savedZoomMode and reset to
                        // 0 while the form is up; the closing path restores it through setZoomMode and
                        // then clears savedZoomMode again.
                        PageDecoder.savedZoomMode = (byte) THJava.app.getCanvas().mode;
                        THJava.app.getCanvas().setZoomMode(0);
                    }
                    // A fresh form as large as the canvas; layoutItems then fills it and may grow
                    // its height.
                    this.context = new FormContext(screenW, maxHeight);
                    layoutItems();
                    FormContext form;
                    // screen is null when layout produced nothing, so the focus and repaint
                    // steps are skipped rather than reading element 0 of an empty list.
                    if (this.context != null && (PageDecoder.currentPage = (form = this.context).screen) != null) {
                        THJava.app.getCanvas().resetView();
                        THJava.app.getCanvas().layoutDone();
                        // Focus goes to the centre of the first visible widget; for example, a 100
                        // by 20 widget is focused at (50, 10).
                        Widget first = (Widget) form.screen.root.visibleChildren.elementAt(0);
                        THJava.app.getCanvas().setFocus(first, first.getWidth() >> 1, first.getHeight() >> 1);
                        THJava.app.getCanvas().repaint();
                    }
                } catch (Exception ex) {
                } catch (OutOfMemoryError oom) {
                    THJava.reclaimMemory(THJava.memoryReserve, (Box) null);
                }
                THJava.setMenuOffset(true);
                // The soft keys save (THJava command 100) or cancel (2) the form.
                SoftKeyBar.instance.setItem(Strings.getString(51), 100, 0);
                SoftKeyBar.instance.setItem(Strings.getString(20), 2, 1);
            }
            // Both branches end by refreshing the soft keys and repainting.
            THJava.app.getCanvas().updateSoftKeys();
            THJava.repaintCanvas();
            return;
        } catch (OutOfMemoryError oom) {
            THJava.reclaimMemory(THJava.memoryReserve, (Box) null);
            return;
        }
    }

    /**
     * Builds the SMS text from the body stored in context.url, which must be non-null. Write-SMS
     * returns string 211 alone for an empty body, otherwise string 211, a newline, string 208 and
     * the body. Email starts with string 355, " : " and the subject, adding a newline, string 208
     * and the body when there is one.
     */
    private String buildMessage() {
        if (mode == MODE_WRITE_SMS) {
            if (context.url.length() == 0) {
                return Strings.getString(211).toString();
            }
            return Label.concat(Label.concat(Strings.getString(211), new Label("\n")), Label.concat(Strings.getString(208), new Label(context.url))).toString();
        }
        if (context.url.length() == 0) {
            return Label.concat(Strings.getString(355), new Label(new StringBuffer().append(" : ").append(context.subtitle).toString())).toString();
        }
        return Label.concat(Label.concat(Strings.getString(355), new Label(new StringBuffer().append(" : ").append(context.subtitle).append("\n").toString())),
                Label.concat(Strings.getString(208), new Label(context.url))).toString();
    }

    /**
     * Draws a help box next to the cursor for the focused widget, but only while the settings form
     * is open on the slot. Each widget kind is mapped to a string index by group name, button text
     * or dropdown index, and an unmatched widget draws nothing.
     */
    public static void paintTooltip(Graphics g) {
        Screen2 screen = THJava.app.getCanvas();
        Widget widget = Screen2.focusedWidget;
        if (widget != null && current != null && (TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0 && mode == MODE_SETTINGS) {
            int stringIdx;
            if (widget instanceof CheckBox) {
                CheckBox checkBox;
                if ((checkBox = (CheckBox) widget).getGroupName().equals("https")) {
                    stringIdx = 328;
                } else if (checkBox.getGroupName().equals("iedit")) {
                    stringIdx = 329;
                } else if (checkBox.getGroupName().equals("split")) {
                    stringIdx = 330;
                } else if (checkBox.getGroupName().equals("mdlayout")) {
                    stringIdx = 331;
                } else if (checkBox.getGroupName().equals("lsorient")) {
                    stringIdx = 332;
                } else if (checkBox.getGroupName().equals("wifi")) {
                    stringIdx = 334;
                } else if (checkBox.getGroupName().equals("gps")) {
                    stringIdx = 335;
                } else {
                    stringIdx = -1;
                }
            } else if (widget instanceof AlertItem) {
                AlertItem aButton;
                if ((aButton = (AlertItem) widget).getText().equalsText(Strings.getString(257))) {
                    stringIdx = 336;
                } else if (aButton.getText().equalsText(Strings.getString(169))) {
                    stringIdx = 337;
                } else if (aButton.getText().equalsText(Strings.getString(181))) {
                    stringIdx = 338;
                } else if (aButton.getText().equalsText(Strings.getString(237))) {
                    stringIdx = 339;
                } else if (aButton.getText().equalsText(Strings.getString(283))) {
                    stringIdx = 340;
                } else {
                    stringIdx = -1;
                }
            } else if (widget instanceof TextField) {
                stringIdx = 341;
            } else if (widget instanceof MenuList) {
                MenuList dListBox;
                if ((dListBox = (MenuList) widget).index == 0) {
                    stringIdx = 342;
                } else if (dListBox.index == 1) {
                    stringIdx = 343;
                } else if (dListBox.index == 2) {
                    stringIdx = 344;
                } else if (dListBox.index == 3) {
                    stringIdx = 345;
                } else if (dListBox.index == 5) {
                    stringIdx = 333;
                } else {
                    stringIdx = -1;
                }
            } else {
                stringIdx = -1;
            }

            if (stringIdx == -1) {
                return;
            }

            String tipText = "";
            if (stringIdx >= 0) {
                tipText = Strings.getString(stringIdx).toString();
            }

            int maxW = screen.screenWidth - 20;
            Font tipFont = SoftKeyBar.createFont(0);
            // Breaks are inserted to fit 20 pixels less than the screen width, and tabs are then
            // turned into newlines so that both split lines.
            String wrappedText = Drawing.insertBreaks(tipText, maxW, tipFont).replace('\t', '\n');
            int lastNewline = 0;
            int newlineIdx;
            int tipW;
            // Without a newline the box is the text width plus 5, capped at maxW. With newlines
            // the loop widens it to the widest measured segment plus 5.
            if ((newlineIdx = wrappedText.indexOf(10)) == -1) {
                tipW = Math.min(maxW, tipFont.stringWidth(wrappedText) + 5);
            } else {
                tipW = 0;
            }
            int lineCount = 0;
            for (; newlineIdx != -1; newlineIdx = wrappedText.indexOf("\n", newlineIdx + 1)) {
                tipW = Math.max(tipW, tipFont.stringWidth(wrappedText.substring(lastNewline, newlineIdx)) + 5);
                lineCount++;
                lastNewline = newlineIdx;
            }
            lineCount++;
            // The line count is the number of newlines plus one; for example, 2 newlines and a
            // 14-pixel font give 3 * 14 + 5 = 47.
            int tipHeight = lineCount * tipFont.getHeight() + 5;

            // keep the tooltip on screen, below the cursor if it fits, else above it
            int tipX;
            // The box is centred on the cursor, moved to x = 10 if it would start left of 0, and
            // pulled back so that its right edge plus 10 fits. For example, screen 240, width 100
            // and cursor 220 give 170, then 170 - 40 = 130.
            if ((tipX = screen.cursorPosX - (tipW >> 1)) < 0) {
                tipX = 10;
            }
            if (tipX + tipW + 10 > screen.screenWidth) {
                tipX += screen.screenWidth - (tipX + tipW + 10);
            }
            int tooltipY;
            // The box goes 13 pixels below the cursor. If it would overlap the soft key bar it
            // moves above the cursor, and if that overlaps the action bar it is centred in the
            // space above the soft key bar: for example (320 - 30 - 47) >> 1 = 121.
            if ((tooltipY = screen.cursorPosY + 13) + tipHeight > screen.screenHeight - SoftKeyBar.barHeight && (tooltipY = screen.cursorPosY - tipHeight - 1) < ActionBar.rowHeight) {
                tooltipY = screen.screenHeight - SoftKeyBar.barHeight - tipHeight >> 1;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The clip, colour and font are saved and limited to the box plus a 1-pixel border,
            // then restored after drawing so that the caller's Graphics state is unchanged.
            g.setClip(tipX - 1, tooltipY - 1, tipW + 2, tipHeight + 2);

            int colorBackup = g.getColor();
            Font fontBackup = g.getFont();
            g.setFont(tipFont);
            g.setColor(0);
            g.drawRect(tipX, tooltipY, tipW, tipHeight);

            // With getFontCacheMode returning 0 the background is solid black; otherwise a 1-px column
            // of 0x80000000 pixels, half-alpha black, is stretched across it.
            if (PageDecoder.getFontCacheMode() == 0) {
                g.setColor(0);
                g.fillRect(tipX + 1, tooltipY + 1, tipW - 1, tipHeight - 1);
            } else {
                // half transparent black background
                int[] data = new int[tipHeight];
                for (int ty = tipHeight - 1; ty >= 0; ty--) {
                    data[ty] = Integer.MIN_VALUE;
                }
                Screen2.drawTiled(g, Image.createRGBImage(data, 1, tipHeight, true), null, tipX + 1, tooltipY + 1, tipW - 1, tipHeight - 1);
            }
            g.setColor(16777215);

            int lineEnd;
            // Each line is drawn with anchor 20 (TOP | LEFT), moving down one font height per
            // newline; the text after the last newline is drawn last.
            while ((lineEnd = wrappedText.indexOf(10)) >= 0) {
                g.drawString(wrappedText.substring(0, lineEnd), tipX + 2, tooltipY + 1, 20);
                wrappedText = wrappedText.substring(lineEnd + 1);
                tooltipY += tipFont.getHeight();
            }
            g.drawString(wrappedText, tipX + 2, tooltipY + 1, 20);
            g.setClip(clipX, clipY, clipW, clipH);
            g.setColor(colorBackup);
            g.setFont(fontBackup);
        }
    }
}
