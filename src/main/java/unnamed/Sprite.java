/*
 * Loads and draws a sprite assembled from pieces. Each frame lists parts, and each part places one
 * piece at an offset with a 3-bit mirror/swap code. Sequences list frames with offsets, durations
 * and codes. loadResource reads the layout through loadData, then reads the pixels as either a
 * decoded atlas image (with optional spliced variants chosen by setCurrentFrame) or palettized,
 * possibly run-length coded data that renderFrame expands through a colour table. drawParts
 * composes transforms and draws through the static renderer from setRenderer; renderToBuffer
 * reuses that walk to collect bounds in a shared static array. setRenderer and a load must come
 * before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Instances start empty. The flags passed to the constructor pick array widths and behaviour, and
 * loadResource fills the tables.
 */
public final class Sprite implements Drawable2 {

    /* Setup */
    private static Graphics renderer;

    /**
     * One renderer is shared by every Sprite. It must be set before any screen-mode draw, because
     * drawParts calls it without a check.
     */
    static void setRenderer(Graphics renderer) {
        Sprite.renderer = renderer;
    }

    /**
     * Reads the x offset of the first part of frame partIndex, whose slot partStart gives. Bit
     * 0x20 selects the 16-bit table, matching the one table loadData filled.
     */
    public final int getPartX(int partIndex) {
        int offsetIndex = partStart[partIndex];
        if ((flags & 0x20) == 0) {
            return partX[offsetIndex];
        } else {
            return partX16[offsetIndex];
        }
    }

    public final int getPartWidth(int partIndex) {
        int offsetIndex = partStart[partIndex];
        // The size of the piece used by that first part. The & 255 reads the stored byte as
        // 0..255, so a stored -56 yields 200.
        return frameWidths[partImage[offsetIndex] & 255] & 255;
    }

    public final int getPartHeight(int partIndex) {
        int offsetIndex = partStart[partIndex];
        return frameHeights[partImage[offsetIndex] & 255] & 255;
    }

    /**
     * Top-left corner of each piece inside the atlas image, indexed by piece. Flag bit 16 decides
     * whether the 16-bit or the 8-bit pair is loaded, and both stay null for palettized sprites.
     */
    private short[] srcX16;
    private short[] srcY16;
    private byte[] srcX;
    private byte[] srcY;
    /**
     * Per-piece size in pixels, stored as bytes and read unsigned, so a piece is at most 255
     * pixels on a side.
     */
    private byte[] frameWidths;
    private byte[] frameHeights;
    // 0x80: palettized pixel data, 0x100: encoded image data, 0x1000: graphics loaded
    int flags;
    /**
     * Number of pieces. Every per-piece array and each palette row has this length.
     */
    private int frameCount;

    private int partCount;
    /**
     * Prefix sums with partCount+1 entries: the parts of frame f occupy slots partStart[f] through
     * partStart[f+1]-1 of the part arrays.
     */
    private short[] partStart;
    /**
     * Total number of part slots, which is the length of the partX/partY/partImage/partFlags
     * arrays.
     */
    private int partOffsetCount;

    private short[] partX16;
    private short[] partY16;
    private byte[] partX;
    private byte[] partY;
    /**
     * Piece index used by each part slot, read unsigned, so up to 256 pieces can be addressed.
     */
    private byte[] partImage;
    /**
     * 3-bit transform code for each part slot, which transformFlags composes with outer codes.
     */
    private byte[] partFlags;
    private int sequenceCount;
    /**
     * Prefix sums over sequences, built the same way as partStart; it indexes the sequence element
     * arrays.
     */
    short[] sequenceStart;
    private int sequenceElementCount;
    /**
     * Per-element offsets added by drawSequenceFrame; they are left null when flag 64 is set.
     */
    private byte[] sequenceOffsetX;
    private byte[] sequenceOffsetY;
    byte[] sequenceFrame;
    private byte[] sequenceDuration;
    private byte[] sequenceFlags;
    /**
     * One decoded atlas per variant, indexed by currentFrame. Entries past 0 start null and are
     * decoded on demand by setCurrentFrame.
     */
    private Image2[] images;
    /**
     * Encoded bytes of the first image resource. They are kept only when there are several
     * variants, so that chunks can be spliced into them.
     */
    private byte[] imageData;
    private byte[][] imageChunks;
    /**
     * Pre-rendered pieces, first indexed by colour table (currentFrame) and then by piece.
     * createPartImage fills it lazily.
     */
    private Image2[][] cachedImages;
    /**
     * Pixel layout of pixelData; renderFrame handles 24 (one byte per pixel) and 50 (run-length
     * coded).
     */
    private int pixelFormat;
    /**
     * Start of each piece's pixels within pixelData, plus a final entry that holds the total
     * length.
     */
    private int[] frameOffsets;
    private byte[] pixelData;
    private int[][] colorTables;
    /**
     * -1 disables the remap. A value n makes drawParts replace each piece index i by
     * palettes[n][i], so these rows swap pieces rather than colours.
     */
    int activePalette = -1;
    private int paletteCount = 0;
    private byte[][] palettes;

    /**
     * Only flags is set here. All tables stay null until loadResource, or loadData and loadImage,
     * run.
     */
    Sprite(int flags) {
        this.flags = flags;
    }

    /**
     * Drops every loaded array and clears the loaded bit 0x1000. The other flag bits, the counts
     * and activePalette keep their values, so a new load is needed before drawing again.
     */
    final void release() {
        this.srcX16 = null;
        this.srcY16 = null;
        this.srcX = null;
        this.srcY = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.partStart = null;
        this.partX16 = null;
        this.partY16 = null;
        this.partX = null;
        this.partY = null;
        this.partImage = null;
        this.partFlags = null;
        this.sequenceStart = null;
        this.sequenceOffsetX = null;
        this.sequenceOffsetY = null;
        this.sequenceFrame = null;
        this.sequenceDuration = null;
        this.sequenceFlags = null;
        this.images = null;
        this.imageData = null;
        this.imageChunks = null;
        this.cachedImages = null;
        this.frameOffsets = null;
        this.pixelData = null;
        this.colorTables = null;
        this.palettes = null;
        this.flags &= ~(1 << 12);
        System.gc();
    }

    /**
     * Composes a part's 3-bit code (1 mirrors x, 2 mirrors y, 4 swaps axes) with an outer code. If
     * the part does not swap axes, the codes combine by XOR. If it does, the outer x mirror acts
     * on the part's y axis and the reverse, so each toggles the other bit, and an outer swap
     * toggles all three. Example: part 4 with outer 1 gives 4 ^ 2 = 6.
     */
    private static int transformFlags(int imageFlags, int spriteFlags) {
        if ((imageFlags & 4) == 0) {
            return imageFlags ^ spriteFlags;
        } else {
            if ((spriteFlags & 1) != 0) {
                imageFlags ^= 2;
            }

            if ((spriteFlags & 2) != 0) {
                imageFlags ^= 1;
            }

            if ((spriteFlags & 4) != 0) {
                imageFlags ^= 7;
            }

            return imageFlags;
        }
    }

    /**
     * Draws element frameIndex of sequence sequenceIndex. It looks up the element's frame, adds
     * the element's own offset unless flag 64 dropped those arrays, and composes the element's
     * code with the caller's flags. frameIndex must stay below getPartCount(sequenceIndex), or the
     * lookup reads the next sequence's elements.
     */
    final void drawSequenceFrame(int sequenceIndex, int frameIndex, int x, int y, int flags) {
        int element = sequenceStart[sequenceIndex] + frameIndex;

        if ((this.flags & 64) == 0) {
            this.drawParts(sequenceFrame[element] & 255, x + sequenceOffsetX[element], y + sequenceOffsetY[element],
                    transformFlags(sequenceFlags[element], flags));
        } else {
            this.drawParts(sequenceFrame[element] & 255, x, y,
                    transformFlags(sequenceFlags[element], flags));
        }
    }

    /**
     * Measures frame frameIndex untransformed at the origin through renderToBuffer, then shifts
     * the draw so the chosen edge or centre lands on (x, y).
     */
    final void drawAnchored(int frameIndex, int x, int y, int anchor) {
        int width = 0;

        int height = 0;
        int[] bounds = this.renderToBuffer(frameIndex, 0, 0, 0);
        // Bit 2 aligns bounds[2], bit 1 the midpoint, and otherwise bounds[0]. Since + binds
        // tighter than >>, the midpoint is (bounds[0]+bounds[2])>>1: with 2 and 10 it is 6, so the
        // frame is drawn at x-6.
        if ((anchor & 2) != 0) {
            width = bounds[2];
        } else if ((anchor & 1) != 0) {
            width = bounds[0] + bounds[2] >> 1;
        } else {
            width = bounds[0];
        }

        // The same choice applies vertically: bit 32 uses bounds[3], bit 16 the midpoint of
        // bounds[1] and bounds[3], and otherwise bounds[1].
        if ((anchor & 32) != 0) {
            height = bounds[3];
        } else if ((anchor & 16) != 0) {
            height = bounds[1] + bounds[3] >> 1;
        } else {
            height = bounds[1];
        }

        // Drawn with code 0, because the bounds were measured without a transform.
        this.drawParts(frameIndex, x - width, y - height, 0);
    }

    /**
     * Shared by all sprites. renderToBuffer and getPartPosition both return this array, so a
     * caller must read it before the next such call on any Sprite.
     */
    static int[] bounds = new int[4];

    /**
     * Walks the parts of frame partImageIndex, the slots from partStart[partImageIndex] up to
     * partStart[partImageIndex+1]. Each piece is placed at its offset plus (x, y), after its code
     * is composed with imageFlags. renderMode decides the result: screen mode draws each piece,
     * and buffer mode only grows the static bounds.
     */
    final void drawParts(int partImageIndex, int x, int y, int imageFlags) {
        int part = 0;
        int partCount = partStart[partImageIndex + 1] - partStart[partImageIndex];
        int partIndex;

        int imageOffsetX = 0;
        int imageOffsetY = 0;
        for (partIndex = 0; partIndex < partCount; ++partIndex) {
            part = partIndex + partStart[partImageIndex];

            // Bit 32 selects the 16-bit offset tables, the same choice loadData made when reading
            // them.
            if ((this.flags & 32) == 0) {
                imageOffsetX = this.partX[part];
                imageOffsetY = this.partY[part];
            } else {
                imageOffsetX = this.partX16[part];
                imageOffsetY = this.partY16[part];
            }

            int imageIndex = this.partImage[part] & 255;
            int partImageFlags = this.partFlags[part] & 255;

            // With an outer transform, each offset is mirrored about the frame origin using the
            // piece's on-screen size. That size is swapped when the part itself carries the swap
            // bit 4.
            if ((imageFlags & 7) != 0) {
                int width;
                int height;

                if ((partImageFlags & 4) == 0) {
                    width = this.frameWidths[imageIndex] & 255;
                    height = this.frameHeights[imageIndex] & 255;
                } else {
                    width = this.frameHeights[imageIndex] & 255;
                    height = this.frameWidths[imageIndex] & 255;
                }

                // Mirroring x maps a piece spanning offset..offset+width to
                // -offset-width..-offset. Offset 3 with width 10 becomes -13, so the piece covers
                // -13..-3.
                if ((imageFlags & 1) != 0) {
                    imageOffsetX = -imageOffsetX - width;
                }

                if ((imageFlags & 2) != 0) {
                    imageOffsetY = -imageOffsetY - height;
                }

                // The swap runs after the mirrors: (x, y) becomes (-y-height, x). For example, (2,
                // 5) with height 4 becomes (-9, 2).
                if ((imageFlags & 4) != 0) {
                    int swap = imageOffsetX;
                    imageOffsetX = -imageOffsetY - height;
                    imageOffsetY = swap;
                }

                // The part's own code is then composed, so the piece is drawn with the combined
                // transform.
                partImageFlags = transformFlags(partImageFlags, imageFlags);
            }

            imageOffsetY += y;
            imageOffsetX += x;

            // The remap runs after the geometry, so a substitute piece keeps the original's
            // offsets but is drawn with its own size and source corner.
            if (this.activePalette >= 0) {
                imageIndex = this.palettes[this.activePalette][imageIndex] & 255;
            }

            if (renderMode == RENDER_TO_SCREEN) {
                // Atlas path: copies the piece's rectangle from the variant image chosen by
                // setCurrentFrame. flipMap translates the sprite's code into the value drawRegion
                // takes.
                if ((this.flags & 128) == 0) {
                    Image2 image = this.images[this.currentFrame];
                    if ((this.flags & 16) == 0) {
                        renderer.drawRegion(image, this.srcX[imageIndex] & 255, this.srcY[imageIndex] & 255,
                                this.frameWidths[imageIndex] & 255, this.frameHeights[imageIndex] & 255,
                                flipMap[partImageFlags], imageOffsetX, imageOffsetY, 20);
                    } else {
                        renderer.drawRegion(image, this.srcX16[imageIndex] & 0xffff, this.srcY16[imageIndex] & 0xffff,
                                this.frameWidths[imageIndex] & 255, this.frameHeights[imageIndex] & 255,
                                flipMap[partImageFlags], imageOffsetX, imageOffsetY, 20);
                    }
                } else {
                    // Palettized path: a cached piece for the current colour table is preferred.
                    // Cached pieces are stored untransformed and get their transform from
                    // drawRegion.
                    Image2 image = null;
                    if (this.cachedImages != null && this.cachedImages[this.currentFrame] != null) {
                        image = this.cachedImages[this.currentFrame][imageIndex];
                    }

                    if (image == null) {
                        int width = this.frameWidths[imageIndex] & 255;
                        int height = this.frameHeights[imageIndex] & 255;

                        // Without flag 8192 nothing is cached. The piece is rasterized with the
                        // transform baked in, and a swapping code returns it height pixels wide,
                        // hence the swapped sizes passed to drawRGB.
                        if ((this.flags & 8192) == 0) {
                            int[] imageData = this.renderFrame(imageIndex, partImageFlags);
                            if ((partImageFlags & 4) == 0) {
                                renderer.drawRGB(imageData, width, imageOffsetX, imageOffsetY, width, height);
                            } else {
                                renderer.drawRGB(imageData, height, imageOffsetX, imageOffsetY, height, width);
                            }
                            // continue skips the shared drawRegion below, because this piece is
                            // already drawn.
                            continue;
                        } else {
                            // With flag 8192 the piece is rendered into the cache and then drawn
                            // like any cached piece.
                            image = this.createPartImage(imageIndex);
                        }
                    }

                    renderer.drawRegion(image, 0, 0, this.frameWidths[imageIndex] & 255, this.frameHeights[imageIndex] & 255, flipMap[partImageFlags], imageOffsetX, imageOffsetY, 20);
                }
            } else if (renderMode == RENDER_TO_BUFFER) {
                // Buffer mode: the piece's rectangle, with its size swapped for a swapping code,
                // is built in GameScreen.keyTimes through setRect and merged into bounds with
                // unionRect.
                int width = this.frameWidths[imageIndex] & 255;
                int height = this.frameHeights[imageIndex] & 255;

                if ((partImageFlags & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }

                GameScreen.unionRect(bounds, bounds, GameScreen.setRect(GameScreen.keyTimes, imageOffsetX, imageOffsetY, width, height));
            }
        }
    }

    /**
     * Returns the frame index of one sequence element, read unsigned, so frames 0..255 are
     * reachable.
     */
    public final int getSequenceFrame(int frameSequenceIndex, int frameIndex) {
        int element = sequenceStart[frameSequenceIndex] + frameIndex;
        return sequenceFrame[element] & 255;
    }

    /* Loading */

    final void loadData(DataStream stream) {
        // Reads the layout in a fixed order: kind byte, piece count, atlas corners (atlas sprites
        // only), piece sizes, part table, sequence table and palette rows. Any exception is
        // printed and swallowed, which leaves the fields read so far set and the rest unchanged.
        try {
            // Kind byte 1 marks palettized pixels (0x80); any other value marks an encoded image
            // (0x100).
            if (stream.read() == 1) {
                this.flags |= 128;
            } else {
                this.flags |= 256;
            }

            // Counts are 16-bit values read unsigned through & 0xffff, so they range from 0 to
            // 65535.
            this.frameCount = 0xffff & stream.readShort();
            if ((this.flags & 128) == 0) {
                if ((this.flags & 16) == 0) {
                    this.srcX = Decompressor.readBytes(stream, this.frameCount, null);
                    this.srcY = Decompressor.readBytes(stream, this.frameCount, null);
                } else {
                    this.srcX16 = Decompressor.readShorts(stream, this.frameCount, null);
                    this.srcY16 = Decompressor.readShorts(stream, this.frameCount, null);
                }
            }

            this.frameWidths = Decompressor.readBytes(stream, this.frameCount, null);
            this.frameHeights = Decompressor.readBytes(stream, this.frameCount, null);
            this.partCount = 0xffff & stream.readShort();
            // partStart is rebuilt from one delta byte per frame. Deltas 3, 0, 2 give 0, 3, 3, 5,
            // so frame 1 has no parts. Each frame holds at most 255 parts, and the running total
            // is cast to short, so it must stay below 32768 for the starts to remain non-negative.
            this.partStart = new short[partCount + 1];
            this.partStart[0] = 0;
            int start = 0;

            int idx = 1;
            while (idx <= partCount) {
                start += stream.read() & 255;
                this.partStart[idx] = (short) start;
                ++idx;
            }

            // Total part slots. This must be at least the last partStart entry for drawParts'
            // indexing to stay within the part arrays.
            this.partOffsetCount = stream.readShort() & 0xffff;
            if ((this.flags & 32) == 0) {
                this.partX = Decompressor.readBytes(stream, this.partOffsetCount, null);
                this.partY = Decompressor.readBytes(stream, this.partOffsetCount, null);
            } else {
                this.partX16 = Decompressor.readShorts(stream, this.partOffsetCount, null);
                this.partY16 = Decompressor.readShorts(stream, this.partOffsetCount, null);
            }

            this.partImage = Decompressor.readBytes(stream, this.partOffsetCount, null);
            this.partFlags = Decompressor.readBytes(stream, this.partOffsetCount, null);
            this.sequenceCount = stream.readShort() & 0xffff;
            // Sequence starts use the same one-byte delta scheme, so each sequence has at most 255
            // elements.
            this.sequenceStart = new short[this.sequenceCount + 1];
            this.sequenceStart[0] = 0;
            start = 0;

            idx = 1;
            while (idx <= this.sequenceCount) {
                start += stream.read() & 255;
                this.sequenceStart[idx] = (short) start;
                ++idx;
            }

            this.sequenceElementCount = stream.readShort() & 0xffff;
            // Offsets are read only without flag 64, matching the check in drawSequenceFrame.
            if ((this.flags & 64) == 0) {
                this.sequenceOffsetX = Decompressor.readBytes(stream, this.sequenceElementCount, null);
                this.sequenceOffsetY = Decompressor.readBytes(stream, this.sequenceElementCount, null);
            }

            this.sequenceFrame = Decompressor.readBytes(stream, this.sequenceElementCount, null);
            this.sequenceDuration = Decompressor.readBytes(stream, this.sequenceElementCount, null);
            this.sequenceFlags = Decompressor.readBytes(stream, this.sequenceElementCount, null);
            // Palette rows each hold one byte per piece. A count of 0 leaves palettes null, so
            // activePalette must then stay -1.
            this.paletteCount = stream.read() & 255;
            if (this.paletteCount > 0) {
                this.palettes = new byte[this.paletteCount][];
                for (idx = 0; idx < this.paletteCount; ++idx) {
                    this.palettes[idx] = Decompressor.readBytes(stream, this.frameCount, null);
                }
            }
        } catch (Exception exception) {
            System.out.println("XSprite.LoadData:" + exception);
            exception.printStackTrace();
        }

    }

    /**
     * Replaces images with a single atlas loaded by name. Unlike loadResource, it reads no layout
     * and does not set the loaded bit 0x1000.
     */
    final void loadImage(String string) {
        try {
            System.gc();
            this.images = new Image2[]{ImageLoader.loadImage(string)};
        } catch (Exception exception) {
            System.out.println("LoadGraphicsImage(" + string + ")" + ":" + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Uses consecutive resource ids: resource_id holds the layout, resource_id+1 the pixels, and
     * for several variants resource_id+2 onward hold replacement chunks. The loaded bit 0x1000 is
     * set even when the inner graphics block caught an exception; only an exception in the outer
     * block leaves it clear.
     */
    final void loadResource(int resource_id) {
        try {
            DataStream stream = new DataStream(resource_id);
            this.loadData(stream);
            stream.close();
            resource_id += 1;
            // The variant count comes from the low three flag bits, giving 1 to 8. Only encoded
            // images use it.
            int imagesLength = (this.flags & 7) + 1;
            if ((this.flags & 256) != 0) {
                // Variant 0 is the image resource itself. For more variants, chunk 0 copies that
                // image's bytes starting at offset 41, with the length of the first replacement
                // resource. Swapping chunks in setCurrentFrame therefore always overwrites the
                // same span, and chunk 0 restores the original.
                this.imageData = DataStream.loadBytes(resource_id);
                if (imagesLength > 1) {
                    this.imageChunks = new byte[imagesLength][];
                    // resource_id was already advanced, so this reads the resource at the original
                    // id + 2, the same one imageChunks[1] loads below.
                    DataStream firstChunk = new DataStream(resource_id + 1);
                    int firstLength = firstChunk.getSize();
                    firstChunk.close();
                    this.imageChunks[0] = new byte[firstLength];
                    System.arraycopy(this.imageData, 41, this.imageChunks[0], 0, firstLength);
                    for (int chunk = 1; chunk < imagesLength; ++chunk) {
                        this.imageChunks[chunk] = DataStream.loadBytes(resource_id + chunk);
                    }
                }

                this.images = new Image2[imagesLength];
                this.images[0] = ImageLoader.decodeImage(this.imageData, this.imageData.length);
                // A single variant never needs splicing, so the encoded bytes are dropped.
                // setCurrentFrame then decodes nothing, because imageData is null.
                if (imagesLength == 1) {
                    this.imageData = null;
                    System.gc();
                }
            } else if ((this.flags & 128) != 0) {
                DataStream graphics = new DataStream(resource_id);
                try {
                    // Graphics header: pixel format, colour table format, table count, and entries
                    // per table (each at most 255).
                    this.pixelFormat = graphics.read() & 255;
                    int format = graphics.read() & 255;
                    int tableCount = graphics.read() & 255;
                    int tableSize = graphics.read() & 255;
                    this.colorTables = new int[tableCount][];
                    for (int table = 0; table < tableCount; ++table) {
                        this.colorTables[table] = new int[tableSize];
                        int i;
                        short[] read16;
                        switch (format) {
                            // Format 5 holds 16-bit 5-6-5 colours, expanded to opaque ARGB. For
                            // example, 0xffff gives r 0xf80000, g 0xfc00 and b 0xf8, so
                            // 0xfff8fcf8; the low bits of each channel stay zero.
                            case 5:
                                read16 = Decompressor.readShorts(graphics, tableSize, null);
                                for (i = 0; i < tableSize; ++i) {
                                    short color = read16[i];
                                    int rgb;
                                    // This single value becomes an entry whose top byte is zero,
                                    // unlike every other colour in the table.
                                    if ((color & 0xffff) == 0xf81f) {
                                        rgb = 0xff00ff;
                                    } else {
                                        int r = (color & 0xf800) << 8;
                                        int g = (color & 0x7e0) << 5;
                                        int b = (color & 31) << 3;
                                        rgb = 0xff000000 | r | g | b;
                                    }
                                    this.colorTables[table][i] = rgb;
                                }
                                break;
                            // Format 129 stores full 32-bit values. Any other format leaves the
                            // tables all zero.
                            case 129:
                                for (i = 0; i < tableSize; ++i) {
                                    this.colorTables[table][i] = graphics.readInt();
                                }
                                break;
                        }
                    }

                    // Per-piece byte lengths become prefix offsets: lengths 10 and 6 give 0, 10,
                    // 16, and the total sets the size of pixelData.
                    this.frameOffsets = new int[frameCount + 1];
                    int offset = 0;
                    for (int i = 0; i < this.frameCount; ++i) {
                        this.frameOffsets[i] = offset;
                        offset += graphics.readShort() & 0xffff;
                    }

                    this.frameOffsets[this.frameCount] = offset;
                    this.pixelData = Decompressor.readBytes(graphics, offset, null);
                } catch (Exception exception) {
                    System.out.println("XSprite.LoadGraphics:" + exception);
                    exception.printStackTrace();
                }

                graphics.close();
                // Flag 512 pre-renders every piece for the colour table chosen by currentFrame at
                // this point. That is 0 unless setCurrentFrame ran earlier.
                if ((this.flags & 512) != 0) {
                    this.cacheAllFrames();
                }

                // Flag 1024 frees the raw pixels. After this only cached pieces can be drawn,
                // because renderFrame reads frameOffsets and pixelData.
                if ((this.flags & 1024) != 0) {
                    this.frameOffsets = null;
                    this.pixelData = null;
                }
            }

            this.flags |= 4096;
        } catch (Exception exception) {
            System.out.println("Load:" + exception);
            exception.printStackTrace();
        }

    }

    /* Rendering */

    public static final int RENDER_TO_SCREEN = 0;

    public static final int RENDER_TO_BUFFER = 2; // bounds calculation only

    public static final int RENDER_3D = 3;

    /**
     * Translates the sprite's 3-bit code into the transform value passed to drawRegion. Codes 0
     * and 3 map to themselves, 1 and 2 trade places, and the swapping codes 4 to 7 are reordered.
     */
    private static int[] flipMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};

    /**
     * Selects the atlas variant for encoded images, and the colour table and cache row for
     * palettized ones. Only setCurrentFrame sets it.
     */
    private int currentFrame;

    // only used to calculate bounds of rect
    final int[] renderToBuffer(int frameIndex, int x, int y, int flags) {
        // Seeds bounds with extreme values before the walk, so that the union reflects only this
        // frame's parts. The previous mode is restored afterwards, so measuring from inside a draw
        // leaves screen drawing in effect.
        GameScreen.setRect(bounds, 0x20000000, 0x20000000, -1 << 30, -1 << 30);
        int tmpRendererMode = renderMode;
        renderMode = RENDER_TO_BUFFER;
        this.drawParts(frameIndex, x, y, flags);
        renderMode = tmpRendererMode;
        return bounds;
    }

    /**
     * Writes the offset of the first part of frame partIndex, plus (x, y), into bounds[0] and
     * bounds[1] of the shared array. bounds[2] and bounds[3] keep whatever the last measurement
     * left.
     */
    final int[] getPartPosition(int partIndex, int x, int y) {
        int partOffsetIdx = partStart[partIndex];
        if ((this.flags & 32) == 0) {
            bounds[0] = partX[partOffsetIdx] + x;
            bounds[1] = partY[partOffsetIdx] + y;
        } else {
            bounds[0] = partX16[partOffsetIdx] + x;
            bounds[1] = partY16[partOffsetIdx] + y;
        }
        return bounds;
    }

    /**
     * Returns the element count of sequence frameSequenceIndex as the gap between consecutive
     * sequenceStart entries. Valid indexes run up to sequenceCount-1.
     */
    final int getPartCount(int frameSequenceIndex) {
        return sequenceStart[frameSequenceIndex + 1] - sequenceStart[frameSequenceIndex];
    }

    /**
     * Returns the duration byte of one element, read unsigned so it ranges from 0 to 255.
     */
    final int getSequenceDuration(int frameSequenceIndex, int frameIndex) {
        int element = sequenceStart[frameSequenceIndex] + frameIndex;
        return sequenceDuration[element] & 255;
    }

    /**
     * Static, so it applies to every sprite. Here only renderToBuffer changes it, and it restores
     * the old value afterwards; it starts at 0, screen mode.
     */
    private static int renderMode;

    /**
     * Gives the same result as getSequenceFrame: the unsigned frame index of one element.
     */
    final int getSequenceImage(int frameSequenceIndex, int frameIndex) {
        return sequenceFrame[sequenceStart[frameSequenceIndex] + frameIndex] & 0xFF;
    }

    /**
     * Rasterizes frame imageIndex through color table currentFrame into a new ARGB array, applying
     * the 3-bit code transform. A turned result is height pixels wide.
     */
    private int[] renderFrame(int imageIndex, int transform) {
        int width = frameWidths[imageIndex] & 255;
        int height = frameHeights[imageIndex] & 255;
        int[] colorTable = this.colorTables[this.currentFrame];
        // The output array has width*height entries in both orientations; only its row length
        // differs.
        int[] imageData = new int[width * height];

        int imageWidth = width;
        int imageHeight = height;
        if ((transform & 4) != 0) {
            imageWidth = height;
            imageHeight = width;
        }

        // The clip covers the whole output, so sx1 and sy1 are 0, lineLength is the output width
        // and lineCount the output height. A piece with a zero side returns the empty array at
        // once.
        clipX = 0;
        clipY = 0;
        clipWidth = imageWidth;
        clipHeight = imageHeight;

        final int pixelFormat = this.pixelFormat;
        final byte[] pixelData = this.pixelData;
        final int pixelDataOffset = this.frameOffsets[imageIndex];
        int dstStride = imageWidth;
        int srcHeight = height;
        int srcWidth = width;

        // Transform clipping rectangle
        final int sx1 = Math.max(clipX, 0);
        final int sy1 = Math.max(clipY, 0);
        final int sx2;
        final int sy2;
        if ((transform & 4) != 0) {
            sx2 = Math.min(clipWidth, srcHeight);
            sy2 = Math.min(clipHeight, srcWidth);
        } else {
            sx2 = Math.min(clipWidth, srcWidth);
            sy2 = Math.min(clipHeight, srcHeight);
        }
        final int lineLength = sx2 - sx1;
        final int lineCount = sy2 - sy1;
        if (lineLength <= 0 || lineCount <= 0) {
            return imageData;
        }

        int dstOff = 0;
        int dstLineAdd = 0;
        int xPixelStep = 0;
        int srcOffset = 0;
        int srcLineAdd = 0;
        int rowCount = 0;

        // Each case sets where the first source pixel lands and how the destination moves:
        // xPixelStep along a source row, and dstLineAdd between rows. The source is always read
        // forward. With the full clip, srcOffset and srcLineAdd come out as 0 for every code from
        // 0 to 7.
        switch (transform) {
            case 0:
                dstOff = sy1 * dstStride + sx1;
                dstLineAdd = dstStride - lineLength;
                xPixelStep = 1;

                srcOffset = sy1 * srcWidth + sx1;
                srcLineAdd = srcWidth - lineLength;
                rowCount = lineCount;
                break;

            // Mirror x: each row starts at its right end and walks left. For width 4, row 0 fills
            // 3..0 and leaves dstOff at -1; adding dstStride + lineLength = 8 lands on 7, the
            // right end of row 1.
            case 1:
                dstOff = sy1 * dstStride + sx1 + lineLength - 1;
                dstLineAdd = dstStride + lineLength;
                xPixelStep = -1;

                srcOffset = sy1 * srcWidth + srcWidth - sx1 - lineLength;
                srcLineAdd = srcWidth - lineLength;
                rowCount = lineCount;
                break;

            // Mirror y: the bottom row is filled first, and each following source row moves one
            // row up.
            case 2:
                dstOff = (sy1 + lineCount - 1) * dstStride + sx1;
                dstLineAdd = -dstStride - lineLength;
                xPixelStep = 1;

                srcOffset = (srcHeight - sy1 - lineCount) * srcWidth + sx1;
                srcLineAdd = srcWidth - lineLength;
                rowCount = lineCount;
                break;

            // Both mirrors: filling starts at the bottom-right and walks left, then up one row at
            // a time.
            case 3:
                dstOff = (sy1 + lineCount - 1) * dstStride + sx1 + lineLength - 1;
                dstLineAdd = -dstStride + lineLength;
                xPixelStep = -1;

                srcOffset = (srcHeight - sy1 - lineCount) * srcWidth + srcWidth - sx1 - lineLength;
                srcLineAdd = srcWidth - lineLength;
                rowCount = lineCount;
                break;

            // Swap: each source row becomes a destination column, stepping down by dstStride. A
            // source 3 wide and 2 high gives a 2-wide output: row 0 fills 1, 3, 5, then dstOff 7
            // plus -3*2-1 returns to 0, the top of the column to its left. rowCount is lineLength
            // because there are as many source rows as output columns.
            case 4:
                dstOff = sy1 * dstStride + sx1 + lineLength - 1;
                dstLineAdd = -lineCount * dstStride - 1;
                xPixelStep = dstStride;

                srcOffset = (srcHeight - sx1 - lineLength) * srcWidth + sy1;
                srcLineAdd = srcWidth - lineCount;
                rowCount = lineLength;
                break;

            // Like code 4, but columns are filled bottom to top, starting at the bottom-right and
            // moving left.
            case 5:
                dstOff = (sy1 + lineCount - 1) * dstStride + sx1 + lineLength - 1;
                dstLineAdd = lineCount * dstStride - 1;
                xPixelStep = -dstStride;

                srcOffset = (srcHeight - sx1 - lineLength) * srcWidth + srcWidth - sy1 - lineCount;
                srcLineAdd = srcWidth - lineCount;
                rowCount = lineLength;
                break;

            // Columns are filled top to bottom from the left edge, moving right one column per
            // source row.
            case 6:
                dstOff = sy1 * dstStride + sx1;
                dstLineAdd = -lineCount * dstStride + 1;
                xPixelStep = dstStride;

                srcOffset = sx1 * srcWidth + sy1;
                srcLineAdd = srcWidth - lineCount;
                rowCount = lineLength;
                break;

            // Columns are filled bottom to top from the bottom-left, moving right one column per
            // source row.
            case 7:
                dstOff = (sy1 + lineCount - 1) * dstStride + sx1;
                dstLineAdd = lineCount * dstStride + 1;
                xPixelStep = -dstStride;

                srcOffset = sx1 * srcWidth + srcWidth - sy1 - lineCount;
                srcLineAdd = srcWidth - lineCount;
                rowCount = lineLength;
                break;

            // Codes above 7 leave every step and rowCount at zero.
            default:
                break;
        }

        // pixels taken from the source per row
        int rowLength = srcWidth - srcLineAdd;
        switch (pixelFormat) {
            // Format 24 stores one byte per pixel, row after row, starting at this piece's
            // frameOffsets entry.
            case 24: {
                // one palette index per pixel
                if (renderMode == RENDER_TO_SCREEN) {
                    // Screen mode copies every table entry, including ones whose top byte is zero,
                    // so transparency is carried by the ARGB values themselves.
                    int src = pixelDataOffset + srcOffset;
                    int row = 0;
                    while (true) {
                        int col = 0;
                        while (col < rowLength) {
                            imageData[dstOff] = colorTable[pixelData[src++] & 0xff];
                            col++;
                            dstOff += xPixelStep;
                        }
                        // The row test follows the copy, so a row is written before rowCount is
                        // checked. rowCount is at least 1 once the size check above has passed.
                        if (++row >= rowCount) {
                            break;
                        }
                        dstOff += dstLineAdd;
                        src += srcLineAdd;
                    }
                    break;
                }
                if (renderMode == RENDER_3D) {
                    if ((this.flags & 0x4000) == 0) {
                        int src = pixelDataOffset + srcOffset;
                        int row = 0;
                        while (true) {
                            int col = 0;
                            while (col < rowLength) {
                                int color;
                                // Here an entry is written only when it is negative, that is when
                                // its top bit is set; other destination pixels keep their previous
                                // value.
                                if ((color = colorTable[pixelData[src++] & 0xff]) < 0) {
                                    imageData[dstOff] = color;
                                }
                                col++;
                                dstOff += xPixelStep;
                            }
                            if (++row >= rowCount) {
                                break;
                            }
                            dstOff += dstLineAdd;
                            src += srcLineAdd;
                        }
                        break;
                    }
                    int src = pixelDataOffset + srcOffset;
                    int row = 0;
                    while (true) {
                        int col = 0;
                        while (col < rowLength) {
                            int index;
                            int tableIndex = (index = pixelData[src++] & 0xff) << 2;
                            short alpha;
                            if ((alpha = ((short[]) null)[tableIndex]) != 255) {
                                int color = colorTable[index];
                                if (alpha == 0) {
                                    imageData[dstOff] = color;
                                } else {
                                    short addBlue = ((short[]) null)[tableIndex + 1];
                                    short addGreen = ((short[]) null)[tableIndex + 2];
                                    short addRed = ((short[]) null)[tableIndex + 3];
                                    int old = imageData[dstOff];
                                    imageData[dstOff] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                            | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                            | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                }
                            }
                            col++;
                            dstOff += xPixelStep;
                        }
                        if (++row >= rowCount) {
                            break;
                        }
                        dstOff += dstLineAdd;
                        src += srcLineAdd;
                    }
                }
                break;
            }

            case 50: {
                // run-length encoded: 0x80 | (length - 1) followed by a palette index, otherwise a single index
                int src = pixelDataOffset;
                int skip = srcOffset;
                int runIndex = 0;
                int runLeft = -1;
                // Consumes srcOffset pixels before the first row and may stop inside a run. With
                // the full clip, srcOffset is 0 and the loop does not run.
                while (skip > 0) {
                    int code;
                    if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                        runIndex = pixelData[src++] & 0xff;
                        int runLength;
                        // A run longer than the skip keeps its tail: a run of 6 with a skip of 4
                        // leaves runLeft 1, meaning 2 pixels remain.
                        if ((runLength = (code & 0x7f) + 1) > skip) {
                            runLeft = (code & 0x7f) - skip;
                            skip = 0;
                            continue;
                        }
                        runLeft = -1;
                        skip -= runLength;
                        continue;
                    }
                    runLeft = -1;
                    skip--;
                }

                if (renderMode == RENDER_TO_SCREEN) {
                    int row = 0;
                    while (true) {
                        int remaining = rowLength;
                        // A run left over from the previous row is emitted first, cut to this
                        // row's length if it is still longer.
                        if (runLeft >= 0) {
                            int count;
                            if ((count = runLeft + 1) > rowLength) {
                                runLeft -= rowLength;
                                count = rowLength;
                                remaining = 0;
                            } else {
                                remaining = rowLength - count;
                                runLeft = -1;
                            }
                            int color = colorTable[runIndex];
                            while (count > 0) {
                                imageData[dstOff] = color;
                                count--;
                                dstOff += xPixelStep;
                            }
                        }
                        while (remaining > 0) {
                            int code;
                            // A run longer than the rest of the row is split. With 4 pixels left,
                            // code 0x85 (a run of 6) writes 4 and sets runLeft 1, so the next row
                            // starts with the remaining 2.
                            if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                                runIndex = pixelData[src++] & 0xff;
                                int count;
                                if ((count = (code & 0x7f) + 1) > remaining) {
                                    runLeft = (code & 0x7f) - remaining;
                                    count = remaining;
                                    remaining = 0;
                                } else {
                                    remaining -= count;
                                    runLeft = -1;
                                }
                                int color = colorTable[runIndex];
                                while (count > 0) {
                                    imageData[dstOff] = color;
                                    count--;
                                    dstOff += xPixelStep;
                                }
                                continue;
                            }
                            // A code without the top bit is itself the colour index, so literal
                            // pixels can reach only the first 128 table entries.
                            imageData[dstOff] = colorTable[code];
                            dstOff += xPixelStep;
                            runLeft = -1;
                            remaining--;
                        }
                        if (++row >= rowCount) {
                            break;
                        }
                        dstOff += dstLineAdd;
                        // Between rows, srcLineAdd source pixels are skipped, and a pending run
                        // counts toward them first. If the run covers them all, runLeft just
                        // shrinks. With srcLineAdd 0, lineSkip is never positive here.
                        int lineSkip;
                        if ((lineSkip = srcLineAdd - (runLeft + 1)) <= 0) {
                            runLeft -= srcLineAdd;
                            continue;
                        }
                        // Otherwise codes are consumed until the skip is used up. This can end
                        // inside a run whose tail then starts the next row.
                        do {
                            int code;
                            if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                                runIndex = pixelData[src++] & 0xff;
                                int runLength;
                                if ((runLength = (code & 0x7f) + 1) > lineSkip) {
                                    runLeft = (code & 0x7f) - lineSkip;
                                    lineSkip = 0;
                                } else {
                                    runLeft = -1;
                                    lineSkip -= runLength;
                                }
                            } else {
                                runLeft = -1;
                                lineSkip--;
                            }
                        } while (lineSkip > 0);
                    }
                    break;
                }
                if (renderMode == RENDER_3D) {
                    if ((this.flags & 0x4000) == 0) {
                        // only opaque colors are written
                        int row = 0;
                        while (true) {
                            int remaining = rowLength;
                            if (runLeft >= 0) {
                                int count;
                                if ((count = runLeft + 1) > rowLength) {
                                    runLeft -= rowLength;
                                    count = rowLength;
                                    remaining = 0;
                                } else {
                                    remaining = rowLength - count;
                                    runLeft = -1;
                                }
                                int color;
                                // A positive entry advances the destination without writing. Zero
                                // and negative entries are written.
                                if ((color = colorTable[runIndex]) > 0) {
                                    dstOff += count * xPixelStep;
                                } else {
                                    while (count > 0) {
                                        imageData[dstOff] = color;
                                        count--;
                                        dstOff += xPixelStep;
                                    }
                                }
                            }
                            while (remaining > 0) {
                                int code;
                                if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                                    runIndex = pixelData[src++] & 0xff;
                                    int count;
                                    if ((count = (code & 0x7f) + 1) > remaining) {
                                        runLeft = (code & 0x7f) - remaining;
                                        count = remaining;
                                        remaining = 0;
                                    } else {
                                        remaining -= count;
                                        runLeft = -1;
                                    }
                                    int color;
                                    if ((color = colorTable[runIndex]) > 0) {
                                        dstOff += count * xPixelStep;
                                        continue;
                                    }
                                    while (count > 0) {
                                        imageData[dstOff] = color;
                                        count--;
                                        dstOff += xPixelStep;
                                    }
                                    continue;
                                }
                                int color;
                                // Literal pixels, unlike runs, are written only when their entry
                                // is negative.
                                if ((color = colorTable[code]) < 0) {
                                    imageData[dstOff] = color;
                                }
                                dstOff += xPixelStep;
                                runLeft = -1;
                                remaining--;
                            }
                            if (++row >= rowCount) {
                                break;
                            }
                            dstOff += dstLineAdd;
                            int lineSkip;
                            if ((lineSkip = srcLineAdd - (runLeft + 1)) <= 0) {
                                runLeft -= srcLineAdd;
                                continue;
                            }
                            do {
                                int code;
                                if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                                    runIndex = pixelData[src++] & 0xff;
                                    int runLength;
                                    if ((runLength = (code & 0x7f) + 1) > lineSkip) {
                                        runLeft = (code & 0x7f) - lineSkip;
                                        lineSkip = 0;
                                    } else {
                                        runLeft = -1;
                                        lineSkip -= runLength;
                                    }
                                } else {
                                    runLeft = -1;
                                    lineSkip--;
                                }
                            } while (lineSkip > 0);
                        }
                        break;
                    }
                    // blended with the destination
                    int row = 0;
                    while (true) {
                        int remaining = rowLength;
                        if (runLeft >= 0) {
                            int count;
                            if ((count = runLeft + 1) > rowLength) {
                                runLeft -= rowLength;
                                count = rowLength;
                                remaining = 0;
                            } else {
                                remaining = rowLength - count;
                                runLeft = -1;
                            }
                            int tableIndex = runIndex << 2;
                            short alpha;
                            if ((alpha = ((short[]) null)[tableIndex]) == 255) {
                                dstOff += count * xPixelStep;
                            } else if (alpha == 0) {
                                int color = colorTable[runIndex];
                                while (count > 0) {
                                    imageData[dstOff] = color;
                                    count--;
                                    dstOff += xPixelStep;
                                }
                            } else {
                                short addBlue = ((short[]) null)[tableIndex + 1];
                                short addGreen = ((short[]) null)[tableIndex + 2];
                                short addRed = ((short[]) null)[tableIndex + 3];
                                while (count > 0) {
                                    int old = imageData[dstOff];
                                    imageData[dstOff] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                            | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                            | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                    count--;
                                    dstOff += xPixelStep;
                                }
                            }
                        }
                        while (remaining > 0) {
                            int code;
                            if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                                runIndex = pixelData[src++] & 0xff;
                                int count;
                                if ((count = (code & 0x7f) + 1) > remaining) {
                                    runLeft = (code & 0x7f) - remaining;
                                    count = remaining;
                                    remaining = 0;
                                } else {
                                    remaining -= count;
                                    runLeft = -1;
                                }
                                int tableIndex = runIndex << 2;
                                short alpha;
                                if ((alpha = ((short[]) null)[tableIndex]) == 255) {
                                    dstOff += count * xPixelStep;
                                    continue;
                                }
                                if (alpha == 0) {
                                    int color = colorTable[runIndex];
                                    while (count > 0) {
                                        imageData[dstOff] = color;
                                        count--;
                                        dstOff += xPixelStep;
                                    }
                                    continue;
                                }
                                short addBlue = ((short[]) null)[tableIndex + 1];
                                short addGreen = ((short[]) null)[tableIndex + 2];
                                short addRed = ((short[]) null)[tableIndex + 3];
                                while (count > 0) {
                                    int old = imageData[dstOff];
                                    imageData[dstOff] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                            | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                            | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                    count--;
                                    dstOff += xPixelStep;
                                }
                                continue;
                            }
                            int tableIndex = code << 2;
                            short alpha;
                            if ((alpha = ((short[]) null)[tableIndex]) < 255) {
                                int color = colorTable[code];
                                if (alpha == 0) {
                                    imageData[dstOff] = color;
                                } else {
                                    short addBlue = ((short[]) null)[tableIndex + 1];
                                    short addGreen = ((short[]) null)[tableIndex + 2];
                                    short addRed = ((short[]) null)[tableIndex + 3];
                                    int old = imageData[dstOff];
                                    imageData[dstOff] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                            | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                            | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                }
                            }
                            dstOff += xPixelStep;
                            runLeft = -1;
                            remaining--;
                        }
                        if (++row >= rowCount) {
                            break;
                        }
                        dstOff += dstLineAdd;
                        int lineSkip;
                        if ((lineSkip = srcLineAdd - (runLeft + 1)) <= 0) {
                            runLeft -= srcLineAdd;
                            continue;
                        }
                        do {
                            int code;
                            if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                                runIndex = pixelData[src++] & 0xff;
                                int runLength;
                                if ((runLength = (code & 0x7f) + 1) > lineSkip) {
                                    runLeft = (code & 0x7f) - lineSkip;
                                    lineSkip = 0;
                                } else {
                                    runLeft = -1;
                                    lineSkip -= runLength;
                                }
                            } else {
                                runLeft = -1;
                                lineSkip--;
                            }
                        } while (lineSkip > 0);
                    }
                    break;
                }
                // additive blending with saturation
                int row = 0;
                while (true) {
                    int remaining = rowLength;
                    if (runLeft >= 0) {
                        int count;
                        if ((count = runLeft + 1) > rowLength) {
                            runLeft -= rowLength;
                            count = rowLength;
                            remaining = 0;
                        } else {
                            remaining = rowLength - count;
                            runLeft = -1;
                        }
                        int color;
                        if ((color = colorTable[runIndex]) > 0) {
                            dstOff += count * xPixelStep;
                        } else {
                            int add;
                            if ((add = color & 0xff) <= 0) {
                                dstOff += count * xPixelStep;
                            } else {
                                int addend = ((int[]) null)[add];
                                while (count > 0) {
                                    int sum;
                                    int carry = (sum = imageData[dstOff] + addend) & 0x4020100;
                                    imageData[dstOff] = (sum | carry - (carry >> 6)) & 0x3fdfeff;
                                    count--;
                                    dstOff += xPixelStep;
                                }
                            }
                        }
                    }
                    while (remaining > 0) {
                        int code;
                        if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                            runIndex = pixelData[src++] & 0xff;
                            int count;
                            if ((count = (code & 0x7f) + 1) > remaining) {
                                runLeft = (code & 0x7f) - remaining;
                                count = remaining;
                                remaining = 0;
                            } else {
                                remaining -= count;
                                runLeft = -1;
                            }
                            int color;
                            if ((color = colorTable[runIndex]) > 0) {
                                dstOff += count * xPixelStep;
                                continue;
                            }
                            int add;
                            if ((add = color & 0xff) <= 0) {
                                dstOff += count * xPixelStep;
                                continue;
                            }
                            int addend = ((int[]) null)[add];
                            while (count > 0) {
                                int sum;
                                int carry = (sum = imageData[dstOff] + addend) & 0x4020100;
                                imageData[dstOff] = (sum | carry - (carry >> 6)) & 0x3fdfeff;
                                count--;
                                dstOff += xPixelStep;
                            }
                            continue;
                        }
                        int color;
                        int add;
                        if ((color = colorTable[code]) < 0 && (add = color & 0xff) > 0) {
                            int addend = ((int[]) null)[add];
                            int sum;
                            int carry = (sum = imageData[dstOff] + addend) & 0x4020100;
                            imageData[dstOff] = (sum | carry - (carry >> 6)) & 0x3fdfeff;
                        }
                        dstOff += xPixelStep;
                        runLeft = -1;
                        remaining--;
                    }
                    if (++row >= rowCount) {
                        break;
                    }
                    dstOff += dstLineAdd;
                    int lineSkip;
                    if ((lineSkip = srcLineAdd - (runLeft + 1)) <= 0) {
                        runLeft -= srcLineAdd;
                        continue;
                    }
                    do {
                        int code;
                        if (((code = pixelData[src++] & 0xff) & 0x80) != 0) {
                            runIndex = pixelData[src++] & 0xff;
                            int runLength;
                            if ((runLength = (code & 0x7f) + 1) > lineSkip) {
                                runLeft = (code & 0x7f) - lineSkip;
                                lineSkip = 0;
                            } else {
                                runLeft = -1;
                                lineSkip -= runLength;
                            }
                        } else {
                            runLeft = -1;
                            lineSkip--;
                        }
                    } while (lineSkip > 0);
                }
                break;
            }

            default:
                break;
        }
        return imageData;
    }

    /**
     * Renders the piece of every part slot into the cache for the current colour table. A piece
     * used by several parts is rendered once per use, and pieces that no part uses are not cached.
     */
    private void cacheAllFrames() {
        for (int i = 0; i < this.partImage.length; ++i) {
            this.createPartImage(this.partImage[i] & 255);
        }

    }

    /**
     * Builds the cache lazily, with one row per colour table and one slot per piece. Each slot
     * starts as a 1x1 image and then receives the piece's pixels. Every call re-renders the piece
     * even when the slot exists, so callers check the cache first, as drawParts does.
     */
    private Image2 createPartImage(int partIndex) {
        if (this.cachedImages == null) {
            this.cachedImages = new Image2[this.colorTables.length][];
        }

        if (this.cachedImages[this.currentFrame] == null) {
            this.cachedImages[this.currentFrame] = new Image2[this.frameCount];
        }

        if (this.cachedImages[this.currentFrame][partIndex] == null) {
            this.cachedImages[this.currentFrame][partIndex] = ImageLoader.createImage(1, 1);
        }

        // The pixels are rendered with code 0 and with alpha processing on. Transforms are applied
        // later by drawParts, through drawRegion and flipMap.
        this.cachedImages[this.currentFrame][partIndex].setImage(Image.createRGBImage(
                this.renderFrame(partIndex, 0), frameWidths[partIndex] & 255,
                frameHeights[partIndex] & 255, true));
        return this.cachedImages[this.currentFrame][partIndex];
    }

    /**
     * For encoded atlases, decodes variant currentFrame on first use by splicing its chunk over
     * the shared span of imageData at byte 41 and decoding the whole buffer; imageData is changed
     * in place. For palettized sprites it only switches the colour table and cache row. The index
     * must be below the variant count or the colour table count, respectively.
     */
    final void setCurrentFrame(int currentFrame) {
        if ((this.flags & 128) == 0
                && this.images[currentFrame] == null
                && this.imageData != null) {
            // imageChunks exists only for several variants. Otherwise imageData is decoded
            // unchanged.
            if (this.imageChunks != null) {
                System.arraycopy(this.imageChunks[currentFrame], 0,
                        this.imageData, 41, this.imageChunks[currentFrame].length);
            }
            this.images[currentFrame] = ImageLoader.decodeImage(this.imageData, this.imageData.length);
        }

        this.currentFrame = currentFrame;
    }

    /**
     * Static clip rectangle, written by renderFrame before each rasterization and read only there.
     * It is scratch state shared by all sprites.
     */
    private static int clipX, clipY, clipWidth, clipHeight;
}
