import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// popup screen for settings, compose, and menu forms
public final class SettingsScreen implements ValueListener {
    static final byte MODE_SETTINGS = 0;
    static final byte MODE_ADD_FIRST = 1;
    static final byte MODE_ADD_REDIRECT = 2;
    static final byte MODE_ADD_ENTRY = 3;
    static final byte MODE_CREATE_FOLDER = 4;
    static final byte MODE_RENAME_FOLDER = 5;
    static final byte MODE_FEEDBACK = 6;
    static final byte MODE_SMS = 7;
    static final byte MODE_WRITE_SMS = 8;
    static final byte MODE_EMAIL = 9;
    static final byte MODE_BASE_ID = 10;

    FormContext context;
    private static boolean pendingConfirm = false;
    static int mode;
    boolean checkingOnly;
    static int instanceCount = 0;
    boolean replacing;
    private byte toggleState = 0;
    static SettingsScreen current = null;
    private boolean applied = false;
    static String pendingOutput = null;
    private byte[] optionValues = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    boolean dirty = false;
    boolean needsRefresh = false;
    String inputText = "";
    int itemId = 0;
    Label title = THJava.emptyText;
    private boolean closing;
    private int selectedIndex = -1;
    AnimationThread worker = null;
    boolean busy = false;

    /**
     * mode is static, so constructing a screen changes the mode seen by every instance and by
     * paintTooltip. The worker thread starts here and stops only when commit closes the form.
     */
    public SettingsScreen(int settingsMode) {
        mode = settingsMode;
        replacing = false;
        closing = false;
        checkingOnly = false;
        worker = new AnimationThread(THJava.app.getScreen(), (byte) 7);
        worker.start();
    }

    /**
     * Ready once the context's page has reached status 2 or higher.
     */
    public final boolean isReady() {
        if (context != null && context.page != null && context.page.status >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Builds the form widgets for the current mode, stacking them downward from layoutY and
     * growing the layout height to fit. Exceptions are swallowed and finishLayout always runs.
     */
    private void layoutItems() {
        try {
            Box rootBox = context.getRoot();
            BitmapFont labelFont = PageDecoder.selectSizes(2, false);

            if (rootBox != null) {
                // Content starts one and a half action-bar heights down, below the title.
                int layoutY = ActionBar.height + (ActionBar.height >> 1);
                int screenW = THJava.app.getScreen().screenWidth;
                Font buttonFont = SoftKeyBar.getFont(0);

                if (mode == MODE_SETTINGS) {
                    title = Strings.get(31);
                    pendingOutput = "";
                    int dropdownXLeft = 4;
                    int maxLabelW = 2 + Math.max(Math.max(Strings.get(11).measure(labelFont, buttonFont), Strings.get(43).measure(labelFont, buttonFont)), Strings.get(44).measure(labelFont, buttonFont));
                    // on narrow screens the lists move left instead of getting wider
                    if (screenW - (maxLabelW << 1) - 4 < 12) {
                        dropdownXLeft++;
                    } else {
                        maxLabelW += 6;
                    }
                    int rowHeight = buttonFont.getHeight() + 2;

                    int soundHeight;
                    if (THJava.singleColumn) {
                        // Bit 0x2000 on the active slot, when file connection is present, greys
                        // the options out and makes them unfocusable. The flags value 0x02 | (2 <<
                        // 16) is a grey label.
                        if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                            soundHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.get(11), "", 0x02 | (2 << 16)),
                                    addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                            new Label[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)},
                                            (short) (SettingsStore.musicMode - 1), (byte) 0, (byte) 0));
                        } else {
                            soundHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.get(11), "", 2),
                                    addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                            new Label[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)},
                                            (short) (SettingsStore.musicMode - 1), (byte) 1, (byte) 0));
                        }
                    } else if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        soundHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.get(11), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                        new Label[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)},
                                        (short) (SettingsStore.musicMode - 1), (byte) 0, (byte) 0));
                    } else {
                        soundHeight = Math.max(addLabel(4, layoutY + 12, screenW - 8, Strings.get(11), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, layoutY + 12, maxLabelW, rowHeight,
                                        new Label[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)},
                                        (short) (SettingsStore.musicMode - 1), (byte) 1, (byte) 0));
                    }
                    optionValues[0] = (byte) (SettingsStore.musicMode - 1);

                    int volumeY = layoutY + (soundHeight + 10);
                    // Stored volume 0 is shown as the fourth list item; levels 1..3 map to items
                    // 0..2.
                    int volumeIndex = SettingsStore.volumeLevel > 0 ? SettingsStore.volumeLevel - 1 : 3;
                    int volumeHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        volumeHeight = Math.max(addLabel(4, volumeY + 12, screenW - 8, Strings.get(43), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, volumeY + 12, maxLabelW, soundHeight,
                                        new Label[]{Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)},
                                        (short) volumeIndex, (byte) 0, (byte) 1));
                    } else {
                        volumeHeight = Math.max(addLabel(4, volumeY + 12, screenW - 8, Strings.get(43), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, volumeY + 12, maxLabelW, soundHeight,
                                        new Label[]{Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)},
                                        (short) volumeIndex, (byte) 1, (byte) 1));
                    }
                    optionValues[1] = SettingsStore.volumeLevel;

                    int brightnessY = volumeY + (volumeHeight + 10);
                    int brightnessHeight;
                    if (THJava.supportsMpeg4 && (!THJava.hasFileConnection || (TabSlots.slotStates[THJava.activeSlot] & 0x2000) == 0)) {
                        brightnessHeight = Math.max(addLabel(4, brightnessY + 12, screenW - 8, Strings.get(44), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, brightnessY + 12, maxLabelW, volumeHeight,
                                        new Label[]{Strings.get(96), Strings.get(95), Strings.get(97)},
                                        (short) (2 - (SettingsStore.brightness - 1)), (byte) 1, (byte) 2));
                    } else {
                        brightnessHeight = Math.max(addLabel(4, brightnessY + 12, screenW - 8, Strings.get(44), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, brightnessY + 12, maxLabelW, volumeHeight,
                                        new Label[]{Strings.get(96), Strings.get(95), Strings.get(97)},
                                        (short) (2 - (SettingsStore.brightness - 1)), (byte) 0, (byte) 2));
                    }
                    optionValues[3] = (byte) (SettingsStore.brightness - 1);

                    int vibrateY = brightnessY + (brightnessHeight + 10);
                    int vibrateHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        vibrateHeight = Math.max(addLabel(4, vibrateY + 12, screenW - 8, Strings.get(176), "", 0x02 | (2 << 16)),
                                addChoice(dropdownXLeft + maxLabelW, vibrateY + 12, maxLabelW, brightnessHeight,
                                        new Label[]{Strings.get(186), Strings.get(187)},
                                        (short) SettingsStore.vibrateMode, (byte) 0, (byte) 3));
                    } else {
                        vibrateHeight = Math.max(addLabel(4, vibrateY + 12, screenW - 8, Strings.get(176), "", 2),
                                addChoice(dropdownXLeft + maxLabelW, vibrateY + 12, maxLabelW, brightnessHeight,
                                        new Label[]{Strings.get(186), Strings.get(187)},
                                        (short) SettingsStore.vibrateMode, (byte) 1, (byte) 3));
                    }
                    optionValues[9] = SettingsStore.vibrateMode;

                    int rowY = vibrateY + (vibrateHeight + 14);
                    int itemHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        itemHeight = addCheckBox(rowY + 10, SettingsStore.soundMode == 1, "https", (byte) 0, Strings.get(32));
                    } else {
                        itemHeight = addCheckBox(rowY + 10, SettingsStore.soundMode == 1, "https", (byte) 1, Strings.get(32));
                    }
                    optionValues[2] = SettingsStore.soundMode;

                    rowY += itemHeight + 10;
                    itemHeight = addCheckBox(rowY + 10, SettingsStore.scrollSpeed == 1, "iedit", (byte) 1, Strings.get(188));
                    optionValues[8] = SettingsStore.scrollSpeed;

                    rowY += itemHeight + 10;
                    optionValues[4] = PageDecoder.fontMode;
                    itemHeight = addCheckBox(rowY + 10, PageDecoder.fontMode != 0, "split", (byte) 1, Strings.get(38));
                    // Option 5 records whether the profile is string 104; the checkbox shows
                    // ticked when it is not.
                    optionValues[5] = (byte) (Strings.get(104).toString().equals(SettingsStore.currentProfile) ? 1 : 0);

                    rowY += itemHeight + 10;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        itemHeight = addCheckBox(rowY + 10, optionValues[5] == 0, "mdlayout", (byte) 0, Strings.get(138));
                    } else {
                        itemHeight = addCheckBox(rowY + 10, optionValues[5] == 0, "mdlayout", (byte) 1, Strings.get(138));
                    }

                    rowY += itemHeight + 10;
                    int orientationHeight;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        orientationHeight = addCheckBox(rowY + 10, false, "lsorient", (byte) 0, THJava.app.getScreen().getWidthValue() > THJava.app.getScreen().getHeightValue() ? Strings.get(35) : Strings.get(34));
                    } else {
                        orientationHeight = addCheckBox(rowY + 10, false, "lsorient", (byte) 1, THJava.app.getScreen().getWidthValue() > THJava.app.getScreen().getHeightValue() ? Strings.get(35) : Strings.get(34));
                    }
                    optionValues[6] = (byte) (SettingsStore.pointerEnabled ? 1 : 0);

                    rowY += orientationHeight + 10;
                    int extraHeight = Math.max(addLabel(4, rowY + 12, screenW - 8, Strings.get(319), "", 2),
                            addChoice(dropdownXLeft + maxLabelW, rowY + 12, maxLabelW, orientationHeight,
                                    new Label[]{Strings.get(320), Strings.get(321), Strings.get(322)},
                                    (short) SettingsStore.extraMode, (byte) 1, (byte) 5));
                    optionValues[11] = SettingsStore.extraMode;

                    rowY += extraHeight + 10;
                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        rowY += addButton(rowY + 12, Strings.get(257).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(257), (byte) 0);
                    } else {
                        rowY += addButton(rowY + 12, Strings.get(257).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(257), (byte) 1);
                    }
                    rowY += 12;

                    if (THJava.hasFileConnection && (TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        rowY += addButton(rowY + 12, Strings.get(169).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(169), (byte) 0);
                    } else {
                        rowY += addButton(rowY + 12, Strings.get(169).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(169), (byte) 1);
                    }
                    rowY += 12;

                    if (BrowserStore.promptEntries.size() > 1) {
                        rowY += addButton(rowY + 12, Strings.get(181).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(181), (byte) 1);
                        rowY += 12;
                    }

                    if ((TabSlots.slotStates[THJava.activeSlot] & 0x2000) != 0) {
                        rowY += addButton(rowY + 12, Strings.get(237).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(237), (byte) 0);
                    } else {
                        rowY += addButton(rowY + 12, Strings.get(237).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(237), (byte) 1);
                    }
                    rowY += 12;

                    rowY += addButton(rowY + 12, Strings.get(283).measure(labelFont, buttonFont) + 6, buttonFont.getHeight() + 8, Strings.get(283), (byte) 1);
                    rowY += 12;

                    int totalHeight = rowY + (SoftKeyBar.height + 2);
                    if (context.getLayout().pageHeight < totalHeight) {
                        context.getLayout().setHeight(totalHeight);
                    }
                } else if ((mode == MODE_ADD_FIRST || mode == MODE_ADD_REDIRECT || mode == MODE_ADD_ENTRY || MODE_CREATE_FOLDER == mode || MODE_RENAME_FOLDER == mode) && context != null && context.entry != null) {
                    if (mode == MODE_ADD_FIRST) {
                        title = Label.concat(Label.concat(Strings.get(60), new Label("/")), Strings.get(124));
                    } else if (mode == MODE_ADD_ENTRY) {
                        title = Strings.get(137);
                    } else if (mode == MODE_CREATE_FOLDER) {
                        title = Strings.get(0);
                    } else if (mode == MODE_RENAME_FOLDER) {
                        title = Strings.get(151);
                    }

                    int iconWidth = Screen2.iconImage.getWidth();
                    EntryData existingEntry = null;
                    if ((mode == MODE_ADD_FIRST || mode == MODE_CREATE_FOLDER) && Attachment.current != null && Attachment.current.pendingLink != null && Attachment.current.kind != 5) {
                        existingEntry = AccountList.find(PageDecoder.history.favorites, Attachment.current.caption.toString(), Attachment.current.pendingLink);
                    }

                    if (mode == MODE_ADD_FIRST && existingEntry != null) {
                        selectedIndex = PageDecoder.history.favorites.indexOf(existingEntry);
                    }

                    if (MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode) {
                        Image imageToShow;
                        if (context.entry.imageName != null) {
                            imageToShow = ImageItem.load(context.entry.imageName);
                        } else {
                            imageToShow = THJava.app.getScreen().defaultImage;
                        }
                        if (imageToShow != null) {
                            layoutY += layoutImage(layoutY + 4, imageToShow) + 8;
                        }
                    }

                    Label fieldText = THJava.emptyText;
                    if (existingEntry != null) {
                        context.entry.name = existingEntry.name;
                    }
                    if (context.entry.name != null) {
                        // A rename prefills the name field from the current attachment's caption
                        // and writes it back to entry.name.
                        fieldText = new Label(context.entry.name = MODE_RENAME_FOLDER == mode && Attachment.current != null ? Attachment.current.caption.toString() : context.entry.name);
                    }

                    if (fieldText != null) {
                        int labelBottom = layoutY + addLabel(4, layoutY + 2, screenW - 8,
                                mode == MODE_ADD_FIRST ? Strings.get(177) : MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode ? Strings.get(189) : Strings.get(190), "", 2);
                        layoutY = labelBottom + (addTextField(labelBottom + 2, false, fieldText.toString(), (byte) 0, 3) + 8);
                    }

                    if (MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode) {
                        int rowY;
                        if (mode != MODE_ADD_REDIRECT && mode != MODE_ADD_ENTRY) {
                            rowY = layoutY + addLabel(4, layoutY + 2, screenW - 4, Strings.get(178), "", 2);
                        } else {
                            int iconHeight = layoutImage(layoutY + 2, Screen2.iconImage);
                            rowY = layoutY + Math.max(addLabel(iconWidth + 8, layoutY + 2, screenW - (iconWidth + 10), Strings.get(191), "", 2), iconHeight);
                        }

                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && Attachment.current != null && Attachment.current.kind != 5 && Attachment.current.kind != 13) {
                            fieldText = new Label(Attachment.current.link);
                        } else if (context.entry.alternateName != null) {
                            fieldText = new Label(context.entry.alternateName);
                        }

                        if (fieldText != null) {
                            rowY += addTextField(rowY + 2, true, fieldText.toString(), (byte) 0, 3) + 8;
                        }

                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0 || Attachment.current != null) {
                            // The comparison is between a Label and a String, so it never matches
                            // and a non-null fieldText is always replaced by the count text.
                            if (fieldText != null && !"".equals(fieldText)) {
                                Label info;
                                if (mode == MODE_ADD_FIRST) {
                                    info = Label.concat(Strings.get(192), new Label(Drawing.formatCount(context.entry.count, 1)));
                                } else {
                                    info = Label.concat(Label.concat(Strings.get(193), new Label(Drawing.formatCount(context.entry.count, 3))),
                                            Label.concat(new Label(" "), Strings.get(250)));
                                }
                                fieldText = info;
                            }

                            BitmapFont bodyFont = PageDecoder.bodyFont;
                            Vector lines = Drawing.wrapText(fieldText, THJava.app.getScreen().screenWidth - 10, bodyFont, null);
                            for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
                                rowY += addLabel(5, rowY + 4, screenW - 2, new Label(lines.elementAt(lineIdx)), "", 2);
                            }
                            rowY += 8;
                        }

                        if (mode == MODE_ADD_FIRST) {
                            int groupCount = PageDecoder.history.groupList.size();
                            BrowserStore.currentUrl = "";
                            Label groupCaption;
                            int captionWidth = (groupCaption = (TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && Attachment.current != null && Attachment.current.kind == 0
                                    ? Strings.get(123) : Strings.get(236)).measure(labelFont, buttonFont) + 6;
                            int rowHeight = buttonFont.getHeight() + 2;
                            int listWidth = Strings.get(159).measure(labelFont, buttonFont) + rowHeight + 4;
                            // Group names are copied out with one extra slot; the selection in
                            // onChanged indexes this array.
                            SettingsStore.entryNames = new String[groupCount + 1];
                            int i;
                            for (i = 0; i < groupCount; i++) {
                                SettingsStore.entryNames[i] = (String) PageDecoder.history.groupList.elementAt(i);
                            }
                            // last entry lets the user create a new group
                            SettingsStore.entryNames[i] = Strings.get(159).toString();
                            int groupIndex = groupCount;
                            if (Attachment.current != null && Attachment.current.pendingLink != null && !"".equals(Attachment.current.pendingLink)) {
                                // indexOf gives -1 for an unknown group, and then currentUrl stays
                                // empty.
                                groupIndex = PageDecoder.history.groupList.indexOf(Attachment.current.pendingLink);
                            }

                            Label[] groupLabels = new Label[SettingsStore.entryNames.length];
                            for (int j = 0; j < SettingsStore.entryNames.length; j++) {
                                groupLabels[j] = new Label(SettingsStore.entryNames[j]);
                            }

                            rowY += Math.max(addLabel(4, rowY + 12, screenW - 8, groupCaption, "", 2),
                                    addChoice(captionWidth + 4, rowY + 12, listWidth, rowHeight, groupLabels, (short) groupIndex, (byte) 1, (byte) 0)) + 14;

                            if (groupIndex >= 0 && groupIndex != groupCount) {
                                BrowserStore.currentUrl = SettingsStore.entryNames[groupIndex];
                            }
                        }

                        if (mode == MODE_ADD_REDIRECT || mode == MODE_ADD_ENTRY) {
                            rowY += addCheckBox(rowY + 10, false, "fav", (byte) 1, Strings.get(231));
                            rowY += 10;
                        }

                        int totalHeight = rowY + (SoftKeyBar.height + 2);
                        if (context.getLayout().pageHeight < totalHeight) {
                            context.getLayout().setHeight(totalHeight);
                        }
                    }
                } else if (mode == MODE_FEEDBACK) {
                    title = Strings.get(126);
                    int fieldY = layoutY + addWrappedText(layoutY + 2, screenW - 8, Strings.get(129), "");
                    int rowY = fieldY + (addTextField(fieldY + 2, false, "", (byte) 0, 3) + 8);
                    rowY += 8;
                    rowY += addWrappedText(rowY + 2, screenW - 8, Strings.get(133), "");
                    fieldY = rowY + addWrappedText(rowY + 2, screenW - 8, Label.concat(Strings.get(130), Label.concat(new Label("/"), Strings.get(131))), "");
                    rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 1, 3) + 8);
                    rowY += 8;
                    fieldY = rowY + addWrappedText(rowY + 2, screenW - 8, Strings.get(132), "");
                    rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 2, 3) + 8);
                    rowY += 8;
                    rowY += addWrappedText(rowY + 2, screenW - 8, Strings.get(135), "");

                    if (context.getLayout().pageHeight < rowY) {
                        context.getLayout().setHeight(rowY);
                    }
                } else if (mode == MODE_SMS) {
                    title = Strings.get(117);
                    int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.get(184), "", 2);
                    int rowY = fieldY + (addTextField(fieldY + 2, false, inputText, (byte) 0, 3) + 8);
                    context.primaryText = inputText;
                    rowY += 8;
                    fieldY = rowY + addLabel(4, rowY + 2, screenW - 8, Strings.get(251), "", 2);
                    rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 1, 3) + 8);
                    rowY += 8;
                    if (context.getLayout().pageHeight < rowY) {
                        context.getLayout().setHeight(rowY);
                    }
                } else if (mode == MODE_WRITE_SMS || mode == MODE_EMAIL) {
                    title = mode == MODE_WRITE_SMS ? Strings.get(116) : Strings.get(352);

                    if (THJava.hasMessagingApi) {
                        int fieldY = layoutY + addWrappedText(layoutY + 2, screenW - 8, Strings.get(207), "");
                        layoutY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 0, 9) + 8);
                        layoutY += 8;
                    }

                    if (mode == MODE_EMAIL) {
                        String emailSubject = "";
                        if (PageDecoder.currentPage != null) {
                            emailSubject = PageDecoder.currentPage.getTitle();
                        }
                        int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.get(229), "", 2);
                        layoutY = fieldY + (addTextField(fieldY + 2, false, emailSubject, (byte) 1, 3) + 8);
                        context.secondaryText = emailSubject;
                        layoutY += 8;
                    }

                    int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.get(208), "", 2);
                    int rowY = fieldY + (addTextField(fieldY + 2, true, "", (byte) 2, 3) + 8);
                    rowY += 8;

                    if (context.getLayout().pageHeight < rowY) {
                        context.getLayout().setHeight(rowY);
                    }
                } else if (mode >= MODE_BASE_ID) {
                    title = Strings.get(58);
                    // This compares references, so only the shared empty literal skips the text.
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
                        if (SettingsStore.hasEntry(new StringBuffer().append("").append(itemId).toString())
                                && (pair = SettingsStore.getEntry(new StringBuffer().append("").append(itemId).toString())).count >= 2) {
                            recipient = pair.first;
                            subject = pair.second;
                            context.primaryText = recipient;
                            context.secondaryText = subject;
                        }

                        int fieldY = layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.get(85), "", 2);
                        int rowY = fieldY + (addTextField(fieldY + 2, false, recipient, (byte) 0, 3) + 8);
                        rowY += 8;
                        fieldY = rowY + addLabel(4, rowY + 2, screenW - 8, Strings.get(86), "", 2);
                        layoutY = fieldY + (addTextField(fieldY + 2, false, subject, (byte) 1, 8) + 8);
                        layoutY += 8;
                    }

                    if (mode - MODE_BASE_ID == 4) {
                        addTextField(layoutY + addLabel(4, layoutY + 2, screenW - 8, Strings.get(87), "", 2) + 2, false, "", (byte) 2, 3);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // finishLayout runs even after a layout exception, so the form still closes off with
            // whatever widgets were added.
            context.getLayout().finishLayout();
        }
    }

    private int layoutImage(int y, Image img) {
        if (context == null)
            return 0;
        if (context.getRoot() == null)
            return 0;

        Box root = context.getRoot();

        if (img != null) {
            ImageItem item = new ImageItem(4, y, new ImageContent(img), root);
            item.focusable = 0;
            context.addItem(item);
            return img.getHeight();
        }
        return 0;
    }

    private int addTextField(int y, boolean readOnly, String value, byte groupId, int inputFlags) {
        if (context == null)
            return 0;
        if (context.getRoot() == null)
            return 0;

        Box root = context.getRoot();
        int screenW = THJava.app.getScreen().screenWidth;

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
        field.index = groupId;
        field.focusable = 1;
        field.editable = readOnly;
        field.listener = this;
        context.addItem(field);

        return field.getHeight();
    }

    // adds the text as one label per wrapped line
    private int addWrappedText(int y, int width, Label text, String fontName) {
        int totalHeight = 0;
        Vector lines = Drawing.wrapText(text, width, SoftKeyBar.textFont, null);

        for (int i = 0; i < lines.size(); ++i) {
            totalHeight += addLabel(4, y + totalHeight, width, new Label(lines.elementAt(i)), fontName, 2);
        }

        return totalHeight;
    }

    // low 16 bits select the widget type, high 16 bits the style (2 = grey, not focusable)
    private int addLabel(int x, int y, int width, Label text, String fontName, int widgetFlags) {
        if (context == null)
            return 0;
        if (context.getRoot() == null)
            return 0;

        Box root = context.getRoot();

        switch (widgetFlags & 0xffff) {
            case 2:
                {
                    Attachment label = new Attachment(x, y, 0, 0, null, root, fontName, text, null, false, false);
                    if ((byte) (widgetFlags >> 16 & 0xffff) == 2) {
                        label.focusable = 0;
                        label.setColor(8421504);
                    } else {
                        label.focusable = (byte) (widgetFlags >> 16 & 0xffff);
                    }

                    if (label.focusable == 1) {
                        label.listener = this;
                    }

                    label.applyStyle();
                    label.wrapLines();
                    label.setWidth(width);

                    context.addItem(label);
                    return label.getHeight();
                }
            default:
                return 0;
        }
    }

    private int addCheckBox(int y, boolean checked, String group, byte focusable, Label label) {
        if (context == null)
            return 0;
        if (context.getRoot() == null)
            return 0;

        Box root = context.getRoot();

        CheckBox box = new CheckBox(4, y, 15, 15, BitmapFont.encode(group), checked, root, true, label, focusable);

        if (focusable != 0) {
            box.listener = this;
        }

        context.addItem(box);

        return box.getHeight();
    }

    private int addButton(int y, int width, int height, Label text, byte focusable) {
        if (context == null)
            return 0;
        if (context.getRoot() == null)
            return 0;

        Box root = context.getRoot();

        AlertItem button = new AlertItem(4, y, width, height, BitmapFont.encode(text.toString()), root, 0);

        if (focusable != 0) {
            button.focusable = 1;
            button.listener = this;
        } else {
            button.focusable = 0;
        }

        button.anchor = 64;

        if (Label.mode == 0)
            button.font = SoftKeyBar.getFont(0);

        context.addItem(button);

        return button.getHeight();
    }

    private int addChoice(int x, int y, int width, int height, Label[] labels, short selected,
            byte changeFlags, byte index) {
        if (context == null)
            return 0;
        if (context.getRoot() == null)
            return 0;

        Box root = context.getRoot();

        MenuList choice = new MenuList(x, y, width, height, null, selected, root, true);

        for (int i = 0; i < labels.length; i++) {
            choice.items.addElement(labels[i]);
        }

        choice.customFont = SoftKeyBar.getFont(0);

        if (changeFlags != 0) {
            choice.focusable = 1;
            choice.listener = this;
        } else {
            choice.focusable = 0;
        }

        choice.index = index;

        context.addItem(choice);

        return choice.getHeight();
    }

    /**
     * With slot bit 0x10 set, only the soft keys are refreshed and the form is not built.
     */
    final void onShow() {
        if ((TabSlots.slotStates[THJava.activeSlot] & 0x10) != 0) {
            THJava.updateSoftKeys();
            return;
        }
        commit();
    }

    /**
     * Sets closing first, so commit tears the form down instead of building it again.
     */
    final void finish() {
        closing = true;
        commit();
        THJava.app.getScreen().finish();
    }

    /**
     * Only the settings mode marks the reply flag that triggers SettingsStore.save on confirm.
     */
    private static void markChanged() {
        if (mode == MODE_SETTINGS) {
            THJava.waitingForReply = true;
        }
    }

    // commandId 1 confirms the form, 2 cancels it; otherwise a widget changed
    public final void onChanged(Widget widget, int commandId) {
        // A call with no widget only means something for confirm or cancel.
        if (widget == null && commandId != 1 && commandId != 2) {
            return;
        }
        try {
            Vector favorites = PageDecoder.history.favorites;

            if (commandId == 1) {
                boolean resendNeeded = false;
                // optionValues entries start at -1; a negative entry means the control was never
                // set, so the stored setting is kept as is.
                if (mode == MODE_SETTINGS) {
                    applied = true;
                    SettingsStore.soundMode = optionValues[2] >= 0 ? optionValues[2] : SettingsStore.soundMode;
                    SettingsStore.scrollSpeed = optionValues[8] >= 0 ? optionValues[8] : SettingsStore.scrollSpeed;
                    PageDecoder.fontMode = optionValues[4] >= 0 ? optionValues[4] : PageDecoder.fontMode;
                    SettingsStore.vibrateMode = optionValues[9] >= 0 ? optionValues[9] : SettingsStore.vibrateMode;
                    SettingsStore.extraMode = optionValues[11] >= 0 ? optionValues[11] : SettingsStore.extraMode;
                    String settingsCommand = "";
                    // Volume is stored 1..3 or 0; a change adds an "<IQ n>" line to the outgoing
                    // settings command.
                    if (optionValues[1] >= 0 && optionValues[1] != SettingsStore.volumeLevel) {
                        SettingsStore.volumeLevel = optionValues[1];
                        settingsCommand = new StringBuffer().append(settingsCommand).append("<IQ ").append(SettingsStore.volumeLevel).append(">\r\n").toString();
                        resendNeeded = true;
                    }
                    if (optionValues[3] >= 0 && optionValues[3] != SettingsStore.brightness - 1) {
                        SettingsStore.brightness = (byte) (optionValues[3] + 1);
                        settingsCommand = new StringBuffer().append(settingsCommand).append(THJava.buildVideoTag()).toString();
                    }
                    // optionValues[5] is 1 when the current profile equals string 104; 0 switches
                    // to profile 105. Bit-0 slots requeue the "<UA" line through Loader2 after
                    // dropping any queued one, others append it to the settings command.
                    if (optionValues[5] == 0) {
                        if (!Strings.get(105).toString().equals(SettingsStore.currentProfile)) {
                            SettingsStore.currentProfile = Strings.get(105).toString();
                            if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                                if (Loader2.active) {
                                    Loader2.removeQueued("<UA");
                                    Loader2.enqueue(new StringBuffer().append("<UA ").append(Integer.toHexString(Strings.get(105).getCode()))
                                            .append(" ").append(Strings.get(105).toString()).append(">\r\n").toString());
                                }
                            } else {
                                settingsCommand = new StringBuffer().append(settingsCommand).append("<UA ")
                                        .append(Integer.toHexString(Strings.get(105).getCode())).append(" ").append(Strings.get(105))
                                        .append(">\r\n").toString();
                            }
                            resendNeeded = true;
                        }
                    } else if (optionValues[5] == 1 && !Strings.get(104).toString().equals(SettingsStore.currentProfile)) {
                        SettingsStore.currentProfile = Strings.get(104).toString();
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                            if (Loader2.active) {
                                Loader2.removeQueued("<UA");
                                Loader2.enqueue(new StringBuffer().append("<UA ").append(Integer.toHexString(Strings.get(104).getCode()))
                                        .append(" ").append(Strings.get(104).toString()).append(">\r\n").toString());
                            }
                        } else {
                            settingsCommand = new StringBuffer().append(settingsCommand).append("<UA ")
                                    .append(Integer.toHexString(Strings.get(104).getCode())).append(" ").append(Strings.get(104).toString())
                                    .append(">\r\n").toString();
                        }
                        resendNeeded = true;
                    }

                    // When the sound choice changed, the collected command goes through
                    // handleScroll with the new choice; otherwise a non-empty command is appended
                    // to pendingOutput and sent when commit closes the form.
                    if (optionValues[0] >= 0 && optionValues[0] != SettingsStore.musicMode - 1) {
                        THJava.app.handleScroll(settingsCommand, optionValues[0]);
                    } else if (!"".equals(settingsCommand)) {
                        pendingOutput = new StringBuffer().append(pendingOutput).append(settingsCommand).toString();
                    }
                    if (resendNeeded && THJava.fullPageMode) {
                        TabSlots.persist();
                    }
                    finish();
                    // waitingForReply is set by markChanged on any settings edit, so settings are
                    // saved only after something was touched.
                    if (THJava.waitingForReply) {
                        SettingsStore.save();
                        THJava.waitingForReply = false;
                    }
                    return;
                }
                if (mode == MODE_FEEDBACK) {
                    THJava.sendFeedback(context.primaryText, context.secondaryText, context.bodyText);
                    finish();
                    return;
                }
                if (mode == MODE_SMS) {
                    try {
                        new Thread(new SmsSender(context.primaryText, context.secondaryText)).start();
                    } catch (Error e) {
                        MessageBox.show(Strings.get(217), new Label(e.toString()), 1, 0, 0, THJava.activeSlot);
                    }
                    finish();
                    return;
                }
                // Only MODE_WRITE_SMS and MODE_EMAIL fall past this block to the "<SM" send below.
                if (mode != MODE_WRITE_SMS && mode != MODE_EMAIL) {
                    if (mode >= MODE_BASE_ID) {
                        String request = null;
                        if (mode - MODE_BASE_ID == 2) {
                            String value = context.primaryText;
                            // "<DR 1 len,value>" carries the value length in hex; a 10-character
                            // value gives "<DR 1 a,value>".
                            request = new StringBuffer().append("<DR 1 ").append(Integer.toHexString(value.length()))
                                    .append(",").append(value).append(">\r\n").toString();
                        }
                        if (mode - MODE_BASE_ID == 3) {
                            String combined = new StringBuffer().append(context.primaryText).append("|").append(context.secondaryText).toString();
                            request = new StringBuffer().append("<DR 1 ").append(Integer.toHexString(combined.length()))
                                    .append(",").append(combined).append(">\r\n").toString();
                            Loader2.linkChanged = true;
                            StringPair entry = new StringPair(context.primaryText, context.secondaryText, (byte) 2);
                            // For a first use of itemId, or a saved pair that differs, a confirm
                            // box is shown and the request is parked in THJava fields;
                            // pendingConfirm then stops the immediate send below.
                            if (itemId != 0 && !SettingsStore.hasEntry(new StringBuffer().append("").append(itemId).toString())) {
                                THJava.pendingObject = this;
                                THJava.touchPoint = entry;
                                THJava.pendingPrefix = request;
                                pendingConfirm = true;
                                MessageBox.showChoice(Strings.get(58), Strings.get(256), Strings.get(51), 160, Strings.get(20), 161, THJava.activeSlot);
                            } else {
                                Loader2.linkChanged = true;
                                StringPair saved = SettingsStore.getEntry(new StringBuffer().append("").append(itemId).toString());
                                new StringBuffer().append("1 ").append(saved.first).append(" 2 ").append(entry.first).toString();
                                if (saved.first.equals(entry.first) && saved.second.equals(entry.second)) {
                                    pendingConfirm = false;
                                } else {
                                    THJava.pendingObject = this;
                                    THJava.touchPoint = entry;
                                    THJava.pendingPrefix = request;
                                    pendingConfirm = true;
                                    MessageBox.showChoice(Strings.get(58), Strings.get(256), Strings.get(51), 160, Strings.get(20), 161, THJava.activeSlot);
                                }
                            }
                        }
                        if (mode - MODE_BASE_ID == 4) {
                            String combined = new StringBuffer().append(context.primaryText).append("|").append(context.secondaryText).append("|")
                                    .append(context.bodyText).toString();
                            request = new StringBuffer().append("<DR 1 ").append(Integer.toHexString(combined.length()))
                                    .append(",").append(combined).append(">\r\n").toString();
                        }
                        if (request != null && !pendingConfirm) {
                            THJava.sendCommandDefault(THJava.activeSlot, request);
                        }
                        // pendingConfirm is static, so it is reset here before the next form sees
                        // it.
                        pendingConfirm = false;
                        finish();
                        return;
                    }
                    // Entry modes need both a name and an alternate name; a missing one shows a
                    // message and leaves the form open.
                    if (MODE_CREATE_FOLDER != mode && MODE_RENAME_FOLDER != mode
                            && (context.entry.alternateName == null || context.entry.name == null || "".equals(context.entry.alternateName) || "".equals(context.entry.name))) {
                        MessageBox.show(Strings.get(58), Strings.get(175), 1, 0, 0, THJava.activeSlot);
                        return;
                    }
                    if (mode == MODE_ADD_FIRST) {
                        if (PageDecoder.history != null && favorites != null) {
                            EntryData existing;
                            if ((existing = AccountList.find(favorites, context.entry.name, BrowserStore.currentUrl)) != null) {
                                int index;
                                if ((index = favorites.indexOf(existing)) >= 0) {
                                    // When an entry with this name and group exists, a
                                    // non-replacing save is refused if its flag is 2, asks for
                                    // confirmation if it is a different entry from the one
                                    // selected at layout, and otherwise updates state without
                                    // writing.
                                    if (!replacing) {
                                        if (existing.flag == 2) {
                                            MessageBox.show(Strings.get(58), Strings.get(230), 2, 0, 0, THJava.activeSlot);
                                            return;
                                        }
                                        if (selectedIndex != index) {
                                            MessageBox.showChoice(Strings.get(58), Strings.get(194), Strings.get(260), 150, Strings.get(20), 0, THJava.activeSlot);
                                            return;
                                        }
                                        AccountList.setState(2);
                                        if (current != null) {
                                            finish();
                                        }
                                        AccountList.pendingText = "";
                                        THJava.updateSoftKeys();
                                        return;
                                    }
                                    favorites.setElementAt(context.entry, index);
                                }
                            } else {
                                AccountList.setState(2);
                                AccountList.setState(0);
                            }
                        }
                        finish();
                    }
                    if (MODE_CREATE_FOLDER == mode || MODE_RENAME_FOLDER == mode) {
                        if (PageDecoder.history != null && favorites != null) {
                            // This check can never be true, because the enclosing condition
                            // already requires favorites to be non-null.
                            if (favorites == null) {
                                return;
                            }
                            EntryData modified;
                            (modified = current.context.entry.copy()).flag = 1;
                            if (MODE_RENAME_FOLDER == mode && Attachment.current.caption.equals(modified.name)) {
                                finish();
                                return;
                            }
                            String previousName = Attachment.current != null ? Attachment.current.caption.toString() : "";
                            // Folder names must be unique in groupList; a duplicate shows a
                            // message and keeps the form open.
                            if (PageDecoder.history.groupList.contains(modified.name)) {
                                MessageBox.show(Strings.get(58), Strings.get(160), 1, 0, 0, THJava.activeSlot);
                                return;
                            }
                            if (MODE_CREATE_FOLDER == mode) {
                                modified.group = modified.group != null && !"".equals(modified.group) ? modified.group : modified.name;
                                modified.group = modified.group.trim();
                                if ("".equals(modified.group)) {
                                    MessageBox.show(Strings.get(58), Strings.get(161), 1, 0, 0, THJava.activeSlot);
                                    return;
                                }
                                PageDecoder.history.groupList.addElement(modified.group);
                                favorites.addElement(modified);
                                EntryData accountFav;
                                if (Attachment.current != null && Attachment.current.kind == 0
                                        && (accountFav = AccountList.find(favorites, Attachment.current.caption.toString(), Attachment.current.pendingLink)) != null) {
                                    accountFav.group = modified.group;
                                    // The account entry is moved to sit where the new folder entry
                                    // was added, after its group is changed to the new folder.
                                    int insertAt = favorites.indexOf(modified);
                                    favorites.removeElement(accountFav);
                                    favorites.insertElementAt(accountFav, insertAt);
                                }
                                AccountList.listChanged = true;
                                AccountList.needsSave = true;
                            } else {
                                modified.name = modified.name.trim();
                                if ("".equals(modified.name)) {
                                    MessageBox.show(Strings.get(58), Strings.get(161), 1, 0, 0, THJava.activeSlot);
                                    return;
                                }
                                // Renaming moves every entry in the old group to the new name;
                                // folder entries, those with flag 1, also take the new name.
                                for (int itemIndex = 0; itemIndex < favorites.size(); itemIndex++) {
                                    EntryData item = (EntryData) favorites.elementAt(itemIndex);
                                    if (previousName.equals(item.group)) {
                                        item.group = modified.name;
                                        if (item.flag == 1) {
                                            item.name = modified.name;
                                        }
                                    }
                                }
                                int folderIndex;
                                if ((folderIndex = PageDecoder.history.groupList.indexOf(Attachment.current.caption.toString())) != -1) {
                                    PageDecoder.history.groupList.removeElementAt(folderIndex);
                                    PageDecoder.history.groupList.insertElementAt(modified.name, folderIndex);
                                    AccountList.listChanged = true;
                                    AccountList.needsSave = true;
                                }
                            }
                        }
                        BrowserStore.favoritesDirty = true;
                        finish();
                    }
                    if (mode == MODE_ADD_ENTRY) {
                        if (toggleState == 1 && PageDecoder.history != null && favorites != null) {
                            checkingOnly = true;
                            if (AccountList.findByUrl(context.entry.alternateName, favorites, 0) != null) {
                                AccountList.setState(2);
                            } else {
                                AccountList.setState(3);
                            }
                            checkingOnly = false;
                        }
                        PageDecoder.history.formChanged = false;
                        if (AccountList.findByUrl(context.entry.alternateName, favorites, 10) == null) {
                            AccountList.setState(5);
                        } else {
                            AccountList.setState(4);
                        }
                        THJava.sendCommandSecure(THJava.activeSlot,
                                new StringBuffer().append("<AR ").append(Drawing.nowStamp()).append(">\r\n").toString());
                        if (THJava.slotPages[THJava.activeSlot] != null) {
                            THJava.slotPages[THJava.activeSlot].text = BitmapFont.encode("");
                            ((SlotView) THJava.slotPages[THJava.activeSlot]).focusable = 0;
                        }
                        finish();
                    }
                    return;
                }
                String recipient = null;
                if (context.primaryText != null && context.primaryText.length() > 0) {
                    recipient = context.primaryText;
                }
                String positionXml = PageDecoder.getPositionXml();
                String xmlCommand = new StringBuffer().append(positionXml).append("<SM ").append(Drawing.escape(recipient)).append(Drawing.escape(context.secondaryText))
                        .append(Drawing.escape(context.bodyText)).append(" >").toString();
                THJava.sendCommandSecure(THJava.activeSlot, xmlCommand);
                if (THJava.hasMessagingApi && recipient != null && recipient.length() > 0) {
                    new SmsSender(recipient, buildMessage()).send();
                }
                THJava.sendFeedback(title.toString(), recipient, context.bodyText);
                finish();
                return;
            }
            if (commandId == 2) {
                // Cancelling a base-id form other than offset 0 sends "<DR 0>" in reply to the
                // request that opened it.
                if (mode >= MODE_BASE_ID && mode - MODE_BASE_ID != 0) {
                    THJava.sendCommandDefault(THJava.activeSlot, "<DR 0>\r\n");
                }
                finish();
                return;
            }
            if (widget instanceof CheckBox) {
                CheckBox checkBox;
                if ((checkBox = (CheckBox) widget).checked) {
                    if (mode == MODE_SETTINGS) {
                        markChanged();
                        if (checkBox.getGroupName().equals("https")) {
                            // optionValues[2] toggles between 0 and 1 as 1 - v; a message shows
                            // when it is turned off from 1.
                            if (optionValues[2] == 1) {
                                MessageBox.show(Strings.get(58), Strings.get(98), 1, 0, 0, THJava.activeSlot);
                            }
                            optionValues[2] = (byte) (1 - optionValues[2]);
                            return;
                        }
                        if (checkBox.getGroupName().equals("split")) {
                            // fontMode toggles as 2 - v, between 0 and 2.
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
                        toggleState = (byte) (1 - toggleState);
                    }
                }
                return;
            }
            if (widget instanceof Attachment) {
                Attachment label;
                if ((label = (Attachment) widget).link != null) {
                    THJava.sendCommandWithPrefix(THJava.activeSlot, Loader2.linkRequest(label.link), 0);
                }
                return;
            }
            if (widget instanceof AlertItem) {
                if (mode == MODE_SETTINGS) {
                    AlertItem button;
                    if ((button = (AlertItem) widget).getText().sameAs(Strings.get(169))) {
                        int size;
                        Label[] names = new Label[size = BrowserStore.optionEntries.size()];
                        for (int i = 0; i < size; i++) {
                            names[i] = new Label(((BookmarkEntry) BrowserStore.optionEntries.elementAt(i)).name);
                        }
                        new ListMenu(names, Strings.get(169), 0, 25, THJava.activeSlot).show();
                        finish();
                        return;
                    }
                    if (button.getText().sameAs(Strings.get(181))) {
                        int size;
                        Label[] names = new Label[size = BrowserStore.promptEntries.size()];
                        int activeIndex = 0;
                        for (int i = 0; i < size; i++) {
                            BookmarkEntry item = (BookmarkEntry) BrowserStore.promptEntries.elementAt(i);
                            names[i] = new Label(item.name);
                            if (item.id == Strings.activeId) {
                                activeIndex = i;
                            }
                        }
                        new ListMenu(names, Strings.get(181), activeIndex, 27, THJava.activeSlot).show();
                        finish();
                        return;
                    }
                    if (button.getText().sameAs(Strings.get(237))) {
                        SettingsStore.lastTab = 2;
                        PageDecoder.slotRecords[THJava.activeSlot] = 0;
                        THJava.slotFlags[THJava.activeSlot] = true;
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0) {
                            PageDecoder.slotBusy[THJava.activeSlot] = true;
                        }
                        THJava.sendCommandDefault(THJava.activeSlot, "<VW>\r\n");
                        finish();
                        return;
                    }
                    if (button.getText().sameAs(Strings.get(283))) {
                        THJava.app.handleCommand(THJava.activeSlot, 181);
                        finish();
                        return;
                    }
                    MessageBox.show(Strings.get(58), Strings.get(258), 3, 162, 0, THJava.activeSlot).confirmLabel = Strings.get(46);
                    return;
                }
            } else {
                if (widget instanceof TextField) {
                    markChanged();
                    TextField field;
                    // Values come from the shared PopupMenu editor. In the entry modes an editable
                    // field sets alternateName and any other field sets name; in the message modes
                    // field.index picks primary, secondary or body text.
                    if ((field = (TextField) widget) != null && context != null && context.entry != null && PopupMenu.instance != null && PopupMenu.instance.getValue() != null
                            && PopupMenu.instance.getValue().length() >= 0) {
                        if (mode != MODE_FEEDBACK && mode != MODE_SMS && mode != MODE_WRITE_SMS && mode != MODE_EMAIL && mode < MODE_BASE_ID) {
                            PopupMenu.instance.setText(PopupMenu.instance.inputText.trim());
                            if (field.editable) {
                                context.entry.alternateName = PopupMenu.instance.getValue();
                                return;
                            }
                            context.entry.name = PopupMenu.instance.getValue();
                        } else {
                            if (field.index == 0) {
                                context.primaryText = PopupMenu.instance.getValue();
                            } else if (field.index == 1) {
                                context.secondaryText = PopupMenu.instance.getValue();
                            }
                            if (field.index == 2) {
                                context.bodyText = PopupMenu.instance.getValue();
                            }
                            if (field.index == 3) {
                                PopupMenu.instance.getValue();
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
                        if (dropdown.index == 0) {
                            optionValues[0] = (byte) dropdown.selected;
                            return;
                        }
                        if (dropdown.index == 1) {
                            // Volume list position 0..3 maps to levels 1,2,3 and then 0; the
                            // fourth item stands for level 0, the same mapping layoutItems uses
                            // when it picks the initial selection.
                            optionValues[1] = (byte) (dropdown.selected + 1);
                            if (optionValues[1] == 4) {
                                optionValues[1] = 0;
                                return;
                            }
                        } else {
                            if (dropdown.index == 2) {
                                // The brightness list is reversed: position 0 is the top value,
                                // stored as brightness-1 = 2.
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
                    } else if (mode == MODE_ADD_FIRST && (BrowserStore.currentUrl = SettingsStore.entryNames[dropdown.selected]).equals(Strings.get(159).toString())) {
                        BrowserStore.currentUrl = "";
                    }
                }
            }
            return;
        } catch (OutOfMemoryError oom) {
            THJava.reclaimMemory(THJava.mainScreen, (Box) null);
            return;
        }
    }

    /**
     * Shows or tears down the form depending on closing: when closing it restores the page, root
     * and box saved in context, clears slot bit 0x80, flushes pendingOutput and stops the worker
     * thread; otherwise it sets bit 0x80, makes this the current screen, builds a fresh
     * FormContext and lays it out.
     */
    private void commit() {
        try {
            if (closing) {
                THJava.waitingForReply = false;
                closing = false;
                if (this.context != null) {
                    FormContext form;
                    PageDecoder.currentPage = (form = this.context).page;
                    Screen2.currentPage = form.root;
                    Screen2.currentBox = form.box;
                    form.formPage = null;
                    form.page = null;
                    if (form.root != null) {
                        form.root.parent = null;
                    }
                    if (form.box != null) {
                        form.box.parent = null;
                    }
                    form.root = null;
                    form.box = null;
                    // The page height is recomputed from the box count only for bit-0 slots whose
                    // form made no changes.
                    if (PageDecoder.currentPage != null && (TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && current != null && !current.dirty) {
                        int boxCount = PageDecoder.countBoxes();
                        PageDecoder.currentPage.setHeight(boxCount);
                    }
                    Screen2 screen = THJava.app.getScreen();
                    // Clearing bit 0x80 marks the slot as no longer showing this form;
                    // paintTooltip checks the same bit, so tooltips stop once this runs.
                    TabSlots.slotStates[THJava.activeSlot] &= 0xff7f;
                    this.context = null;
                    current = null;
                    if (needsRefresh) {
                        THJava.app.getScreen().resetPosition();
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                            screen.renderPage(PageDecoder.currentPage, screen.getCanvas().getWidth(), screen.getCanvas().getHeight());
                        }
                    }
                    if ((TabSlots.slotStates[THJava.activeSlot] & 1) != 0 && (dirty || needsRefresh)) {
                        // two navigation bits are kept per slot
                        Loader2.setNavigation(PageDecoder.navState >> (THJava.activeSlot << 1) & 3, true);
                        dirty = false;
                    }
                    // A page exactly as wide as the screen cannot scroll sideways, so the
                    // horizontal offsets reset to 0.
                    if (PageDecoder.currentPage.pageWidth == THJava.app.getScreen().screenWidth) {
                        THJava.app.getScreen().viewOffsetX = 0;
                        THJava.app.getScreen().viewX = 0;
                    }
                    PageDecoder.graphics.setColor(16777215);
                    PageDecoder.graphics.fillRect(0, 0, screen.getCanvas().getWidth(), screen.getCanvas().getHeight());
                    screen.scrollTo(PageDecoder.offsetX, PageDecoder.offsetY);
                    // When the stored vertical offset lies past the scrollable end of the page,
                    // viewY is clamped to the page height.
                    if (PageDecoder.fontMode != 0 && PageDecoder.offsetY > PageDecoder.currentPage.pageHeight - screen.scrollLimit) {
                        screen.viewY = Math.min(PageDecoder.currentPage.pageHeight, PageDecoder.offsetY) + screen.viewOffsetY;
                    }
                    screen.cursorX = PageDecoder.offsetX + PageDecoder.screenX - screen.viewX + screen.viewOffsetX;
                    screen.cursorY = PageDecoder.offsetY + PageDecoder.screenY - screen.viewY + screen.viewOffsetY;
                    if (needsRefresh) {
                        THJava.app.getScreen().flushView();
                    }
                    needsRefresh = false;
                    // The mode saved when the form opened is put back on screen; on slots without
                    // bit 0 fontMode is then zeroed because it only held that saved mode.
                    if (PageDecoder.fontMode != 0) {
                        screen.smoothScroll = false;
                        screen.setMode(PageDecoder.fontMode);
                        if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                            PageDecoder.fontMode = 0;
                        }
                    }
                    PopupMenu.pendingText = "";
                }
                Screen2.focusedWidget = null;
                Screen2.focusOffset = 0;
                THJava.setMenuOffset(true);
                if ((TabSlots.slotStates[THJava.activeSlot] & 0x200) == 0 && Screen2.menuPanel == null && (TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0
                        && (TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                    THJava.startIdleTimer();
                }
                // The orientation option is applied only after the form was confirmed and the
                // chosen value differs from pointerEnabled; XOR of the 0/1 values is non-zero
                // exactly when they differ.
                if (applied && optionValues[6] >= 0 && mode == MODE_SETTINGS && (optionValues[6] ^ (!SettingsStore.pointerEnabled ? 0 : 1)) != 0) {
                    if (SettingsStore.pointerEnabled) {
                        TabSlots.persist();
                    }
                    THJava.app.handleCommand(THJava.activeSlot, 153);
                }
                // Settings commands collected while the form was open are sent in one call on
                // close, then the buffer is reset to null.
                if (pendingOutput != null && !"".equals(pendingOutput)) {
                    THJava.sendCommandDefault(THJava.activeSlot, pendingOutput);
                }
                pendingOutput = null;
                AccountList.refresh();
                THJava.app.getScreen().setScrollMode(0);
                busy = false;
                // The animation worker started in the constructor is flagged to stop and waited
                // for, so no thread outlives the form.
                if (worker != null) {
                    worker.stopped = true;
                    Drawing.waitFor(worker, worker);
                }
            } else {
                // Bit 0x80 marks the slot as showing this form, and current points at it, so
                // paintTooltip and the finish path in onChanged can find the open screen.
                TabSlots.slotStates[THJava.activeSlot] |= 0x80;
                current = this;
                int screenW = THJava.app.getScreen().screenWidth;
                int maxHeight = THJava.app.getScreen().getCanvas().getHeight();
                try {
                    if ((TabSlots.slotStates[THJava.activeSlot] & 1) == 0) {
                        // On a non-bit-0 slot the screen mode is saved into fontMode and reset to
                        // 0 while the form is up; the closing path restores it through setMode and
                        // then clears fontMode again.
                        PageDecoder.fontMode = (byte) THJava.app.getScreen().savedMode;
                        THJava.app.getScreen().setMode(0);
                    }
                    this.context = new FormContext(screenW, maxHeight);
                    layoutItems();
                    FormContext form;
                    // formPage is null when layout produced nothing, so the focus and repaint
                    // steps are skipped rather than reading element 0 of an empty list.
                    if (this.context != null && (PageDecoder.currentPage = (form = this.context).formPage) != null) {
                        THJava.app.getScreen().prepareForm();
                        THJava.app.getScreen().layoutForm();
                        // Focus starts on the first item added, at its centre.
                        Widget first = (Widget) form.formPage.content.items.elementAt(0);
                        THJava.app.getScreen().focusWidget(first, first.getWidth() >> 1, first.getHeight() >> 1);
                        THJava.app.getScreen().repaint();
                    }
                } catch (Exception ex) {
                } catch (OutOfMemoryError oom) {
                    THJava.reclaimMemory(THJava.mainScreen, (Box) null);
                }
                THJava.setMenuOffset(true);
            }
            THJava.updateSoftKeys();
            THJava.repaintCanvas();
            return;
        } catch (OutOfMemoryError oom) {
            THJava.reclaimMemory(THJava.mainScreen, (Box) null);
            return;
        }
    }

    /**
     * SMS text: string 211 alone for an empty body, else that string, a newline, and string 208
     * with the body. Email uses string 355 with " : subject" instead.
     */
    private String buildMessage() {
        if (mode == MODE_WRITE_SMS) {
            if (context.bodyText.length() == 0) {
                return Strings.get(211).toString();
            }
            return Label.concat(Label.concat(Strings.get(211), new Label("\n")), Label.concat(Strings.get(208), new Label(context.bodyText))).toString();
        }
        if (context.bodyText.length() == 0) {
            return Label.concat(Strings.get(355), new Label(new StringBuffer().append(" : ").append(context.secondaryText).toString())).toString();
        }
        return Label.concat(Label.concat(Strings.get(355), new Label(new StringBuffer().append(" : ").append(context.secondaryText).append("\n").toString())),
                Label.concat(Strings.get(208), new Label(context.bodyText))).toString();
    }

    /**
     * Draws a help box for the focused settings widget, only while this form shows the settings
     * mode; the text is chosen by checkbox group, button label or list index.
     */
    public static void paintTooltip(Graphics g) {
        Screen2 screen = THJava.app.getScreen();
        Widget fWidget = Screen2.focusedWidget;
        SettingsScreen currentScreen = current;
        if (fWidget != null && currentScreen != null && (TabSlots.slotStates[THJava.activeSlot] & 0x80) != 0 && mode == MODE_SETTINGS) {
            Widget widget = fWidget;
            int stringIdx;
            if (fWidget instanceof CheckBox) {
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
                if ((aButton = (AlertItem) widget).getText().sameAs(Strings.get(257))) {
                    stringIdx = 336;
                } else if (aButton.getText().sameAs(Strings.get(169))) {
                    stringIdx = 337;
                } else if (aButton.getText().sameAs(Strings.get(181))) {
                    stringIdx = 338;
                } else if (aButton.getText().sameAs(Strings.get(237))) {
                    stringIdx = 339;
                } else if (aButton.getText().sameAs(Strings.get(283))) {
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

            int msgIndex = stringIdx;
            if (stringIdx == -1) {
                return;
            }

            String tipText = "";
            if (msgIndex >= 0) {
                tipText = Strings.get(msgIndex).toString();
            }

            int maxW = screen.screenWidth - 20;
            Font tipFont = SoftKeyBar.getFont(0);
            String wrappedText = Drawing.wrapString(tipText, maxW, tipFont).replace('\t', '\n');
            int lastNewline = 0;
            int newlineIdx;
            int tipW;
            // Only one line needs measuring without a newline; otherwise the loop takes the widest
            // line.
            if ((newlineIdx = wrappedText.indexOf(10)) == -1) {
                tipW = Math.min(maxW, tipFont.stringWidth(wrappedText) + 5);
            } else {
                tipW = 0;
            }
            int lineCount = 0;
            for (; newlineIdx != -1; newlineIdx = wrappedText.indexOf("\n", newlineIdx + 1)) {
                // lastNewline points at the newline itself, so lines after the first include it in
                // their measured width.
                tipW = Math.max(tipW, tipFont.stringWidth(wrappedText.substring(lastNewline, newlineIdx)) + 5);
                lineCount++;
                lastNewline = newlineIdx;
            }
            lineCount++;
            int tipHeight = lineCount * tipFont.getHeight() + 5;

            // keep the tooltip on screen, below the cursor if it fits, else above it
            int tipX;
            // The box is centred on the cursor, pushed in to x = 10 when that would go past the
            // left edge, then shifted left if it runs past the right edge.
            if ((tipX = screen.cursorX - (tipW >> 1)) < 0) {
                tipX = 10;
            }
            if (tipX + tipW + 10 > screen.screenWidth) {
                tipX += screen.screenWidth - (tipX + tipW + 10);
            }
            int tooltipY;
            // The box goes below the cursor unless that hits the soft-key bar; then above, unless
            // that hits the action bar; then it is centred vertically in the space above the soft
            // keys.
            if ((tooltipY = screen.cursorY + 13) + tipHeight > screen.screenHeight - SoftKeyBar.height && (tooltipY = screen.cursorY - tipHeight - 1) < ActionBar.height) {
                tooltipY = screen.screenHeight - SoftKeyBar.height - tipHeight >> 1;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The clip is saved and restored around drawing, along with colour and font, so the
            // caller's graphics state is left untouched.
            g.setClip(tipX - 1, tooltipY - 1, tipW + 2, tipHeight + 2);

            int colorBackup = g.getColor();
            Font fontBackup = g.getFont();
            g.setFont(tipFont);
            g.setColor(0);
            g.drawRect(tipX, tooltipY, tipW, tipHeight);

            // With isLowMemory returning 0 the background is solid black; otherwise a 1-px column
            // of 0x80000000 pixels, half-alpha black, is stretched across it.
            if (PageDecoder.isLowMemory() == 0) {
                g.setColor(0);
                g.fillRect(tipX + 1, tooltipY + 1, tipW - 1, tipHeight - 1);
            } else {
                // half transparent black background
                int[] data = new int[tipHeight];
                for (int ty = tipHeight - 1; ty >= 0; ty--) {
                    data[ty] = Integer.MIN_VALUE;
                }
                Screen2.drawImage(g, Image.createRGBImage(data, 1, tipHeight, true), null, tipX + 1, tooltipY + 1, tipW - 1, tipHeight - 1);
            }
            g.setColor(16777215);

            int lineEnd;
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
