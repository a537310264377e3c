/*
 * Holds one row of the placed-structures list: the saved place, the name used when re-placing it,
 * a display name derived from that name, and six rectangles. The rectangles cover the name and the
 * delete, wrench, plus, minus and flip icons. Hover tooltips and click handling test them. All
 * rectangles are in unscrolled list coordinates, so readers subtract the structures list's scroll
 * offset from every y first. Each field is final and set once in the constructor.
 */
package shop.dream.blockprintr.screen;

import app.gltf.loader.ClientOnly;
import app.gltf.loader.PathResolver;

import shop.dream.blockprintr.saves.SavedPlace;

@ClientOnly
public class HudScreen$NbtIconEntry {
   /**
    * This holds the placement's file name passed in by the caller, and it is also used as the
    * file name for re-placing.
    */
   public final String filename;
   /**
    * Computed once in the constructor by stripping the printr extension from filename, so
    * getPrettyName does no work each frame.
    */
   public final String prettyName;
   public final SavedPlace savedPlace;

   /**
    * True when the drawn name was cut and given trailing dots to fit the column.
    */
   public final boolean isTruncated;

   public final int textX;
   public final int textY;
   public final int textW;
   public final int textH;

   public final int deleteX;
   public final int deleteY;
   public final int deleteW;
   public final int deleteH;

   public final int wrenchX;
   public final int wrenchY;
   public final int wrenchW;
   public final int wrenchH;

   public final int plusX;
   public final int plusY;
   public final int plusW;
   public final int plusH;

   public final int minusX;
   public final int minusY;
   public final int minusW;
   public final int minusH;

   public final int flipX;
   public final int flipY;
   public final int flipW;
   public final int flipH;

   /**
    * Takes rectangles as x, y, width, height groups in the order text, delete, wrench, plus,
    * minus, flip. Swapping two groups at a call site moves a click target without any error.
    */
   public HudScreen$NbtIconEntry(String filename, SavedPlace savedPlace,
                                 boolean isTruncated,
                                 int textX, int textY, int textW, int textH,
                                 int deleteX, int deleteY, int deleteW, int deleteH,
                                 int wrenchX, int wrenchY, int wrenchW, int wrenchH,
                                 int plusX, int plusY, int plusW, int plusH,
                                 int minusX, int minusY, int minusW, int minusH,
                                 int flipX, int flipY, int flipW, int flipH) {

      this.filename = filename;
      this.prettyName = PathResolver.removePrintrExtension(this.filename);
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
