import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ChapterLoader extends Canvas implements Runnable, CommandListener {
    private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    public boolean cancelled = false;
    private int section = 1;
    private BibleMidlet reader;
    int width = 0;
    int height = 0;
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    String message = null;
    int chapterLength = 286;
    int repaintInterval = 143;
    int entryIndex = 1;
    public Display display;
    InputStream stream = null;
    boolean failed = false;
    Class ownerClass = null;

    public ChapterLoader(BibleMidlet midlet, Display display, int width, int height, int section) {
        this.reader = midlet;
        this.section = section;
        this.ownerClass = getClass();
        this.display = display;
        this.height = height;
        this.width = width;
        this.barX = width >> 3;
        this.barY = height >> 1;
        this.barWidth = width - (this.barX << 1);
        this.barHeight = 10;
        this.message = new StringBuffer()
                .append("Loading ")
                .append(BibleMidlet.bookNames[BibleMidlet.bookIndex - 1])
                .toString();
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        try {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(0x000000);
            g.setClip(barX - 2, barY - reader.lineHeight - 2, barWidth + 4, barHeight + reader.lineHeight + 4);
            g.setFont(reader.font);
            g.drawString(message, barX, barY - reader.lineHeight, 0);
            g.setColor(0x000000);
            g.drawRect(barX, barY, barWidth, barHeight);
            g.setColor(0x0000CC);
            int barFill = entryIndex * (width - (barX << 1) - 3) / chapterLength;
            g.fillRect(barX + 2, barY + 2, barFill, 7);
            if (cancelled || BibleMidlet.ready) {
                reader.repaint();
                display.setCurrent(reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetAndLoad() {
        BibleMidlet.chapterBytes = null;
        reader.loadMode = 1;
        loadSection(section);
    }

    public void loadSection(int mode) {
        stream = null;
        BibleMidlet.bytesRead = 0;
        reader.loadMode = mode;
        if (mode == 1)
            stream = ownerClass.getResourceAsStream("/bin/" + BibleMidlet.bookIndex + ".bin");
        else
            stream = ownerClass.getResourceAsStream("/bin/" + BibleMidlet.bookIndex + "-" + (mode - 1) + ".bin");
        try {
            BibleMidlet.chapterBytes = new byte[reader.bufferSize];
            BibleMidlet.bytesRead = reader.readData(BibleMidlet.chapterBytes, stream);
        } catch (Throwable e) {
            failed = true;
            e.printStackTrace();
        }
    }

    public void run() {
        resetAndLoad();
        if (failed) {
            reader.showAlert("Could not load chapter! Not enough memory", "Could not load chapter", 1);
            reader.display.setCurrent(reader);
            return;
        }
        try {
            BibleMidlet.entryCount = 0;
            BibleMidlet.pageCount = 1;
            BibleMidlet.headerEnd = 0;
            BibleMidlet.textEnd = 0;
            BibleMidlet.verseCount = 0;
            int pageY = reader.topY;
            if (BibleMidlet.bookIndex == 1 || BibleMidlet.bookIndex == 9) {
                pageY = 2;
            }
            int lastWsPos = 0;
            boolean inUrdu = false;
            int word_start = 0;
            int lineCount = 1;
            int targetFooterLine = width - reader.rightMargin - reader.textX - BibleMidlet.charWidths[65];
            char[] lineBuf;
            short[] words;
            int lastTotal;
            int breakIndex;
            try {
                lineBuf = new char[targetFooterLine + 1];
                words = new short[350];
                lastTotal = 0;
                breakIndex = 0;
            } catch (Exception e) {
                reader.showAlert("Could not load chapter! Not enough memory.", "Out of memory", 1);
                reader.repaint();
                display.setCurrent(reader);
                return;
            }
            for (int i = 0; i < 300; i++) BibleMidlet.verseStarts[i] = 0;
            boolean leadingSpaceSkipped = false;
            int j = 0;
            int lineHeight = reader.lineHeight;
            int sectionNumber = 1;

            // Layout modes: 0 Arabic and Urdu, 1 Urdu only, 2 Arabic only
            while (sectionNumber <= BibleMidlet.chunkCounts[BibleMidlet.bookIndex - 1]) {
                try {
                    if (stream == null) {
                        BibleMidlet.entryCount = 0;
                        BibleMidlet.loadAborted = true;
                        BibleMidlet.ready = false;
                        BibleMidlet.loading = false;
                        reader.showAlert("Could not load chapter! Installation seems to be corrupt",
                                "Could not load chapter", 1);
                        cancelled = true;
                        reader.repaint();
                        display.setCurrent(reader);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    if (stream != null) try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                int pXPos = BibleMidlet.charWidths[32];
                boolean inArabic = false;
                for (int bytePos = 0; bytePos < BibleMidlet.bytesRead; bytePos++) {
                    if (cancelled) {
                        BibleMidlet.loadAborted = true;
                        BibleMidlet.ready = false;
                        BibleMidlet.entryCount = 0;
                        BibleMidlet.loading = false;
                        BibleMidlet.chapterBytes = null;
                        return;
                    }
                    if (BibleMidlet.chapterBytes == null) {
                        break;
                    }
                    // Read the chapter header and its verse count
                    if (section == 1 && !leadingSpaceSkipped) {
                        leadingSpaceSkipped = true;
                        if (bytePos == 0 && BibleMidlet.chapterBytes[bytePos] == '<' &&
                                BibleMidlet.chapterBytes[bytePos + 1] == 's' &&
                                BibleMidlet.headerEnd == 0) {
                            BibleMidlet.headerEnd = 5;
                            int k = 5;
                            while (BibleMidlet.chapterBytes[k + 1] != '"') {
                                k++;
                            }
                            BibleMidlet.textEnd = k + 1;
                            int digitPos = k + 6;
                            BibleMidlet.verseCount = 0;
                            while (true) {
                                BibleMidlet.verseCount = BibleMidlet.verseCount + (BibleMidlet.chapterBytes[digitPos] - 48);
                                if (BibleMidlet.chapterBytes[digitPos + 1] == '"') {
                                    break;
                                }
                                BibleMidlet.verseCount = BibleMidlet.verseCount * 10;
                                digitPos++;
                            }
                            bytePos = digitPos + 2;
                            chapterLength = BibleMidlet.verseCount;
                            repaintInterval = Math.max(1, chapterLength >> 1);
                            entryIndex = 1;
                            continue;
                        }
                    }
                    // An Arabic line starts at <r>
                    if (!inArabic && BibleMidlet.chapterBytes[bytePos] == '<' &&
                            BibleMidlet.chapterBytes[bytePos + 1] == 'r' &&
                            (reader.layoutMode == 0 || reader.layoutMode == 2)) {
                        inArabic = true;
                        inUrdu = false;
                        pXPos = BibleMidlet.charWidths[32];
                        j++;
                        bytePos += 3;
                        word_start = bytePos;
                        if (j > 1) {
                            bytePos++;
                            word_start = bytePos;
                        }
                        entryIndex = j;
                        if (entryIndex % repaintInterval == 0) {
                            repaint();
                        }
                        if (BibleMidlet.verseStarts[j] == 0) {
                            BibleMidlet.verseStarts[j] = (short) BibleMidlet.entryCount;
                        }
                    }
                    // An Urdu line starts at <a n=V>
                    if (!inUrdu && BibleMidlet.chapterBytes[bytePos] == '<' &&
                            BibleMidlet.chapterBytes[bytePos + 1] == 'a' &&
                            (reader.layoutMode == 0 || reader.layoutMode == 1)) {
                        inUrdu = true;
                        inArabic = false;
                        pXPos = BibleMidlet.charWidths[32];
                        if (reader.layoutMode == 1) j++;
                        for (int k = bytePos + 5; k < bytePos + 8; k++) {
                            if (BibleMidlet.chapterBytes[k + 1] == '>') {
                                bytePos = k + 1;
                                break;
                            }
                        }
                        word_start = bytePos + 1;
                        bytePos++;

                        if (reader.layoutMode == 1) {
                            if (BibleMidlet.verseStarts[j] == 0) {
                                BibleMidlet.verseStarts[j] = (short) BibleMidlet.entryCount;
                            }
                            entryIndex = j;
                        }
                    }
                    short ch = (short) (BibleMidlet.chapterBytes[bytePos] & 0xFF);
                    if (inArabic) {
                        if (ch == 32 && pXPos <= targetFooterLine) {
                            lastWsPos = bytePos;
                            breakIndex = lastTotal;
                        }
                    } else if (inUrdu && ch == 32 && pXPos <= targetFooterLine) {
                        lastWsPos = bytePos;
                        breakIndex = lastTotal;
                    }
                    // Line full: close it at the last space that fit
                    if ((inUrdu || inArabic) && pXPos >= targetFooterLine && breakIndex != 0) {
                        if (BibleMidlet.chapterBytes[word_start] != '\n') {
                            if (BibleMidlet.chapterBytes[word_start] == ' ') word_start++;
                        } else word_start++;
                        if (lastWsPos < word_start) {
                            word_start = lastWsPos;
                        }
                        BibleMidlet.entryRanges[++BibleMidlet.entryCount] = (word_start << 10) | (lastWsPos - word_start);
                        BibleMidlet.entryVerses[BibleMidlet.entryCount] = (short) j;
                        BibleMidlet.entrySections[BibleMidlet.entryCount] = (short) section;
                        if (inArabic) {
                            BibleMidlet.entryKinds[BibleMidlet.entryCount] = '\u0001';
                        } else {
                            BibleMidlet.entryKinds[BibleMidlet.entryCount] = '\u0002';
                        }
                        if (reader.layoutMode == 2) {
                            pageY += 26;
                            lineHeight = 26;
                        } else if (reader.layoutMode == 0) {
                            if (inUrdu) {
                                lineHeight = 20;
                                pageY += 20;
                            } else if (inArabic) {
                                lineHeight = 26;
                                pageY += 26;
                            }
                        } else if (reader.layoutMode == 1) {
                            pageY += 20;
                            lineHeight = 20;
                        }
                        if (pageY + lineHeight >= height - reader.footerHeight) {
                            lineCount++;
                            BibleMidlet.pageStarts[lineCount] = (short) BibleMidlet.entryCount;
                            pageY = 2;
                        }

                        // Move the words after the break to the start of the buffer
                        pXPos = BibleMidlet.charWidths[32];
                        int k = 0;
                        for (int l = breakIndex; l < lastTotal; l++) {
                            if (inUrdu) {
                                if (words[l] != '#')
                                    words[k] = words[l];
                                if (words[l] < 240 && words[l] != '#') pXPos += words[l] == '&' ? 6 : 8;
                            } else if (inArabic) {
                                if (words[l] != '#')
                                    words[k] = words[l];
                                if (words[l] < 240 && words[l] != '#') pXPos += words[l] == '&' ? 6 : 8;
                            }
                            k++;
                        }
                        lastTotal = k;
                        if (lastWsPos < word_start) lastWsPos = word_start;
                        if (lastTotal == 0) {
                            word_start = lastWsPos;
                            pXPos = BibleMidlet.charWidths[32];
                        } else if (lastTotal == 1 && lineBuf[0] == '\u0001' && inUrdu) {
                            lastTotal = 0;
                            word_start = lastWsPos + 1;
                        } else if (lastTotal == 1 && lineBuf[0] == '\u0001' && inArabic) {
                            lastTotal = 0;
                            word_start = lastWsPos + 1;
                        } else {
                            word_start = lastWsPos;
                        }
                        if (inArabic) {
                            if (ch == 32) lastWsPos = bytePos;
                        } else if (inUrdu && ch == 32) {
                            lastWsPos = bytePos;
                        }
                    }

                    if ((inUrdu || inArabic) && BibleMidlet.chapterBytes[bytePos] == '\n') {
                        if (BibleMidlet.chapterBytes[word_start] != '\n') {
                            if (BibleMidlet.chapterBytes[word_start] == ' ') word_start++;
                        } else word_start++;
                        boolean leadingSpace = false;

                        // Close off the words of this line with an entry ending at bytePos
                        if (lastTotal > 1) {
                            if (bytePos < word_start) word_start = bytePos;
                            BibleMidlet.entryRanges[++BibleMidlet.entryCount] = (word_start << 10) | (bytePos - word_start);
                            BibleMidlet.entryVerses[BibleMidlet.entryCount] = (short) j;
                            BibleMidlet.entrySections[BibleMidlet.entryCount] = (short) section;
                            if (inArabic) {
                                BibleMidlet.entryKinds[BibleMidlet.entryCount] = '\u0001';
                            } else {
                                BibleMidlet.entryKinds[BibleMidlet.entryCount] = '\u0002';
                            }
                            if (inArabic && pXPos + 15 >= targetFooterLine) {
                                BibleMidlet.entryRanges[++BibleMidlet.entryCount] = -193535;
                                BibleMidlet.entryKinds[BibleMidlet.entryCount] = '\u0001';
                                BibleMidlet.entryVerses[BibleMidlet.entryCount] = (short) j;
                                BibleMidlet.entrySections[BibleMidlet.entryCount] = (short) section;
                                pageY += 26;
                                leadingSpace = true;
                            }
                        }
                        lastTotal = 0;
                        pXPos = BibleMidlet.charWidths[32];
                        if (reader.layoutMode == 2) {
                            if (entryIndex != chapterLength) {
                                pageY += 26;
                                lineHeight = 26;
                            }
                        } else if (reader.layoutMode == 0) {
                            if (inUrdu) {
                                if (entryIndex != chapterLength) {
                                    lineHeight = 26;
                                    pageY += 26;
                                }
                            } else if (inArabic) {
                                lineHeight = 26;
                                pageY += 26;
                                if (!leadingSpace) {
                                    lineHeight += 2;
                                    pageY += 2;
                                }
                            }
                        } else if (reader.layoutMode == 1 && entryIndex != chapterLength) {
                            pageY += 20;
                            lineHeight = 20;
                        }
                        if (pageY + lineHeight >= height - reader.footerHeight) {
                            lineCount++;
                            if (leadingSpace) {
                                BibleMidlet.pageStarts[lineCount] = (short) (BibleMidlet.entryCount - 1);
                                pageY = 26;
                            } else {
                                BibleMidlet.pageStarts[lineCount] = (short) BibleMidlet.entryCount;
                                pageY = 2;
                            }
                        }
                        inUrdu = false;
                        inArabic = false;
                    } else if (BibleMidlet.chapterBytes[bytePos] == '\n') {
                        lastTotal = 0;
                        pXPos = BibleMidlet.charWidths[32];
                        inUrdu = false;
                        inArabic = false;
                    }
                    // Collect the glyphs of the current Arabic or Urdu line
                    if (inUrdu) {
                        if (ch != '#') {
                            words[lastTotal++] = ch;
                        }
                        if (ch < 240 && ch != '#') {
                            pXPos += (ch == '&' ? 6 : 8);
                        }
                    } else if (inArabic) {
                        if (ch != '#') {
                            words[lastTotal++] = ch;
                        }
                        if (ch < 240 && ch != '#')
                            pXPos += (ch == '&' ? 6 : 8);
                    }
                }
                BibleMidlet.pageStarts[lineCount + 1] = (short) (BibleMidlet.entryCount + 1);
                BibleMidlet.entrySections[BibleMidlet.entryCount] = (short) section;
                section++;
                if (section > BibleMidlet.chunkCounts[BibleMidlet.bookIndex - 1]) {
                    break;
                }
                // Load the next section
                BibleMidlet.entryCount++;
                BibleMidlet.entrySections[BibleMidlet.entryCount] = (short) section;
                inUrdu = false;
                loadSection(section);
                sectionNumber++;
            }

            if (BibleMidlet.chunkCounts[BibleMidlet.bookIndex - 1] != 1) {
                loadSection(1);
            }
            int referenceLength = 0;
            int textEndLocal = BibleMidlet.textEnd;
            char[] reference = new char[targetFooterLine - BibleMidlet.charWidths[65]];
            reference[0] = ' ';
            reference[1] = '(';
            int referenceReadLength = BibleMidlet.charWidths[32] +
                    BibleMidlet.charWidths[40] + BibleMidlet.charWidths[41];
            int firstRefLength = BibleMidlet.bookNames[BibleMidlet.bookIndex - 1].length();

            try {
                byte[] charBytes = BibleMidlet.bookNames[BibleMidlet.bookIndex - 1].getBytes("UTF-8");
                for (int k = 0; k < firstRefLength; k++) {
                    referenceLength += BibleMidlet.charWidths[charBytes[k]];
                }
            } catch (Exception e) {
                referenceLength = firstRefLength + 10;
            }

            int refPos = 2;
            for (int bytePos = BibleMidlet.headerEnd + 1; bytePos <= textEndLocal - 1; bytePos++) {
                byte nameByte = BibleMidlet.chapterBytes[bytePos];
                if (nameByte == '"') {
                    break;
                }
                referenceReadLength += BibleMidlet.charWidths[nameByte & 0xFF];
                reference[refPos] = (char) (nameByte & 0xFF);
                if (refPos + 2 > targetFooterLine - BibleMidlet.charWidths[65] || nameByte == '"') {
                    break;
                }
                refPos++;
            }
            reference[refPos] = ')';
            if (referenceReadLength + referenceLength + 5 <= targetFooterLine - BibleMidlet.charWidths[65])
                BibleMidlet.chapterTitle = new StringBuffer().append(BibleMidlet.bookIndex).append(". ").append(BibleMidlet.bookNames[BibleMidlet.bookIndex - 1]).append(new String(reference, 0, refPos + 1)).toString();
            else
                BibleMidlet.chapterTitle = new StringBuffer().append(BibleMidlet.bookIndex).append(".").append(new String(reference, 0, refPos + 1)).toString();
            BibleMidlet.pageCount = lineCount;
            BibleMidlet.ready = true;
            reader.pending = false;
            if (cancelled) {
                BibleMidlet.loadAborted = true;
                BibleMidlet.ready = false;
                BibleMidlet.entryCount = 0;
                BibleMidlet.loading = false;
                BibleMidlet.chapterBytes = null;
            }

            if (!cancelled && !BibleMidlet.ready) {
                return;
            }
            if (BibleMidlet.ready == true) {
                reader.addCommand(reader.navCommands.nextCmd);
                reader.addCommand(reader.navCommands.prevCmd);
                reader.addCommand(reader.navCommands.firstCmd);
                if (reader.hasBookmarks == true) {
                    reader.removeCommand(reader.navCommands.removeCmd);
                    reader.addCommand(reader.navCommands.addCmd);
                    reader.addCommand(reader.navCommands.lastCmd);
                } else {
                    reader.removeCommand(reader.navCommands.lastCmd);
                    reader.removeCommand(reader.navCommands.addCmd);
                    reader.addCommand(reader.navCommands.removeCmd);
                }

            }
            reader.repaint();
            display.setCurrent(reader);

        } catch (OutOfMemoryError e) {
            reader.showAlert("Could not load chapter! Out of memory?", "Could not load chapter", 1);
            BibleMidlet.chapterBytes = null;
            BibleMidlet.chapterTitle = null;
            BibleMidlet.loadAborted = true;
            reader.chapterLoaded = false;
            BibleMidlet.ready = false;
            BibleMidlet.entryCount = 0;
            BibleMidlet.loading = false;
            reader.repaint();
            display.setCurrent(reader);
        } catch (Exception e) {
            e.printStackTrace();
            BibleMidlet.chapterBytes = null;
            BibleMidlet.chapterTitle = null;
            BibleMidlet.loadAborted = true;
            reader.chapterLoaded = false;
            BibleMidlet.ready = false;
            BibleMidlet.entryCount = 0;
            BibleMidlet.loading = false;
            reader.repaint();
            display.setCurrent(reader);
        }
    }

    public void cancel() {

        cancelled = true;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            cancel();
            BibleMidlet.chapterBytes = null;
            BibleMidlet.selectedVerse = -1;
            BibleMidlet.loading = false;
            BibleMidlet.ready = false;
            BibleMidlet.entryCount = 0;
            BibleMidlet.chapterTitle = null;
            BibleMidlet.loadAborted = true;
            reader.repaint();
            display.setCurrent(reader);

        }
    }


}
