/*
 * Holds one mesh as lists read side by side: each triangle takes three entries from each index
 * list, which point into positions, uvs and normals, and colors line up with positions.
 */
package app.gltf.loader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for single mesh data
 */
public class MeshData {
  public List<float[]> positions = new ArrayList<>();
  public List<float[]> uvs = new ArrayList<>();
  public List<float[]> normals = new ArrayList<>();
  /**
   * An out-of-range entry makes the converter skip its whole triangle.
   */
  public List<Integer> vertexIndices = new ArrayList<>();
  public List<Integer> uvIndices = new ArrayList<>();
  public List<Integer> normalIndices = new ArrayList<>();
  public List<Integer> faceIndices = new ArrayList<>();
  public List<Integer> colorIndices = new ArrayList<>();
  public List<float[]> colors = new ArrayList<>();
  public List<String> faceTextureNames = new ArrayList<>();
  public List<BufferedImage> faceTexImages = new ArrayList<>();

  public File file;
}
