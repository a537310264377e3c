/*
 * Holds one row of the converted-files list: the file key, its converted entry, whether the shown
 * name was shortened, and three rectangles for the name, the quick-place icon and the settings
 * icon. The rectangles are stored before scrolling. Hover and click code subtracts the file list's
 * scroll offset from each y before testing.
 */
package shop.dream.blockprintr.screen;

import app.gltf.loader.ClientOnly;
import app.gltf.loader.ConvertedFileEntry;
import app.gltf.loader.PathResolver;

@ClientOnly
public class HudScreen$LazIconEntry {
   public final String filename;
   public final ConvertedFileEntry structureData;
   /**
    * True when the drawn name was cut and given trailing dots to fit the column.
    */
   public final boolean isTruncated;
   public final int textX;
   public final int textY;
   public final int textWidth;
   public final int textHeight;
   public final int uploadX;
   public final int uploadY;
   public final int uploadWidth;
   public final int uploadHeight;
   public final int wrenchX;
   public final int wrenchY;
   public final int wrenchWidth;
   public final int wrenchHeight;

   public HudScreen$LazIconEntry(String filename, ConvertedFileEntry structureData, boolean isTruncated,
                                  int textX, int textY, int textWidth, int textHeight,
                                  int uploadX, int uploadY, int uploadWidth, int uploadHeight,
                                  int wrenchX, int wrenchY, int wrenchWidth, int wrenchHeight) {
      this.filename = filename;
      this.structureData = structureData;
      this.isTruncated = isTruncated;
      this.textX = textX;
      this.textY = textY;
      this.textWidth = textWidth;
      this.textHeight = textHeight;
      this.uploadX = uploadX;
      this.uploadY = uploadY;
      this.uploadWidth = uploadWidth;
      this.uploadHeight = uploadHeight;
      this.wrenchX = wrenchX;
      this.wrenchY = wrenchY;
      this.wrenchWidth = wrenchWidth;
      this.wrenchHeight = wrenchHeight;
   }

   /**
    * Strips the printr extension from filename through PathResolver on each call. Nothing is
    * cached, unlike the structures row.
    */
   public String getPrettyName() {
      return PathResolver.removePrintrExtension(filename);
   }
}
