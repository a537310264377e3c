package shop.dream.blockprintr.screen;

import core.ClientOnly;
import core.ConversionError;

/**
 * Hit box plus the conversion error it opens or explains.
 */
@ClientOnly
class HudScreen$ClickableRecentPlacement {
   final ConversionError conversionError;
   final int x;
   final int y;
   final int width;
   final int height;

   public HudScreen$ClickableRecentPlacement(ConversionError recentPlacement, int x, int y, int width, int height) {
      this.conversionError = recentPlacement;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
