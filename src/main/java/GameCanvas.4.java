import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static Player2 player;
	public static Stage audioPlayer;
	public static Actor mainActor;
	public static Actor secondActor;
	public static Actor thirdActor;

	public static int elapsedTicks;
	public static int barFlashTimer;
	public static int frameCounter2 = 0;
	public static int tileSize;
	public static int currentMode = 0;
	public static Effect[] dialogs;
	public static int pageIndex;
	public static int animTick = 0;
	public static int bossLevelId;

	public static byte[] auxDataA;
	public static byte[] extTextData;
	public static short[] auxOffsets;
	public static short[] extTextOffsets;
	public static byte[] altTextData;
	public static short[] altTextOffsets;
	public static int deltaX;
	public static int deltaY;
	public static int backgroundColor;
	public static int drawOffsetX;
	public static boolean optionLocked;
	public static boolean fitsVertically;

	private static int tagStyle;

	public static byte[] outputBuffer;
	public static int digitPosition;
	public static byte[] digitBuffer;
	public static int heroIndex;

	public static final int[] bandColors;
	public static final int[] bandWidths;

	public static Effect battleMenu;
	public static int bonusTimer;
	public static int chosenLevel;
	public static short[] bestScores;
	public static byte[] bestStars;
	public static int baseScore;
	public static int bonusCount2;
	public static int moveDir;
	public static int jumpHeight;
	public static int damageBonus;

	public static boolean blinkEnabled;

	// textRef -1 is empty, -2 is the output buffer, refs with 0x8400 set index the extended text table
	private static int measureText(int textRef, int style) {
		if (textRef == -1) {
			return 0;
		}

		byte[] data;
		short[] offsets = null;
		int start = 0;
		int end = 400;

		if (textRef == -2) {
			data = outputBuffer;
		} else if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			textRef &= 0x3ff;
		} else {
			data = auxDataA;
			offsets = auxOffsets;
		}

		if (offsets != null) {
			start += offsets[textRef];
			end += offsets[textRef];
		}

		int width = 0;
		for (int i = start; i < end && data[i] != -1; ++i) {
			width += charWidth(data[i], style);
		}
		return width;
	}

	private static int countWrappedLines(int textRef, int maxWidth, int flags, int style) {
		if (textRef == -1) {
			optionLocked = true;
			fitsVertically = true;
			return 0;
		}

		byte[] data;
		short[] offsets;
		int index = textRef;

		if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			index = textRef & 0x3ff;
			if (currentMode == 8) {
				data = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			data = auxDataA;
			offsets = auxOffsets;
		}

		short start = offsets[index];
		int end = offsets[index + 1];
		// len is the index of the entry's last byte.
		int len = end - 1 - start;
		int lineCount = 0;
		int width = 0;
		int splitPos = 0;
		int lineStart = 0;

		// Flag 2 adds the lines of a per-character pass with no word breaks before the word-aware
		// count.
		if ((flags & 2) != 0) {
			for (int i = 0; i <= len; ++i) {
				byte c = data[start + i];
				if (c == -2) {
					++lineCount;
					width = 0;
				} else if (c != 39) {
					width += charWidth(c, style);
				}

				if (width >= maxWidth) {
					++lineCount;
					width = 0;
				}
			}
			width = 0;
		}

		// Byte 63 marks a break point, -2 forces a break, 39 is not measured and moves lineStart
		// past itself, and -1 ends the last line. On a wrap i jumps to the break byte, so that
		// byte starts no line.
		for (int i = 0; i <= len; ++i) {
			byte c = data[start + i];
			boolean wrap = false;
			if (c == 63) {
				byte next = data[start + i + 1];
				// A 63 followed by a 36 that would not fit is not a break point; the line breaks
				// at the previous one.
				if (next == 36 && width + charWidth(next, style) + charWidth((byte) 63, style) > maxWidth) {
					wrap = true;
				} else {
					splitPos = i;
				}
			}

			if (c == -2) {
				wrap = true;
				splitPos = i;
			} else if (c == 39) {
				++lineStart;
			} else {
				width += charWidth(c, style);
			}

			if (width >= maxWidth) {
				wrap = true;
			}

			if (!wrap && c == -1) {
				wrap = true;
				splitPos = i + 1;
			}

			if (wrap) {
				// With no break point since lineStart the line is cut at the current byte.
				if (splitPos < lineStart) {
					splitPos = i;
				}

				++lineCount;
				width = 0;
				i = splitPos;
				lineStart = splitPos + 1;
			}
		}
		return lineCount;
	}

	private static void drawTextBlock(Graphics graphics, int textRef, int x, int clipX, int clipY, int clipW,
			int clipH, int lineGap, int align, int fontFlags, int highlight) {
		if (textRef == -1) {
			optionLocked = true;
			fitsVertically = true;
			return;
		}

		short[] offsets;
		int index = textRef;
		if ((textRef & 0x8400) != 0) {
			offsets = extTextOffsets;
			index = textRef & 0x3ff;
			if (currentMode == 8) {
				offsets = altTextOffsets;
			}
		} else {
			offsets = auxOffsets;
		}

		short start = offsets[index];
		int end = offsets[index + 1];

		drawWrappedText(graphics, textRef, x, clipX, clipY, clipW, clipH, lineGap, align, fontFlags, highlight,
				end - 1 - start);
	}

	private static void drawWrappedText(Graphics graphics, int textRef, int x, int clipX, int clipY, int clipW, int clipH, int lineGap,
			int align, int fontFlags, int highlight, int len) {
		if (textRef == -1) {
			optionLocked = true;
			fitsVertically = true;
			return;
		}

		byte[] data;
		short[] offsets;
		int index = textRef;

		if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			index = textRef & 0x3ff;
			if (currentMode == 8) {
				data = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			data = auxDataA;
			offsets = auxOffsets;
		}

		short start = offsets[index];
		int end = offsets[index + 1];
		int lastIndex = end - 1 - start;
		int currentY = clipY;
		int regionHeight = clipH;
		graphics.setClip(clipX, clipY, clipW, clipH);
		// clipY and clipH are widened by drawOffsetX for scrolling, while currentY and
		// regionHeight keep the box for the visibility tests.
		clipY -= drawOffsetX;
		clipH += drawOffsetX;
		int width = 0;
		int lineStart = 0;
		int splitPos = 0;
		int lineIndex = 0;
		int offsetX = 0;
		int paddingTop = 0;
		int lineHeight = (fontFlags & 1) != 0 ? 10 : 7;

		if ((align & 1) != 0) {
			offsetX = clipW >> 1;
		} else if ((align & 8) != 0) {
			offsetX = clipW;
		}

		int drawY = 0;
		if ((align & 2) != 0) {
			// count lines first to centre the block vertically
			int lineCount = 0;
			for (int i = 0; i <= lastIndex; ++i) {
				byte c = data[start + i];
				if (c == 63) {
					splitPos = i;
				}

				if (c == -2) {
					++lineCount;
					width = 0;
					splitPos = i;
				} else if (c != 39) {
					width += charWidth(c, fontFlags);
				}

				if (width >= clipW) {
					++lineCount;
					width = 0;
					i = splitPos + 1;
				}
			}
			// The subtraction binds before the shift, so the whole gap is halved. clipH 60, line
			// height 7, 2 breaks, gap 3: (60 - 27) >> 1 = 16, then 12 for the small font.
			paddingTop = clipH - (lineHeight * (lineCount + 1) + lineCount * lineGap) >> 1;
			if ((fontFlags & 1) == 0) {
				paddingTop -= 4;
			}
			width = 0;
			splitPos = 0;
		}

		for (int i = 0; i <= lastIndex; ++i) {
			byte c = data[start + i];
			boolean wrap = false;
			if (c == 63) {
				byte next = data[start + i + 1];
				if (next == 36 && width + charWidth(next, fontFlags) + charWidth((byte) 63, fontFlags) > clipW) {
					wrap = true;
				} else {
					splitPos = i;
				}
			}

			if (c == -2) {
				wrap = true;
				splitPos = i;
			} else if (c == 39) {
				// Byte 39 toggles highlight for the rest of the text.
				highlight = highlight == 0 ? 1 : 0;
				++lineStart;
			} else {
				width += charWidth(c, fontFlags);
			}

			if (width >= clipW) {
				wrap = true;
			}

			if (!wrap && c == -1) {
				wrap = true;
				splitPos = i + 1;
			}

			if (wrap) {
				if (splitPos < lineStart) {
					splitPos = i;
				}

				drawY = x + clipY + paddingTop + lineIndex * (lineHeight + lineGap);
				// The first line starting below the box ends drawing with both flags false.
				if (drawY > currentY + regionHeight) {
					optionLocked = false;
					fitsVertically = false;
					return;
				}

				// Lines ending above the box are skipped but still advance lineIndex.
				if (drawY + lineHeight >= currentY && lineStart <= len) {
					int endIndex = splitPos > len ? len : splitPos;
					drawStyledText(graphics, textRef, lineStart, endIndex, clipX + offsetX, drawY, align, fontFlags,
							highlight);
				}

				lineStart = splitPos + 1;
				i = splitPos;
				width = 0;
				++lineIndex;
			}
		}
		// optionLocked means the last line ends inside the box; fitsVertically means it ends above
		// the box top.
		optionLocked = drawY + lineHeight < currentY + regionHeight;
		fitsVertically = drawY + lineHeight < currentY;
	}

	private static int charWidth(byte b1, int fontFlags) {
		int spacing = 1;
		Effect font;
		if ((fontFlags & 4096) != 0) {
			// Bit 4096 selects dialogs[1] with no gap between glyphs, otherwise dialogs[0] with a
			// 1-pixel gap.
			font = dialogs[1];
			spacing = 0;
		} else {
			font = dialogs[0];
		}

		int glyph;
		// Glyphs outside 0 to 126, and glyph 63, measure 4 pixels.
		if ((glyph = decodeGlyph(b1, fontFlags)) >= 0 && glyph < 127 && glyph != 63) {
			return font.glyphWidth(glyph) + spacing;
		}
		return 4;
	}

	// strips the style bits from a text byte into tagStyle and returns the glyph index
	private static int decodeGlyph(byte b1, int fontFlags) {
		// A byte with either top bit set is tagged, so tagStyle is 2 to 7. 0xE5 gives tagStyle 7
		// and glyph 5; 248 and 228 keep six bits, giving glyphs 56 and 36.
		if ((b1 & 192) != 0) {
			tagStyle = (b1 & 224) >> 5;
			if ((b1 & 255) != 248 && (b1 & 255) != 228) {
				b1 &= 31;
			} else {
				b1 &= 63;
			}
		} else {
			tagStyle = 0;
		}

		if (b1 < 36 && (fontFlags & 1) != 0) {
			return b1 + 68;
		}
		return b1;
	}

	private static void writeNumber(int value) {
		int pos = 12;
		while (value >= 10) {
			digitBuffer[--pos] = (byte) (value % 10 + 26);
			value /= 10;
		}
		digitBuffer[--pos] = (byte) (value + 26);
		// Digits are built right to left ending at index 11, so 12 at most; digit d is stored as d
		// + 26, so 305 fills indices 9 to 11 with 29, 26, 31. The trailing -1 is not counted, so
		// the next append overwrites it.
		System.arraycopy(digitBuffer, pos, outputBuffer, digitPosition, 12 - pos);
		digitPosition += 12 - pos;
		outputBuffer[digitPosition] = -1;
	}

	private static void appendString(int textRef) {
		int length = 0;
		if ((textRef & 0x8400) != 0) {
			int index = textRef & 1023;
			length = extTextOffsets[index + 1] - extTextOffsets[index];
			System.arraycopy(extTextData, extTextOffsets[index], outputBuffer, digitPosition, length);
		} else {
			length = auxOffsets[textRef + 1] - auxOffsets[textRef];
			System.arraycopy(auxDataA, auxOffsets[textRef], outputBuffer, digitPosition, length);
		}
		// The entry's last byte is copied but digitPosition stays on it, so the next write
		// replaces it.
		digitPosition += length - 1;
	}

	private static int drawTextLine(Graphics graphics, int textRef, int x, int y, int align, int fontFlags,
			int style) {
		return drawStyledText(graphics, textRef, 0, 400, x, y, align, fontFlags, style);
	}

	private static int drawStyledText(Graphics graphics, int textRef, int from, int to, int x, int y, int align,
			int fontFlags, int style) {
		if (textRef == -1) {
			return x;
		}

		byte[] data;
		short[] offsets = null;

		// The output buffer is read from from up to its first -1; the caller's to is replaced by
		// 400.
		if (textRef == -2) {
			data = outputBuffer;
			to = 400;
		} else if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			textRef &= 0x3ff;
			if (currentMode == 8) {
				data = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			data = auxDataA;
			offsets = auxOffsets;
		}

		if (offsets != null) {
			from += offsets[textRef];
			to += offsets[textRef];
		}

		if (data == null) {
			return x;
		}

		int spacing = 1;
		Effect font;
		if ((fontFlags & 4096) != 0) {
			font = dialogs[1];
			spacing = 0;
		} else {
			font = dialogs[0];
		}

		int specialDx;
		int specialDy;
		int specialOffX;
		int specialOffY;
		int markBase;
		if ((fontFlags & 1) != 0) {
			if ((fontFlags & 4096) != 0) {
				specialDx = 1;
				specialDy = -3;
				specialOffX = 0;
				specialOffY = 1;
			} else {
				specialDx = 1;
				specialDy = -1;
				specialOffX = 0;
				specialOffY = 1;
			}
			markBase = 110;
		} else {
			if ((fontFlags & 4096) != 0) {
				specialDx = 1;
				specialDy = -3;
				specialOffX = -1;
				specialOffY = 2;
			} else {
				specialDx = 0;
				specialDy = 2;
				specialOffX = 0;
				specialOffY = 1;
			}
			markBase = 104;
		}

		int cursorX = x;
		if ((align & 9) != 0) {
			int textWidth = 0;
			for (int i = from; i < to && data[i] != -1; ++i) {
				textWidth += charWidth(data[i], fontFlags);
			}
			if ((align & 1) != 0) {
				cursorX -= textWidth + 1 >> 1;
			} else {
				cursorX -= textWidth;
			}
		}

		font.setStyle(style);
		for (int i = from; i < to && data[i] != -1; ++i) {
			int glyph;
			// decodeGlyph rewrites tagStyle for every byte, so it must run before tagStyle is
			// read. Undrawable glyphs advance 4 pixels, as in charWidth.
			if ((glyph = decodeGlyph(data[i], fontFlags)) < 0 || glyph >= font.glyphCount || glyph == 63) {
				cursorX += 4;
			} else if (tagStyle == 7) {
				// With tagStyle 7, glyphs 2 and 70 get mark markBase + 3 one glyph height below;
				// other glyphs are drawn with anchor 3, shifted down by shiftY.
				if (glyph == 2 || glyph == 70) {
					int glyphHeight = (fontFlags & 1) != 0 ? 10 : 7;
					font.drawGlyph(graphics, glyph, cursorX, y, 0);
					font.drawGlyph(graphics, markBase + 3, cursorX + specialDx + specialOffX, y + specialDy + specialOffY + glyphHeight, 0);
					cursorX += font.glyphWidth(glyph) + spacing;
				} else {
					int shiftY;
					if ((fontFlags & 4096) != 0) {
						shiftY = (fontFlags & 1) != 0 ? 0 : 0;
					} else {
						shiftY = (fontFlags & 1) != 0 ? 4 : 4;
					}
					tagStyle = 0;
					font.drawGlyph(graphics, glyph, cursorX, y + shiftY, 3);
					cursorX += font.glyphWidth(glyph) + spacing;
				}
			} else {
				font.drawGlyph(graphics, glyph, cursorX, y, 0);
				if (tagStyle > 0) {
					// tagStyle 2 to 6 picks mark markBase to markBase + 4, drawn above the glyph;
					// small font with tagStyle 6 draws mark 108.
					tagStyle -= 2;
					font.drawGlyph(graphics, markBase + tagStyle, cursorX + specialDx, y + specialDy, 0);
				}
				cursorX += font.glyphWidth(glyph) + spacing;
			}
		}
		return cursorX + spacing;
	}

	public static void drawBar(Graphics graphics, int x, int y, int length, int filled, int color, int horizontal) {
		// horizontal 0 fills a 4-pixel-high bar from the left; other values fill a 4-pixel-wide
		// bar up from the bottom.
		graphics.setClip(0, 16, 132, 142);
		graphics.setColor(color);
		if (horizontal == 0) {
			graphics.fillRect(x, y, filled, 4);
		} else {
			graphics.fillRect(x, y + length - filled, 4, filled);
		}
		graphics.setColor(-7829368);
		if (horizontal == 0) {
			graphics.drawRect(x, y, length, 4);
		} else {
			graphics.drawRect(x, y, 4, length);
		}
	}

	private static void drawHighScores(Graphics graphics) {
		paintMenuScreen(graphics, -1);

		backgroundColor = 11184810;

		paintDirectionMark(graphics, 30 + animTick % 4, 31, 2);
		paintDirectionMark(graphics, 102 - animTick % 4, 31, 3);

		// 1056 has bit 0x400 set, so it names extended entry 32 + heroIndex.
		drawTextLine(graphics, 1056 + heroIndex, 66, 28, 17, 4096, 0);
		drawStripes(graphics, 40, 0);
		for (int i = 0; i < 11; ++i) {
			digitPosition = 0;
			writeNumber(i + 1);
			drawTextLine(graphics, -2, 22, 38 + 8 * (i + 1), 20, 0, 0);

			digitPosition = 0;
			// Scores are 11 per hero; & 65535 reads the short as 0 to 65535.
			writeNumber(bestScores[i + heroIndex * 11] & 65535);
			drawTextLine(graphics, -2, 70, 38 + 8 * (i + 1), 24, 0, 0);

			byte stars = bestStars[i + heroIndex * 11];
			graphics.setClip(0, 0, 132, 176);
			// Draws stars + 1 glyphs leftward from x 119.
			for (int i1 = stars + 1; i1 > 0; --i1) {
				battleMenu.drawGlyph(graphics, 0, 126 - i1 * 7, 38 + 8 * (i + 1) + 4, 0);
			}
		}

		digitPosition = 0;
		// 1075 is extended entry 51; entry, byte 63 and rating entry are built in the output
		// buffer and drawn through ref -2.
		appendString(1075);
		outputBuffer[digitPosition++] = 63;
		appendString(calcRating(heroIndex));
		drawTextLine(graphics, -2, 66, 140, 17, 0, 0);
		paintBars(graphics, 3, -1);
	}

	private static void drawResultScreen(Graphics graphics) {
		paintMenuScreen(graphics, -1);

		// While bonusTimer is not -1 only the menu is drawn and frameCounter2 is decremented.
		if (bonusTimer != -1) {
			--frameCounter2;
			return;
		}

		digitPosition = 0;
		writeNumber(pageIndex + 1);
		appendString(1024 + pageIndex);
		drawTextLine(graphics, -2, 66, 30, 17, 4096, 0);
		drawTextLine(graphics, 1067, 66, 45, 17, 4096, 1);

		drawTextLine(graphics, 1069, 10, 57, 20, 0, 0);
		drawTextLine(graphics, 1070, 10, 67, 20, 0, 0);
		drawTextLine(graphics, 1071, 10, 77, 20, 0, 0);
		drawTextLine(graphics, 1072, 10, 100, 20, 0, 0);
		drawTextLine(graphics, 1073, 10, 112, 20, 0, 0);

		// values appear one after another as the frame counter grows
		if (frameCounter2 > 5) {
			digitPosition = 0;
			writeNumber(baseScore);
			drawTextLine(graphics, -2, 125, 57, 24, 0, 0);
		}
		if (frameCounter2 > 10) {
			digitPosition = 0;
			writeNumber(damageBonus);
			drawTextLine(graphics, -2, 125, 67, 24, 0, 0);
		}
		if (frameCounter2 > 15) {
			digitPosition = 0;
			writeNumber(jumpHeight);
			drawTextLine(graphics, -2, 125, 77, 24, 0, 0);
		}
		if (frameCounter2 > 20) {
			digitPosition = 0;
			writeNumber(moveDir);
			drawTextLine(graphics, -2, 125, 100, 24, 0, 0);
		}

		graphics.setClip(0, 0, 132, 176);
		if (frameCounter2 > 25) {
			for (int i = bonusCount2 + 1; i > 0; --i) {
				battleMenu.drawGlyph(graphics, 0, 125 - i * 7, 116, 0);
			}
		}

		drawStripes(graphics, 95, 0);
		if (frameCounter2 > 30) {
			if (blinkEnabled && (frameCounter2 & 1) == 1) {
				drawTextLine(graphics, 1074, 66, 123, 17, 0, 2);
			}

			digitPosition = 0;
			appendString(1075);
			outputBuffer[digitPosition++] = 63;
			appendString(calcRating(chosenLevel));
			drawTextLine(graphics, -2, 66, 135, 17, 0, 0);
		}

		int barMode = 3;
		// The page before bossLevelId gets bar mode -1.
		if (pageIndex == bossLevelId - 1) {
			barMode = -1;
		}

		if (frameCounter2 > 30) {
			paintBars(graphics, barMode, 31);
		} else {
			paintBars(graphics, barMode, -1);
		}
	}

	// draws the colour bands left to right, then mirrored
	private static void drawStripes(Graphics graphics, int y, int startX) {
		int cursorX = startX;
		graphics.setClip(0, 0, 132, 176);
		for (int i = 0; i < bandColors.length; ++i) {
			graphics.setColor(bandColors[i]);
			graphics.drawLine(cursorX, y, cursorX + bandWidths[i] - 1, y);
			cursorX += bandWidths[i];
		}
		for (int i = bandColors.length - 1; i >= 0; --i) {
			graphics.setColor(bandColors[i]);
			graphics.drawLine(cursorX, y, cursorX + bandWidths[i] - 1, y);
			cursorX += bandWidths[i];
		}
	}

	private static InputStream openResource(String path) {
		// path.getClass() is String.class, so a relative path resolves against java/lang; paths
		// need a leading '/'.
		return path.getClass().getResourceAsStream(path);
	}

	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorTop, int colorBottom) {
		// Colours must have the top byte clear, since red is taken by a plain shift.
		int r1 = colorTop >> 16;
		int g1 = colorTop >> 8 & 255;
		int b1 = colorTop & 255;
		int r2 = colorBottom >> 16;
		int g2 = colorBottom >> 8 & 255;
		int b2 = colorBottom & 255;
		if (y + height > 176) {
			height = 176 - y;
		}

		if (x + width > 132) {
			width = 132 - x;
		}

		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int r = r1;
		int g = g1;
		int b = b1;
		int step = 0;

		// Colour follows the absolute row, not y. For a range that includes row 88: colorTop at
		// row 0, colorBottom at 88, fading back below. With colorTop 0 and colorBottom 0x0000FF,
		// rows 44 and 132 get blue 127 and 128.
		for (int i = y; i < y + height; ++i) {
			if (i < 88) {
				step = i;
			} else if (i == 88) {
				r = r2;
				g = g2;
				b = b2;
				step = 0;
			} else {
				step = 88 - i;
			}

			int cr = r + dr * step / 88;
			int cg = g + dg * step / 88;
			int cb = b + db * step / 88;
			graphics.setColor(cr, cg, cb);

			graphics.drawLine(x, i, x + width, i);
		}
	}

	/**
	 * Bits are 1 below bottom, 2 above top, 4 right of right, 8 left of left; points on a bound
	 * count as inside.
	 */
	private static int computeOutcode(int x, int y, int left, int top, int right, int bottom) {
		int code = 0;
		if (y > bottom) {
			code = 1;
		}

		if (y < top) {
			code |= 2;
		}

		if (x > right) {
			code |= 4;
		}

		if (x < left) {
			code |= 8;
		}

		return code;
	}

	/**
	 * Each pass moves one outside endpoint onto a boundary until both are inside or both share an
	 * outside bit. Only the clipped first endpoint is written to out.
	 */
	public static boolean clipLine(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom, int[] out) {
		int outcode0 = computeOutcode(x1, y1, left, top, right, bottom);
		int outcode1 = computeOutcode(x2, y2, left, top, right, bottom);
		int x = 0;
		int y = 0;
		int outcode2;
		while (true) {
			if ((outcode0 | outcode1) == 0) {
				if (out != null) {
					out[0] = x1;
					out[1] = y1;
				}
				return true;
			}

			if ((outcode0 & outcode1) != 0) {
				return false;
			}

			// The endpoints share no outside bit here, so for bits 1 and 2 the y values differ and
			// for bits 4 and 8 the x values differ; no division is by zero.
			if (((outcode2 = outcode0 != 0 ? outcode0 : outcode1) & 1) != 0) {
				x = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
				y = bottom;
			} else if ((outcode2 & 2) != 0) {
				x = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
				y = top;
			} else if ((outcode2 & 4) != 0) {
				y = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
				x = right;
			} else if ((outcode2 & 8) != 0) {
				y = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
				x = left;
			}

			if (outcode2 == outcode0) {
				x1 = x;
				y1 = y;
				outcode0 = computeOutcode(x1, y1, left, top, right, bottom);
			} else {
				x2 = x;
				y2 = y;
				outcode1 = computeOutcode(x2, y2, left, top, right, bottom);
			}
		}
	}

	// walks the line in 4.12 fixed point and stops at the first cell whose mask value matches
	public static boolean stepLine(int x1, int y1, int x2, int y2, int threshold, int flags, int[] out) {
		int mode = (flags & 128) != 0 ? 1 : 0;
		// Bit 128 only selects the match mode and is cleared before flags reaches getMaskValue.
		flags &= -129;
		deltaX = x2 - x1;
		deltaY = y2 - y1;
		// Two samples per tile spanned on the longer axis, plus one so a zero-length line still
		// divides by at least 1. With tileSize 16 and a delta of (40, -8): max(2, 0) = 2, doubled
		// to 4, then 5 steps, so xi = (40 << 12) / 5, an 8-pixel stride.
		int steps = Math.max(Math.abs(deltaX) / tileSize, Math.abs(deltaY) / tileSize);
		steps <<= 1;
		int x = x1 << 12;
		int y = y1 << 12;
		++steps;
		out[0] = x;
		out[1] = y;
		int xi = (deltaX << 12) / steps;
		int yi = (deltaY << 12) / steps;
		int nextX = x + xi;
		int nextY = y + yi;
		out[0] += xi;
		out[1] += yi;
		byte matchedMask;
		// The first sample always uses mask flags 15; later samples use the caller's flags. Mode 0
		// stops on a value above threshold, mode 1 only on an exact match. On a hit out holds the
		// pixel position of that sample.
		if ((((matchedMask = getMaskValue(nextX >> 12, nextY >> 12, true, 15)) > threshold && mode == 0) || mode != 0 && matchedMask == threshold)) {
			out[0] >>= 12;
			out[1] >>= 12;
			return true;
		}
		for (int i = 0; i < steps - 1; ++i) {
			nextX += xi;
			nextY += yi;
			out[0] += xi;
			out[1] += yi;
			if (((matchedMask = getMaskValue(nextX >> 12, nextY >> 12, true, flags)) > threshold && mode == 0) || mode != 0 && matchedMask == threshold) {
				out[0] >>= 12;
				out[1] >>= 12;
				return true;
			}
		}
		// With no match out gets the exact end point, since integer division can leave the last
		// fixed-point sample short of it.
		out[0] = x2;
		out[1] = y2;
		return false;
	}
}
