package shop.dream.blockprintr.files.utils;

import app.gltf.loader.ClientOnly;

/**
 * Scan line type of the point cloud file
 */
@ClientOnly
public enum ScanType {
    /*
     * The scan line contains points
     */
    POINTS,

    /*
     * The scan line contains triangles
     */
    TRIANGLES,

    /*
     * Not enough data to determine
     */
    UNKNOWN
}
