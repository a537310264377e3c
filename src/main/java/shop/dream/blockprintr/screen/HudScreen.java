/*
 * Builds and drives the mod's main menu. refreshFiles fills the converted-file list. Each draw
 * lays out the columns and error band and rebuilds the hit-box lists. The scroll and click
 * handlers read those lists back after subtracting the matching scroll offset. Hit boxes therefore
 * always describe the last drawn frame, and clicks depend on a draw having run first. Clicks
 * become quick placements, settings screens, removals, re-placements with a new rotation or flip,
 * teleports and error detail screens, while a periodic tick rescans the input and output folders.
 */
package shop.dream.blockprintr.screen;

import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagList;
import app.gltf.loader.ArtFlagSetting;
import app.gltf.loader.BaseScreen;
import app.gltf.loader.ColorMath;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.ConversionError;
import app.gltf.loader.ConversionErrorScreen;
import app.gltf.loader.ConversionProgress;
import app.gltf.loader.ConvertedFileEntry;
import app.gltf.loader.FileScanner;
import app.gltf.loader.OptionList;
import app.gltf.loader.PrintJob;
import app.gltf.loader.PrintSettings;
import app.gltf.loader.PathResolver;
import app.gltf.loader.GuiScale;
import app.gltf.loader.PcdReader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_5454;
import net.minecraft.class_7172;
import net.minecraft.class_746;
import net.minecraft.class_7919;
import net.minecraft.class_8132;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.blocks.art.BlockArtFlag;
import shop.dream.blockprintr.convert.ConvertedPrint;
import shop.dream.blockprintr.files.utils.SupportedFileType;
import shop.dream.blockprintr.saves.SavedPlace;

/**
 * Three-column menu screen: converted files on the left, conversion progress in the middle, placed
 * structures on the right, with the error list and buttons sharing the bottom band. Every layout
 * number is a base value multiplied by GuiScale.scale, so render, scroll and click handling
 * must repeat the same arithmetic to stay in step.
 */
public class HudScreen extends BaseScreen {
   /**
    * Option widget list sized to the grid between the top area and the bottom band; the setup
    * method builds it and passes it to method_25429.
    */
   protected OptionList buttonList;
   protected final class_7172<?>[] options;
   public final class_8132 layout = new class_8132(this);

   private List<String> scanFilesList;
   /**
    * Converted .printr files that have a known print, replaced as a whole on each refreshFiles.
    * The left column, its scroll limit and its tooltips all read this list. It is null until the
    * first refreshFiles, which setup runs before any draw.
    */
   private List<ConvertedFileEntry> nbtFilesList;

   /**
    * Hit boxes for the left column's rows, cleared and refilled every draw. Only rows overlapping
    * the clipped list area are added.
    */
   private final List<HudScreen$LazIconEntry> scanIconEntries = new ArrayList<>();
   /**
    * Hit boxes for every placed structure row, cleared and refilled every draw. Unlike
    * scanIconEntries it includes rows scrolled out of view, so the hover and click code checks
    * visibility itself.
    */
   private final List<HudScreen$NbtIconEntry> nbtIconEntries = new ArrayList<>();

   /**
    * Refilled by drawErrorsSection with one hit box per error row, for the hover and click loops
    * below.
    */
   private final List<HudScreen$ClickableRecentPlacement> recentClickableEntries = new ArrayList<>();

   // Base values at original resolution
   private static final float ICON_SCALE_FACTOR = 1.5f;
   private static final int BASE_TOP_MARGIN = 5;
   private static final int BASE_TITLE_HEIGHT = 20;
   private static final int BASE_SPACE_BETWEEN_TITLE_SUBTITLE = 2;
   private static final int BASE_SUBTITLE_HEIGHT = 15;
   private static final int BASE_SPACE_AFTER_SUBTITLE = 2;
   /**
    * Height of the title block above the columns: 5 + 20 + 2 + 15 + 2 = 44 before scaling, so 88
    * at a scale of 2.
    */
   private static final int BASE_TOP_AREA = BASE_TOP_MARGIN + BASE_TITLE_HEIGHT + BASE_SPACE_BETWEEN_TITLE_SUBTITLE + BASE_SUBTITLE_HEIGHT + BASE_SPACE_AFTER_SUBTITLE;
   /**
    * Height of the bottom band shared by the error list and the buttons. The columns get what is
    * left, for example 600 - 44 - 250 = 306 on a 600 high screen at scale 1.
    */
   private static final int BASE_BOTTOM_HEIGHT = 250;

   private static final int BASE_LIST_ITEM_SPACING = 6;
   private static final int BASE_ICON_GAP = 4; // gap inside NBT rows

   /**
    * Scroll offsets in pixels for the file list, the structure list and the error list. Each draw
    * translates its list up by its offset, and each hit test subtracts it from the stored y
    * values.
    */
   private int scanScrollOffset = 0;
   private int nbtScrollOffset = 0;
   private int recentScrollOffset = 0;

   /**
    * Subtitle hit box, written on each draw and read by the click handler to open subtitleUrl. It
    * stays at zero until the first draw.
    */
   private int subtitleX;
   private int subtitleY;
   private int subtitleWidth;
   private int subtitleHeight;
   private final String titleText = "BlockPrintr";
   private final String subtitleText = "Created by SampleMaker // youtube.com/@SampleMaker";
   private final String subtitleUrl = "https://youtube.com/@SampleMaker";

   // track max required scroll height for the structures column
   private int structureContentHeight = 0;

   /**
    * Titles the screen with the mod name and keeps the option array for setup.
    */
   public HudScreen(class_7172<?>[] options) {
      super(class_2561.method_30163(PrintrMod.getModName()));
      this.options = options;
   }

   /**
    * Setup rescans files first, so nbtFilesList is non-null before any draw. It then places the
    * three buttons and builds the option list over the grid area.
    */
   @Override
   protected void method_25426() {
      double scale = GuiScale.scale(field_22789, field_22790);

      refreshFiles();

      int screenWidth = field_22789;
      int screenHeight = field_22790;

      // These are the same scaled sizes the draw, scroll and click code compute, so the buttons
      // and option list line up with the drawn columns.
      int topAreaHeight = (int)(BASE_TOP_AREA * scale);
      int bottomHeight = (int)(BASE_BOTTOM_HEIGHT * scale);

      // Buttons take the middle third of the bottom band; on a 900 wide screen that spans x 300 to
      // 600.
      int buttonX = screenWidth / 3;
      int buttonY = screenHeight - bottomHeight;
      int buttonWidth = screenWidth / 3;

      initButtons(buttonX, buttonY, buttonWidth, bottomHeight, scale);

      // For a 600 high screen at scale 1 the option list gets 600 - 44 - 250 = 306 pixels.
      int gridHeight = screenHeight - topAreaHeight - bottomHeight;
      buttonList = new OptionList(field_22787, screenWidth, gridHeight, this);
      buttonList.addOptions(this.options);

      method_25429(buttonList);
   }

   /**
    * Stacks Open Folder and Options from the band's top and pins the close button to its bottom.
    * The margin stays at the unscaled base value while button height scales. At width 300 and
    * scale 1, Open Folder is 225 wide at x + 37 and Options is 120 wide at x + 90. The three rows
    * sit at y + 5, y + 30 and y + height - 25.
    */
   private void initButtons(int x, int y, int width, int height, double scale) {
      int margin = BASE_TOP_MARGIN;
      int btnHeight = (int)(20 * scale);

      int openFolderButtonWidth = (int)(width * 0.75);
      int optionsButtonWidth = (int)(width * 0.4);

      int openFolderX = x + (width - openFolderButtonWidth) / 2;
      int optionsX = x + (width - optionsButtonWidth) / 2;

      int closeBtnY = y + height - margin - btnHeight;
      int openFolderY = y + margin;
      int optionsY = openFolderY + btnHeight + margin;

      // Opens PathResolver's input directory. The tooltip lists the accepted scan file types.
      method_37063(class_4185.method_46430(
              class_2561.method_30163("Open Folder"),
              button -> class_156.method_668().method_672(PathResolver.getInputDir().toFile()))
              .method_46434(openFolderX, openFolderY, openFolderButtonWidth, btnHeight)
              .method_46436(class_7919.method_47407(class_2561.method_30163("Place scan files in here! Valid types: .laz, .las, .xyz, .pts, .ply, .dxf, .obj, .glb, .gltf")))
              .method_46431()
      );

      method_37063(class_4185.method_46430(
              class_2561.method_30163("Options"),
              button -> field_22787.method_1507(new OptionsScreen()))
              .method_46434(optionsX, optionsY, optionsButtonWidth, btnHeight)
              .method_46431()
      );

      // Passes null as the next screen, which leaves this menu.
      method_37063(class_4185.method_46430(
              class_5244.field_24334,
              button -> field_22787.method_1507(null))
              .method_46434(openFolderX, closeBtnY, openFolderButtonWidth, btnHeight)
              .method_46431()
      );
   }

   /**
    * Per-frame draw. It paints the title and subtitle, clears all three hit-box lists and redraws
    * the four sections that refill them. Then, for each list, it shows the tooltip of the first
    * hit-box under the mouse. Because the lists are rebuilt here, a click is always tested against
    * the frame drawn just before it.
    */
   @Override
   @ClientOnly
   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      super.method_25394(context, mouseX, mouseY, delta);
      double scale = GuiScale.scale(field_22789, field_22790);

      int screenWidth = field_22789;
      int screenHeight = field_22790;

      // The title is drawn at 1.5 times the GUI scale, centred at the top margin. The subtitle
      // starts below the scaled title height plus its gap, so at scale 1 it sits at y 5 + 20 + 2 =
      // 27.
      int topMargin = (int)(BASE_TOP_MARGIN * scale);
      drawScaledCenteredText(context, titleText, (float)screenWidth / 2.0F, (float)topMargin, 16766720, ICON_SCALE_FACTOR * (float)scale);

      int spaceBetweenTitleAndSubtitle = (int)(BASE_SPACE_BETWEEN_TITLE_SUBTITLE * scale);
      int currentY = topMargin + (int)(BASE_TITLE_HEIGHT * scale) + spaceBetweenTitleAndSubtitle;
      // The subtitle box is saved in fields for the click handler. Its width is the unscaled text
      // width, while its height scales.
      subtitleY = currentY;
      subtitleWidth = field_22793.method_1727(subtitleText);
      subtitleX = (screenWidth - subtitleWidth) / 2;
      subtitleHeight = (int)(BASE_SUBTITLE_HEIGHT * scale);

      class_5250 subtitleComponent = class_2561.method_43470(subtitleText)
              .method_27694(style -> style.method_10977(class_124.field_1080).method_10978(true));

      context.method_27535(field_22793, subtitleComponent, subtitleX, currentY, 11184810);

      // Clearing before the section draws keeps rows from earlier frames, such as a place that was
      // just removed, from lingering as hit boxes.
      scanIconEntries.clear();
      nbtIconEntries.clear();
      recentClickableEntries.clear();

      int topAreaHeight = (int)(BASE_TOP_AREA * scale);
      int bottomHeight = (int)(BASE_BOTTOM_HEIGHT * scale);

      int sectionY = topAreaHeight;
      int sectionHeight = screenHeight - topAreaHeight - bottomHeight;

      // The four sections draw in this order, each filling its own hit-box list; the middle one
      // only reads the convert handler's progress.
      drawPrintrFilesSection(context, 0, sectionY, screenWidth / 3, sectionHeight, scale);
      drawStructuresSection(context, 2 * screenWidth / 3, sectionY, screenWidth / 3, sectionHeight, scale);
      drawMiddleSection(context, screenWidth / 3, sectionY, screenWidth / 3, sectionHeight, scale);
      drawErrorsSection(context, 0, screenHeight - bottomHeight, screenWidth / 3, bottomHeight, scale);

      // Stored error rows are in list space, so the scroll offset is subtracted before the test.
      // The first hit shows its detail text, and a row with a null detail still ends the search.
      for (HudScreen$ClickableRecentPlacement clickable : recentClickableEntries) {
         int adjustedRecentY = clickable.y - recentScrollOffset;
         if (isWithinBounds(mouseX, mouseY, clickable.x, adjustedRecentY, clickable.width, clickable.height)) {
            String error = clickable.conversionError.detail();
            if (error != null) {
               context.method_51438(field_22793, class_2561.method_30163(error), mouseX, mouseY);
            }
            break;
         }
      }

      // --- Tooltips for interactive icons ---
      int nbtColumnTop = topAreaHeight + (int)(20 * scale);
      // Top and bottom of the structures list on screen; the 20 matches the column header height.
      // An icon counts as visible while any part of it overlaps this span, edges included.
      int nbtColumnBottom = topAreaHeight + (screenHeight - topAreaHeight - bottomHeight);

      // Icons in each row are checked in the order delete, wrench, plus, flip, minus, name, and
      // the first one under the mouse gets its tooltip and ends the loop. The texts follow the
      // fields: plus says +90°, flip says -90° and minus says flip, matching what the click
      // handler does with each field.
      for (HudScreen$NbtIconEntry iconEntry : nbtIconEntries) {
         int deleteY = iconEntry.deleteY - nbtScrollOffset;
         if (deleteY + iconEntry.deleteH >= nbtColumnTop && deleteY <= nbtColumnBottom) {
            if (isWithinBounds(mouseX, mouseY, iconEntry.deleteX, deleteY, iconEntry.deleteW, iconEntry.deleteH)) {
               context.method_51438(field_22793, class_2561.method_43470("Remove Structure")
                       .method_27692(class_124.field_1061), mouseX, mouseY);
               break;
            }
         }

         int wrenchY = iconEntry.wrenchY - nbtScrollOffset;
         if (wrenchY + iconEntry.wrenchH >= nbtColumnTop && wrenchY <= nbtColumnBottom) {
            if (isWithinBounds(mouseX, mouseY, iconEntry.wrenchX, wrenchY, iconEntry.wrenchW, iconEntry.wrenchH)) {
               context.method_51438(field_22793, class_2561.method_43470("Edit Settings")
                       .method_27692(class_124.field_1065), mouseX, mouseY);
               break;
            }
         }

         int plusY = iconEntry.plusY - nbtScrollOffset;
         if (plusY + iconEntry.plusH >= nbtColumnTop && plusY <= nbtColumnBottom) {
            if (isWithinBounds(mouseX, mouseY, iconEntry.plusX, plusY, iconEntry.plusW, iconEntry.plusH)) {
               context.method_51438(field_22793, class_2561.method_43470("Rotate +90°")
                       .method_27692(class_124.field_1060), mouseX, mouseY);
               break;
            }
         }

         int flipY = iconEntry.flipY - nbtScrollOffset;
         if (flipY + iconEntry.flipH >= nbtColumnTop && flipY <= nbtColumnBottom) {
            if (isWithinBounds(mouseX, mouseY, iconEntry.flipX, flipY, iconEntry.flipW, iconEntry.flipH)) {
               context.method_51438(field_22793, class_2561.method_43470("Rotate -90°")
                       .method_27692(class_124.field_1060), mouseX, mouseY);
               break;
            }
         }

         int minusY = iconEntry.minusY - nbtScrollOffset;
         if (minusY + iconEntry.minusH >= nbtColumnTop && minusY <= nbtColumnBottom) {
            if (isWithinBounds(mouseX, mouseY, iconEntry.minusX, minusY, iconEntry.minusW, iconEntry.minusH)) {
               context.method_51438(field_22793, class_2561.method_43470("Flip Structure")
                       .method_27692(class_124.field_1075), mouseX, mouseY);
               break;
            }
         }

         // The name tooltip lists the place's dimensions, the path of its world's key, its block
         // position, then a blank line and a hint that clicking teleports.
         int textY = iconEntry.textY - nbtScrollOffset;
         if (textY + iconEntry.textH >= nbtColumnTop && textY <= nbtColumnBottom) {
            if (isWithinBounds(mouseX, mouseY, iconEntry.textX, textY, iconEntry.textW, iconEntry.textH)) {
               List<class_2561> tooltip = new ArrayList<>();

               class_5250 name = class_2561.method_43470(iconEntry.getPrettyName())
                       .method_27695(class_124.field_1065, class_124.field_1067);
               tooltip.add(name);

               class_5250 dimensions = class_2561.method_43470("Dimensions: " + iconEntry.savedPlace.getDimensions())
                       .method_27692(class_124.field_1060);
               tooltip.add(dimensions);

               class_5250 world = class_2561.method_43470("World: " + iconEntry.savedPlace.getWorld().method_27983().method_29177().method_12832())
                       .method_27692(class_124.field_1060);
               tooltip.add(world);

               class_5250 position = class_2561.method_43470("Position: " + iconEntry.savedPlace.getBlockPos())
                       .method_27692(class_124.field_1060);
               tooltip.add(position);

               class_5250 emptyLine = class_2561.method_43470("");
               tooltip.add(emptyLine);

               class_5250 clickHint = class_2561.method_43470("Click to teleport!")
                       .method_27692(class_124.field_1054);
               tooltip.add(clickHint);

               context.method_51434(field_22793, tooltip, mouseX, mouseY);
               break;
            }
         }
      }

      // Scan rows are tested without a visibility check, since scanIconEntries only holds rows
      // drawn inside the clip. Upload is tested before wrench, and wrench before the name.
      for (HudScreen$LazIconEntry entry : scanIconEntries) {
         int textY = entry.textY - scanScrollOffset;
         int uploadY = entry.uploadY - scanScrollOffset;
         int wrenchY = entry.wrenchY - scanScrollOffset;

         if (isWithinBounds(mouseX, mouseY, entry.uploadX, uploadY, entry.uploadWidth, entry.uploadHeight)) {
            List<class_2561> tooltip = new ArrayList<>();

            // The quick-place hint appears only when method_1542 is true. Otherwise the row says
            // it works on singleplayer only, which matches the greyed wrench colour in the file
            // list.
            if (PrintrMod.MC.method_1542()) {
               class_5250 quickPlaceText = class_2561.method_43470("Quick Place " + entry.getPrettyName())
                       .method_27692(class_124.field_1060);
               class_5250 clickInfoText = class_2561.method_43470("Left Click: Place Air | Right Click: Don't Place Air")
                       .method_27692(class_124.field_1075);
               tooltip.add(quickPlaceText);
               tooltip.add(clickInfoText);
            } else {
               tooltip.add(class_2561.method_43470("Works on Singleplayer only!")
                       .method_27692(class_124.field_1061));
            }

            context.method_51434(field_22793, tooltip, mouseX, mouseY);
            break;
         } else if (isWithinBounds(mouseX, mouseY, entry.wrenchX, wrenchY, entry.wrenchWidth, entry.wrenchHeight)) {
            class_2561 wrenchTooltip = class_2561.method_43470("Placement Settings")
                    .method_27692(class_124.field_1060);
            context.method_51438(field_22793, wrenchTooltip, mouseX, mouseY);
            break;
         } else if (isWithinBounds(mouseX, mouseY, entry.textX, textY, entry.textWidth, entry.textHeight)) {
            List<class_2561> tooltip = new ArrayList<>();

            class_5250 name = class_2561.method_43470(entry.structureData.getPrint().getPrettyName())
                    .method_27695(class_124.field_1065, class_124.field_1067);
            tooltip.add(name);

            // Scan file details are added below a blank line only when the reader has file info.
            if (entry.structureData.reader.getScanFileInfo() != null) {
               tooltip.add(class_2561.method_30163(""));
               tooltip.addAll(entry.structureData.reader.getScanFileInfo().getDisplayLines());
            }

            context.method_51434(field_22793, tooltip, mouseX, mouseY);
            break;
         }
      }
   }

   /**
    * Draws the converted-file list inside a scissor and a translated pose, so row coordinates stay
    * fixed while the content scrolls. Each row is one fileEntryHeight tall. The scroll handler
    * multiplies that same height by the file count to get its limit, so the two calculations must
    * change together.
    */
   private void drawPrintrFilesSection(class_332 context, int x, int y, int width, int height, double scale) {
      int headerHeight = (int)(BASE_TITLE_HEIGHT * scale);
      drawScaledCenteredText(context, "Printr Files", x + width / 2.0F, (float)(y + 2), 16766720, ICON_SCALE_FACTOR * (float)scale);

      int listTop = y + headerHeight;
      int listHeight = height - headerHeight;

      // Scissor to the list area, then push and translate up by the scroll offset. Rows are then
      // drawn at their unscrolled y values.
      context.method_44379(x, listTop, x + width, listTop + listHeight);
      context.method_51448().method_22903();
      context.method_51448().method_46416(0, -scanScrollOffset, 0);

      int totalContentHeight = 0;

      // The right 30 scaled pixels hold the two icons. The name gets the rest minus a 10 pixel
      // margin, for example 300 - 10 - 30 = 260 at scale 1.
      int iconsWidth = (int)(30 * scale);
      int filenameMaxWidth = width - 10 - iconsWidth;
      // A line height of 9 at scale 1 gives (int)(9 * 1.5) + 6 = 19 pixels per row.
      int fileEntryHeight = (int)(field_22793.field_2000 * scale * ICON_SCALE_FACTOR) + (int)(BASE_LIST_ITEM_SPACING * scale);

      int curY = listTop;
      for (ConvertedFileEntry structureFile : nbtFilesList) {
         String fullName = structureFile.print.getPrettyName();

         // Names longer than 30 characters become their first 27 plus dots, exactly 30 characters.
         // The pixel check below may shorten them again.
         if (fullName.length() > 30)
            fullName = fullName.substring(0, 27) + "...";

         int textWidthPx = field_22793.method_1727(fullName);
         String displayName = fullName;
         // Compares the unscaled text width with filenameMaxWidth. When it is over, characters are
         // kept up to that width less the width of the dots, and the dots are appended.
         boolean isTruncated = textWidthPx > filenameMaxWidth;
         if (isTruncated) {
            String dots = "...";
            int dotsWidth = field_22793.method_1727(dots);
            displayName = fitStringToWidth(displayName, filenameMaxWidth - dotsWidth) + dots;
         }

         int textX = x + 5;
         int textY = curY;

         drawScaledText(context, displayName, textX, textY, 11184810, (float)(scale * ICON_SCALE_FACTOR));

         // The upload icon sits at the column's right edge less iconsWidth, with the wrench 16
         // scaled pixels to its right; both share the row's y.
         int uploadX = x + width - iconsWidth;
         int uploadY = curY;
         int wrenchX = uploadX + (int)(16 * scale);
         int wrenchY = curY;

         // The wrench colour depends on method_1542, the same check that gates quick placing; the
         // upload icon colour is fixed.
         int uploadColor = PrintrMod.MC.method_1542() ? 16776960 : 8421504;
         drawScaledText(context, "✎", wrenchX, wrenchY, uploadColor, (float)(scale * ICON_SCALE_FACTOR));
         drawScaledText(context, "♢", uploadX, uploadY, 65280, (float)(scale * ICON_SCALE_FACTOR));

         // Unscrolled bounds of the list area, used by the visibility test below.
         int clipTop = y + headerHeight;
         int clipBottom = y + headerHeight + listHeight;

         int uploadW = (int)(16 * scale);
         int uploadH = (int)(field_22793.field_2000 * scale * ICON_SCALE_FACTOR);
         int wrenchW = (int)(16 * scale);
         int wrenchH = (int)(field_22793.field_2000 * scale * ICON_SCALE_FACTOR);

         // The hit box width scales the measured text width by the same factor the name is drawn
         // at, so the box covers the drawn name.
         int textWidth = (int)(field_22793.method_1727(displayName) * scale * ICON_SCALE_FACTOR);
         int textHeightScaled = (int)(field_22793.field_2000 * scale * ICON_SCALE_FACTOR);

         // Only rows overlapping the clip after scrolling get a hit box, stored with unscrolled y
         // values. curY keeps advancing for every row, so later rows and the total height stay
         // correct.
         if (curY - scanScrollOffset + fileEntryHeight > clipTop && curY - scanScrollOffset < clipBottom) {
            scanIconEntries.add(new HudScreen$LazIconEntry(
                    structureFile.print.getKey(), structureFile,
                    isTruncated,
                    textX, textY, textWidth, textHeightScaled,
                    uploadX, uploadY, uploadW, uploadH,
                    wrenchX, wrenchY, wrenchW, wrenchH
            ));
         }

         curY += fileEntryHeight;
         totalContentHeight += fileEntryHeight;
      }

      // With no converted files, a wrapped hint fills the column instead. totalContentHeight stays
      // 0, so the scroll handler clamps this column's offset to 0.
      if (nbtFilesList.isEmpty()) {
         String fullName = "This is where your converted files will show up once you add files! Click \"Open Folder\" to open the input folder where you can drag your 3D object/scan files!";

         int safeM = 5;
         int padding = 3;
         int textX = x + safeM + padding;
         // Wrap width leaves 5 + 3 pixels on the left and 5 on the right, so a 300 wide column
         // wraps at 287.
         int width2 = width - (safeM + padding) - safeM;
         float scalee = (float)(scale * ICON_SCALE_FACTOR * 0.8);
         List<String> lines = wrapText(fullName, width2, scalee);
         int lineHeight = (int)(field_22793.field_2000 * scalee);
         int textY = y + headerHeight + safeM;
         for (String line : lines) {
            drawScaledText(context, line, textX, textY, 16777215, scalee);
            textY += lineHeight;
         }
      }

      // The pop and scissor end must pair with the push and scissor at the top, or later sections
      // draw shifted and clipped.
      context.method_51448().method_22909();
      context.method_44380();

      // Scroll thumb: with listHeight 200 and content 400, maxScroll is 200 and the thumb is 100
      // tall, so an offset of 100 puts it 50 pixels down. It is drawn after the pop so it does not
      // scroll with the content.
      if (totalContentHeight > listHeight) {
         int scrollBarX = x + width - 5 + (int)(10 * scale);
         int scrollBarY = y + headerHeight;
         int maxScroll = Math.max(0, totalContentHeight - listHeight);
         int scrollBarHeight = maxScroll == 0 ? listHeight : (int)(listHeight * ((float) listHeight / totalContentHeight));
         int scrollPos = maxScroll == 0 ? 0 : (int)((float) scanScrollOffset / maxScroll * (listHeight - scrollBarHeight));
         context.method_25294(scrollBarX, scrollBarY + scrollPos, scrollBarX + 4, scrollBarY + scrollPos + scrollBarHeight, -209149);
      }
   }

   /**
    * Greedy wrap: each word joins the current line while the scaled width of the joined text fits
    * maxWidth; otherwise it starts a new line. Words are never split, so a word wider than
    * maxWidth stays whole on its own line. Example: with maxWidth 100, where "aa bb" measures 90
    * and "aa bb cc" measures 130, the result is "aa bb" and "cc".
    */
   private List<String> wrapText(String text, int maxWidth, float scale) {
      List<String> lines = new ArrayList<>();
      String[] words = text.split(" ");
      StringBuilder line = new StringBuilder();

      for (String word : words) {
         String test = line.length() == 0 ? word : line + " " + word;
         float width = field_22793.method_1727(test) * scale;

         if (width > maxWidth) {
            lines.add(line.toString());
            line = new StringBuilder(word);
         } else {
            if (line.length() > 0)
               line.append(" ");
            line.append(word);
         }
      }

      if (line.length() > 0)
         lines.add(line.toString());

      return lines;
   }

   /**
    * Draws placed structures for the current server, newest first. It returns before the list is
    * drawn when method_1542 is false or there are no places. In those cases nbtIconEntries stays
    * empty and structureContentHeight keeps the value from its last full draw.
    */
   private void drawStructuresSection(class_332 context, int x, int y, int width, int height, double scale) {
      int headerHeight = (int)(BASE_TITLE_HEIGHT * scale);
      drawScaledCenteredText(context, "In-Game Structures", x + width / 2.0F, (float)(y + 2), 16766720, ICON_SCALE_FACTOR * (float)scale);

      if (!PrintrMod.MC.method_1542())
         return;

      // Only places for the current server are listed.
      ArrayList<SavedPlace> places = PrintrMod.getPrintHandler().getPlacesForCurrentServer();

      if (places.isEmpty()) {
         String fullName = "This is where your in-game structures will be listed once you've placed them in game! Click the green icon next to your converted files to quick convert!";

         int safeM = 5;
         int padding = 3;
         int textX = x + safeM + padding;
         int width2 = width - (safeM + padding) - safeM;
         float scalee = (float)(scale * ICON_SCALE_FACTOR * 0.8);
         List<String> lines = wrapText(fullName, width2, scalee);
         int lineHeight = (int)(field_22793.field_2000 * scalee);
         int textY = y + headerHeight + safeM;
         for (String line : lines) {
            drawScaledText(context, line, textX, textY, 16777215, scalee);
            textY += lineHeight;
         }

         return;
      }

      int listTop = y + headerHeight;
      int listHeight = height - headerHeight;

      context.method_44379(x, listTop, x + width, listTop + listHeight);
      context.method_51448().method_22903();
      context.method_51448().method_46416(0, -nbtScrollOffset, 0);

      int totalContentHeight = 0;

      // smallGap separates the icons and the rows: 4 pixels at scale 1.
      int smallGap = (int)(BASE_ICON_GAP * scale);

      int xPadd = (int) (10 * scale);
      float iconScale = (float)(scale * ICON_SCALE_FACTOR);
      // Rotate and flip glyphs are drawn 1.65 times larger than the other icons. Their widths are
      // taken once per draw and reused to lay out every row.
      float iconScaleRotate = iconScale * 1.65f;
      int rotateIconWidth = drawScaledTextAndReturnSize(context, "↻", 0, 0, 65280, iconScaleRotate)[0];
      int flipIconWidth = drawScaledTextAndReturnSize(context, "⬇", 0, 0, 65535, iconScaleRotate)[0];
      int minusIconWidth = drawScaledTextAndReturnSize(context, "↺", 0, 0, 0xFF0000, iconScaleRotate)[0];
      int totalRightIconsWidth = rotateIconWidth + smallGap + flipIconWidth + smallGap + minusIconWidth + smallGap;

      // Left & right limits for name area
      int leftIconsReservedWidth = totalRightIconsWidth;
      int leftIconsStart = x + 5 - xPadd + leftIconsReservedWidth; // where name can start
      int rightClearance = (int)(35 * scale);

      // Name width limit: the column's right edge less xPadd, less the name start derived from the
      // icon block width, less a 35 scaled pixel clearance.
      int maxNameWidthPixels = (x + width - xPadd) - leftIconsStart - rightClearance;

      int maxNameLength = (int)(maxNameWidthPixels / iconScale);

      // Sorted by placed time ascending and then reversed, so the latest placement is at the top.
      List<SavedPlace> sortedPlaces = places.stream().sorted(Comparator.comparingLong(SavedPlace::getPlacedTime)).toList().reversed();

      structureContentHeight = 0;

      for (SavedPlace structureNbt : sortedPlaces) {
         String fullName = structureNbt.getPrettyName();
         int leftPadding = 5;
         int deleteIconSize = (int)(16 * scale);
         // The delete icon is anchored 5 pixels from the right edge, and the three other icons sit
         // to its left with smallGap between them. At scale 1 with 12 pixel icon widths, they
         // start at deleteX - 4 - (12 + 4 + 12 + 4 + 12) = deleteX - 48.
         int deleteX = x + width - deleteIconSize - leftPadding;

         // Rotate and flip icons are placed to the left of the delete icon
         int leftIconsStartX = deleteX - smallGap - (rotateIconWidth + smallGap + flipIconWidth + smallGap + minusIconWidth);

         // -------------------------
         // Left-side icons
         // -------------------------
         int wrenchX = x + leftPadding;
         // The wrench is drawn at the row's left edge. Its returned width and height become its
         // hit box, and the name starts one smallGap after it.
         int[] wrenchSize = drawScaledTextAndReturnSize(
                 context, "✎", wrenchX, listTop,
                 PrintrMod.MC.method_1542() ? 16776960 : 8421504,
                 iconScale
         );

         int editX = wrenchX;
         int editWidth = wrenchSize[0];

         // Name start after left icons block
         int nameX = editX + editWidth + smallGap;
         int editY = listTop;

         String name = fullName;
         // Truncate name if necessary
         if (name.length() > 25)
            name = name.substring(0, 22) + "...";

         // Names over 25 characters were cut to 22 plus dots above; this pixel check against
         // maxNameWidthPixels may shorten them further.
         int textWidthPxRaw = field_22793.method_1727(name);
         String displayName = name;
         boolean isTruncated = textWidthPxRaw > maxNameWidthPixels;

         if (isTruncated) {
            String dots = "...";
            int dotsWidth = field_22793.method_1727(dots);
            displayName = fitStringToWidth(displayName, maxNameWidthPixels - dotsWidth) + dots;
         }

         // Draw name
         int[] nameSize = drawScaledTextAndReturnSize(context, displayName, nameX, listTop, 11184810, iconScale);
         int nameWidth = nameSize[0];
         int nameHeight = nameSize[1];

         // The plus slot draws ↺ raised 6 scaled pixels, the flip slot ⬇ raised 2 and the minus
         // slot ↻ raised 6. Their hit boxes below use listTop rather than the raised y.
         int rotateX = leftIconsStartX;
         float rotateY = (float) listTop - (float)(6 * scale);
         int[] rotateIconSize = drawScaledTextAndReturnSize(context, "↺", rotateX, rotateY, 65280, iconScaleRotate);

         int flipIconX = rotateX + rotateIconSize[0] + smallGap;
         float flipIconY = (float) listTop - (float)(2 * scale);
         int[] flipIconSize = drawScaledTextAndReturnSize(context, "⬇", flipIconX, flipIconY, 65535, iconScaleRotate);

         int minusIconX = flipIconX + flipIconSize[0] + smallGap;
         float minusIconY = (float) listTop - (float)(6 * scale);
         int[] minusIconSize = drawScaledTextAndReturnSize(context, "↻", minusIconX, minusIconY, 0xFF0000, iconScaleRotate);

         // -------------------------
         // Right-side icon (delete icon stays anchored)
         // -------------------------
         int deleteColor = 0xFF0000;
         drawScaledText(context, "✖", deleteX, listTop, deleteColor, iconScale);


         // Every row is recorded with its unscrolled listTop as the y of all six boxes. The delete
         // box's height is the unscaled line height.
         nbtIconEntries.add(new HudScreen$NbtIconEntry(
                 structureNbt.getName(), structureNbt,
                 isTruncated,
                 nameX, listTop, nameWidth, nameHeight,
                 deleteX, listTop, deleteIconSize, field_22793.field_2000,
                 editX, editY, editWidth, wrenchSize[1],
                 rotateX, listTop, rotateIconSize[0], rotateIconSize[1],
                 flipIconX, listTop, flipIconSize[0], flipIconSize[1],
                 minusIconX, listTop, minusIconSize[0], minusIconSize[1]
         ));

         // Rows advance by the drawn name height plus smallGap, and the same sum builds the total
         // that limits scrolling.
         listTop += nameHeight + smallGap;
         totalContentHeight += nameHeight + smallGap;
      }

      // store max required height for the column
      structureContentHeight = totalContentHeight;

      context.method_51448().method_22909();
      context.method_44380();

      if (totalContentHeight > listHeight) {
         // This thumb sits at the column's right edge less 5 and is sized the same way as the file
         // list's thumb.
         int scrollBarX = x + width - 5;
         int scrollBarY = y + headerHeight;
         int maxScroll = Math.max(0, totalContentHeight - listHeight);
         int scrollBarHeight = maxScroll == 0 ? listHeight : (int)(listHeight * ((float) listHeight / totalContentHeight));
         int scrollPos = maxScroll == 0 ? 0 : (int)((float) nbtScrollOffset / maxScroll * (listHeight - scrollBarHeight));
         context.method_25294(scrollBarX, scrollBarY + scrollPos, scrollBarX + 4, scrollBarY + scrollPos + scrollBarHeight, -209149);
      }
   }

   /**
    * Shows the current conversion, if there is one, centred in the middle column: a label 20
    * scaled pixels above centre and a bar 10 below. The fill is fraction times bar width, so 0.25
    * on a 200 wide bar fills 50 pixels.
    */
   private void drawMiddleSection(class_332 context, int x, int y, int width, int height, double scale) {
      ConversionProgress process = PrintrMod.getConvertHandler().getCurrentProgress();

      if (process == null) {
         return;
      }

      int centerX = x + width / 2;
      int centerY = y + height / 2;

      drawScaledCenteredText(context, "Converting " + process.name, centerX, centerY - (int)(20 * scale), 16766720, (float)scale);

      int barWidth = (int)(width * 0.8);
      int barHeight = (int)(10 * scale);
      int barX = centerX - barWidth / 2;
      int barY = centerY + (int)(10 * scale);

      context.method_25294(barX, barY, barX + barWidth, barY + barHeight, -12303292);

      int fillWidth = (int)(process.fraction * barWidth);
      context.method_25294(barX, barY, barX + fillWidth, barY + barHeight, -16711936);
   }

   /**
    * Lists each conversion error as its key plus its description in the bottom-left band and
    * records a hit box per row. Rows follow HashMap iteration order, which is unsorted and can
    * change as entries are added. Row height uses the unscaled line height plus 4, while the
    * spacing scales.
    */
   private void drawErrorsSection(class_332 context, int x, int y, int width, int height, double scale) {
      HashMap<String, ConversionError> recentPlacements = PrintrMod.getConvertHandler().getErrors();

      if (recentPlacements.isEmpty())
         return;

      drawScaledCenteredText(context, "Conversion Errors", x + width / 2.0F, (float)(y + 2), 16766720, ICON_SCALE_FACTOR * (float)scale);

      // Rows start under the header, and the scissor runs to the bottom of the band.
      int listTop = y + (int)(BASE_TITLE_HEIGHT * scale);
      int listBottom = y + height;

      context.method_44379(x, listTop, x + width, listBottom);

      context.method_51448().method_22903();
      context.method_51448().method_46416(0, -recentScrollOffset, 0);

      int curY = listTop;
      int itemSpacing = (int)(BASE_LIST_ITEM_SPACING * scale);

      for (Map.Entry<String, ConversionError> entry : recentPlacements.entrySet()) {
         String displayText = entry.getKey() + " " + entry.getValue().describe();

         int itemHeight = field_22793.field_2000 + 4;

         drawScaledText(context, displayText, x + 5, curY, 11184810, (float)(scale * ICON_SCALE_FACTOR));
         // The hit box spans the band's full width at the unscrolled curY.
         recentClickableEntries.add(new HudScreen$ClickableRecentPlacement(entry.getValue(), x, curY, width, itemHeight));

         curY += itemHeight + itemSpacing;
      }

      context.method_51448().method_22909();
      context.method_44380();
   }

   /**
    * Half-open rectangle test: left and top edges are inside, right and bottom edges are outside.
    * A 16 wide box at x 100 covers 100 to 115.
    */
   private boolean isWithinBounds(double mouseX, double mouseY, int x, int y, int width, int height) {
      return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
   }

   /**
    * Scroll handler: the area under the mouse decides which offset moves, by verticalAmount times
    * 10 pixels with the sign flipped, so a step of 1 lowers the offset by 10. The two column
    * offsets are clamped between 0 and their content height less listHeight.
    */
   @Override
   @ClientOnly
   public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
      double scale = GuiScale.scale(field_22789, field_22790);

      int screenHeight = field_22790;
      int topAreaHeight = (int)(BASE_TOP_AREA * scale);
      int bottomHeight = (int)(BASE_BOTTOM_HEIGHT * scale);
      int headerHeight = (int)(BASE_TITLE_HEIGHT * scale);
      // List height below the column header, matching the draw code: 600 - 44 - 250 - 20 = 286 for
      // a 600 high screen at scale 1.
      int listHeight = screenHeight - topAreaHeight - bottomHeight - headerHeight;

      // The left third above the bottom panel scrolls the file list; below it, the branch for the
      // bottom-left error list takes the scroll.
      if (mouseX < field_22789 / 3 && mouseY < screenHeight - bottomHeight) {
         int fileEntryHeight = (int)(field_22793.field_2000 * scale * ICON_SCALE_FACTOR) + (int)(BASE_LIST_ITEM_SPACING * scale);
         // Computed the same way as in the draw so the limits agree: 20 files at 19 pixels give
         // 380, so maxScroll is 94 with the height above.
         int totalContentHeight = nbtFilesList.size() * fileEntryHeight;
         int maxScroll = Math.max(0, totalContentHeight - listHeight);

         // A positive verticalAmount lowers the offset, moving toward the top of the list.
         scanScrollOffset -= (int)(verticalAmount * 10);
         if (scanScrollOffset < 0)
            scanScrollOffset = 0;
         else if (scanScrollOffset > maxScroll)
            scanScrollOffset = maxScroll;

         return true;
      } else if (mouseX > 2 * field_22789 / 3) {
         // use structureContentHeight computed when drawing
         int maxScroll = Math.max(0, structureContentHeight - listHeight);

         // Clamped against structureContentHeight from the last structures draw, so the limit
         // trails changes to the places by one frame.
         nbtScrollOffset -= (int)(verticalAmount * 10);
         if (nbtScrollOffset < 0)
            nbtScrollOffset = 0;
         else if (nbtScrollOffset > maxScroll)
            nbtScrollOffset = maxScroll;

         return true;
      } else if (mouseX < field_22789 / 3 && mouseY > field_22790 / 2) {
         // The error list offset is floored at 0 and has no upper limit.
         recentScrollOffset = Math.max(0, recentScrollOffset - (int)(verticalAmount * 10));
         return true;
      }

      // Scrolls outside the handled areas go to the base screen.
      return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
   }



   /**
    * Quick placement at the player's block position. It reads the output file to get a block
    * limit, builds the default palette in Lab colour space, checks the scale, then writes and
    * places the job and closes the screen. Nothing happens without a player.
    */
   private void doQuickPlacement(String filename, boolean placeAir) {
      class_746 player = PrintrMod.MC.field_1724;
      if (player == null)
         return;

      // The block position is taken from the player's current position.
      class_2338 playerPos = class_2338.method_49638(player.method_19538());

      // The name keeps its own dots, such as "scan.v2": printrFile strips only ".printr".
      Path filePath = PathResolver.printrFile(filename);
      PcdReader reader = new PcdReader(filePath);

      // Falls back to 100 blocks when the file is unreadable or has no scan info.
      int maxBlocks = (reader.isReadable() && reader.getScanFileInfo() != null)
              ? reader.getScanFileInfo().recommendedScale()
              : 100;

      PrintSettings settings = PrintSettings.forPlaceAir(placeAir)
              .withMaxBlocks(maxBlocks);

      PrintJob quickJob = new PrintJob(filename, playerPos, settings, UUID.randomUUID());

      // Each default art flag becomes a named Lab colour for the placement palette.
      List<ArtFlagSetting> paletteEntries = new ArrayList<>();
      for (ArtFlag entry : ArtFlagList.getArtFlags(BlockArtFlag.getDefaultFlags())) {
         float[] rgb = ColorMath.rgbToLab(entry.getRgb());
         paletteEntries.add(new ArtFlagSetting(entry.getName(), rgb));
      }

      // The scale check runs on the same settings object before the job, which carries a fresh
      // random id, is written and placed.
      reader.checkScale(settings);
      quickJob.writeAndPlace(paletteEntries);

      method_25419();
   }

   /**
    * Click handler, in priority order: the subtitle link, then the file column, the structures
    * column and the error band. The first match returns true, and unmatched clicks go to the base
    * screen. All row coordinates come from the last draw and are shifted by the matching scroll
    * offset.
    */
   @Override
   @ClientOnly
   public boolean method_25402(double mouseX, double mouseY, int button) {
      double scale = GuiScale.scale(field_22789, field_22790);

      int screenHeight = field_22790;
      int screenWidth = field_22789;

      int topAreaHeight = (int)(BASE_TOP_AREA * scale);
      int bottomHeight = (int)(BASE_BOTTOM_HEIGHT * scale);
      int gridHeight = screenHeight - topAreaHeight - bottomHeight;

      // Column tops sit below the 20 scaled pixel header and the bottoms at the start of the
      // bottom band: 64 to 350 on a 600 high screen at scale 1.
      int listTop = topAreaHeight + (int)(20 * scale);
      int leftColTop = listTop;
      int leftColBottom = topAreaHeight + gridHeight;
      int rightColTop = topAreaHeight + (int)(20 * scale);
      int rightColBottom = topAreaHeight + gridHeight;
      int bottomLeftTop = screenHeight - bottomHeight;
      int bottomLeftBottom = screenHeight;

      // The subtitle bounds are inclusive on every side, unlike isWithinBounds.
      if (mouseX >= subtitleX && mouseX <= subtitleX + subtitleWidth && mouseY >= subtitleY && mouseY <= subtitleY + subtitleHeight) {
         class_156.method_668().method_670(subtitleUrl);
         return true;
      }

      if (mouseX < field_22789 / 3 && mouseY >= leftColTop && mouseY <= leftColBottom) {
         for (HudScreen$LazIconEntry entry : scanIconEntries) {
            int uploadY = entry.uploadY - scanScrollOffset;
            int wrenchY = entry.wrenchY - scanScrollOffset;

            // Rows whose upload icon top lies outside the column are skipped.
            if (uploadY < leftColTop || uploadY > leftColBottom) continue;

            boolean clickedUpload = isWithinBounds(mouseX, mouseY, entry.uploadX, uploadY, entry.uploadWidth, entry.uploadHeight);
            boolean clickedWrench = isWithinBounds(mouseX, mouseY, entry.wrenchX, wrenchY, entry.wrenchWidth, entry.wrenchHeight);

            if (clickedUpload) {
               // Button 0 places air; any other button places without it, as the upload tooltip
               // describes.
               doQuickPlacement(entry.filename, button == 0);
               return true;

            } else if (clickedWrench) {
               // Opens placement options for this file with this screen as the parent.
               PrintrMod.MC.method_1507(new PlacementOptionsScreen(this, entry.filename));
               return true;
            }
         }
      }

      if (mouseX > 2 * field_22789 / 3 && mouseY >= rightColTop && mouseY <= rightColBottom) {
         for (HudScreen$NbtIconEntry iconEntry : nbtIconEntries) {
            int deleteY = iconEntry.deleteY - nbtScrollOffset;
            // A row whose delete icon top is outside the column is skipped entirely, its other
            // icons included. Icons are checked in the order delete, wrench, plus, minus, flip,
            // name.
            if (deleteY < rightColTop || deleteY > rightColBottom) continue;

            // Delete closes this screen before removing the place, posting a chat line only when a
            // player exists.
            if (isWithinBounds(mouseX, mouseY, iconEntry.deleteX, deleteY, iconEntry.deleteW, iconEntry.deleteH)) {
               method_25419();

               if (PrintrMod.MC.field_1724 != null) {
                  class_5250 text = class_2561.method_43470("Removing " + iconEntry.savedPlace.getPrettyName())
                          .method_27692(class_124.field_1054);
                  PrintrMod.MC.field_1724.method_7353(text, false);
               }

               PrintrMod.getPrintHandler().removePlace(iconEntry.savedPlace);
               return true;
            }

            int wrenchY = iconEntry.wrenchY - nbtScrollOffset;
            if (wrenchY >= rightColTop && wrenchY <= rightColBottom) {
               if (isWithinBounds(mouseX, mouseY, iconEntry.wrenchX, wrenchY, iconEntry.wrenchW, iconEntry.wrenchH)) {
                  // Outside singleplayer the wrench only plays a sound, queued through execute.
                  if (PrintrMod.MC.method_1542()) {
                     PrintrMod.MC.method_1507(new PlacementOptionsScreen(this, iconEntry.filename, iconEntry.savedPlace));
                  } else {
                     PrintrMod.MC.execute(() -> {
                        PrintrMod.MC.field_1724.method_56078(class_3417.field_14833);
                     });
                  }
                  return true;
               }
            }

            int plusY = iconEntry.plusY - nbtScrollOffset;
            if (plusY >= rightColTop && plusY <= rightColBottom) {
               if (isWithinBounds(mouseX, mouseY, iconEntry.plusX, plusY, iconEntry.plusW, iconEntry.plusH)) {
                  {
                     class_5250 text = class_2561.method_43470("Rotating " + iconEntry.getPrettyName() + " by +90°")
                             .method_27692(class_124.field_1060);
                     PrintrMod.MC.field_1724.method_7353(text, false);
                  }

                  SavedPlace place = iconEntry.savedPlace;
                  PrintSettings settings = place.getPrintSettings();
                  int currentRotation = settings.getRotation();
                  // Plus re-places with the rotation wrapped into 0 to 359: 270 gives (360 % 360 +
                  // 360) % 360 = 0. The added 360 covers negative stored rotations, since Java's %
                  // keeps the sign of the left operand.
                  int newRotation = ((currentRotation + 90) % 360 + 360) % 360;
                  place.placeWithSettings(iconEntry.filename, settings.withRotation(newRotation));
                  return true;
               }
            }

            int minusY = iconEntry.minusY - nbtScrollOffset;
            if (minusY >= rightColTop && minusY <= rightColBottom) {
               if (isWithinBounds(mouseX, mouseY, iconEntry.minusX, minusY, iconEntry.minusW, iconEntry.minusH)) {
                  {
                     class_5250 text = class_2561.method_43470("Flipping " + iconEntry.getPrettyName())
                             .method_27692(class_124.field_1060);
                     PrintrMod.MC.field_1724.method_7353(text, false);
                  }

                  SavedPlace place = iconEntry.savedPlace;
                  PrintSettings settings = place.getPrintSettings();
                  // Minus re-places under the same file name with flipped settings.
                  place.placeWithSettings(iconEntry.filename, settings.flipped());
                  return true;
               }
            }

            int flipY = iconEntry.flipY - nbtScrollOffset;
            if (flipY >= rightColTop && flipY <= rightColBottom) {
               if (isWithinBounds(mouseX, mouseY, iconEntry.flipX, flipY, iconEntry.flipW, iconEntry.flipH)) {
                  {
                     class_5250 text = class_2561.method_43470("Rotating " + iconEntry.getPrettyName() + " by -90°")
                             .method_27692(class_124.field_1060);
                     PrintrMod.MC.field_1724.method_7353(text, false);
                  }

                  SavedPlace place = iconEntry.savedPlace;
                  PrintSettings settings = place.getPrintSettings();
                  int currentRotation = settings.getRotation();
                  // From 0 this gives -90 % 360 = -90, then (-90 + 360) % 360 = 270.
                  int newRotation = ((currentRotation - 90) % 360 + 360) % 360;
                  place.placeWithSettings(iconEntry.filename, settings.withRotation(newRotation));
                  return true;
               }
            }

            // Clicking the name teleports. The screen closes first, then the move runs through the
            // integrated server's execute, finding the player by the session name. When
            // method_1576 returns null nothing moves, but the click is still consumed.
            int textY = iconEntry.textY - nbtScrollOffset;
            if (textY < rightColTop || textY > rightColBottom) continue;

            if (isWithinBounds(mouseX, mouseY, iconEntry.textX, textY, iconEntry.textW, iconEntry.textH)) {
               method_25419();

               class_1132 server = PrintrMod.MC.method_1576();
               if (server != null) {
                  server.execute(() -> {
                     SavedPlace place = iconEntry.savedPlace;
                     class_3222 playerEntity = server.method_3760().method_14566(PrintrMod.MC.method_53462().getName());

                     if (playerEntity != null) {
                        playerEntity.method_61275(new class_5454(
                                place.getWorld(),
                                place.getPos().method_61082(),
                                class_243.field_1353,
                                0.0F,
                                0.0F,
                                class_5454.field_52245
                        ));
                     }
                  });
               }
               return true;
            }
         }
      }

      // An error row opens a detail screen only when its error reports it is clickable; any hit
      // returns true either way.
      if (mouseX < field_22789 / 3 && mouseY >= bottomLeftTop && mouseY <= bottomLeftBottom) {
         for (HudScreen$ClickableRecentPlacement clickable : recentClickableEntries) {
            int adjustedRecentY = clickable.y - recentScrollOffset;
            if (isWithinBounds(mouseX, mouseY, clickable.x, adjustedRecentY, clickable.width, clickable.height)) {
               if (clickable.conversionError.isClickable()) {
                  PrintrMod.MC.method_1507(new ConversionErrorScreen(this, clickable.conversionError));
               }
               return true;
            }
         }
      }

      return super.method_25402(mouseX, mouseY, button);
   }

   /**
    * Counts tick calls so refreshFiles runs on every 20th one: the 20th, the 40th and so on.
    */
   private int checkCounter = 0;

   @Override
   @ClientOnly
   public void method_25393() {
      super.method_25393();
      checkCounter++;
      if (checkCounter % 20 == 0)
         refreshFiles();
   }

   /**
    * Rescans the folders. Input files are gathered per supported extension and then again as all
    * files, so one file can appear more than once, and the list is handed to the convert handler.
    * The .printr outputs the handler has a print for are each paired with a reader. The result
    * replaces nbtFilesList in a single assignment.
    */
   public void refreshFiles() {
      Path folder = PathResolver.getInputDir();
      scanFilesList = new ArrayList<>();

      for (SupportedFileType type : SupportedFileType.values()) {
         String ext = type.getExtension().toLowerCase();
         scanFilesList.addAll(FileScanner.listFiles(folder, ext));
      }

      scanFilesList.addAll(FileScanner.listAllFiles(folder));
      PrintrMod.getConvertHandler().convertFiles(scanFilesList);

      List<String> printrFiles = FileScanner.listFiles(PathResolver.getOutputDir(), ".printr");

      List<ConvertedFileEntry> structureFiles = new ArrayList<>();

      for (String filename : printrFiles) {
         ConvertedPrint print = PrintrMod.getConvertHandler().getPrint(filename);
         // Outputs the convert handler has no print for are left out.
         if (print == null)
            continue;

         // The name keeps its own dots, such as "scan.v2": printrFile strips only ".printr".
         Path filePath = PathResolver.printrFile(filename);
         PcdReader reader = new PcdReader(filePath);

         ConvertedFileEntry structureFile = new ConvertedFileEntry(filename, print, reader);

         structureFiles.add(structureFile);
      }

      this.nbtFilesList = structureFiles;
   }

   /**
    * Keeps characters from the start while their summed single-character widths stay within
    * maxWidth, stopping at the first one that would pass it. When even the first character is too
    * wide, the result is an empty string.
    */
   private String fitStringToWidth(String text, int maxWidth) {
      int total = 0;
      StringBuilder result = new StringBuilder();
      for (char c : text.toCharArray()) {
         int charWidth = field_22793.method_1727(String.valueOf(c));
         if (total + charWidth > maxWidth) {
            break;
         }
         result.append(c);
         total += charWidth;
      }
      return result.toString();
   }
}
