/*
 * Collects the group-code/value pairs of one DXF entity. addValue sends each code to a colour
 * field or an extrusion component, or appends to one of twelve coordinate lists. rgb() later turns
 * the stored colour into a 0–255 triple. Codes 10–13, 20–23 and 30–33 carry the x, y and z of up
 * to four points, and any code not listed is ignored.
 */
package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity being assembled from DXF pairs.
 */
class DxfEntity {
    /** Back-reference for color index → RGB mapping. */
    final DxfReader reader;
    String  name;
    /**
     * These stay null until their code arrives, so rgb() can tell an absent colour from a set one.
     */
    Integer colorIndex, trueColor;
    Float   extX, extY, extZ;
    List<Float> x0,y0,z0, x1,y1,z1, x2,y2,z2, x3,y3,z3;

    public DxfEntity(DxfReader reader, String name) {
        this.reader      = reader;
        this.name        = name;
        this.colorIndex  = null;
        this.trueColor   = null;
        this.extX        = null;
        this.extY        = null;
        this.extZ        = null;

        this.x0 = new ArrayList<>();
        this.y0 = new ArrayList<>();
        this.z0 = new ArrayList<>();

        this.x1 = new ArrayList<>();
        this.y1 = new ArrayList<>();
        this.z1 = new ArrayList<>();

        this.x2 = new ArrayList<>();
        this.y2 = new ArrayList<>();
        this.z2 = new ArrayList<>();

        this.x3 = new ArrayList<>();
        this.y3 = new ArrayList<>();
        this.z3 = new ArrayList<>();

    }

    public  void addValue(int code, String value) {
        switch (code) {
            case 62: colorIndex = DxfReader.parseInt(value);   break;
            case 420: trueColor = DxfReader.parseInt(value);   break;
            // A repeated point code appends instead of overwriting, so one entity can hold several
            // vertices, and the x, y and z lists may end up with different lengths.
            case 10: x0.add(DxfReader.parseFloat(value));   break;case 20: y0.add(DxfReader.parseFloat(value));   break;case 30: z0.add(DxfReader.parseFloat(value));   break;
            case 11: x1.add(DxfReader.parseFloat(value));   break;case 21: y1.add(DxfReader.parseFloat(value));   break;case 31: z1.add(DxfReader.parseFloat(value));   break;
            case 12: x2.add(DxfReader.parseFloat(value));   break;case 22: y2.add(DxfReader.parseFloat(value));   break;case 32: z2.add(DxfReader.parseFloat(value));   break;
            case 13: x3.add(DxfReader.parseFloat(value));   break;case 23: y3.add(DxfReader.parseFloat(value));   break;case 33: z3.add(DxfReader.parseFloat(value));   break;
            // Extrusion components keep only the last value seen for each code.
            case 210: extX = DxfReader.parseFloat(value);      break;
            case 220: extY = DxfReader.parseFloat(value);      break;
            case 230: extZ = DxfReader.parseFloat(value);      break;
        }
    }

    /** Convert true color (0xRRGGBB) or colorIndex to RGB triple. */
    public int[] rgb() {
        // A true colour takes precedence over an index; for example, 0x3366CC unpacks to {51, 102,
        // 204}.
        if (trueColor != null) {
            int tc = trueColor;
            return new int[]{ (tc>>16)&0xFF, (tc>>8)&0xFF, tc&0xFF };
        }
        if (colorIndex != null) {
            return reader.colorIndexToRgb(colorIndex);
        }
        // When neither colour code appeared, the result falls back to white.
        return ColorMath.whiteInt();
    }
}
