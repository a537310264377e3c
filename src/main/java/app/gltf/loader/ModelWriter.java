/*
 * Builds a sectioned binary file through one RandomAccessFile. The file holds a header with
 * placeholder fields, a raw section of DEFLATE-compressed batches of points or triangles, an
 * optional scan-settings block, and an optional converted section of compressed grid points. Write
 * methods buffer entries in memory and flush each batch of 10,000 as a ZCMP block. finishRaw and
 * finishConverted patch their chunk counts and append end markers, and close back-fills the header
 * by seeking to offsets remembered while writing. Calls must follow the order raw entries,
 * finishRaw, startConverted, converted points, close; openExisting rereads a finished file so a
 * new converted section can be appended.
 */
package app.gltf.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.Deflater;

import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Writes a chunk-compressed (DEFLATE) .printr file.
 * Supports writing raw data (point cloud/mesh) and converted data in separate sections.
 */
public class ModelWriter implements AutoCloseable {

    /**
     * Written into the header of every new file; the version field holds this value or, on a
     * reopened writer, the value read from disk.
     */
    private static final int FORMAT_VERSION = 1;
    private int version;

    /**
     * The single handle for the whole file: appends go to its current pointer, and header patches
     * seek away and then restore that pointer.
     */
    private final RandomAccessFile file;
    private final ScanType scanType;
    /** Batch size for compressing raw chunk data. */
    private final int rawBatchSize;
    /** Batch size for compressing converted point data. */
    private final int convertedBatchSize;

    /** File offset for overall scale in header. */
    private long scaleOffset;
    /** Offset for point count field. */
    private long pointCountOffset;
    /** Offset for bounding box field. */
    private long extentOffset;
    /** Offset for origin field. */
    private long originOffset;
    /**
     * Counts raw entries across all batches: one per point, but only one per triangle, not one per
     * vertex.
     */
    private int pointCount;
    /**
     * The bounds start at the infinities so the first expandBounds call replaces both min and max;
     * they reach the header only when rawWritten is true, so the infinities themselves are never
     * written.
     */
    private float minX = Float.POSITIVE_INFINITY;
    private float minY = Float.POSITIVE_INFINITY;
    private float minZ = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;
    private float maxZ = Float.NEGATIVE_INFINITY;
    /**
     * Largest colour component seen in raw entries; computeScale derives the header scale from it
     * on close.
     */
    private float maxValue = 0f;
    /** True once the raw section has been finished. */
    private boolean rawFinished = false;

    /**
     * Read by writeScanFileInfo; while it is null no SFIN block is written.
     */
    private ConvertSettings scanInfo;

    // Raw data fields
    private boolean rawWritten = false;
    /**
     * These mirror the scale and offset floats in the header; writeHeader and the reopen
     * constructor both overwrite the initial values.
     */
    private float fileScale = 1.0f;
    private float fileOffset = 1.0f;
    /**
     * Holds the uncompressed big-endian bytes of raw entries not yet flushed, and is reset after
     * each ZCMP block.
     */
    private final ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
    private int pendingRawCount = 0;
    private int rawChunkCount = 0;
    /**
     * Position of the int that follows CHNK; finishRaw seeks back here to store rawChunkCount.
     */
    private long rawChunkCountOffset;
    private boolean rawChunkHeaderWritten = false;

    // Converted data fields
    private boolean convertedStarted = false;
    private int convertedPointCount = 0;
    /**
     * Grid bounds start at the int extremes; if startConverted runs but no converted point
     * follows, updateConvertedHeader writes these extremes unchanged.
     */
    private int minGridX = Integer.MAX_VALUE;
    private int minGridY = Integer.MAX_VALUE;
    private int minGridZ = Integer.MAX_VALUE;
    private int maxGridX = Integer.MIN_VALUE;
    private int maxGridY = Integer.MIN_VALUE;
    private int maxGridZ = Integer.MIN_VALUE;
    private float convertedScale = 1.0f;
    private ConvertedSettings convertedInfo;
    private boolean convertedFinished = false;
    /**
     * Position of the converted point-count int after CVHDR; convertedBoundsOffset marks the six
     * bound ints that follow it.
     */
    private long convertedHeaderOffset;
    private long convertedBoundsOffset;
    private final ByteArrayOutputStream convertedBuffer = new ByteArrayOutputStream();
    private int convertedChunkCount = 0;
    private int pendingConvertedCount = 0;
    private long convertedChunkCountOffset;
    private boolean convertedChunkHeaderWritten = false;

    /**
     * Constructor for creating a fresh PCDF file. Chunk compression is always enabled.
     */
    public ModelWriter(Path path, SupportedFileType fileType, float scanScale, float scanOffset, ScanType scanType)
            throws IOException {
        // Mode "rw" creates a missing file, and setLength(0) drops any existing content so bytes
        // past the new data cannot survive from an earlier file.
        this.file = new RandomAccessFile(path.toFile(), "rw");
        this.file.setLength(0L);
        this.scanType = scanType;
        this.rawBatchSize = 10_000;
        this.convertedBatchSize = 10_000;
        // The header goes out first so its placeholder offsets are known before any data is
        // appended after it.
        writeHeader(fileType, scanScale, scanOffset);
    }

    /**
     * Private constructor for reopening an existing file.
     */
    private ModelWriter(RandomAccessFile file,
                        ScanType scanType,
                        long scaleOffset,
                        long pointCountOffset,
                        long extentOffset,
                        long originOffset,
                        int pointCount,
                        float minX, float minY, float minZ,
                        float maxX, float maxY, float maxZ,
                        float maxValue,
                        boolean rawFinished,
                        float fileScale,
                        float fileOffset) {
        // Writes nothing: openExisting has already placed the file pointer where converted data is
        // to be appended.
        this.file = file;
        this.scanType = scanType;
        this.scaleOffset = scaleOffset;
        this.pointCountOffset = pointCountOffset;
        this.extentOffset = extentOffset;
        this.originOffset = originOffset;
        this.pointCount = pointCount;
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        this.maxValue = maxValue;
        this.rawFinished = rawFinished;
        this.fileScale = fileScale;
        this.fileOffset = fileOffset;
        this.rawBatchSize = 10_000;
        this.convertedBatchSize = 10_000;
    }

    /** Returns PCDF file format version. */
    public int getVersion() {
        // Either FORMAT_VERSION for a new file or the int read from the header by openExisting.
        return version;
    }

    /** Sets the scan settings for this file. */
    public void setScanInfo(ConvertSettings scanInfo) {
        this.scanInfo = scanInfo;
    }

    /**
     * Opens the existing file, reads up to "RAWEND" and any scan file info, then seeks there
     * so converted data can be appended.
     */
    public static ModelWriter openExisting(Path path) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw");
        try {
            raf.seek(0);

            // Read "PCDF"
            byte[] magic = new byte[4];
            raf.readFully(magic);
            // Reading fully and comparing the four bytes rejects any file that does not begin with
            // the same marker writeHeader emits.
            if (!"PCDF".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a valid PCDF file: missing 'PCDF' magic");
            }

            // Read version
            int version = raf.readInt();

            // Skip file type
            raf.readUTF();

            // Read overall scale and offset
            long scaleOffset = raf.getFilePointer();
            // scaleOffset, recorded just before this pair, is kept for the new writer, but the
            // values read are only passed to the constructor.
            float scanScale = raf.readFloat();
            float scanOffset = raf.readFloat();

            // Read scanType
            String scanTypeName = raf.readUTF();
            // An unknown name makes valueOf throw IllegalArgumentException, which the catch below
            // handles by closing the file before rethrowing.
            ScanType scanType = ScanType.valueOf(scanTypeName);

            // Read pointCount
            long pointCountOffset = raf.getFilePointer();
            int pointCount = raf.readInt();

            // Read bounding box
            long extentOffset = raf.getFilePointer();
            float minX = raf.readFloat();
            float minY = raf.readFloat();
            float minZ = raf.readFloat();
            float maxX = raf.readFloat();
            float maxY = raf.readFloat();
            float maxZ = raf.readFloat();

            // Read origin
            long originOffset = raf.getFilePointer();
            // The origin floats are read only to advance the pointer; only their offset is kept.
            raf.readFloat();
            raf.readFloat();
            raf.readFloat();

            // Read HDREND marker
            byte[] hdrEnd = new byte[6];
            raf.readFully(hdrEnd);
            if (!"HDREND".equals(new String(hdrEnd, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing HDREND marker in existing file");
            }

            // EXPECT "CHNK" for raw chunk data
            byte[] maybeChnk = new byte[4];
            // read returns fewer than four or -1 near end of file, and both are rejected. A file
            // whose raw section had no flushed batch holds RAWEND directly after HDREND, because
            // CHNK is only written on a flush, so such a file is refused here.
            int rd = raf.read(maybeChnk);
            if (rd < 4 || !"CHNK".equals(new String(maybeChnk, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing CHNK => file lacks chunked raw data");
            }

            // Skip over each raw compressed block
            int numBlocks = raf.readInt();
            // Each block is ZCMP, an int compressed length, an int entry count and the payload;
            // seeking by the length skips the payload without inflating it.
            for (int i = 0; i < numBlocks; i++) {
                byte[] zcmp = new byte[4];
                raf.readFully(zcmp);
                if (!"ZCMP".equals(new String(zcmp, StandardCharsets.US_ASCII))) {
                    throw new IOException("Missing ZCMP in raw chunk #" + i);
                }
                int compressedLen = raf.readInt();
                raf.readInt(); // Skip entry count
                raf.seek(raf.getFilePointer() + compressedLen);
            }

            // Verify "RAWEND"
            byte[] rawEnd = new byte[6];
            raf.readFully(rawEnd);
            if (!"RAWEND".equals(new String(rawEnd, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing RAWEND marker");
            }

            // Remember file position here
            long afterRawPos = raf.getFilePointer();

            // Reconstruct maxValue from fileScale (if needed, this is an approximation)
            float maxValue;
            // This value is never written back, since rawWritten stays false on the returned
            // writer and close then skips updateRawHeader.
            if (scanScale != 0f) {
                maxValue = 255f / scanScale;
            } else {
                maxValue = 255f;
            }

            // Skip scan file info data after "RAWEND"
            long afterInfoPos = skipScanFileInfo(raf);
            // skipScanFileInfo only returns a position at or after afterRawPos, so newEnd is
            // afterInfoPos whenever a settings block was read.
            long newEnd = afterInfoPos > afterRawPos ? afterInfoPos : afterRawPos;
            // Truncation removes everything after the raw section and settings, such as an earlier
            // converted section, so the section appended next replaces it instead of following it.
            raf.setLength(newEnd);
            raf.seek(newEnd);

            // Passing rawFinished as true makes raw writes throw and lets startConverted run; from
            // here the writer owns raf and closes it in close().
            ModelWriter mw = new ModelWriter(
                    raf,
                    scanType,
                    scaleOffset,
                    pointCountOffset,
                    extentOffset,
                    originOffset,
                    pointCount,
                    minX, minY, minZ,
                    maxX, maxY, maxZ,
                    maxValue,
                    true,
                    scanScale,
                    scanOffset
            );
            mw.version = version;
            // With rawWritten false, close leaves the header's count, extent, origin and scale as
            // they were read, instead of overwriting them with bounds this writer never collected.
            mw.rawWritten = false;
            return mw;
        } catch (IOException | RuntimeException e) {
            // A file that does not reopen is closed here, as no caller gets a writer to close.
            raf.close();
            throw e;
        }
    }

    /**
     * Skips any appended scan file info data and returns the new end position.
     */
    private static long skipScanFileInfo(RandomAccessFile raf) throws IOException {
        // At end of file there is no settings block, so the current position is the end.
        if (raf.getFilePointer() >= raf.length()) {
            return raf.getFilePointer();
        }
        long posBefore = raf.getFilePointer();
        if (posBefore >= raf.length()) return posBefore;
        byte[] maybeSfin = new byte[4];
        int r = raf.read(maybeSfin);
        if (r < 4) {
            raf.seek(posBefore);
            return posBefore;
        }
        // Anything other than SFIN is left unread: the pointer goes back to posBefore, which the
        // caller then uses as the truncation point.
        if (!"SFIN".equals(new String(maybeSfin, StandardCharsets.US_ASCII))) {
            raf.seek(posBefore);
            return posBefore;
        }
        // Consumes the same sequence of types that writeScanFileInfo emits, field for field; if
        // the two layouts drift apart, reads run off the data or the SFEND check below throws.
        raf.readUTF(); // kind
        raf.readUTF(); // mode
        raf.readBoolean(); // transparent
        raf.readLong(); // seed
        raf.readBoolean(); // smooth
        raf.readBoolean(); // hollow
        int countFlips = raf.readInt();
        for (int i = 0; i < countFlips; i++) {
            raf.readUTF();
        }
        int excludedCount = raf.readInt();
        for (int i = 0; i < excludedCount; i++) {
            raf.readUTF();
        }
        raf.readUTF(); // shading.mode
        raf.readUTF(); // shading.label
        raf.readBoolean(); // shading.enabled
        raf.readBoolean(); // shading.inverted
        raf.readUTF(); // shading.tag
        int materialCount = raf.readInt();
        for (int i = 0; i < materialCount; i++) {
            raf.readUTF(); // mat.name
            raf.readUTF(); // mat.texturePath
            raf.readBoolean(); // mat.opaque
        }
        byte[] sfend = new byte[5];
        raf.readFully(sfend);
        if (!"SFEND".equals(new String(sfend, StandardCharsets.US_ASCII))) {
            throw new IOException("Missing SFEND marker after scan file info in writer load");
        }
        return raf.getFilePointer();
    }

    /**
     * Writes file header with placeholders for bounding box, etc.
     */
    private void writeHeader(SupportedFileType fileType, float scanScale, float scanOffset) throws IOException {
        // Four marker bytes, an int version and the file type name start the header; openExisting
        // checks them in this order.
        file.write("PCDF".getBytes(StandardCharsets.US_ASCII));
        file.writeInt(FORMAT_VERSION);
        version = FORMAT_VERSION;
        file.writeUTF(fileType.name());

        // Save offset for overall scale and offset
        scaleOffset = file.getFilePointer();
        fileScale = scanScale;
        fileOffset = scanOffset;
        // scanScale is provisional: updateRawHeader overwrites it with computeScale when raw data
        // was written.
        file.writeFloat(scanScale);
        file.writeFloat(scanOffset);

        // Write scanType
        file.writeUTF(this.scanType.name());

        // Write pointCount placeholder
        pointCountOffset = file.getFilePointer();
        // Zero placeholders for the count, six extent floats and three origin floats;
        // updateRawHeader fills them in on close.
        file.writeInt(0);

        // Write bounding box placeholder
        extentOffset = file.getFilePointer();
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(0f);

        // Write origin placeholder
        originOffset = file.getFilePointer();
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(0f);

        // openExisting expects this marker at a fixed place after the origin floats.
        file.write("HDREND".getBytes(StandardCharsets.US_ASCII));
    }

    // ----------------------------
    // SCAN FILE INFO
    // ----------------------------
    public void writeScanFileInfo() throws IOException {
        // Without settings nothing is written, and openExisting then finds no SFIN and leaves the
        // position unchanged.
        if (scanInfo == null) return;
        // skipScanFileInfo mirrors this layout, and any field added, removed or reordered here
        // must change there as well, or reopening fails.
        file.write("SFIN".getBytes(StandardCharsets.US_ASCII));
        file.writeUTF(scanInfo.fileType.name());
        file.writeUTF(scanInfo.scanType.name());
        file.writeBoolean(scanInfo.hasNormals);
        file.writeLong(scanInfo.pointCount);
        file.writeBoolean(scanInfo.compressed);
        file.writeBoolean(scanInfo.hasUv);
        file.writeInt(scanInfo.transforms.size());
        for (var flip : scanInfo.transforms) {
            file.writeUTF(flip.name());
        }
        file.writeInt(scanInfo.specialNotes.size());
        for (String note : scanInfo.specialNotes) {
            file.writeUTF(note);
        }
        file.writeUTF(scanInfo.colorInfo.colorFormat.name());
        file.writeUTF(scanInfo.colorInfo.rgbScale);
        file.writeBoolean(scanInfo.colorInfo.uniformColor);
        file.writeBoolean(scanInfo.colorInfo.grayscale);
        file.writeUTF(scanInfo.colorInfo.uniformColorValue);
        file.writeInt(scanInfo.externalFiles.size());
        for (var mat : scanInfo.externalFiles) {
            file.writeUTF(mat.fileName);
            file.writeUTF(mat.fileType);
            file.writeBoolean(mat.isPresent);
        }
        file.write("SFEND".getBytes(StandardCharsets.US_ASCII));
    }

    // ----------------------------
    // RAW DATA
    // ----------------------------

    /**
     * Writes a raw point to the buffer, flushing a chunk if the batch is full.
     */
    public void writeRawPoint(float x, float y, float z,
                              float origR, float origG, float origB,
                              float dx, float dy, float dz) throws IOException {
        // Raw entries are refused once finishRaw has run, since RAWEND and possibly SFIN already
        // follow the data.
        if (rawFinished) {
            throw new IOException("Raw section is already finished.");
        }
        if (scanType != ScanType.POINTS) {
            throw new IOException("File is TRIANGLES => use writeRawTriangle() instead.");
        }
        // Marks that raw bounds and counts are valid, which makes close patch the header.
        rawWritten = true;
        expandBounds(x, y, z);
        updateMaxValue(origR, origG, origB);

        // Accumulate 36 bytes of data: 9 floats * 4 bytes each
        writeFloat(rawBuffer, x);
        writeFloat(rawBuffer, y);
        writeFloat(rawBuffer, z);
        writeFloat(rawBuffer, origR);
        writeFloat(rawBuffer, origG);
        writeFloat(rawBuffer, origB);
        writeFloat(rawBuffer, dx);
        writeFloat(rawBuffer, dy);
        writeFloat(rawBuffer, dz);

        // Once 10,000 points are pending, about 360,000 uncompressed bytes, the buffer goes out as
        // one ZCMP block.
        pendingRawCount++;
        pointCount++;
        if (pendingRawCount >= rawBatchSize) {
            flushRawBatch();
        }
    }

    /**
     * Array-based overload for point.
     */
    public void writeRawPoint(float[] pos, float[] color, float[] normal) throws IOException {
        writeRawPoint(pos[0], pos[1], pos[2],
                      color[0], color[1], color[2],
                      normal[0], normal[1], normal[2]);
    }

    /**
     * Writes a single raw triangle. Each vertex is written as 36 bytes.
     */
    public void writeRawTriangle(
            float x1, float y1, float z1, float a1r, float a1g, float a1b, float d1x, float d1y, float d1z,
            float x2, float y2, float z2, float b1r, float b1g, float b1b, float d2x, float d2y, float d2z,
            float x3, float y3, float z3, float c1r, float c1g, float c1b, float d3x, float d3y, float d3z
    ) throws IOException {
        if (rawFinished) {
            throw new IOException("Raw section finished => can't write triangle now.");
        }
        if (scanType != ScanType.TRIANGLES) {
            throw new IOException("File is POINTS => use writeRawPoint().");
        }
        // Every vertex widens the bounds and the max colour value, so the header extent covers all
        // three corners.
        rawWritten = true;
        expandBounds(x1, y1, z1);
        updateMaxValue(a1r, a1g, a1b);
        expandBounds(x2, y2, z2);
        updateMaxValue(b1r, b1g, b1b);
        expandBounds(x3, y3, z3);
        updateMaxValue(c1r, c1g, c1b);

        // Write 108 bytes: 3 vertices * 9 floats * 4 bytes each.
        // Vertex 1
        writeFloat(rawBuffer, x1);
        writeFloat(rawBuffer, y1);
        writeFloat(rawBuffer, z1);
        writeFloat(rawBuffer, a1r);
        writeFloat(rawBuffer, a1g);
        writeFloat(rawBuffer, a1b);
        writeFloat(rawBuffer, d1x);
        writeFloat(rawBuffer, d1y);
        writeFloat(rawBuffer, d1z);
        // Vertex 2
        writeFloat(rawBuffer, x2);
        writeFloat(rawBuffer, y2);
        writeFloat(rawBuffer, z2);
        writeFloat(rawBuffer, b1r);
        writeFloat(rawBuffer, b1g);
        writeFloat(rawBuffer, b1b);
        writeFloat(rawBuffer, d2x);
        writeFloat(rawBuffer, d2y);
        writeFloat(rawBuffer, d2z);
        // Vertex 3
        writeFloat(rawBuffer, x3);
        writeFloat(rawBuffer, y3);
        writeFloat(rawBuffer, z3);
        writeFloat(rawBuffer, c1r);
        writeFloat(rawBuffer, c1g);
        writeFloat(rawBuffer, c1b);
        writeFloat(rawBuffer, d3x);
        writeFloat(rawBuffer, d3y);
        writeFloat(rawBuffer, d3z);

        // A triangle counts as one entry, so a full batch holds 10,000 triangles, 1,080,000 bytes
        // before compression, and pointCount counts triangles.
        pendingRawCount++;
        pointCount++;
        if (pendingRawCount >= rawBatchSize) {
            flushRawBatch();
        }
    }

    /**
     * Overloaded array-based triangle write.
     */
    public void writeRawTriangle(
            float[] v1, float[] a1, float[] d1,
            float[] v2, float[] a1b, float[] d2,
            float[] v3, float[] a1c, float[] d3
    ) throws IOException {
        // Each array must have at least three elements; the nine triples map in order to the three
        // vertices' position, colour and third triple.
        writeRawTriangle(
                v1[0], v1[1], v1[2],
                a1[0], a1[1], a1[2],
                d1[0], d1[1], d1[2],
                v2[0], v2[1], v2[2],
                a1b[0], a1b[1], a1b[2],
                d2[0], d2[1], d2[2],
                v3[0], v3[1], v3[2],
                a1c[0], a1c[1], a1c[2],
                d3[0], d3[1], d3[2]
        );
    }

    private void flushRawBatch() throws IOException {
        // An empty buffer produces no block, which keeps finishRaw from writing a block with zero
        // entries.
        if (pendingRawCount <= 0) return;
        // CHNK and its count placeholder are written lazily on the first flush, so they sit
        // immediately before the first ZCMP block.
        startRawChunk();
        byte[] raw = rawBuffer.toByteArray();
        byte[] compressed = deflate(raw);
        file.write("ZCMP".getBytes(StandardCharsets.US_ASCII));
        file.writeInt(compressed.length);
        // The entry count lets openExisting skip the block and lets a reader size the inflated
        // data without parsing it.
        file.writeInt(pendingRawCount);
        file.write(compressed);
        // reset empties the buffer but keeps its capacity for the next batch.
        rawBuffer.reset();
        pendingRawCount = 0;
        rawChunkCount++;
    }

    private void startRawChunk() throws IOException {
        if (!rawChunkHeaderWritten) {
            file.write("CHNK".getBytes(StandardCharsets.US_ASCII));
            // Recorded right after CHNK so finishRaw can fill in the chunk count once every block
            // is known.
            rawChunkCountOffset = file.getFilePointer();
            file.writeInt(0);
            rawChunkHeaderWritten = true;
        }
    }

    /**
     * Finalizes the raw data section. Flushes pending batch, writes "CHNK" count and "RAWEND" marker.
     */
    public void finishRaw() throws IOException {
        // A second call returns at once, so close can call this again without writing a second
        // RAWEND.
        if (rawFinished) return;
        if (pendingRawCount > 0) {
            flushRawBatch();
        }
        // When no batch was ever flushed there is no CHNK or count to patch, and RAWEND follows
        // the header directly.
        if (rawChunkHeaderWritten) {
            long rawEndPos = file.getFilePointer();
            file.seek(rawChunkCountOffset);
            file.writeInt(rawChunkCount);
            // Returning to rawEndPos keeps RAWEND after the last block instead of over the count.
            file.seek(rawEndPos);
        }
        file.write("RAWEND".getBytes(StandardCharsets.US_ASCII));
        rawFinished = true;
        // The SFIN block goes directly after RAWEND, where skipScanFileInfo looks for it, and only
        // if setScanInfo was called before this point.
        writeScanFileInfo(); // Write settings now
    }

    // ----------------------------
    // CONVERTED DATA
    // ----------------------------

    /**
     * Begins the converted data section.
     */
    public void startConverted(float scale, ConvertedSettings info) throws IOException {
        // The converted section must follow RAWEND and any SFIN block, so the raw section has to
        // be closed first.
        if (!rawFinished) {
            throw new IOException("Must finish RAW section before starting converted section.");
        }
        if (convertedStarted) {
            throw new IOException("Converted section was already started.");
        }
        convertedStarted = true;
        convertedScale = scale;
        convertedInfo = info;

        // The header holds a point-count placeholder, six bound ints, then the scale and shading
        // settings, closed by an eight-byte end marker.
        file.write("CVHDR".getBytes(StandardCharsets.US_ASCII));
        convertedHeaderOffset = file.getFilePointer();
        file.writeInt(0);
        convertedBoundsOffset = file.getFilePointer();
        // Six zero placeholders for the min and max grid coordinates, filled in by
        // updateConvertedHeader.
        for (int i = 0; i < 6; i++) {
            file.writeInt(0);
        }
        file.writeFloat(scale);
        file.writeBoolean(info.isAdvancedShading());
        file.writeFloat(info.getBrightness());
        file.writeBoolean(info.isBlackAndWhite());
        file.writeFloat(info.getAmbient());
        // getLightDirection and getCustomColor must each return at least three elements; only the
        // first three are stored.
        float[] shade = info.getLightDirection();
        file.writeFloat(shade[0]);
        file.writeFloat(shade[1]);
        file.writeFloat(shade[2]);
        file.writeBoolean(info.isCustomColor());
        float[] off = info.getCustomColor();
        file.writeFloat(off[0]);
        file.writeFloat(off[1]);
        file.writeFloat(off[2]);
        file.write("CVHDREND".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Alternative array-based converted point write.
     */
    public void writeConvertedPoint(int[] gridPos, float[] color, float[] normal) throws IOException {
        // The normal is passed before the colour to match the scalar method's parameter order, so
        // each entry stores grid ints, normal, then colour.
        writeConvertedPoint(
                gridPos[0], gridPos[1], gridPos[2],
                normal[0], normal[1], normal[2],
                color[0], color[1], color[2]
        );
    }

    /**
     * Writes a converted point using a dedicated buffer, flushing a chunk when the batch is full.
     * <p>
     * Each converted point consists of grid coordinates (3 ints) and 6 floats.
     */
    public void writeConvertedPoint(int gx, int gy, int gz,
                                      float nx, float ny, float nz,
                                      float r, float g, float b) throws IOException {
        // Converted points need the header written by startConverted, whose offsets close patches
        // later.
        if (!convertedStarted) {
            throw new IOException("Converted section not started.");
        }
        if (convertedFinished) {
            throw new IOException("Converted section already finished.");
        }
        // Grid bounds cover every written point and are stored in the converted header on close.
        if (gx < minGridX) minGridX = gx;
        if (gy < minGridY) minGridY = gy;
        if (gz < minGridZ) minGridZ = gz;
        if (gx > maxGridX) maxGridX = gx;
        if (gy > maxGridY) maxGridY = gy;
        if (gz > maxGridZ) maxGridZ = gz;

        // Write each converted point into its own buffer.
        writeInt(convertedBuffer, gx);
        writeInt(convertedBuffer, gy);
        writeInt(convertedBuffer, gz);
        writeFloat(convertedBuffer, nx);
        writeFloat(convertedBuffer, ny);
        writeFloat(convertedBuffer, nz);
        writeFloat(convertedBuffer, r);
        writeFloat(convertedBuffer, g);
        writeFloat(convertedBuffer, b);

        pendingConvertedCount++;
        convertedPointCount++;
        // A full batch of 10,000 points is compressed and written at once, which bounds the
        // buffer's size.
        if (pendingConvertedCount >= convertedBatchSize) {
            flushConvertedBatch();
        }
    }

    private void flushConvertedBatch() throws IOException {
        if (pendingConvertedCount <= 0) return;
        // CCHN and its count placeholder appear only on the first flush, marking the start of
        // converted blocks.
        startConvertedChunk();
        byte[] raw = convertedBuffer.toByteArray();
        byte[] compressed = deflate(raw);
        file.write("ZCMP".getBytes(StandardCharsets.US_ASCII));
        file.writeInt(compressed.length);
        file.writeInt(pendingConvertedCount);
        file.write(compressed);
        convertedBuffer.reset();
        pendingConvertedCount = 0;
        convertedChunkCount++;
    }

    private void startConvertedChunk() throws IOException {
        if (!convertedChunkHeaderWritten) {
            file.write("CCHN".getBytes(StandardCharsets.US_ASCII));
            convertedChunkCountOffset = file.getFilePointer();
            file.writeInt(0);
            convertedChunkHeaderWritten = true;
        }
    }

    /**
     * Finalizes the converted data section, flushes pending data, updates chunk count and writes "CVEND" marker.
     */
    public void finishConverted() throws IOException {
        // Without startConverted there is no converted header, so no CVEND is written.
        if (!convertedStarted) return;
        if (convertedFinished) return;
        // Nothing is written when no points are pending, so a final partial batch becomes a block
        // only here.
        flushConvertedBatch();
        if (convertedChunkHeaderWritten) {
            long endPos = file.getFilePointer();
            file.seek(convertedChunkCountOffset);
            // The converted chunk count is patched in place, then the pointer returns to the end
            // for CVEND.
            file.writeInt(convertedChunkCount);
            file.seek(endPos);
        }
        file.write("CVEND".getBytes(StandardCharsets.US_ASCII));
        convertedFinished = true;
    }

    @Override
    public void close() throws IOException {
        // An unfinished raw section is completed first, which flushes pending entries and writes
        // SFIN, before any header is patched.
        if (!rawFinished) {
            finishRaw();
        }
        // Header patching runs only when raw entries came from this writer, so a reopened file's
        // header stays as read.
        if (rawWritten) {
            updateRawHeader();
        }
        // An open converted section gets its final block and CVEND before its header counts are
        // written.
        if (convertedStarted && !convertedFinished) {
            finishConverted();
        }
        if (convertedStarted) {
            updateConvertedHeader();
        }
        // Closing after the patches matters: the header offsets are only reachable through this
        // handle.
        file.close();
    }

    private void updateRawHeader() throws IOException {
        // Every patch seeks away from the end and returns to curPos, so later writes still append.
        long curPos = file.getFilePointer();
        file.seek(pointCountOffset);
        file.writeInt(pointCount);
        // Extent is stored as zero minimum and max minus min, with origin as minus the minimum;
        // for x from -2 to 3, sizeX is 5 and origin x is 2, so adding the origin maps stored x
        // onto 0 to 5.
        float sizeX = (maxX - minX);
        float sizeY = (maxY - minY);
        float sizeZ = (maxZ - minZ);
        file.seek(extentOffset);
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(0f);
        file.writeFloat(sizeX);
        file.writeFloat(sizeY);
        file.writeFloat(sizeZ);
        file.seek(originOffset);
        file.writeFloat(-minX);
        file.writeFloat(-minY);
        file.writeFloat(-minZ);
        // Replaces the scanScale written at construction with a value derived from the largest
        // colour component.
        float finalScale = computeScale();
        file.seek(scaleOffset);
        file.writeFloat(finalScale);
        file.seek(curPos);
    }

    private void updateConvertedHeader() throws IOException {
        long curPos = file.getFilePointer();
        file.seek(convertedHeaderOffset);
        // On a writer with no converted points these are a zero count and the int-extreme bounds.
        file.writeInt(convertedPointCount);
        file.seek(convertedBoundsOffset);
        file.writeInt(minGridX);
        file.writeInt(minGridY);
        file.writeInt(minGridZ);
        file.writeInt(maxGridX);
        file.writeInt(maxGridY);
        file.writeInt(maxGridZ);
        file.seek(curPos);
    }

    /**
     * Each axis is checked on its own, so min and max may come from different entries.
     */
    private void expandBounds(float x, float y, float z) {
        if (x < minX) minX = x;
        if (y < minY) minY = y;
        if (z < minZ) minZ = z;
        if (x > maxX) maxX = x;
        if (y > maxY) maxY = y;
        if (z > maxZ) maxZ = z;
    }

    /**
     * Only the largest of the three components is kept, across all raw entries.
     */
    private void updateMaxValue(float r, float g, float b) {
        if (r > maxValue) maxValue = r;
        if (g > maxValue) maxValue = g;
        if (b > maxValue) maxValue = b;
    }

    private float computeScale() {
        // The scale steps by range: maxValue 200 gives 1.0, maxValue 1000 gives 0.00390625, and
        // maxValue 100000 gives 255/100000, 0.00255.
        if (maxValue <= 255.0f) {
            return 1.0f;
        } else if (maxValue <= 65535.0f) {
            return 0.00390625f;
        } else {
            return 255.0f / maxValue;
        }
    }

    private static void writeFloat(ByteArrayOutputStream out, float val) {
        // Bytes go out most significant first, the same order RandomAccessFile.readFloat uses, so
        // inflated blocks read back with DataInput methods; raw bits keep NaN payloads as they
        // are.
        int bits = Float.floatToRawIntBits(val);
        out.write((bits >>> 24) & 0xFF);
        out.write((bits >>> 16) & 0xFF);
        out.write((bits >>> 8) & 0xFF);
        out.write(bits & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream out, int val) {
        // Big-endian like writeFloat, matching RandomAccessFile.readInt.
        out.write((val >>> 24) & 0xFF);
        out.write((val >>> 16) & 0xFF);
        out.write((val >>> 8) & 0xFF);
        out.write(val & 0xFF);
    }

    private static byte[] deflate(byte[] input) {
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION);
        // The whole batch is supplied at once and finish() is called before the loop, so deflate
        // drains all output and finished() turns true after the final block.
        d.setInput(input);
        d.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            int len = d.deflate(buf);
            // deflate may return zero before output is complete; only the produced bytes are
            // copied.
            if (len > 0) {
                baos.write(buf, 0, len);
            }
        }
        // end releases the native memory the Deflater holds, since a new one is made for every
        // block.
        d.end();
        return baos.toByteArray();
    }
}
