/*
 * Writes a point-cloud file incrementally through one RandomAccessFile: a header with reserved
 * fields, a raw section of deflate-compressed chunks of float points or triangles, an optional
 * metadata block, and an optional converted section of integer-positioned samples. Records are
 * buffered in memory and flushed as a chunk every 10000 records, while counts, bounds, origin and
 * scale are first written as zeros and patched by seeking back once close runs. Calls go in the
 * order raw writes, finishRaw, startConverted, addSample, finishConverted, with close finishing
 * and patching whatever was begun. open reopens an existing file, cuts it right after its raw
 * section and lets a converted section be appended.
 */
package app.gltf.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.Deflater;
import shop.dream.blockprintr.files.utils.ScanType;

/**
 * The {@code MeshWriter} class encapsulates writing a PCDF file incrementally.
 * <p>
 *     The MeshWriter class writes the PCDF file in sections; header placeholders are patched when the writer is closed.
 * </p>
 */
public class MeshWriter implements AutoCloseable {
    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------
    private static final int FORMAT_VERSION = 1;

    // -------------------------------------------------------------------------
    // Header Fields
    // -------------------------------------------------------------------------
    private int version;
    /**
     * Single handle for the whole file; every patch seeks back and then restores the previous
     * position, so later sections keep being appended at the end.
     */
    private final RandomAccessFile file;

    /**
     * Decides which raw writer is accepted: POINTS allows only writeRawPoint, TRIANGLES only
     * writeRawTriangle.
     */
    private final ScanType primitiveType;

    /**
     * Records per compressed chunk, fixed at 10000 in both constructors.
     */
    private final int rawBatchSize;
    private final int convBatchSize;

    // Header offsets
    private long scaleOffset;
    private long pointCountOffset;
    private long boundsOffset;
    private long originOffset;

    // For bounding box
    private float minX = Float.POSITIVE_INFINITY;
    private float minY = Float.POSITIVE_INFINITY;
    private float minZ = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;
    private float maxZ = Float.NEGATIVE_INFINITY;
    /**
     * Largest colour channel seen, starting at 0; computeScale derives the stored scale from it.
     */
    private float maxValue = 0.0f;

    /**
     * Grows by one per writeRawPoint or writeRawTriangle call, so in a TRIANGLES file it counts
     * triangles; open seeds it from the stored header count.
     */
    private int rawPointCount = 0;
    /**
     * Set once RAWEND is written; it blocks further raw writes and is required by startConverted.
     */
    private boolean rawFinished = false;

    // -------------------------------------------------------------------------
    // Raw Data Fields
    // -------------------------------------------------------------------------
    private boolean rawWritten = false;
    private float scaleX = 1f;
    private float scaleY = 1f;

    /**
     * Big-endian bytes of the records not yet flushed; emptied after each chunk.
     */
    private final ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
    private int pendingRawPoints = 0;
    private int rawChunkCount = 0;
    /**
     * Position of the CHNK chunk-count field, meaningful only once rawChunkOpen is true.
     */
    private long rawChunkCountOffset;
    private boolean rawChunkOpen = false;

    // -------------------------------------------------------------------------
    // Conversion Fields
    // -------------------------------------------------------------------------
    private boolean convStarted = false;
    private int convPointCount = 0;
    /**
     * If no sample is ever added these stay at Integer.MAX_VALUE and MIN_VALUE and are written
     * that way by finalizeConvHeader.
     */
    private int convMinX = Integer.MAX_VALUE;
    private int convMinY = Integer.MAX_VALUE;
    private int convMinZ = Integer.MAX_VALUE;
    private int convMaxX = Integer.MIN_VALUE;
    private int convMaxY = Integer.MIN_VALUE;
    private int convMaxZ = Integer.MIN_VALUE;
    private float convScale = 1f;
    private ConvertedSettings colorSettings;
    private boolean convFinished = false;
    /**
     * Positions of the converted point count and of the six-int bounds block right after it.
     */
    private long convCountOffset;
    private long convHeaderStart;

    private final ByteArrayOutputStream convBuffer = new ByteArrayOutputStream();
    private int convChunkCount = 0;
    private int pendingConvPoints = 0;
    private long convChunkCountOffset;
    private boolean convChunkOpen = false;

    /**
     * Written by finishRaw only when set before that call.
     */
    private ConversionMetadata metadata;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------
    public MeshWriter(Path outPath, FileFormat fileFormat, float scaleX, float scaleY, ScanType primitiveType) throws IOException {
        // Mode "rw" creates the file if absent, and setLength(0) drops any earlier content so the
        // header starts at byte 0.
        this.file = new RandomAccessFile(outPath.toFile(), "rw");
        this.file.setLength(0);
        this.primitiveType = primitiveType;

        // With 36-byte point records, a full chunk holds 360000 uncompressed bytes.
        this.rawBatchSize = 10000;
        this.convBatchSize = 10000;

        writeHeader(fileFormat, scaleX, scaleY);
    }

    /**
     * FORMAT_VERSION for a new file, the stored version for one returned by open.
     */
    public int getVersion() {
        return version;
    }

    public void setMetadata(ConversionMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Walks the stored layout field by field, recording the offsets of the patchable header
     * fields, skipping each raw chunk by its stored compressed size and cutting the file right
     * after RAWEND, so any metadata or converted section that followed is lost. The writer comes
     * back with the raw section already finished.
     */
    public static MeshWriter open(Path outPath) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(outPath.toFile(), "rw");
        try {
            raf.seek(0);

            byte[] magic = new byte[4];
            raf.readFully(magic);
            if (!"PCDF".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a valid PCDF file: missing 'PCDF' magic");
            }
            int version = raf.readInt();

            // Skip fileFormat
            raf.readUTF();

            long scaleOffset = raf.getFilePointer();
            float scaleX = raf.readFloat();
            float scaleY = raf.readFloat();

            // valueOf throws IllegalArgumentException for an unknown name; the catch below closes
            // the file before rethrowing it.
            ScanType pType = ScanType.valueOf(raf.readUTF());

            long pointCountOffset = raf.getFilePointer();
            int oldPointCount = raf.readInt();

            long boundsOffset = raf.getFilePointer();
            float oldMinX = raf.readFloat();
            float oldMinY = raf.readFloat();
            float oldMinZ = raf.readFloat();
            float oldMaxX = raf.readFloat();
            float oldMaxY = raf.readFloat();
            float oldMaxZ = raf.readFloat();

            // Skip origin
            long originOffset = raf.getFilePointer();
            raf.readFloat();
            raf.readFloat();
            raf.readFloat();

            // "HDREND"
            byte[] hdrEnd = new byte[6];
            raf.readFully(hdrEnd);
            if (!"HDREND".equals(new String(hdrEnd, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing HDREND marker in existing file");
            }

            // read instead of readFully turns a file ending right after HDREND into the CHNK error
            // rather than an EOFException; finishRaw leaves a CHNK tag only when at least one raw
            // chunk was flushed.
            byte[] possibleChnk = new byte[4];
            int read = raf.read(possibleChnk);
            if (read < 4 || !"CHNK".equals(new String(possibleChnk, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing CHNK => file lacks chunked raw data");
            }

            int rawChunkCount = raf.readInt();
            // Chunks are skipped without inflating, so the stored chunk count has to match the
            // chunks present or the RAWEND check fails.
            for (int i=0; i<rawChunkCount; i++) {
                byte[] magic2 = new byte[4];
                raf.readFully(magic2);
                if (!"ZCMP".equals(new String(magic2, StandardCharsets.US_ASCII))) {
                    throw new IOException("Missing ZCMP in raw chunk #" + i);
                }
                int compSize = raf.readInt();
                raf.readInt(); // points in chunk
                raf.seek(raf.getFilePointer() + compSize);
            }

            byte[] rawEnd = new byte[6];
            raf.readFully(rawEnd);
            if (!"RAWEND".equals(new String(rawEnd, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing RAWEND marker");
            }

            // Everything after RAWEND is removed and new output is appended from here.
            long truncPos = raf.getFilePointer();
            raf.setLength(truncPos);
            raf.seek(truncPos);

            // Inverts the stored scale so computeScale would give it back: scale 1 yields 255, and
            // 1/256 yields 65280, which again maps to 1/256. A zero scale keeps 255 instead of
            // dividing by zero.
            float maxValue = 255f;
            if (scaleX != 0f) {
                maxValue = 255f / scaleX;
            }

            // rawFinished is passed as true, so raw writes throw and close never calls finishRaw
            // or writeMetadata; metadata needs an explicit writeMetadata call, made before
            // startConverted to keep the order a new file has.
            MeshWriter mw = new MeshWriter(raf, pType,
                    scaleOffset, pointCountOffset, boundsOffset, originOffset,
                    oldPointCount,
                    oldMinX, oldMinY, oldMinZ,
                    oldMaxX, oldMaxY, oldMaxZ,
                    maxValue,
                    true,
                    scaleX, scaleY
            );
            mw.version = version;
            // With rawWritten false, close leaves the stored count, bounds, origin and scale as
            // they are.
            mw.rawWritten = false;
            return mw;
        } catch (IOException | RuntimeException e) {
            // A file that does not reopen is closed here, as no caller gets a writer to close.
            raf.close();
            throw e;
        }
    }

    /**
     * Adopts the handle already positioned by open and writes nothing; open sets version
     * afterwards.
     */
    private MeshWriter(RandomAccessFile existingRaf,
                       ScanType pType,
                       long scaleOffset,
                       long pointCountOffset,
                       long boundsOffset,
                       long originOffset,
                       int rawPointCount,
                       float minX, float minY, float minZ,
                       float maxX, float maxY, float maxZ,
                       float maxValue,
                       boolean rawFinished,
                       float scaleX, float scaleY)
    {
        this.file = existingRaf;
        this.primitiveType = pType;

        this.scaleOffset      = scaleOffset;
        this.pointCountOffset = pointCountOffset;
        this.boundsOffset     = boundsOffset;
        this.originOffset     = originOffset;

        this.rawPointCount = rawPointCount;
        // old bounding info from header
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        this.maxValue = maxValue;
        this.rawFinished = rawFinished;
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        this.rawBatchSize = 10000;
        this.convBatchSize = 10000;
    }

    // -------------------------------------------------------------------------
    // Writing the Header
    // -------------------------------------------------------------------------
    private void writeHeader(FileFormat fileFormat, float sx, float sy) throws IOException {
        // Layout is the magic, the version int, the format name, two scale floats, the primitive
        // name, the point count, six bound floats, three origin floats, then HDREND. Offsets are
        // read from the pointer because the UTF names vary in length.
        file.write("PCDF".getBytes(StandardCharsets.US_ASCII));
        file.writeInt(FORMAT_VERSION);
        version = FORMAT_VERSION;
        file.writeUTF(fileFormat.name());

        // The X slot is overwritten at close with computeScale's result once raw data was written.
        scaleOffset = file.getFilePointer();
        this.scaleX = sx;
        this.scaleY = sy;
        file.writeFloat(sx);
        file.writeFloat(sy);

        file.writeUTF(primitiveType.name());

        // point count placeholder
        pointCountOffset = file.getFilePointer();
        file.writeInt(0);

        // bounding box placeholder
        boundsOffset = file.getFilePointer();
        // These zeros, like the count and origin, remain if no raw record is ever written.
        for (int i=0; i<6; i++) {
            file.writeFloat(0f);
        }

        // origin placeholder
        originOffset = file.getFilePointer();
        for (int i=0; i<3; i++) {
            file.writeFloat(0f);
        }

        file.write("HDREND".getBytes(StandardCharsets.US_ASCII));
    }

    // -------------------------------------------------------------------------
    // Writing the Metadata
    // -------------------------------------------------------------------------
    public void writeMetadata() throws IOException {
        // Returns without writing when setMetadata was never called. The block is SFIN, scalar
        // fields in a fixed order, each list preceded by its int size, then SFEND, and a reader
        // must follow the same order.
        if (metadata == null) return;

        file.write("SFIN".getBytes(StandardCharsets.US_ASCII));

        file.writeUTF(metadata.fileFormat.name());
        file.writeUTF(metadata.primitiveType.name());
        file.writeBoolean(metadata.hasNormals);
        file.writeLong(metadata.pointCount);
        file.writeBoolean(metadata.compressed);
        file.writeBoolean(metadata.hasUv);

        file.writeInt(metadata.transforms.size());
        for (AxisFlip t : metadata.transforms) {
            file.writeUTF(t.name());
        }

        file.writeInt(metadata.notes.size());
        for (String tag : metadata.notes) {
            file.writeUTF(tag);
        }

        file.writeUTF(metadata.colorSettings.colorFormat.name());
        file.writeUTF(metadata.colorSettings.rgbScale);
        file.writeBoolean(metadata.colorSettings.uniformColor);
        file.writeBoolean(metadata.colorSettings.grayscale);
        file.writeUTF(metadata.colorSettings.uniformColorValue);

        file.writeInt(metadata.externalFiles.size());
        for (MtlReference mat : metadata.externalFiles) {
            file.writeUTF(mat.fileName);
            file.writeUTF(mat.fileType);
            file.writeBoolean(mat.isPresent);
        }

        file.write("SFEND".getBytes(StandardCharsets.US_ASCII));
    }

    // -------------------------------------------------------------------------
    // Writing RAW Points
    // -------------------------------------------------------------------------
    public void writeRawPoint(float x, float y, float z,
                              float r, float g, float b,
                              float nx, float ny, float nz) throws IOException
    {
        // Bounds and the colour maximum are updated before buffering; normals affect neither.
        if (rawFinished) {
            throw new IOException("Raw section is already finished.");
        }
        if (primitiveType != ScanType.POINTS) {
            throw new IOException("File is TRIANGLES => use writeRawTriangle() instead.");
        }
        rawWritten = true;

        updateBounds(x, y, z);
        updateMaxValue(r, g, b);

        // One record is nine big-endian floats, 36 bytes, in position, colour, normal order.
        writeFloat(rawBuffer, x);
        writeFloat(rawBuffer, y);
        writeFloat(rawBuffer, z);
        writeFloat(rawBuffer, r);
        writeFloat(rawBuffer, g);
        writeFloat(rawBuffer, b);
        writeFloat(rawBuffer, nx);
        writeFloat(rawBuffer, ny);
        writeFloat(rawBuffer, nz);

        // pendingRawPoints counts records in the current buffer, rawPointCount those of the whole
        // file.
        pendingRawPoints++;
        rawPointCount++;

        if (pendingRawPoints >= rawBatchSize) {
            flushRawChunk();
        }
    }

    /**
     * Each array must hold at least three elements; any beyond the third are ignored.
     */
    public void writeRawPoint(float[] pos3f, float[] color3f, float[] normal3f)
            throws IOException
    {
        writeRawPoint(
                pos3f[0], pos3f[1], pos3f[2],
                color3f[0], color3f[1], color3f[2],
                normal3f[0], normal3f[1], normal3f[2]
        );
    }

    // -------------------------------------------------------------------------
    // Writing RAW Triangles
    // -------------------------------------------------------------------------
    public void writeRawTriangle(
            float x0, float y0, float z0, float r0, float g0, float b0,
            float nx0,float ny0,float nz0,

            float x1, float y1, float z1, float r1, float g1, float b1,
            float nx1,float ny1,float nz1,

            float x2, float y2, float z2, float r2, float g2, float b2,
            float nx2,float ny2,float nz2
    ) throws IOException
    {
        if (rawFinished) {
            throw new IOException("Raw section finished => can't write triangle now.");
        }
        if (primitiveType != ScanType.TRIANGLES) {
            throw new IOException("File is POINTS => use writeRawPoint().");
        }
        rawWritten = true;

        // All three vertices feed the same bounds and colour maximum as single points do.
        updateBounds(x0, y0, z0); updateMaxValue(r0,g0,b0);
        updateBounds(x1, y1, z1); updateMaxValue(r1,g1,b1);
        updateBounds(x2, y2, z2); updateMaxValue(r2,g2,b2);

        // One record is 27 floats, 108 bytes, with the vertices in argument order.
        writeFloat(rawBuffer, x0);
        writeFloat(rawBuffer, y0);
        writeFloat(rawBuffer, z0);
        writeFloat(rawBuffer, r0);
        writeFloat(rawBuffer, g0);
        writeFloat(rawBuffer, b0);
        writeFloat(rawBuffer, nx0);
        writeFloat(rawBuffer, ny0);
        writeFloat(rawBuffer, nz0);

        writeFloat(rawBuffer, x1);
        writeFloat(rawBuffer, y1);
        writeFloat(rawBuffer, z1);
        writeFloat(rawBuffer, r1);
        writeFloat(rawBuffer, g1);
        writeFloat(rawBuffer, b1);
        writeFloat(rawBuffer, nx1);
        writeFloat(rawBuffer, ny1);
        writeFloat(rawBuffer, nz1);

        writeFloat(rawBuffer, x2);
        writeFloat(rawBuffer, y2);
        writeFloat(rawBuffer, z2);
        writeFloat(rawBuffer, r2);
        writeFloat(rawBuffer, g2);
        writeFloat(rawBuffer, b2);
        writeFloat(rawBuffer, nx2);
        writeFloat(rawBuffer, ny2);
        writeFloat(rawBuffer, nz2);

        // One increment per triangle, so the flush threshold and the header count both measure
        // triangles: 10000 triangles make a chunk of 1080000 uncompressed bytes.
        pendingRawPoints++;
        rawPointCount++;

        if (pendingRawPoints >= rawBatchSize) {
            flushRawChunk();
        }
    }

    public void writeRawTriangle(float[] p0, float[] c0, float[] n0,
                                 float[] p1, float[] c1, float[] n1,
                                 float[] p2, float[] c2, float[] n2)
            throws IOException
    {
        writeRawTriangle(
                p0[0], p0[1], p0[2],
                c0[0], c0[1], c0[2],
                n0[0], n0[1], n0[2],
                p1[0], p1[1], p1[2],
                c1[0], c1[1], c1[2],
                n1[0], n1[1], n1[2],
                p2[0], p2[1], p2[2],
                c2[0], c2[1], c2[2],
                n2[0], n2[1], n2[2]
        );
    }

    // -------------------------------------------------------------------------
    // Chunk Flushing (RAW)
    // -------------------------------------------------------------------------
    private void flushRawChunk() throws IOException {
        // The CHNK section is opened on the first flush only. Each chunk is ZCMP, compressed
        // length, record count, then the deflated bytes.
        if (pendingRawPoints <= 0) return;
        startRawSection();

        byte[] uncompressed = rawBuffer.toByteArray();
        byte[] compressed = compress(uncompressed);

        file.write("ZCMP".getBytes(StandardCharsets.US_ASCII));
        file.writeInt(compressed.length);
        file.writeInt(pendingRawPoints);
        file.write(compressed);

        // The buffer is reused, so it is reset only after its bytes are in the file.
        rawBuffer.reset();
        pendingRawPoints = 0;
        rawChunkCount++;
    }

    private void startRawSection() throws IOException {
        if (!rawChunkOpen) {
            file.write("CHNK".getBytes(StandardCharsets.US_ASCII));
            rawChunkCountOffset = file.getFilePointer();
            file.writeInt(0);  // placeholder
            rawChunkOpen = true;
        }
    }

    // -------------------------------------------------------------------------
    // Finish RAW
    // -------------------------------------------------------------------------
    public void finishRaw() throws IOException {
        // A second call returns at once.
        if (rawFinished) return;

        // Example: 25000 points have already produced two chunks of 10000; this flush adds the
        // last 5000, giving a chunk count of 3.
        if (pendingRawPoints > 0) {
            flushRawChunk();
        }
        // The count is patched in place and the pointer restored so RAWEND follows the last chunk.
        if (rawChunkOpen) {
            long pos = file.getFilePointer();
            file.seek(rawChunkCountOffset);
            file.writeInt(rawChunkCount);
            file.seek(pos);
        }

        // "RAWEND"
        file.write("RAWEND".getBytes(StandardCharsets.US_ASCII));

        rawFinished = true;
        // Metadata lands between RAWEND and a later CVHDR.
        writeMetadata();
    }

    // -------------------------------------------------------------------------
    // Converted Data
    // -------------------------------------------------------------------------
    public void startConverted(float scale, ConvertedSettings colorSettings) throws IOException {
        // The converted section can start only after RAWEND, and only once.
        if (!rawFinished) {
            throw new IOException("Must finish RAW section before starting converted section.");
        }
        if (convStarted) {
            throw new IOException("Converted section was already started.");
        }
        convStarted = true;
        this.convScale = scale;
        this.colorSettings = colorSettings;

        // "CVHDR"
        file.write("CVHDR".getBytes(StandardCharsets.US_ASCII));
        convCountOffset = file.getFilePointer();
        file.writeInt(0); // placeholder for pointCount

        convHeaderStart = file.getFilePointer();
        for (int i = 0; i < 6; i++) {
                file.writeInt(0);
        }

        file.writeFloat(scale);
        file.writeBoolean(colorSettings.isAdvancedShading());
        file.writeFloat(colorSettings.getBrightness());
        file.writeBoolean(colorSettings.isBlackAndWhite());
        file.writeFloat(colorSettings.getAmbient());

        // color tint
        float[] t3 = colorSettings.getLightDirection();
        file.writeFloat(t3[0]);
        file.writeFloat(t3[1]);
        file.writeFloat(t3[2]);

        file.writeBoolean(colorSettings.isCustomColor());

        // offset
        float[] off = colorSettings.getCustomColor();
        file.writeFloat(off[0]);
        file.writeFloat(off[1]);
        file.writeFloat(off[2]);

        // "CVHDREND"
        file.write("CVHDREND".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * For adding an integer sample point.
     * @param position quantized x, y, z coordinates
     * @param color r, g, b color
     * @param normal normal vector
     */
    public void addSample(int[] position, float[] color, float[] normal) throws IOException {
        // Each array must hold at least three elements; extra ones are ignored.
        addSample(
                position[0], position[1], position[2],
                color[0], color[1], color[2],
                normal[0], normal[1], normal[2]
        );
    }

    public void addSample(int x, int y, int z,
                          float r, float g, float b,
                          float nx, float ny, float nz) throws IOException
    {
        // Samples are accepted only between startConverted and finishConverted.
        if (!convStarted) {
            throw new IOException("Converted section not started.");
        }
        if (convFinished) {
            throw new IOException("Converted section already finished.");
        }
        // Update bounds
        if (x < convMinX) convMinX = x;
        if (y < convMinY) convMinY = y;
        if (z < convMinZ) convMinZ = z;
        if (x > convMaxX) convMaxX = x;
        if (y > convMaxY) convMaxY = y;
        if (z > convMaxZ) convMaxZ = z;

        // Write integer position, then 6 floats (color, normal)
        writeInt(convBuffer, x);
        writeInt(convBuffer, y);
        writeInt(convBuffer, z);

        writeFloat(convBuffer, r);
        writeFloat(convBuffer, g);
        writeFloat(convBuffer, b);
        writeFloat(convBuffer, nx);
        writeFloat(convBuffer, ny);
        writeFloat(convBuffer, nz);

        pendingConvPoints++;
        convPointCount++;

        if (pendingConvPoints >= convBatchSize) {
            flushConvChunk();
        }
    }

    /**
     * Same chunk layout as the raw section, under a CCHN section opened on the first flush.
     */
    private void flushConvChunk() throws IOException {
        if (pendingConvPoints <= 0) return;
        startConvChunk();

        byte[] uncompressed = convBuffer.toByteArray();
        byte[] compressed = compress(uncompressed);

        file.write("ZCMP".getBytes(StandardCharsets.US_ASCII));
        file.writeInt(compressed.length);
        file.writeInt(pendingConvPoints);
        file.write(compressed);

        convBuffer.reset();
        pendingConvPoints = 0;
        convChunkCount++;
    }

    private void startConvChunk() throws IOException {
        if (!convChunkOpen) {
            file.write("CCHN".getBytes(StandardCharsets.US_ASCII));
            convChunkCountOffset = file.getFilePointer();
            file.writeInt(0); // placeholder
            convChunkOpen = true;
        }
    }

    /**
     * Finishes the converted section.
     */
    public void finishConverted() throws IOException {
        if (!convStarted) {
            return; // no converted data was ever started
        }
        if (convFinished) {
            return; // already finished
        }

        // flush leftover integer samples
        flushConvChunk();
        // Without any sample no CCHN was written and CVEND follows the header directly.
        if (convChunkOpen) {
            long pos = file.getFilePointer();
            file.seek(convChunkCountOffset);
            file.writeInt(convChunkCount);
            file.seek(pos);
        }

        // write "CVEND"
        file.write("CVEND".getBytes(StandardCharsets.US_ASCII));

        convFinished = true;
    }

    // ------------------------------------------------------------------
    // Finalization
    // ------------------------------------------------------------------
    @Override
    public void close() throws IOException {
        // finishRaw runs first so RAWEND and metadata are in place; each header patch restores the
        // pointer, so finishConverted still appends at the end of the file.
        if (!rawFinished) {
            finishRaw();
        }
        if (rawWritten) {
            finalizeRawHeader();
        }

        if (convStarted && !convFinished) {
            finishConverted();
        }
        // Runs whenever a converted section was begun, even with no samples, writing the initial
        // extreme bounds.
        if (convStarted) {
            finalizeConvHeader();
        }

        file.close();
    }

    private void finalizeRawHeader() throws IOException {
        long oldPos = file.getFilePointer();

        // 1) point count
        file.seek(pointCountOffset);
        file.writeInt(rawPointCount);

        // 2) bounding box
        float ww = (maxX - minX);
        float hh = (maxY - minY);
        float dd = (maxZ - minZ);

        // PCDF store boundingBox as min=0,0,0 and max=w,h,d
        file.seek(boundsOffset);
        file.writeFloat(0f);  // minX
        file.writeFloat(0f);  // minY
        file.writeFloat(0f);  // minZ
        file.writeFloat(ww);  // w
        file.writeFloat(hh);  // h
        file.writeFloat(dd);  // d

        // 3) origin
        file.seek(originOffset);
        file.writeFloat(-minX);
        file.writeFloat(-minY);
        file.writeFloat(-minZ);

        // 4) scale factor
        float finalScale = computeScale();
        file.seek(scaleOffset);
        file.writeFloat(finalScale);

        file.seek(oldPos);
    }

    private void finalizeConvHeader() throws IOException {
        long oldPos = file.getFilePointer();

        file.seek(convCountOffset);
        file.writeInt(convPointCount);

        // go to the min/max bounds block
        file.seek(convHeaderStart);

        file.writeInt(convMinX);
        file.writeInt(convMinY);
        file.writeInt(convMinZ);
        file.writeInt(convMaxX);
        file.writeInt(convMaxY);
        file.writeInt(convMaxZ);

        file.seek(oldPos);
    }

    /**
     * Comparisons with NaN are false, so a NaN coordinate never changes the bounds.
     */
    private void updateBounds(float x, float y, float z) {
        if (x < minX) minX = x;
        if (y < minY) minY = y;
        if (z < minZ) minZ = z;
        if (x > maxX) maxX = x;
        if (y > maxY) maxY = y;
        if (z > maxZ) maxZ = z;
    }

    /**
     * A negative channel never lowers the maximum below its starting 0.
     */
    private void updateMaxValue(float r, float g, float b) {
        if (r > maxValue) maxValue = r;
        if (g > maxValue) maxValue = g;
        if (b > maxValue) maxValue = b;
    }

    /**
     * Example: a maximum of 200 gives 1, 1000 gives 1/256, and 100000 gives 255/100000 = 0.00255.
     */
    private float computeScale() {
        if (maxValue <= 255f) return 1f;
        if (maxValue <= 65535f) return 1f/256f;
        return 255f / maxValue;
    }

    /**
     * Big-endian, the same order RandomAccessFile uses, so buffered records match the header's
     * byte order; raw bits keep NaN payloads unchanged.
     */
    private static void writeFloat(ByteArrayOutputStream baos, float f) {
        int x = Float.floatToRawIntBits(f);
        baos.write((x >>> 24) & 0xFF);
        baos.write((x >>> 16) & 0xFF);
        baos.write((x >>> 8 ) & 0xFF);
        baos.write( x         & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream baos, int value) {
        baos.write((value >>> 24) & 0xFF);
        baos.write((value >>> 16) & 0xFF);
        baos.write((value >>> 8 ) & 0xFF);
        baos.write( value        & 0xFF);
    }

    /**
     * ZCMP with java.util.zip.Deflater
     */
    private static byte[] compress(byte[] raw) {
        // Produces zlib-wrapped deflate output since nowrap is not set; the loop drains output
        // 8192 bytes at a time until the stream is finished, and end frees the native resources.
        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        while (!def.finished()) {
            int c = def.deflate(tmp);
            if (c>0) {
                out.write(tmp, 0, c);
            }
        }
        def.end();
        return out.toByteArray();
    }
}
