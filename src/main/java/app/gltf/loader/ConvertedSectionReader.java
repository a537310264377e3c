package app.gltf.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.class_3341;

import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;

/**
 * A unified reader class for PCDF file sections.
 * 
 * This class handles both raw and converted sections, providing a clean API
 * for reading point cloud data from .printr files.
 */
public class ConvertedSectionReader implements AutoCloseable {
    private final RandomAccessFile file;

    // Header fields
    private float scaleX;
    private float scaleY;
    private ScanType primitiveType;
    private int totalCount;
    private float boundsMinX;
    private float boundsMinY;
    private float boundsMinZ;
    private float boundsMaxX;
    private float boundsMaxY;
    private float boundsMaxZ;
    private float offsetX;
    private float offsetY;
    private float offsetZ;

    // Raw section reading state
    private boolean rawEnded = false;
    private int rawChunkCount = 0;
    private int rawChunksRead = 0;
    private ByteBuffer rawBuffer;
    private int rawPointsLeft = 0;
    private int readCount = 0;
    private long rawEndOffset = -1;

    // Converted section reading state
    private boolean hasConverted = false;
    private int convertedTotal = 0;
    private int boxMinX;
    private int boxMinY;
    private int boxMinZ;
    private int boxMaxX;
    private int boxMaxY;
    private int boxMaxZ;
    private float convertedScale;
    private ConvertedSettings colorSettings;
    private boolean convertedEnded = false;
    private int convertedChunkCount = 0;
    private int convertedChunksRead = 0;
    private ByteBuffer convertedBuffer;
    private int convertedPointsLeft = 0;
    private int convertedPointsRead = 0;

    private final boolean fullScan;

    // Scan file metadata, if present
    private ConversionMetadata metadata;

    /**
     * Constructs a new reader for the specified file.
     * 
     * @param path     Path to the .printr file
     * @param fullScan Whether to scan the entire file for converted sections
     */
    public ConvertedSectionReader(Path path, boolean fullScan) throws IOException {
        this(path, fullScan, false);
    }

    /**
     * With fullScan the constructor skips straight to the first converted chunk and raw reads are
     * no longer possible; without it, raw reading starts and the converted header is read only
     * once the raw chunks run out. writeAccess must be true for truncateToRaw, because setLength
     * fails on a file opened with "r".
     */
    public ConvertedSectionReader(Path path, boolean fullScan, boolean writeAccess) throws IOException {
        String mode = writeAccess ? "rw" : "r";
        this.file = new RandomAccessFile(path.toFile(), mode);
        this.fullScan = fullScan;
        try {
            readHeader();

            // The order matters: metadata sits between RAWEND and CVHDR, so reading the converted
            // header before readMetadata would see "SFIN" and report no converted section.
            if (fullScan) {
                skipRawPoints();
                readMetadata();
                readConvertedHeader();
                readConvertedChunkHeader();
            } else {
                readRawChunkHeader();
            }
        } catch (IOException | RuntimeException e) {
            // A file that does not parse is closed here, as no caller gets the reader to close.
            file.close();
            throw e;
        }
    }

    /**
     * Returns null rather than throwing when the file cannot be read or has no converted section,
     * so callers must check for null. The box is built from the integer converted bounds, not the
     * float raw bounds in the header.
     */
    public static class_3341 readBox(Path path) {
        try (ConvertedSectionReader reader = new ConvertedSectionReader(path, true)) {
            if (!reader.hasConvertedSection()) {
                throw new IOException("No converted section");
            }
            return new class_3341(reader.getBoxMinX(), reader.getBoxMinY(),
                    reader.getBoxMinZ(), reader.getBoxMaxX(),
                    reader.getBoxMaxY(), reader.getBoxMaxZ());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the file header.
     */
    private void readHeader() throws IOException {
        byte[] magicBytes = new byte[4];
        file.readFully(magicBytes);
        String magic = new String(magicBytes, StandardCharsets.US_ASCII);

        if (!"PCDF".equals(magic)) {
            throw new IOException("Missing PCDF magic");
        }

        // The version and scanner metadata are read only to advance past them; no branch depends
        // on them. readUTF expects a two-byte length prefix followed by modified UTF-8.
        int version = file.readInt();
        String scannerMetadata = file.readUTF();
        float sx = file.readFloat();
        float sy = file.readFloat();
        this.scaleX = sx;
        this.scaleY = sy;
        String pt = file.readUTF();
        this.primitiveType = ScanType.valueOf(pt);
        int total = file.readInt();
        this.totalCount = total;
        this.boundsMinX = file.readFloat();
        this.boundsMinY = file.readFloat();
        this.boundsMinZ = file.readFloat();
        this.boundsMaxX = file.readFloat();
        this.boundsMaxY = file.readFloat();
        this.boundsMaxZ = file.readFloat();
        this.offsetX = file.readFloat();
        this.offsetY = file.readFloat();
        this.offsetZ = file.readFloat();
        byte[] hdrEndBuf = new byte[6];
        file.readFully(hdrEndBuf);
        if (!"HDREND".equals(new String(hdrEndBuf, StandardCharsets.US_ASCII))) {
            throw new IOException("Missing HDREND in raw header");
        }
    }

    /**
     * Checks for and reads scan file metadata if present.
     * Looks for the "SFIN" marker and instantiates a ConversionMetadata object.
     */
    private void readMetadata() throws IOException {
        // Reaching end of file here is not an error; it only means there is no metadata.
        if (file.getFilePointer() >= file.length()) {
            metadata = null;
            return;
        }
        long pos = file.getFilePointer();
        byte[] markerBuffer = new byte[4];
        file.readFully(markerBuffer);
        String marker = new String(markerBuffer, StandardCharsets.US_ASCII);
        // Only the four marker bytes are consumed on a miss, and the else branch rewinds so the
        // next reader sees them again.
        if ("SFIN".equals(marker)) {
            ConversionMetadata md = new ConversionMetadata();
            // Read the file format:
            String formatStr = file.readUTF();
            // Unknown enum names fall back to UNKNOWN instead of failing, so newer writers can add
            // values without breaking this reader. Axis transforms below are dropped instead.
            try {
                md.setFileFormat(FileFormat.fromName(formatStr));
            } catch (IllegalArgumentException e) {
                md.setFileFormat(FileFormat.UNKNOWN);
            }
            // Read primitive type:
            String primTypeStr = file.readUTF();
            try {
                md.setPrimitiveType(ScanType.valueOf(primTypeStr));
            } catch (IllegalArgumentException e) {
                md.setPrimitiveType(ScanType.UNKNOWN);
            }
            // Read flag for flipped bounds.
            md.hasNormals = file.readBoolean();
            // Read timestamp.
            md.pointCount = file.readLong();
            // Read flags.
            md.compressed = file.readBoolean();
            md.hasUv = file.readBoolean();
            // Read list of axis transformations.
            int axisCount = file.readInt();
            for (int i = 0; i < axisCount; i++) {
                String axisStr = file.readUTF();
                try {
                    md.addTransform(AxisFlip.valueOf(axisStr));
                } catch (IllegalArgumentException e) {
                    // Unknown axis transformations are skipped.
                }
            }
            // Read list of tags.
            int tagCount = file.readInt();
            for (int i = 0; i < tagCount; i++) {
                md.addNote(file.readUTF());
            }
            // Read color information.
            String colorFormatStr = file.readUTF();
            try {
                md.colorSettings.setColorFormat(ColorFormat.valueOf(colorFormatStr));
            } catch (IllegalArgumentException e) {
                md.colorSettings.setColorFormat(ColorFormat.UNKNOWN);
            }
            md.colorSettings.setRgbScale(file.readUTF());
            md.colorSettings.setUniform(file.readBoolean());
            md.colorSettings.grayscale = file.readBoolean();
            md.colorSettings.setUniformColor(file.readUTF());
            // Read list of material references.
            int matCount = file.readInt();
            for (int i = 0; i < matCount; i++) {
                String materialName = file.readUTF();
                String texturePath = file.readUTF();
                boolean used = file.readBoolean();
                md.addExternalFile(new MtlReference(materialName, texturePath, used));
            }
            // Expect end marker "SFEND"
            byte[] endMarkerBuffer = new byte[5];
            file.readFully(endMarkerBuffer);
            String endMarker = new String(endMarkerBuffer, StandardCharsets.US_ASCII);
            // Once SFIN is found the block must end with SFEND, so any field added on the writer
            // side must also be read here, or every later marker will be misaligned.
            if (!"SFEND".equals(endMarker)) {
                throw new IOException("Missing SFEND marker after scan file info");
            }
            this.metadata = md;
        } else {
            // Rewind to the original position if no metadata marker was found.
            file.seek(pos);
            this.metadata = null;
        }

    }

    /**
     * Returns the metadata read from the file if available.
     *
     * @return the ConversionMetadata object, or null if none found.
     */
    public ConversionMetadata getMetadata() {
        return metadata;
    }

    // ------------------------------------------------------------------
    // RAW SECTION METHODS
    // ------------------------------------------------------------------

    /**
     * Reads the header of the next raw chunk.
     */
    private void readRawChunkHeader() throws IOException {
        // Any missing or short CHNK marker ends the raw section quietly instead of throwing; a
        // file with only a header is still accepted by isValid.
        if (file.getFilePointer() >= file.length()) {
            rawEnded = true;
            return;
        }

        byte[] buf = new byte[4];
        int got = file.read(buf);
        if (got < 4) {
            rawEnded = true;
            return;
        }
        String marker = new String(buf, StandardCharsets.US_ASCII);
        if (!"CHNK".equals(marker)) {
            rawEnded = true;
            // Steps back over the four bytes just read so a following section marker can still be
            // recognised.
            file.seek(file.getFilePointer() - 4);
            return;
        }

        rawChunkCount = file.readInt();
        rawChunksRead = 0;
    }

    /**
     * Skips all raw points, used when we only want the converted part.
     */
    private void skipRawPoints() throws IOException {
        // This uses the ZCMP length field to seek past each chunk without inflating it, so
        // skipping costs only one header read per chunk. The field after the length is the
        // per-chunk item count, not needed here.
        readRawChunkHeader();
        if (rawEnded) {
            return;
        }

        for (int i = 0; i < rawChunkCount; i++) {
            byte[] zcmp = new byte[4];
            file.readFully(zcmp);
            String marker = new String(zcmp, StandardCharsets.US_ASCII);
            if (!"ZCMP".equals(marker)) {
                throw new IOException("Missing ZCMP in raw chunk #" + i);
            }
            int compLen = file.readInt();
            file.readInt(); // original size
            file.seek(file.getFilePointer() + compLen);
        }

        // Now "RAWEND", then optionally metadata, then converted header.
        byte[] rawendBuf = new byte[6];
        file.readFully(rawendBuf);
        if (!"RAWEND".equals(new String(rawendBuf, StandardCharsets.US_ASCII))) {
            throw new IOException("Missing RAWEND marker");
        }

        rawEnded = true;
        // Recorded so truncateToRaw can cut the file just after RAWEND, which drops metadata and
        // the converted section.
        rawEndOffset = file.getFilePointer();
    }

    /**
     * Checks if there are more raw points/triangles to read.
     */
    public boolean hasNextRawPoint() {
        if (rawEnded) {
            return false;
        }
        // readCount counts items: points for POINTS files, whole triangles for TRIANGLES files,
        // compared against the header's totalCount.
        return readCount < totalCount;
    }

    /**
     * Reads the next raw point. For TRIANGLES, use readNextRawTriangle instead.
     */
    public RawPoint readNextRawPoint() throws IOException {
        if (primitiveType != ScanType.POINTS) {
            throw new IOException("File is TRIANGLES => use readNextRawTriangle()");
        }

        if (!hasNextRawPoint()) {
            return null;
        }

        // Chunks are loaded lazily; when the last chunk is used up, loadRawChunk moves on into the
        // converted section and this call returns null.
        if (rawPointsLeft <= 0) {
            loadRawChunk();
            if (rawEnded) {
                return null;
            }
        }
        RawPoint p = readRawVertex();
        rawPointsLeft--;
        readCount++;
        // After the last point RAWEND and what follows are read, so converted points can be read next.
        if (!hasNextRawPoint() && rawPointsLeft <= 0 && rawChunksRead >= rawChunkCount) {
            loadRawChunk();
        }
        return p;
    }

    /**
     * Reads the next raw triangle. For POINTS files, use readNextRawPoint instead.
     */
    public BlockSamples readNextRawTriangle() throws IOException {
        if (primitiveType != ScanType.TRIANGLES) {
            throw new IOException("File is POINTS => use readNextRawPoint()");
        }

        if (!hasNextRawPoint()) {
            return null;
        }

        if (rawPointsLeft <= 0) {
            loadRawChunk();
            if (rawEnded) {
                return null;
            }
        }
        BlockSamples t = new BlockSamples();
        t.first = readRawVertex();
        t.second = readRawVertex();
        t.third = readRawVertex();
        // One triangle uses three vertices, but rawPointsLeft and readCount drop by one, so numPts
        // in a TRIANGLES chunk counts triangles.
        rawPointsLeft--;
        readCount++;
        if (!hasNextRawPoint() && rawPointsLeft <= 0 && rawChunksRead >= rawChunkCount) {
            loadRawChunk();
        }
        return t;
    }

    /**
     * Loads the next raw chunk data.
     */
    private void loadRawChunk() throws IOException {
        // Past the last chunk the stream must hold RAWEND, after which the reader moves on into
        // metadata and the converted header, so converted reads work after raw reading finishes.
        if (rawChunksRead >= rawChunkCount) {
            // End of raw => read RAWEND, then metadata, then converted section
            byte[] rawendBuf = new byte[6];
            file.readFully(rawendBuf);
            if (!"RAWEND".equals(new String(rawendBuf, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing RAWEND marker");
            }
            rawEnded = true;
            rawBuffer = null;
            rawPointsLeft = 0;
            rawEndOffset = file.getFilePointer();

            // Read metadata if present.
            readMetadata();
            // Now read converted header + data.
            readConvertedHeader();
            readConvertedChunkHeader();
            return;
        }

        // Otherwise read the next chunk
        byte[] zcmp = new byte[4];
        file.readFully(zcmp);
        String marker = new String(zcmp, StandardCharsets.US_ASCII);
        if (!"ZCMP".equals(marker)) {
            throw new IOException("Missing ZCMP marker in raw chunk #" + rawChunksRead);
        }

        int compLen = file.readInt();
        int numPts = file.readInt();
        // compLen comes straight from the file and sizes the allocation. A negative value throws
        // NegativeArraySizeException, not IOException.
        byte[] comp = new byte[compLen];
        file.readFully(comp);

        byte[] uncomp = inflate(comp);
        rawBuffer = ByteBuffer.wrap(uncomp).order(ByteOrder.BIG_ENDIAN);
        rawPointsLeft = numPts;
        rawChunksRead++;
    }

    /**
     * Reads a single raw vertex from the buffer.
     */
    private RawPoint readRawVertex() {
        // Each vertex takes 36 bytes: nine big-endian floats for position, normal and colour.
        RawPoint p = new RawPoint();
        float x = rawBuffer.getFloat();
        float y = rawBuffer.getFloat();
        float z = rawBuffer.getFloat();
        float nx = rawBuffer.getFloat();
        float ny = rawBuffer.getFloat();
        float nz = rawBuffer.getFloat();
        float r = rawBuffer.getFloat();
        float g = rawBuffer.getFloat();
        float b = rawBuffer.getFloat();

        // Apply the global offset we saved in the header
        p.x = x + offsetX;
        p.y = y + offsetY;
        p.z = z + offsetZ;
        p.nx = nx;
        p.ny = ny;
        p.nz = nz;
        p.r = r;
        p.g = g;
        p.b = b;
        return p;
    }

    // ------------------------------------------------------------------
    // CONVERTED SECTION METHODS
    // ------------------------------------------------------------------

    /**
     * Reads the converted section header.
     */
    private void readConvertedHeader() throws IOException {
        if (file.getFilePointer() >= file.length()) {
            hasConverted = false;
            return;
        }

        // Save the current position before attempting to read the converted header.
        long initialPos = file.getFilePointer();

        // Read the converted header marker.
        byte[] cvhdrBuf = new byte[5];
        // Reading fewer than five bytes means the file ends early; the position is left where the
        // read stopped and the section counts as absent.
        int got = file.read(cvhdrBuf);
        if (got < 5) {
            // No converted header present.
            hasConverted = false;
            return;
        }
        String mark = new String(cvhdrBuf, StandardCharsets.US_ASCII);
        if (!"CVHDR".equals(mark)) {
            // Rewind: no converted header found.
            hasConverted = false;
            file.seek(initialPos);
            return;
        }

        // Converted header exists; update state.
        hasConverted = true;
        convertedTotal = file.readInt();
        boxMinX = file.readInt();
        boxMinY = file.readInt();
        boxMinZ = file.readInt();
        boxMaxX = file.readInt();
        boxMaxY = file.readInt();
        boxMaxZ = file.readInt();
        convertedScale = file.readFloat();

        // The fields must be read in exactly this order because they have no tags. Tint and LUT
        // values are grouped into three-element RGB arrays.
        boolean autoEnhance = file.readBoolean();
        float intensityFactor = file.readFloat();
        boolean colorReplacement = file.readBoolean();
        float colorReplacementValue = file.readFloat();
        float redTint = file.readFloat();
        float greenTint = file.readFloat();
        float blueTint = file.readFloat();
        boolean useLUT = file.readBoolean();
        float lutRed = file.readFloat();
        float lutGreen = file.readFloat();
        float lutBlue = file.readFloat();
        colorSettings = new ConvertedSettings(autoEnhance, intensityFactor,
                colorReplacement, colorReplacementValue,
                new float[] { redTint, greenTint, blueTint },
                useLUT, new float[] { lutRed, lutGreen, lutBlue });

        byte[] cvhdrendBuf = new byte[8];
        file.readFully(cvhdrendBuf);
        if (!"CVHDREND".equals(new String(cvhdrendBuf, StandardCharsets.US_ASCII))) {
            throw new IOException("Missing CVHDREND marker");
        }
    }

    /**
     * Reads the header of the next converted chunk.
     */
    private void readConvertedChunkHeader() throws IOException {
        if (!hasConverted) {
            return;
        }

        if (file.getFilePointer() >= file.length()) {
            // Incomplete => treat as end
            convertedEnded = true;
            return;
        }

        long pos = file.getFilePointer();
        byte[] buf = new byte[4];
        int got = file.read(buf);
        if (got < 4) {
            convertedEnded = true;
            return;
        }

        String mark = new String(buf, StandardCharsets.US_ASCII);
        // CVEND is recognised only by its first four bytes, and its fifth byte is left unread, so
        // the pointer is left one byte into the marker.
        if (!"CCHN".equals(mark)) {
            // Possibly "CVEND"
            if (mark.startsWith("CVEN")) {
                convertedEnded = true;
                return;
            }
            throw new IOException("Missing CCHN in converted section?");
        }

        convertedChunkCount = file.readInt();
        convertedChunksRead = 0;
    }

    /**
     * Loads the next converted chunk data.
     */
    private void loadConvertedChunk() throws IOException {
        // After the counted chunks a full five-byte CVEND is required, unlike the tolerant check
        // in readConvertedChunkHeader.
        if (convertedChunksRead >= convertedChunkCount) {
            // Expect "CVEND"
            byte[] cvend = new byte[5];
            file.readFully(cvend);
            if (!"CVEND".equals(new String(cvend, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing CVEND after converted chunks");
            }
            convertedEnded = true;
            convertedBuffer = null;
            convertedPointsLeft = 0;
            return;
        }

        byte[] zcmp = new byte[4];
        file.readFully(zcmp);
        if (!"ZCMP".equals(new String(zcmp, StandardCharsets.US_ASCII))) {
            throw new IOException("Missing ZCMP marker in converted chunk");
        }

        int compLen = file.readInt();
        int count = file.readInt();

        byte[] comp = new byte[compLen];
        file.readFully(comp);

        byte[] uncomp = inflate(comp);
        convertedBuffer = ByteBuffer.wrap(uncomp).order(ByteOrder.BIG_ENDIAN);
        convertedPointsLeft = count;
        convertedChunksRead++;
    }

    /**
     * Checks if there are more converted points to read.
     */
    public boolean hasNextConvertedPoint() {
        if (!hasConverted || convertedEnded) {
            return false;
        }
        // Reading stops at convertedTotal even if the chunks hold more points, or when CVEND comes
        // first.
        return convertedPointsRead < convertedTotal;
    }

    /**
     * Reads the next converted point.
     */
    public ChunkPoint readNextConvertedPoint() throws IOException {
        if (!hasNextConvertedPoint()) {
            return null;
        }

        if (convertedPointsLeft <= 0) {
            loadConvertedChunk();
            if (convertedEnded) {
                return null;
            }
        }

        // Each converted point takes 36 bytes: three ints for block position, then three float
        // normals and three float colour values.
        ChunkPoint cp = new ChunkPoint();
        cp.x = convertedBuffer.getInt();
        cp.y = convertedBuffer.getInt();
        cp.z = convertedBuffer.getInt();

        cp.nx = convertedBuffer.getFloat();
        cp.ny = convertedBuffer.getFloat();
        cp.nz = convertedBuffer.getFloat();

        cp.r = convertedBuffer.getFloat();
        cp.g = convertedBuffer.getFloat();
        cp.b = convertedBuffer.getFloat();

        convertedPointsLeft--;
        convertedPointsRead++;
        return cp;
    }

    // ------------------------------------------------------------------
    // UTILITY METHODS
    // ------------------------------------------------------------------

    /**
     * Inflates zlib compressed data.
     */
    private static byte[] inflate(byte[] compressed) throws IOException {
        // A count of zero with the stream unfinished, such as truncated input, ends the loop with
        // the partial output instead of spinning. Malformed data comes back as IOException. end()
        // frees native memory even on error.
        Inflater inf = new Inflater();
        inf.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];

        try {
            while (!inf.finished()) {
                int count;
                try {
                    count = inf.inflate(tmp);
                } catch (DataFormatException e) {
                    throw new IOException("Zlib error: " + e.getMessage(), e);
                }
                if (count <= 0) {
                    break;
                }
                out.write(tmp, 0, count);
            }
        } finally {
            inf.end();
        }
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    /**
     * Until raw reading ends rawEndOffset is unset, so the header is read again from the start and
     * skipRawPoints begins at the CHNK marker. This works before any raw read, part way through,
     * or after raw reading ends.
     */
    public void truncateToRaw() throws IOException {
        // If we haven't yet consumed all the raw data,
        // force-cache the rawEndOffset:
        if (rawEndOffset < 0) {
            file.seek(0);
            readHeader();
            skipRawPoints();
        }
        file.setLength(rawEndOffset);
    }

    // ------------------------------------------------------------------
    // GETTERS
    // ------------------------------------------------------------------

    public ScanType getPrimitiveType() {
        return primitiveType;
    }

    public boolean isPoints() {
        return primitiveType == ScanType.POINTS;
    }

    public boolean isTriangles() {
        return primitiveType == ScanType.TRIANGLES;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public float getBoundsMinX() {
        return boundsMinX;
    }

    public float getBoundsMinY() {
        return boundsMinY;
    }

    public float getBoundsMinZ() {
        return boundsMinZ;
    }

    public float getBoundsMaxX() {
        return boundsMaxX;
    }

    public float getBoundsMaxY() {
        return boundsMaxY;
    }

    public float getBoundsMaxZ() {
        return boundsMaxZ;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public boolean hasConvertedSection() {
        return hasConverted;
    }

    public int getConvertedTotal() {
        return convertedTotal;
    }

    public int getBoxMinX() {
        return boxMinX;
    }

    public int getBoxMinY() {
        return boxMinY;
    }

    public int getBoxMinZ() {
        return boxMinZ;
    }

    public int getBoxMaxX() {
        return boxMaxX;
    }

    public int getBoxMaxY() {
        return boxMaxY;
    }

    public int getBoxMaxZ() {
        return boxMaxZ;
    }

    public float getConvertedScale() {
        return convertedScale;
    }

    public ConvertedSettings getColorSettings() {
        return colorSettings;
    }

    /**
     * Static method to check if the file at path is a valid Scan File.
     */
    public static boolean isValid(Path path) {
        // Valid here means only that the PCDF magic and header parse and the file opens; chunk
        // data is not checked.
        if (!Files.exists(path)) {
            return false;
        }
        try {
            // Attempt to open in read-only mode (no full scan needed)
            ConvertedSectionReader reader = new ConvertedSectionReader(path, false);
            reader.close();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
