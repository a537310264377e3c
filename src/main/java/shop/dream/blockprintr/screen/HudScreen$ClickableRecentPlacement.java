/*
 * Hit box for one row of the conversion error list: the error shown there and its rectangle in
 * unscrolled list coordinates, which hover and click tests shift by the error list's scroll
 * offset.
 */
package shop.dream.blockprintr.screen;

import app.gltf.loader.ClientOnly;
import app.gltf.loader.ConversionError;

@ClientOnly
public class HudScreen$ClickableRecentPlacement {
   public final ConversionError conversionError;
   public final int x;
   public final int y;
   public final int width;
   public final int height;

   public HudScreen$ClickableRecentPlacement(ConversionError recentPlacement, int x, int y, int width, int height) {
      this.conversionError = recentPlacement;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
