package app.gltf.loader;

/**
 * Utility for color processing: brightness, gamma, grayscale, light on normals, custom color,
 * CIEDE2000 delta E.
 */
public class ColorMath {
    /**
     * Each call returns a fresh array, so callers may modify the result without affecting other
     * callers.
     */
    public static int[] whiteInt() {
        return new int[]{255, 255, 255};
    }

    public static float[] whiteFloat() {
        return new float[]{1.0f, 1.0f, 1.0f};
    }

    public static float[] blackFloat() {
        return new float[]{0.0f, 0.0f, 0.0f};
    }

    public static float[] defaultNormal() {
        return new float[]{0.0f, 1.0f, 0.0f};
    }

    public static double[] onesDouble() {
        return new double[]{1.0, 1.0, 1.0};
    }

    /**
     * Only the first three entries are read. An array shorter than 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isBlackOrWhite(int[] color) {
        return isBlackOrWhite(color[0], color[1], color[2]);
    }

    public static boolean isBlackOrWhite(int r, int g, int b) {
        return (r == 255 && g == 255 && b == 255) || (r == 0 && g == 0 && b == 0);
    }

    public static boolean isBlackOrWhite(float[] color) {
        return isBlackOrWhite(color[0], color[1], color[2]);
    }

    /**
     * Exact float equality is used, so a nearly white value such as 0.999f counts as neither black
     * nor white.
     */
    public static boolean isBlackOrWhite(float r, float g, float b) {
        return (r == 1 && g == 1 && b == 1) || (r == 0 && g == 0 && b == 0);
    }

    /**
     * The input is one sRGB channel in [0,1]. Below the 0.04045 knee the curve is linear. For
     * example, 0.04 gives 0.04/12.92 ≈ 0.0031, and 0.5 gives ((0.555)/1.055)^2.4 ≈ 0.214.
     */
    public static float srgbToLinear(float c) {
        return (c <= 0.04045f) ? (c / 12.92f) : (float)Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    /**
     * Converts RGB [0-1] to CIE L*a*b* (D65 illuminant).
     *
     * @param rgb RGB array of length 3 in range [0-1].
     * @return Lab array of length 3 (L*, a*, b*).
     */
    public static float[] rgbToLab(float[] rgb) {
        return rgbToLab(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Converts RGB [0-1] to CIE L*a*b* (D65 illuminant).
     *
     * @param r Red component in [0-1].
     * @param g Green component in [0-1].
     * @param b Blue component in [0-1].
     * @return Lab array of length 3 (L*, a*, b*).
     */
    public static float[] rgbToLab(float r, float g, float b) {
        // Convert to linear RGB
        float rLin = srgbToLinear(r);
        float gLin = srgbToLinear(g);
        float bLin = srgbToLinear(b);

        // Convert to XYZ
        float x = rLin * 0.4124f + gLin * 0.3576f + bLin * 0.1805f;
        float y = rLin * 0.2126f + gLin * 0.7152f + bLin * 0.0722f;
        float z = rLin * 0.0193f + gLin * 0.1192f + bLin * 0.9505f;

        // D65 illuminant
        float xr = x / 0.95047f;
        float yr = y / 1.000000f;
        float zr = z / 1.08883f;

        // CIE constants
        float epsilon = 0.008856452f;
        float kappa = 903.2963f;

        // Apply the Lab pivot function to each channel
        float fx = labPivot(xr, epsilon, kappa);
        float fy = labPivot(yr, epsilon, kappa);
        float fz = labPivot(zr, epsilon, kappa);

        // Convert to Lab
        float L = 116f * fy - 16f;
        float a = 500f * (fx - fy);
        float bLab = 200f * (fy - fz);

        return new float[]{L, a, bLab};
    }

    /**
     * This is 25^7. It is compared against cBar^7, so G is 0.5 at cBar = 0 and tends to 0 as
     * chroma grows past 25.
     */
    private static final float POW_25_7 = 6103515625f;
    private static final float DEG_TO_RAD = 0.017453292f;

    /**
     * Compute Delta E (CIEDE2000) between Lab colors lab1 and lab2.
     *
     * @param lab1 First Lab color (L*, a*, b*).
     * @param lab2 Second Lab color (L*, a*, b*).
     * @return Delta E value (0 = identical, lower = more similar).
     */
    public static float deltaE(float[] lab1, float[] lab2) {
        float l1 = lab1[0];
        float a1 = lab1[1];
        float b1 = lab1[2];
        float l2 = lab2[0];
        float a2 = lab2[1];
        float b2 = lab2[2];
        final float kL = 1.0f;
        final float kC = 1.0f;
        final float kH = 1.0f;
        float lBar = (l1 + l2) * 0.5f;
        float c1 = (float) Math.sqrt(a1 * a1 + b1 * b1);
        float c2 = (float) Math.sqrt(a2 * a2 + b2 * b2);
        float cBar = (c1 + c2) * 0.5f;
        // The G factor stretches a* only, and it does so before chroma and hue are recomputed.
        // Dropping it changes results for low-chroma (near-gray) pairs.
        float cBar7 = (float) Math.pow(cBar, 7.0);
        float g = 0.5f * (1.0f - (float) Math.sqrt(cBar7 / (cBar7 + POW_25_7)));
        float a1Prime = a1 * (1.0f + g);
        float a2Prime = a2 * (1.0f + g);
        float c1Prime = (float) Math.sqrt(a1Prime * a1Prime + b1 * b1);
        float c2Prime = (float) Math.sqrt(a2Prime * a2Prime + b2 * b2);
        float h1Prime = hueAngle(a1Prime, b1);
        float h2Prime = hueAngle(a2Prime, b2);
        float deltaLPrime = l2 - l1;
        float deltaCPrime = c2Prime - c1Prime;
        float deltaHPrime;
        // When either chroma is zero the hue is undefined. The hue difference is then forced to 0,
        // so only the L and C terms contribute.
        if (c1Prime * c2Prime == 0.0f) {
            deltaHPrime = 0.0f;
        } else {
            float deltaHPrimeRaw = h2Prime - h1Prime;
            // Wrapping keeps the hue difference in [-180, 180]. For example, h1 = 350 and h2 = 10
            // gives a raw difference of -340, which wraps to +20.
            if (deltaHPrimeRaw < -180.0f) {
                deltaHPrimeRaw += 360.0f;
            }
            if (deltaHPrimeRaw > 180.0f) {
                deltaHPrimeRaw -= 360.0f;
            }
            deltaHPrime = deltaHPrimeRaw;
        }
        float deltaHPrimeSqrt = 2.0f * (float) Math.sqrt(c1Prime * c2Prime)
                * (float) Math.sin(0.5f * deltaHPrime * DEG_TO_RAD);
        float lBarPrime = (l1 + l2) * 0.5f;
        float cBarPrime2 = (c1Prime + c2Prime) * 0.5f;
        float hBarPrime;
        if (c1Prime * c2Prime == 0.0f) {
            // With a zero chroma, the hue sum is used as-is. hueAngle returns 0 for a zero-chroma
            // colour, so this is effectively the other colour's hue.
            hBarPrime = h1Prime + h2Prime;
        } else {
            float hDiff = Math.abs(h1Prime - h2Prime);
            if (hDiff > 180.0f) {
                // The mean is taken the short way around the circle. For example, hues 350 and 10
                // average to 0 instead of 180.
                if (h1Prime + h2Prime < 360.0f) {
                    hBarPrime = 0.5f * (h1Prime + h2Prime + 360.0f);
                } else {
                    hBarPrime = 0.5f * (h1Prime + h2Prime - 360.0f);
                }
            } else {
                hBarPrime = 0.5f * (h1Prime + h2Prime);
            }
        }
        float T = 1.0f
                - 0.17f * (float) Math.cos((hBarPrime - 30.0f) * DEG_TO_RAD)
                + 0.24f * (float) Math.cos(2.0f * hBarPrime * DEG_TO_RAD)
                + 0.32f * (float) Math.cos((3.0f * hBarPrime + 6.0f) * DEG_TO_RAD)
                - 0.20f * (float) Math.cos((4.0f * hBarPrime - 63.0f) * DEG_TO_RAD);
        float deltaThetaPrime = 30.0f * (float) Math.exp(-Math.pow((hBarPrime - 275.0f) / 25.0f, 2));
        float RC = 2.0f * (float) Math.sqrt(Math.pow(cBarPrime2, 7.0)
                / (Math.pow(cBarPrime2, 7.0) + POW_25_7));
        float RT = -(float) Math.sin(2.0f * deltaThetaPrime * DEG_TO_RAD) * RC;
        float lBarMinus50Sq = (lBarPrime - 50.0f) * (lBarPrime - 50.0f);
        // Each difference is divided by its k and its weight (S_L, S_C, S_H). The returned value is a
        // distance built from these terms plus the RT cross term. For identical inputs it is 0.
        float SL = deltaLPrime / (kL * (1.0f + 0.015f * lBarMinus50Sq / (float) Math.sqrt(20.0f + lBarMinus50Sq)));
        float SC = deltaCPrime / (kC * (1.0f + 0.045f * cBarPrime2));
        float SH = deltaHPrimeSqrt / (kH * (1.0f + 0.015f * cBarPrime2 * T));
        return (float) Math.sqrt(SL * SL + SC * SC + SH * SH + RT * SC * SH);
    }

    private static float hueAngle(float aPrime, float b) {
        // A near-zero (a', b') pair has no meaningful direction, so hue 0 is returned instead of
        // an arbitrary atan2 result.
        if (Math.abs(aPrime) < 1e-6 && Math.abs(b) < 1e-6) {
            return 0.0f;
        }
        // atan2 yields (-180, 180] degrees. Negative angles are shifted into [0, 360) so that the
        // wrap logic in deltaE holds.
        float angle = (float) Math.toDegrees(Math.atan2(b, aPrime));
        if (angle < 0.0f) {
            angle += 360.0f;
        }
        return angle;
    }

    /**
     * Values above epsilon use the cube root. Smaller values use the linear segment, which avoids
     * an infinite slope near 0.
     */
    public static float labPivot(float t, float epsilon, float kappa) {
        return (t > epsilon) ? (float)Math.cbrt(t) : (kappa * t + 16f) / 116f;
    }

    /**
     * Compute squared distance between two RGB colors (faster than sqrt).
     *
     * @param a First RGB color (float[3] in [0-1]).
     * @param b Second RGB color (float[3] in [0-1]).
     * @return Squared distance.
     */
    public static float squaredDistance(float[] a, float[] b) {
        float dr = a[0] - b[0];
        float dg = a[1] - b[1];
        float db = a[2] - b[2];
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Scales an RGB color [0-255] (truncated to whole numbers) by a scale factor, clamps each
     * channel to at most 255, then normalizes to [0-1]. The input array is overwritten.
     *
     * @param rgb Float array of size 3 in range [0, 255].
     * @param scale Multiplication factor.
     * @return Scaled and normalized float[3] color.
     */
    public static float[] scaleToUnit(float[] rgb, float scale) {
        // Casting truncates toward zero, so 127.9 becomes 127 before scaling. Negative products
        // are not clamped and stay negative after normalising.
        int r = (int) rgb[0];
        int g = (int) rgb[1];
        int b = (int) rgb[2];

        // Scale
        float scaledR = r * scale;
        float scaledG = g * scale;
        float scaledB = b * scale;

        // Clamp to at most 255
        if (scaledR > 255f) {
            scaledR = 255f;
        }
        if (scaledG > 255f) {
            scaledG = 255f;
        }
        if (scaledB > 255f) {
            scaledB = 255f;
        }

        // Normalize to [0, 1]
        float finalR = scaledR / 255f;
        float finalG = scaledG / 255f;
        float finalB = scaledB / 255f;

        rgb[0] = finalR;
        rgb[1] = finalG;
        rgb[2] = finalB;

        return rgb;
    }

    /**
     * Applies appearance adjustments to an RGB color based on the provided settings.
     * The input color is expected in the range [0, 255] per channel (before brightness), and the
     * output is returned in the same range, divided by the brightness factor.
     *
     * Steps performed: 1. Scale RGB by brightness and compute a luminance-based mix factor (or use
     * the custom color). 2. Directional lighting on the normal (if lighting enabled). 3. Mixing. 4.
     * Gamma correction (if gamma is not 1). 5. Optional grayscale conversion.
     *
     * @param settings Color settings to apply.
     * @param rgb Original RGB color [r, g, b].
     * @param normal surface normal [x, y, z].
     * @param brightness Global brightness multiplier (typically around 1.0f).
     * @return Adjusted RGB color.
     * @throws IllegalArgumentException if RGB input is null or has fewer than 3 components.
     */
    public static float[] applyColorSettings(ConvertedSettings settings, float[] rgb, float[] normal, float brightness) {
        // Nothing else is null-checked here. A null settings argument throws NullPointerException.
        if (rgb == null || rgb.length < 3) {
            throw new IllegalArgumentException("RGB array must have at least 3 elements.");
        }

        boolean isLightingEnabled = settings.isAdvancedShading();
        float gammaValue = settings.getBrightness();
        boolean isGrayscale = settings.isBlackAndWhite();
        float ambient = settings.getAmbient();
        float[] lightDirection = settings.getLightDirection();

        // Custom color
        boolean customColor = settings.isCustomColor();
        float[] customColorValues = settings.getCustomColor();

        // With no effect enabled, the same array instance is returned rather than a copy. Callers
        // that mutate the result also mutate their input.
        if (!isLightingEnabled && gammaValue == 1.0f && !isGrayscale && !customColor) {
            return rgb; // Quick exit
        }

        // Step 0: Brightness mixing
        // Scale brightness
        float rBright = rgb[0] * brightness;
        float gBright = rgb[1] * brightness;
        float bBright = rgb[2] * brightness;

        // Average brightness of the three channels
        float avgBrightness = ((rBright / 255f) + (gBright / 255f) + (bBright / 255f)) / 3f;

        // Scale factor for mixing (between 0.9 and 1.0 for average brightness in [0, 1])
        float mixStrength = 0.1f; // mix 10%
        float mixFactor = 1.0f - mixStrength + mixStrength * avgBrightness;

        // Step 1: Initial RGB
        float rValue = rBright;
        float gValue = gBright;
        float bValue = bBright;

        // Custom color
        if (customColor && customColorValues != null && customColorValues.length >= 3) {
            rValue = customColorValues[0];
            gValue = customColorValues[1];
            bValue = customColorValues[2];
        }

        // Normalize RGB to [0.0, 1.0] range
        float maxColorValue = 255f;
        float rNorm = rValue / maxColorValue;
        float gNorm = gValue / maxColorValue;
        float bNorm = bValue / maxColorValue;

        // Step 2: Apply directional lighting based on surface normal
        if (isLightingEnabled && normal != null && normal.length >= 3 && lightDirection != null && lightDirection.length >= 3) {
            // Normalize the surface normal
            float nLength = (float) Math.sqrt(
                    normal[0] * normal[0]
                    + normal[1] * normal[1]
                    + normal[2] * normal[2]
            );
            // A zero-length normal skips lighting entirely instead of dividing by zero.
            if (nLength > 1e-6f) {
                float nx = normal[0] / nLength;
                float ny = normal[1] / nLength;
                float nz = normal[2] / nLength;

                // Normalize dynamic light direction
                float mag = (float) Math.sqrt(
                        lightDirection[0] * lightDirection[0]
                        + lightDirection[1] * lightDirection[1]
                        + lightDirection[2] * lightDirection[2]
                );
                // A zero light direction is divided by 1 and stays zero. The dot product is then
                // 0, leaving only the ambient term.
                float lx = lightDirection[0] / (mag > 1e-6f ? mag : 1f);
                float ly = lightDirection[1] / (mag > 1e-6f ? mag : 1f);
                float lz = lightDirection[2] / (mag > 1e-6f ? mag : 1f);

                // Lambertian lighting
                float dot = nx * lx + ny * ly + nz * lz;
                float diff = Math.max(0f, dot);

                // Ambient + directional
                float lightFactor = ambient + (1.0f - ambient) * diff;

                rNorm *= lightFactor;
                gNorm *= lightFactor;
                bNorm *= lightFactor;
            }
        }

        // Step 3: Mixing
        float rBlended = rNorm * mixFactor;
        float gBlended = gNorm * mixFactor;
        float bBlended = bNorm * mixFactor;

        // Step 4: Apply gamma correction (skip if gamma is 1)
        float gammaInv = 1.0f / gammaValue;
        boolean needGamma = gammaValue != 1.0f;

        if (needGamma) {
            rBlended = (float) Math.pow(rBlended, gammaInv);
            gBlended = (float) Math.pow(gBlended, gammaInv);
            bBlended = (float) Math.pow(bBlended, gammaInv);
        }

        // Step 5: Optional grayscale conversion
        if (isGrayscale) {
            // These are Rec. 601 luma weights applied after gamma, so grayscale acts on the
            // corrected values.
            float gray = 0.299f * rBlended + 0.587f * gBlended + 0.114f * bBlended;
            rBlended = gBlended = bBlended = gray;
        }

        // Convert back to original range for return
        return new float[]{
            rBlended * maxColorValue / brightness,
            gBlended * maxColorValue / brightness,
            bBlended * maxColorValue / brightness
        };
    }
}
