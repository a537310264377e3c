package shop.dream.blockprintr.screen;

import core.ClientOnly;
import app.gltf.loader.SaveFiles;

import shop.dream.blockprintr.saves.SavedPlace;

/**
 * Hit boxes for one placed-structure row in unscrolled coordinates. plus rotates +90°, flip
 * rotates -90°, minus flips, as wired by the click handler.
 */
@ClientOnly
class HudScreen$NbtIconEntry {
   /**
    * This holds the structure's display name passed in by the caller, yet it is also used as the
    * file name for re-placing.
    */
   final String filename;
   final String prettyName;
   final SavedPlace savedPlace;

   final boolean isTruncated;

   final int textX;
   final int textY;
   final int textW;
   final int textH;

   final int deleteX;
   final int deleteY;
   final int deleteW;
   final int deleteH;

   final int wrenchX;
   final int wrenchY;
   final int wrenchW;
   final int wrenchH;

   final int plusX;
   final int plusY;
   final int plusW;
   final int plusH;

   final int minusX;
   final int minusY;
   final int minusW;
   final int minusH;

   final int flipX;
   final int flipY;
   final int flipW;
   final int flipH;

   public HudScreen$NbtIconEntry(String filename, SavedPlace savedPlace,
                                 boolean isTruncated,
                                 int textX, int textY, int textW, int textH,
                                 int deleteX, int deleteY, int deleteW, int deleteH,
                                 int wrenchX, int wrenchY, int wrenchW, int wrenchH,
                                 int plusX, int plusY, int plusW, int plusH,
                                 int minusX, int minusY, int minusW, int minusH,
                                 int flipX, int flipY, int flipW, int flipH) {

      this.filename = filename;
      // The name is derived once from filename and cached for tooltips and chat messages.
      this.prettyName = SaveFiles.prettyName(this.filename);
      this.savedPlace = savedPlace;
      this.isTruncated = isTruncated;

      this.textX = textX;
      this.textY = textY;
      this.textW = textW;
      this.textH = textH;

      this.deleteX = deleteX;
      this.deleteY = deleteY;
      this.deleteW = deleteW;
      this.deleteH = deleteH;

      this.wrenchX = wrenchX;
      this.wrenchY = wrenchY;
      this.wrenchW = wrenchW;
      this.wrenchH = wrenchH;

      this.plusX = plusX;
      this.plusY = plusY;
      this.plusW = plusW;
      this.plusH = plusH;

      this.minusX = minusX;
      this.minusY = minusY;
      this.minusW = minusW;
      this.minusH = minusH;

      this.flipX = flipX;
      this.flipY = flipY;
      this.flipW = flipW;
      this.flipH = flipH;
   }

   public String getPrettyName() {
      return prettyName;
   }
}
