/*
 * Decodes one sample of PGS bitmap subtitles into a list of bitmap cues. Input that begins with a
 * zlib header byte is first inflated into a second buffer, and the raw bytes are kept if inflation
 * does not finish. The sample is then read segment by segment. Palette, bitmap-data and
 * presentation segments fill the shared PgsState, and each end segment turns the collected state
 * into at most one cue and clears it. The state is also cleared at the start of each call, so
 * nothing from an earlier sample is reused.
 */
package app.subtitle.pgs;

import android.graphics.Bitmap;

import app.bytes.ByteReader;
import app.cues.CueListSubtitle;
import app.mediautil.MathUtil;
import app.subtitle.core.BaseSubtitleDecoder;
import app.subtitle.core.SubtitleCue;
import app.subtitle.core.SubtitleOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class PgsDecoder extends BaseSubtitleDecoder {
   public Inflater inflater;
   public final ByteReader buffer = new ByteReader();
   public final ByteReader inflatedBuffer = new ByteReader();
   public final PgsState state = new PgsState();

   public PgsDecoder() {
      super("PgsDecoder");
   }

   @Override
   public final SubtitleOutput decode(int length, boolean reset, byte[] data) {
      ByteReader buffer = this.buffer;
      buffer.wrap(length, data);
      // zlib-compressed input starts with 0x78
      if (buffer.bytesLeft() > 0 && (buffer.data[buffer.position] & 255) == 120) {
         // The inflater is created on the first compressed input and reused across calls.
         if (this.inflater == null) {
            this.inflater = new Inflater();
         }

         Inflater inflater = this.inflater;
         int apiLevel = MathUtil.apiLevel;
         if (buffer.bytesLeft() > 0) {
            ByteReader inflated = this.inflatedBuffer;
            // The output buffer grows to twice the input size when it is too small, and it is
            // doubled below whenever inflate fills it.
            if (inflated.data.length < buffer.bytesLeft()) {
               inflated.ensureCapacity(buffer.bytesLeft() * 2);
            }

            if (inflater == null) {
               inflater = new Inflater();
            }

            inflater.setInput(buffer.data, buffer.position, buffer.bytesLeft());
            int inflatedLength = 0;
            boolean finished = false;
            try {
               while (true) {
                  byte[] target = inflated.data;
                  // Each pass appends after the bytes already inflated. The loop ends when the
                  // stream finishes or the inflater needs a dictionary or more input.
                  inflatedLength += inflater.inflate(target, inflatedLength, target.length - inflatedLength);
                  if (inflater.finished()) {
                     inflated.setLimit(inflatedLength);
                     finished = true;
                     break;
                  }

                  if (inflater.needsDictionary() || inflater.needsInput()) {
                     break;
                  }

                  byte[] current = inflated.data;
                  if (inflatedLength == current.length) {
                     inflated.ensureCapacity(current.length * 2);
                  }
               }
            } catch (DataFormatException e) {
               // not valid compressed data: parse the input as it is
            } finally {
               // The reset sits in finally so the reused inflater starts clean on the next sample,
               // even after a format error.
               inflater.reset();
            }

            // Only a fully inflated stream replaces the input; otherwise the original bytes are
            // parsed.
            if (finished) {
               byte[] inflatedData = inflated.data;
               buffer.wrap(inflated.limit, inflatedData);
            }
         }
      }

      PgsState state = this.state;
      // Segment state is cleared here so nothing left from a previous call is used.
      state.planeWidth = 0;
      int[] colors = state.colors;
      ByteReader bitmapData = state.bitmapData;
      state.planeHeight = 0;
      state.bitmapX = 0;
      state.bitmapY = 0;
      state.bitmapWidth = 0;
      state.bitmapHeight = 0;
      bitmapData.reset(0);
      state.colorsSet = false;
      ArrayList cues = new ArrayList<>();

      // Each segment starts with a 3-byte header: a type byte and a 16-bit length for the body
      // that follows.
      while (buffer.bytesLeft() >= 3) {
         int limit = buffer.limit;
         int segmentType = buffer.readUnsignedByte();
         int segmentLength = buffer.readUnsignedShort();
         int nextSegment = buffer.position + segmentLength;
         SubtitleCue cue;
         // A segment longer than the remaining data ends parsing: the position jumps to the limit
         // and the loop exits.
         if (nextSegment > limit) {
            buffer.setPosition(limit);
            cue = null;
         } else {
            if (segmentType != 128) {
               switch (segmentType) {
                  case 20: {
                     // palette: index, Y, Cr, Cb, alpha per entry
                     if (segmentLength % 5 != 2) {
                        break;
                     }

                     // The body is 2 leading bytes plus 5 bytes per entry, so a length of 12 holds
                     // 2 entries; any other remainder skips the segment. Colors are zeroed first,
                     // so indices left unlisted stay fully transparent.
                     buffer.skipBytes(2);
                     Arrays.fill(colors, 0);
                     int entryCount = segmentLength / 5;
                     for (int entry = 0; entry < entryCount; entry++) {
                        int index = buffer.readUnsignedByte();
                        int luma = buffer.readUnsignedByte();
                        int cr = buffer.readUnsignedByte();
                        int cb = buffer.readUnsignedByte();
                        int alpha = buffer.readUnsignedByte();
                        double y = luma;
                        double crOffset = cr - 128;
                        double cbOffset = cb - 128;
                        // Converts YCrCb to RGB as R = Y + 1.402 Cr', G = Y - 0.34414 Cb' -
                        // 0.71414 Cr', B = Y + 1.772 Cb', each clamped to 0..255, with alpha in
                        // the top byte. Y 235 with Cr and Cb at 128 gives 235 on every channel.
                        colors[index] = MathUtil.clamp((int) (1.402 * crOffset + y), 0, 255) << 16 | alpha << 24
                              | MathUtil.clamp((int) (y - 0.34414 * cbOffset - crOffset * 0.71414), 0, 255) << 8
                              | MathUtil.clamp((int) (cbOffset * 1.772 + y), 0, 255);
                     }

                     state.colorsSet = true;
                     break;
                  }
                  case 21: {
                     // bitmap data, possibly split over several segments
                     if (segmentLength < 4) {
                        break;
                     }

                     // Skips 3 bytes; bit 0x80 of the next byte marks the first section of the
                     // bitmap.
                     buffer.skipBytes(3);
                     boolean isFirstSection = (0x80 & buffer.readUnsignedByte()) != 0;
                     int remaining = segmentLength - 4;
                     if (isFirstSection) {
                        if (remaining < 7) {
                           break;
                        }

                        // The 24-bit length counts the 4 bytes of width and height, so the buffer
                        // is sized to that length minus 4. After 4 fixed bytes, 3 length bytes and
                        // 4 size bytes, segmentLength - 11 data bytes remain, such as 89 in a
                        // 100-byte segment.
                        int totalLength = buffer.readUnsignedInt24();
                        if (totalLength < 4) {
                           break;
                        }

                        state.bitmapWidth = buffer.readUnsignedShort();
                        state.bitmapHeight = buffer.readUnsignedShort();
                        totalLength -= 4;
                        bitmapData.reset(totalLength);
                        remaining = segmentLength - 11;
                     }

                     int position = bitmapData.position;
                     int dataLimit = bitmapData.limit;
                     if (position < dataLimit && remaining > 0) {
                        // Copies at most what the buffer still lacks, so extra bytes are dropped;
                        // later sections continue from the saved position.
                        int count = Math.min(remaining, dataLimit - position);
                        buffer.readBytes(bitmapData.data, position, count);
                        bitmapData.setPosition(position + count);
                     }
                     break;
                  }
                  case 22:
                     // presentation: plane size and bitmap position
                     if (segmentLength < 19) {
                        break;
                     }

                     // Needs at least 19 body bytes: plane width and height, 11 skipped bytes,
                     // then the bitmap's x and y.
                     state.planeWidth = buffer.readUnsignedShort();
                     state.planeHeight = buffer.readUnsignedShort();
                     buffer.skipBytes(11);
                     state.bitmapX = buffer.readUnsignedShort();
                     state.bitmapY = buffer.readUnsignedShort();
                     break;
                  default:
                     break;
               }

               cue = null;
            } else {
               // end of display set: build the cue from the collected data
               if (state.planeWidth != 0 && state.planeHeight != 0 && state.bitmapWidth != 0 && state.bitmapHeight != 0
                     && bitmapData.limit != 0 && bitmapData.position == bitmapData.limit && state.colorsSet) {
                  // A cue is built only when all four sizes are nonzero, the bitmap buffer was
                  // filled exactly and a palette was read. Reading then restarts at the start of
                  // the bitmap buffer.
                  bitmapData.setPosition(0);
                  int pixelCount = state.bitmapWidth * state.bitmapHeight;
                  int[] pixels = new int[pixelCount];
                  int pixel = 0;

                  while (pixel < pixelCount) {
                     // Run-length decoding: a nonzero byte is one pixel of that palette color. A
                     // zero byte is followed by a flags byte, and a flags byte of 0 marks a line
                     // end and is skipped.
                     int colorIndex = bitmapData.readUnsignedByte();
                     int next;
                     if (colorIndex != 0) {
                        next = pixel + 1;
                        pixels[pixel] = colors[colorIndex];
                     } else {
                        int runFlags = bitmapData.readUnsignedByte();
                        if (runFlags == 0) {
                           continue;
                        }

                        // Bit 0x40 makes the length 14 bits wide using the next byte, and bit 0x80
                        // reads a color index; without it the run is color 0. For example, 00 C1
                        // 2C 05 gives 300 pixels of palette entry 5. Runs are cut off at
                        // pixelCount.
                        int runLength = (runFlags & 64) == 0 ? runFlags & 63 : (runFlags & 63) << 8 | bitmapData.readUnsignedByte();
                        int runColor = (runFlags & 128) == 0 ? 0 : colors[bitmapData.readUnsignedByte()];
                        next = Math.min(runLength + pixel, pixelCount);
                        Arrays.fill(pixels, pixel, next, runColor);
                     }

                     pixel = next;
                  }

                  Bitmap bitmap = Bitmap.createBitmap(pixels, state.bitmapWidth, state.bitmapHeight, Bitmap.Config.ARGB_8888);
                  float bitmapX = state.bitmapX;
                  float planeWidth = state.planeWidth;
                  float bitmapY = state.bitmapY;
                  float planeHeight = state.planeHeight;
                  // Size and position are fractions of the plane. A 960 by 135 bitmap at x 480 on
                  // a 1920 by 1080 plane gives width 0.5, height 0.125 and left 0.25.
                  float width = state.bitmapWidth / planeWidth;
                  float height = state.bitmapHeight / planeHeight;
                  cue = new SubtitleCue(null, null, null, bitmap, bitmapY / planeHeight, 0, 0, bitmapX / planeWidth, 0, Integer.MIN_VALUE, -3.4028235E38F, width, height, false, -16777216, Integer.MIN_VALUE, 0.0F);
               } else {
                  cue = null;
               }

               // State is cleared after every end segment, whether or not a cue was built, so the
               // next display set starts empty.
               state.planeWidth = 0;
               state.planeHeight = 0;
               state.bitmapX = 0;
               state.bitmapY = 0;
               state.bitmapWidth = 0;
               state.bitmapHeight = 0;
               bitmapData.reset(0);
               state.colorsSet = false;
            }

            // Parsing always resumes at the segment's declared end, however many bytes its handler
            // read.
            buffer.setPosition(nextSegment);
         }

         if (cue != null) {
            cues.add(cue);
         }
      }

      // Cues keep the order of their end segments and are returned in an unmodifiable list.
      return new CueListSubtitle(Collections.unmodifiableList(cues));
   }
}
