/*
 * Running pixel count and exact RGB sums for one quantized bucket.
 */
package app.gltf.loader;

class ColorBucket {
    int count;
    long sumR, sumG, sumB;
}
