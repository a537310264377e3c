/*
 * Reads a PCDF scan file front to back through one RandomAccessFile whose position is the only
 * cursor. The constructor parses the raw header, then does one of two things: it stops at the raw
 * chunk list so points or triangles can be streamed, or it skips the raw chunks to reach the
 * optional SFIN info block and the optional converted section. Each section is framed by ASCII
 * tags checked through i2s. Each compressed chunk is a ZCMP tag, a byte length and a record count,
 * inflated with zlib into a big-endian buffer that the read methods drain one record at a time.
 * After the last raw record the reader moves on into the info block and converted header by
 * itself, so one instance can stream raw data and then converted points.
 */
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
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * BoxReader — reads a PCDF scan file: the raw header and chunks, the optional
 * scan file info that follows the raw data, and the optional converted section.
 */
public class BoxReader implements AutoCloseable {

    /**
     * Single cursor for all parsing; each read method depends on where the previous one left the
     * file pointer, so calls must follow the file's section order.
     */
    private final RandomAccessFile file;

    private float scaleX, scaleY;
    private ScanType scanType;
    /**
     * Number of raw records: points for a POINTS scan, triangles for a TRIANGLES scan, since both
     * readers count one per record.
     */
    private int totalCount;
    private float minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Added to each raw position in readRawPointRecord; converted points get no offset.
     */
    private float offsetX, offsetY, offsetZ;

    // raw data
    private boolean rawExhausted = false;
    /**
     * rawChunkCount comes from the CHNK tag; rawChunksRead counts chunks inflated so far and
     * decides when RAWEND is expected next.
     */
    private int rawChunkCount = 0, rawChunksRead = 0;
    private ByteBuffer rawChunkBuffer;
    /**
     * Records left in rawChunkBuffer, not floats; a triangle counts as one record.
     */
    private int rawPointsLeftInChunk = 0;
    private int pointsRead = 0;
    /**
     * File offset just past RAWEND, or -1 until the raw chunks have been walked;
     * truncateConvertedSection falls back to it when there is no info block.
     */
    private long rawEnd = -1L;

    // converted
    private boolean hasConverted = false;
    private int convertedPointTotal = 0;
    /**
     * Integer bounds of the converted data, read from the converted header.
     */
    private int convMinX, convMinY, convMinZ, convMaxX, convMaxY, convMaxZ;
    private float convertedScale;
    private ConvertedSettings convertedColorSettings;

    /**
     * Set once the converted chunks end, or when no chunk list follows the converted header;
     * hasMoreConvertedPoints then reports false.
     */
    private boolean convertedColorsFlag = false;
    private int convertedChunkTotal = 0, convertedChunksRead = 0;
    private ByteBuffer convertedChunkBuffer;
    private int convertedPointsLeftInChunk = 0;
    private int convertedPointsRead = 0;
	private final boolean isConverted;

    /**
     * Null when no SFIN block follows the raw data.
     */
    private ConvertSettings scanFileInfo;

    /** Offset right after the scan file info, where the converted section starts. */
    private long convertedSectionStart = -1L;

    /* --------------------------------------------------------------------- */
    /*  Constructors                                                         */
    /* --------------------------------------------------------------------- */

    public BoxReader(Path file, boolean isConverted) throws IOException {
        // Opens the file read-only.
        this(file, isConverted, false);
    }

    public BoxReader(Path file, boolean isConverted, boolean isBeingModified) throws IOException {
        // rw mode is needed only for truncateConvertedSection, which changes the file length.
        this.file = new RandomAccessFile(file.toFile(), isBeingModified ? "rw" : "r");
        this.isConverted = isConverted;

        // Parse the file header and head over after if we want the converted data
        try {
            readRawHeader();
            if (isConverted) {
                // Walks past each raw chunk without inflating it; when a chunk list exists, this
                // leaves the pointer just after RAWEND.
                skipRawChunks();
                readScanFileInfo();
                readConvertedHeader();
                readConvertedChunkStart();
            } else readRawChunkHeader();
        } catch (IOException | RuntimeException e) {
            // A file that does not parse is closed here, as no caller gets the reader to close.
            this.file.close();
            throw e;
        }
    }

    /* --------------------------------------------------------------------- */
    /*  Helpers                                                              */
    /* --------------------------------------------------------------------- */

    public static class_3341 readConvertedBounds(Path path) {
        // Opens in converted mode so the converted header is parsed; a missing section is turned
        // into an IOException so it reaches the same catch and yields null.
        try (BoxReader reader = new BoxReader(path, true)) {
            if(!reader.hasConverted) {
                throw new IOException("No converted section");
            }

            return new class_3341(reader.getConvMinX(), reader.getConvMinY(), reader.getConvMinZ(), reader.getConvMaxX(), reader.getConvMaxY(), reader.getConvMaxZ());
        } catch (IOException e) {
            // Any IOException, from opening, parsing or the missing section, prints its trace, and
            // the caller gets null instead of an exception.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Layout in order: 4-byte PCDF, an int and a UTF string, two scale floats, the scan type name,
     * the record count, six bound floats, three offset floats and the 6-byte HDREND tag.
     * RandomAccessFile reads these numbers big-endian.
     */
    private void readRawHeader() throws IOException {
        byte[] magic = new byte[4];
        file.readFully(magic);
        if (!"PCDF".equals(i2s(magic))) throw new IOException("Missing PCDF magic");

        // Read only to move past them; their values are not kept.
        file.readInt();
        file.readUTF();

        scaleX = file.readFloat();
        scaleY = file.readFloat();
        // valueOf throws IllegalArgumentException for an unknown name; the constructor then closes
        // the file and rethrows.
        scanType = ScanType.valueOf(file.readUTF());
        totalCount = file.readInt();

        minX = file.readFloat(); minY = file.readFloat(); minZ = file.readFloat();
        maxX = file.readFloat(); maxY = file.readFloat(); maxZ = file.readFloat();
        offsetX = file.readFloat(); offsetY = file.readFloat(); offsetZ = file.readFloat();

        byte[] e = new byte[6]; file.readFully(e);
        if (!"HDREND".equals(i2s(e))) throw new IOException("Missing HDREND in raw header");
    }

	/* ===================================================================== */
    /* Scan file info                                                        */
    /* ===================================================================== */

    private void readScanFileInfo() throws IOException {
        // At end of file the info block is absent and convertedSectionStart keeps its value.
        if (file.getFilePointer() >= file.length()) {
            scanFileInfo = null;
            return;
        }
        long pos = file.getFilePointer();
        byte[] id = new byte[4];
        file.readFully(id);
        if (!"SFIN".equals(i2s(id))) {
            // Rewinding lets readConvertedHeader see the same bytes, so a file with a converted
            // section but no info block still parses.
            file.seek(pos);   // not present (old file)
            scanFileInfo = null;
            return;
        }

        ConvertSettings info = new ConvertSettings();

        // basics
        String ft = file.readUTF(); try{ info.setFileType(SupportedFileType.valueOf(ft)); }catch(IllegalArgumentException ignored){ info.setFileType(SupportedFileType.UNKNOWN);}        
        // Unknown enum names fall back to UNKNOWN instead of failing; the file type and color
        // format are handled the same way.
        String st = file.readUTF(); try{ info.setScanType(ScanType.valueOf(st)); }catch(IllegalArgumentException ignored){ info.setScanType(ScanType.UNKNOWN);} ;

        info.hasNormals = file.readBoolean();
        info.pointCount = file.readLong();
        info.compressed = file.readBoolean();
        info.hasUv = file.readBoolean();

        // axis‑flips
        int flipCount = file.readInt();
        // Flip names that match no AxisFlip are skipped, so the list may end up shorter than
        // flipCount.
        for (int i=0;i<flipCount;i++){
            String af = file.readUTF();
            try{ info.addTransform(AxisFlip.valueOf(af)); }catch(IllegalArgumentException ignored){}
        }

        // tags
        int tagCount = file.readInt();
        for (int i=0;i<tagCount;i++){
            info.addSpecialNote(file.readUTF());
        }

        // color scheme
        String ct = file.readUTF(); try{ info.colorInfo.setColorFormat(ColorFormat.valueOf(ct)); }catch(IllegalArgumentException ignored){ info.colorInfo.setColorFormat(ColorFormat.UNKNOWN);}        
        info.colorInfo.setRgbScale(file.readUTF());
        info.colorInfo.setUniform(file.readBoolean());
        info.colorInfo.grayscale = file.readBoolean();
        info.colorInfo.setUniformColor(file.readUTF());

        // Each external file entry is a name, a type and a presence flag, read in that order.
        int mtlCount = file.readInt();
        for (int i=0;i<mtlCount;i++){
            String name=file.readUTF();
            String type=file.readUTF();
            boolean present=file.readBoolean();
            info.addExternalFile(
                new MtlReference(name,type,present));
        }

        // end marker
        byte[] last = new byte[5];
        file.readFully(last);
        // Only the trailing marker is checked, so a field count that is off earlier shows up here
        // as a missing SFEND.
        if(!"SFEND".equals(i2s(last))){
            throw new IOException("Missing SFEND marker after scan file info");        
        }

        // The info block stores no bounds of its own; it takes the raw header's float bounds.
        info.setBounds(getMinX(),getMinY(),getMinZ(),getMaxX(),getMaxY(),getMaxZ());

        scanFileInfo = info;
        // Converted data starts right after SFEND; truncateConvertedSection cuts the file here so
        // the info block is kept.
        convertedSectionStart = file.getFilePointer();
    }

    public ConvertSettings getScanFileInfo(){ return scanFileInfo; }

    /* --------------------------------------------------------------------- */
    /*  Raw data retrieval                                                   */
    /* --------------------------------------------------------------------- */

    private void readRawChunkHeader() throws IOException {
        // No CHNK list means no raw records; rawExhausted makes hasMorePoints false.
        if (file.getFilePointer() >= file.length()) { rawExhausted = true; return; }
        byte[] t = new byte[4];
        if (file.read(t) < 4) { rawExhausted = true; return; }
        // An unexpected tag is pushed back by four bytes so the next parser sees it.
        if(!"CHNK".equals(i2s(t))) { rawExhausted = true; file.seek(file.getFilePointer()-4); return; }
        rawChunkCount = file.readInt();
        rawChunksRead = 0;
    }

    /**
     * Each chunk is skipped by its stored compressed length. For example, a chunk with csize 5000
     * moves the pointer 12 tag, length and count bytes plus 5000.
     */
    private void skipRawChunks() throws IOException {
        readRawChunkHeader();
        // Without a CHNK list there is no RAWEND either, so rawEnd stays -1.
        if(rawExhausted) return;
        for(int i=0;i<rawChunkCount;i++){
            byte[] z = new byte[4]; file.readFully(z);
            if(!"ZCMP".equals(i2s(z))) throw new IOException("Missing ZCMP in raw chunk #" + i);
            int csize = file.readInt(); file.readInt();
            file.seek(file.getFilePointer()+csize);
        }
        byte[] e = new byte[6]; file.readFully(e);
        if(!"RAWEND".equals(i2s(e))) throw new IOException("Missing RAWEND marker");
        // Marked exhausted so the raw read methods return null in this mode.
        rawExhausted = true; rawEnd = file.getFilePointer();
    }

    /**
     * Stops at whichever comes first: the header's record count or the end of the chunk data.
     */
    public boolean hasMorePoints(){ return !rawExhausted && pointsRead < totalCount; }

    public RawPoint readNextRawPoint() throws IOException {
        // Each scan type has its own reader because the record sizes differ.
        if (scanType != ScanType.POINTS) throw new IOException("File is TRIANGLES => use readNextRawTriangle()");
        if (!hasMorePoints()) return null;
        // A chunk is inflated only when the previous one is used up; if the chunk list has already
        // ended, the method returns null.
        if (rawPointsLeftInChunk<=0){ loadNextRawChunk(); if(rawExhausted) return null; }
        RawPoint rp = readRawPointRecord();
        rawPointsLeftInChunk--; pointsRead++;
        // After the last point RAWEND and what follows are read, so converted points can be read next.
        if (!hasMorePoints() && rawPointsLeftInChunk <= 0 && rawChunksRead >= rawChunkCount) loadNextRawChunk();
        return rp;
    }

    /**
     * Reads three 36-byte point records per triangle but counts them as one record, both in the
     * chunk and against totalCount.
     */
    public BlockSamples readNextRawTriangle() throws IOException {
        if (scanType != ScanType.TRIANGLES) throw new IOException("File is POINTS => use readNextRawPoint()");
        if (!hasMorePoints()) return null;
        if (rawPointsLeftInChunk<=0){ loadNextRawChunk(); if(rawExhausted) return null; }
        BlockSamples tri = new BlockSamples();
        tri.first = readRawPointRecord();
        tri.second= readRawPointRecord();
        tri.third = readRawPointRecord();
        rawPointsLeftInChunk--; pointsRead++;
        // Same lookahead as readNextRawPoint: after the last triangle the reader moves into the
        // info block and converted section.
        if (!hasMorePoints() && rawPointsLeftInChunk <= 0 && rawChunksRead >= rawChunkCount) loadNextRawChunk();
        return tri;
    }

    /**
     * Either ends the raw data or inflates the next chunk. At the end it checks RAWEND, records
     * rawEnd, then parses the info block, converted header and chunk list, leaving the pointer on
     * the first converted chunk.
     */
    private void loadNextRawChunk() throws IOException {
        if(rawChunksRead >= rawChunkCount){
            byte[] e=new byte[6]; file.readFully(e);
            if(!"RAWEND".equals(i2s(e))) throw new IOException("Missing RAWEND marker");
            rawExhausted = true; rawChunkBuffer=null; rawPointsLeftInChunk=0;
            rawEnd = file.getFilePointer();

            readScanFileInfo();                 // look for optional info
            readConvertedHeader();
            readConvertedChunkStart();
            return;
        }
        byte[] z = new byte[4]; file.readFully(z);
        if(!"ZCMP".equals(i2s(z))) throw new IOException("Missing ZCMP marker in raw chunk #"+rawChunksRead);
        int clen = file.readInt();
        int count = file.readInt();
        // Sizes are checked before the compressed array is allocated.
        checkChunkSizes(clen, count);
        rawPointsLeftInChunk = count;
        byte[] comp = new byte[clen]; file.readFully(comp);
        // A point record is nine 4-byte floats, 36 bytes; a triangle is three of them, 108 bytes.
        long recordSize = (scanType == ScanType.TRIANGLES) ? 3L * 36L : 36L;
        // The product is computed in long; for example, 1000 triangles cap the inflated output at
        // 108000 bytes.
        byte[] decomp = inflate(comp, count * recordSize);
        rawChunkBuffer = ByteBuffer.wrap(decomp).order(ByteOrder.BIG_ENDIAN);
        rawChunksRead++;
    }

    /**
     * Record layout is position, color, normal, three floats each. Only the position is shifted by
     * the header offset; for example, a stored x of 1.5 with offsetX 100 gives 101.5.
     */
    private RawPoint readRawPointRecord(){
        RawPoint rp=new RawPoint();
        float lx=rawChunkBuffer.getFloat(), ly=rawChunkBuffer.getFloat(), lz=rawChunkBuffer.getFloat();
        float r=rawChunkBuffer.getFloat(), g=rawChunkBuffer.getFloat(), b=rawChunkBuffer.getFloat();
        float nx=rawChunkBuffer.getFloat(), ny=rawChunkBuffer.getFloat(), nz=rawChunkBuffer.getFloat();

        rp.x = lx + offsetX; rp.y = ly + offsetY; rp.z = lz + offsetZ;
        rp.r=r; rp.g=g; rp.b=b; rp.nx=nx; rp.ny=ny; rp.nz=nz;
        return rp;
    }

    /* --------------------------------------------------------------------- */
    /*  Converted section                                                    */
    /* --------------------------------------------------------------------- */

    private void readConvertedHeader() throws IOException {
        // End of file here means the converted section is absent.
        if(file.getFilePointer() >= file.length()) { hasConverted=false; return; }
        long pos=file.getFilePointer();
        byte[] magic=new byte[5];
        if(file.read(magic) < 5) { hasConverted=false; return; }
        // On any other tag the pointer is rewound, so the caller finds it unchanged.
        if(!"CVHDR".equals(i2s(magic))) { hasConverted=false; file.seek(pos); return; }

        hasConverted=true;
        convertedPointTotal = file.readInt();
        convMinX=file.readInt(); convMinY=file.readInt(); convMinZ=file.readInt();
        convMaxX=file.readInt(); convMaxY=file.readInt(); convMaxZ=file.readInt();
        // Scale the converted data was produced at; PcdReader compares it with the print scale.
        convertedScale = file.readFloat();

        boolean g = file.readBoolean();
        float br  = file.readFloat();
        boolean us= file.readBoolean();
        float sr  = file.readFloat();
        float lx  = file.readFloat();
        float ly  = file.readFloat();
        float lz  = file.readFloat();
        boolean uc= file.readBoolean();
        float cr  = file.readFloat(), cg = file.readFloat(), cb = file.readFloat();

        // Field order here must match the writer and the ConvertedSettings constructor: advanced
        // shading, brightness, black and white, ambient, light direction, custom-color flag, custom color.
        convertedColorSettings = new ConvertedSettings(g,br,us,sr,new float[]{lx,ly,lz},uc,new float[]{cr,cg,cb});                                                         

        // The end tag is checked after the color settings, so a layout mismatch in those fields
        // surfaces here.
        byte[] e=new byte[8]; file.readFully(e);
        if(!"CVHDREND".equals(i2s(e))) throw new IOException("Missing CVHDREND marker");
    }

    /**
     * Reads the CCHN tag and chunk count that come before the first converted chunk; does nothing
     * when there is no converted header.
     */
    private void readConvertedChunkStart() throws IOException {
        if(!hasConverted) return;
        // No chunk list after the header counts as an already finished section.
        if(file.getFilePointer() >= file.length()) { convertedColorsFlag = true; return; }
        long pos=file.getFilePointer();
        byte[] c=new byte[4];
        if(file.read(c) < 4) { convertedColorsFlag = true; return; }
        String tag = i2s(c);
        if(!"CCHN".equals(tag)){
            // Only four bytes were read, so a 5-byte CVEND tag appears as CVEN when the section
            // has no chunks; its last byte is left unread.
            if(tag.startsWith("CVEN")){ convertedColorsFlag=true; return; } // zero‑point case
            throw new IOException("Missing CCHN in converted section?");
        }
        convertedChunkTotal = file.readInt();
        convertedChunksRead=0;
    }

    /**
     * Once convertedChunkTotal chunks are read, the next call expects the 5-byte CVEND tag and
     * marks the section finished; otherwise it inflates the next chunk.
     */
    private void loadNextConvertedChunk() throws IOException {
        if(convertedChunksRead>=convertedChunkTotal){
            byte[] e=new byte[5]; file.readFully(e);
            if(!"CVEND".equals(i2s(e))) throw new IOException("Missing CVEND after converted chunks");
            convertedColorsFlag=true; convertedChunkBuffer=null; convertedPointsLeftInChunk=0; return;
        }
        byte[] z=new byte[4]; file.readFully(z);
        if(!"ZCMP".equals(i2s(z))) throw new IOException("Missing ZCMP marker in converted chunk");
        int clen = file.readInt();
        int count = file.readInt();
        checkChunkSizes(clen, count);
        convertedPointsLeftInChunk = count;
        byte[] comp = new byte[clen]; file.readFully(comp);
        // Converted records are also 36 bytes: three ints and six floats.
        byte[] decomp = inflate(comp, count * 36L);
        convertedChunkBuffer = ByteBuffer.wrap(decomp).order(ByteOrder.BIG_ENDIAN);
        convertedChunksRead++;
    }

    public boolean hasMoreConvertedPoints(){
        // Either the end flag or the header's point total can stop reading, whichever comes first.
        if(!hasConverted || convertedColorsFlag) return false;
        return convertedPointsRead < convertedPointTotal;
    }

    public ChunkPoint readNextConvertedPoint() throws IOException {
        if(!hasMoreConvertedPoints()) return null;
        // Chunks load lazily; reaching CVEND early returns null.
        if(convertedPointsLeftInChunk<=0){ loadNextConvertedChunk(); if(convertedColorsFlag) return null; }
        ChunkPoint cp=new ChunkPoint();
        // Layout differs from raw records: integer position, then normal, then color, with no
        // offset added.
        cp.x=convertedChunkBuffer.getInt();
        cp.y=convertedChunkBuffer.getInt();
        cp.z=convertedChunkBuffer.getInt();
        cp.nx=convertedChunkBuffer.getFloat();
        cp.ny=convertedChunkBuffer.getFloat();
        cp.nz=convertedChunkBuffer.getFloat();
        cp.r=convertedChunkBuffer.getFloat();
        cp.g=convertedChunkBuffer.getFloat();
        cp.b=convertedChunkBuffer.getFloat();
        convertedPointsLeftInChunk--; convertedPointsRead++;
        return cp;
    }

    /* --------------------------------------------------------------------- */
    /*  Utility                                                              */
    /* --------------------------------------------------------------------- */

    private void checkChunkSizes(int clen, int count) throws IOException {
        // Rejects a negative length or one reaching past the end of the file before an array of
        // that size is allocated; for example, 200 bytes claimed with 100 left is rejected.
        if (clen < 0 || clen > file.length() - file.getFilePointer())
            throw new IOException("Invalid compressed chunk length: " + clen);
        if (count < 0) throw new IOException("Invalid chunk point count: " + count);
    }

    /**
     * Inflates zlib data but never past limit bytes: each pass asks for at most 8192 bytes or what
     * remains, so a 20000-byte limit takes 8192, 8192 and 3616. It stops early when the stream
     * finishes or inflate returns 0, so the result may be shorter than limit.
     */
    private static byte[] inflate(byte[] data, long limit) throws IOException {
        // The Inflater holds native memory, released by end() in the finally block even when
        // inflating fails.
        Inflater inf = new Inflater();
        inf.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int read;
        try{
            while(!inf.finished() && out.size() < limit){
                int want = (int) Math.min(buf.length, limit - out.size());
                try{ read=inf.inflate(buf, 0, want);}catch(DataFormatException dfe){throw new IOException("Zlib error: "+dfe.getMessage(),dfe);}
                if(read<=0) break; out.write(buf,0,read);
            }
        }finally{inf.end();}
        return out.toByteArray();
    }

    @Override public void close() throws IOException { file.close(); }

    /**
     * Cuts the file right after the info block, or after RAWEND if there is no info block, so the
     * raw data and info block survive. When rawEnd is still unknown, as in a reader that has not
     * streamed to the end of its raw records, the file is re-parsed from offset 0 to find both
     * offsets. Needs the reader opened for writing.
     */
    public void truncateConvertedSection() throws IOException {
        if(rawEnd < 0) { file.seek(0); readRawHeader(); skipRawChunks(); readScanFileInfo(); }
        long trunc = (convertedSectionStart > 0 ? convertedSectionStart : rawEnd);
        file.setLength(trunc);
        // The pointer is left at the new end of file.
        file.seek(trunc);
    }

    /* --------------------------------------------------------------------- */
    /*  Simple getters                                                       */
    /* --------------------------------------------------------------------- */

    public ScanType getScanType(){ return scanType; }
    public boolean isPointScan(){ return scanType==ScanType.POINTS; }
    public boolean isTriangleScan(){ return scanType==ScanType.TRIANGLES; }
    public float getScaleX(){ return scaleX; } public float getScaleY(){ return scaleY; }
    public int getTotalCount(){ return totalCount; }
    public float getMinX(){ return minX; } public float getMinY(){ return minY; } public float getMinZ(){ return minZ; }
    public float getMaxX(){ return maxX; } public float getMaxY(){ return maxY; } public float getMaxZ(){ return maxZ; }
    public float getOffsetX(){ return offsetX; } public float getOffsetY(){ return offsetY; } public float getOffsetZ(){ return offsetZ; }

    public boolean hasConvertedSection(){ return hasConverted; }
    public int getConvertedPointTotal(){ return convertedPointTotal; }
    public int getConvMinX(){ return convMinX; } public int getConvMinY(){ return convMinY; } public int getConvMinZ(){ return convMinZ; }
    public int getConvMaxX(){ return convMaxX; } public int getConvMaxY(){ return convMaxY; } public int getConvMaxZ(){ return convMaxZ; }
    public float getConvertedScale(){ return convertedScale; }
    public ConvertedSettings getConvertedColorSettings(){ return convertedColorSettings; }

    /**
     * Valid means the raw header parses and the first raw chunk tag can be read; the reader is
     * closed at once.
     */
    public static boolean isValidScanFile(Path f) {
        if(!Files.exists(f)) return false;
        try(BoxReader m=new BoxReader(f,false)){
            return true;
        }catch(IOException | IllegalArgumentException e){ return false; }
    }

    /**
     * Decodes tag bytes as ASCII for comparison with the expected markers.
     */
    private static String i2s(byte[] b){ return new String(b, StandardCharsets.US_ASCII); }
}
