package shop.dream.blockprintr.screen;

import core.ClientOnly;
import core.ConvertedFileEntry;
import core.FileScanner;

/**
 * Hit boxes for one converted-file row: name, quick-place icon and settings icon, stored in
 * unscrolled coordinates; callers subtract the scan scroll offset.
 */
@ClientOnly
class HudScreen$LazIconEntry {
   final String filename;
   final ConvertedFileEntry structureData;
   final boolean isTruncated;
   final int textX;
   final int textY;
   final int textWidth;
   final int textHeight;
   final int uploadX;
   final int uploadY;
   final int uploadWidth;
   final int uploadHeight;
   final int wrenchX;
   final int wrenchY;
   final int wrenchWidth;
   final int wrenchHeight;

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
    * Built from the filename; the hover tooltip shows the print's own name instead.
    */
   public String getPrettyName() {
      return FileScanner.displayName(filename);
   }
}
