/*
 * Draws the mod's main menu screen and handles its input. The screen has a title bar, a middle
 * band split into three columns (converted .printr files on the left, conversion progress in the
 * middle, placed structures on the right) and a bottom panel with the conversion-error list and
 * the Open Folder, Options and Done buttons. On each frame, method_25394 clears fileRows,
 * structureRows and hintRows and fills them again with hit boxes in unscrolled content
 * coordinates. The tooltip code at the end of that method and the click handler method_25402 then
 * subtract the matching scroll offset before they test the mouse. Only method_25401 changes the
 * scroll offsets, while rendering and clicks both read them. reloadFiles rebuilds the file list on
 * init and on every 20th tick, so files dropped into the input folder appear without reopening the
 * screen.
 */
package app.gltf.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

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
import shop.dream.blockprintr.screen.HudScreen$ClickableRecentPlacement;
import shop.dream.blockprintr.screen.HudScreen$LazIconEntry;
import shop.dream.blockprintr.screen.HudScreen$NbtIconEntry;

/**
 * Takes an option array in the constructor. Every pixel size is recomputed from the current width,
 * height and GuiScale factor wherever it is used, not cached.
 */
public class MainScreen extends BaseScreen {
    protected OptionList listWidget;
    /**
     * Option array from the constructor. Each run of method_25426 adds these options to a newly
     * built OptionList.
     */
    protected final class_7172<?>[] entries;
    
    public final class_8132 layoutHelper = new class_8132(this);

    /**
     * Input-folder names collected by reloadFiles: one listing for each SupportedFileType
     * extension, then a listing of all files.
     */
    private List<String> scanFiles;
    /**
     * Converted files shown in the left column. reloadFiles replaces the whole list, so rendering
     * and the scroll limit always see one complete list.
     */
    private List<ConvertedFileEntry> printrFiles;
    /**
     * Hit boxes for the file rows visible in the last frame. They are cleared and refilled on
     * every render and read by the tooltip and click code until the next frame.
     */
    private final List<HudScreen$LazIconEntry> fileRows = new ArrayList<>();
    private final List<HudScreen$NbtIconEntry> structureRows = new ArrayList<>();
    /**
     * One row for each conversion error drawn in the bottom panel. These rows feed the detail
     * tooltip and open the error screen on click.
     */
    private final List<HudScreen$ClickableRecentPlacement> hintRows = new ArrayList<>();

    private static final float TITLE_SCALE = 1.5f;

    private static final float ROW_SCALE = 1.5f;
    private static final float FOOTER_SCALE = 1.5f;
    private static final int MARGIN = 5;
    /**
     * Base height in unscaled units. It is multiplied by uiScale for the button height, the gap
     * under each column header and the credit-line spacing.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 2;
    private static final int SCROLLBAR_WIDTH = 15;
    private static final int PADDING = 2;
    /**
     * TOP_BAR_HEIGHT and PANEL_HEIGHT are scaled by uiScale and subtracted from the screen height
     * to give the middle band. For example, at uiScale 1.0 on a 480-pixel-tall screen the band is
     * 480 - 44 - 250 = 186 pixels.
     */
    private static final int TOP_BAR_HEIGHT = 44;
    private static final int PANEL_HEIGHT = 250;
    private static final int ITEM_PADDING = 6;
    
    private static final int TIGHT_PADDING = 4;

    /**
     * Scroll offsets in pixels. method_25401 keeps all three at 0 or above and also caps
     * fileScroll and structureScroll at their list's overflow.
     */
    private int fileScroll = 0;
    private int structureScroll = 0;
    private int errorScroll = 0;

    /**
     * Credit-text bounds written during each render and read by method_25402 for the link click.
     * They stay zero until the first frame is drawn.
     */
    private int creditX, creditY, creditWidth, creditHeight;
    private final String title = "BlockPrintr";
    private final String creditText = "Created by Example Creator // video.example/@examplecreator";
    private final String creditUrl = "https://video.example/@examplecreator";
    /**
     * Total height of the structure rows from the last render. method_25401 uses it to cap
     * structureScroll, because the structure count can change between frames.
     */
    private int structureContentHeight = 0;

    public MainScreen(class_7172<?>[] entries) {
        // The screen title comes from PrintrMod.getModName(), while the heading drawn at the top
        // uses the separate title field.
        super(class_2561.method_30163(PrintrMod.getModName()));
        this.entries = entries;
    }

    @Override
    protected void method_25426() {
        // Every size below is multiplied by this factor, so the layout follows the window size
        // each time the screen is set up.
        double uiScale = GuiScale.scale(this.field_22789, this.field_22790);
        
        // Loads the file list first, so printrFiles is non-null before the first render or scroll
        // event reads it.
        reloadFiles();
        
        int fileWidth = this.field_22789;
        int fileHeight = this.field_22790;
        
        int titleHeight = (int) (TOP_BAR_HEIGHT * uiScale);
        int footerHeight = (int) (PANEL_HEIGHT * uiScale);
        
        // Middle band height. The same subtraction is repeated in method_25394, method_25401 and
        // method_25402, and all of them must agree for clicks to hit what was drawn.
        int listHeight = fileHeight - titleHeight - footerHeight;
        
        // Bottom panel: Open Folder, Options, Done
        addBottomButtons(fileWidth / 3, fileHeight - footerHeight,
            fileWidth / 3, footerHeight, uiScale);
        
        int listY = titleHeight;
        // List area
        this.listWidget = new OptionList(
            this.field_22787,
            fileWidth,
            listHeight,
            this
        );
        // Adds the constructor's options to the new list widget, then passes the widget to
        // method_25429.
        this.listWidget.addOptions(this.entries);
        this.method_25429(this.listWidget);
    }
    
    /**
     * Places three buttons inside the middle third of the bottom panel. For example, a 300-pixel
     * panel gives Open Folder and Done a width of 225 at panelX + 37, and Options a width of 120
     * at panelX + 90.
     */
    private void addBottomButtons(int panelX, int panelY, int panelWidth, int panelHeight, double uiScale) {
        int margin = MARGIN;
        int btnH = (int)(ROW_HEIGHT * uiScale);
        int btnW = (int)(panelWidth * 0.75);
        int btnOptW = (int)(panelWidth * 0.4);
        int btnX = panelX + (panelWidth - btnW) / 2;
        int btnOptX = panelX + (panelWidth - btnOptW) / 2;
        // Done sits against the panel's bottom edge less the margin. Open Folder sits at the top
        // edge plus the margin, and Options sits one button height plus the margin below it.
        int doneY = panelY + panelHeight - margin - btnH;
        int openY = panelY + margin;

        // Open Folder opens the input directory from PathResolver. Its tooltip lists the scan
        // formats it accepts.
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Open Folder"), button -> class_156.method_668().method_672(PathResolver.getInputDir().toFile()))
            .method_46434(btnX, openY, btnW, btnH)
            .method_46436(class_7919.method_47407(class_2561.method_30163("Place scan files in here! Valid types: .laz, .las, .xyz, .pts, .ply, .dxf, .obj, .glb, .gltf")))

            .method_46431());
            
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Options"), button -> this.field_22787.method_1507(new shop.dream.blockprintr.screen.OptionsScreen()))
            .method_46434(btnOptX, openY + btnH + margin, btnOptW, btnH)
            .method_46431());
            
        // Done calls method_1507 with null instead of a new screen.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> this.field_22787.method_1507(null))
            .method_46434(btnX, doneY, btnW, btnH)
            .method_46431());
    }

    @Override
    @ClientOnly
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // The super call runs first, so everything drawn below comes after it in this frame.
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        
        double uiScale = GuiScale.scale(this.field_22789, this.field_22790);
        
        int screenW = this.field_22789;
        int screenH = this.field_22790;
        
        int titleY = (int)(MARGIN * uiScale);
        drawCenteredText(context, title, screenW / 2f, titleY, 0xFFD700, TITLE_SCALE * (float)uiScale);
        
        // The credit line sits one scaled row height plus scaled padding below the title. Its
        // width, position and height are stored for the click test in method_25402.
        int creditSpacing = (int)(ROW_HEIGHT * uiScale) + (int)(PADDING * uiScale);
        creditY = titleY + creditSpacing;
        creditWidth = field_22793.method_1727(creditText);
        creditX = (screenW - creditWidth) / 2;
        creditHeight = (int)(15 * uiScale);
        context.method_27535(field_22793, class_2561.method_43470(creditText)
            .method_27694(s -> s.method_10977(class_124.field_1080).method_10978(true)), creditX, creditY, 0xAAAAAA);

        // Emptied here and refilled by the render calls that follow, so the lists only ever
        // describe what this frame drew.
        fileRows.clear();
        structureRows.clear();
        hintRows.clear();

        int titleBarH = (int)(TOP_BAR_HEIGHT * uiScale);
        int footerH = (int)(PANEL_HEIGHT * uiScale);
        
        int mainY = titleBarH;
        int mainHeight = screenH - titleBarH - footerH;

        // Middle band layout: files in the left third, structures in the right third and progress
        // in the middle third. Errors go in the left third of the bottom panel, beside the
        // buttons.
        renderFiles(context, 0, mainY, screenW / 3, mainHeight, uiScale);
        renderStructures(context, 2 * screenW / 3, mainY, screenW / 3, mainHeight, uiScale);
        renderPreview(context, screenW / 3, mainY, screenW / 3, mainHeight, uiScale);

        renderErrors(context, 0, screenH - footerH, screenW / 3, footerH, uiScale);

        // tooltip for conversion hints
        for (HudScreen$ClickableRecentPlacement hint : hintRows) {
            // Hint rows hold unscrolled y values, so errorScroll is subtracted to match where each
            // row was drawn. Only the first hovered row is handled, and a row with a null detail
            // shows no tooltip.
            int drawY = hint.y - errorScroll;
            if (isInside(mouseX, mouseY, hint.x, drawY, hint.width, hint.height)) {
                if (hint.conversionError.detail() != null)
                    context.method_51438(field_22793, class_2561.method_30163(hint.conversionError.detail()), mouseX, mouseY);
                break;
            }
        }
        
        // Structure hover tests only count a hit box whose scrolled span overlaps the band from
        // under the column header to the bottom of the middle area.
        int visibleTop = mainY + (int)(ROW_HEIGHT * uiScale);
        int visibleBottom = mainY + (screenH - titleBarH - footerH);

        // Within one row the checks run in this order: delete, edit, plus, flip, minus, then name.
        // The first hit shows its tooltip and ends the loop. The plus box is labelled +90°, the
        // flip box -90° and the minus box Flip, matching what method_25402 does with each.
        for (HudScreen$NbtIconEntry entry : structureRows) {
            int drawY = entry.deleteY - structureScroll;
            if (drawY + entry.deleteH >= visibleTop && drawY <= visibleBottom
                    && isInside(mouseX, mouseY, entry.deleteX, drawY, entry.deleteW, entry.deleteH)) {
                context.method_51438(field_22793, class_2561.method_43470("Remove Structure").method_27692(class_124.field_1061), mouseX, mouseY);
                break;
            }
            
            int cogDrawY = entry.wrenchY - structureScroll;
            if (cogDrawY + entry.wrenchH >= visibleTop && cogDrawY <= visibleBottom
                    && isInside(mouseX, mouseY, entry.wrenchX, cogDrawY, entry.wrenchW, entry.wrenchH)) {
                context.method_51438(field_22793, class_2561.method_43470("Edit Settings").method_27692(class_124.field_1065), mouseX, mouseY);
                break;
            }

            int rotB1Y = entry.plusY - structureScroll;
            if (rotB1Y + entry.plusH >= visibleTop && rotB1Y <= visibleBottom
                    && isInside(mouseX, mouseY, entry.plusX, rotB1Y, entry.plusW, entry.plusH)) {
                context.method_51438(field_22793, class_2561.method_43470("Rotate +90°").method_27692(class_124.field_1060), mouseX, mouseY);
                break;
            }

            int rotB2Y = entry.flipY - structureScroll;
            if (rotB2Y + entry.flipH >= visibleTop && rotB2Y <= visibleBottom
                    && isInside(mouseX, mouseY, entry.flipX, rotB2Y, entry.flipW, entry.flipH)) {
                context.method_51438(field_22793, class_2561.method_43470("Rotate -90°").method_27692(class_124.field_1060), mouseX, mouseY);
                break;
            }
            
            int rotB3Y = entry.minusY - structureScroll;
            if (rotB3Y + entry.minusH >= visibleTop && rotB3Y <= visibleBottom
                    && isInside(mouseX, mouseY, entry.minusX, rotB3Y, entry.minusW, entry.minusH)) {
                context.method_51438(field_22793, class_2561.method_43470("Flip Structure").method_27692(class_124.field_1075), mouseX, mouseY);
                break;
            }

            int itemDrawY = entry.textY - structureScroll;
            // Off-screen names use continue rather than break, so rows further down are still
            // tested.
            if (itemDrawY + entry.textH < visibleTop || itemDrawY > visibleBottom) continue;
            if (isInside(mouseX, mouseY, entry.textX, itemDrawY, entry.textW, entry.textH)) {
                List<class_2561> tooltip = new ArrayList<>();
                // The tooltip lists the name, dimensions, world path, block position and a
                // teleport hint, matching the name click in method_25402.
                tooltip.add(class_2561.method_43470(entry.getPrettyName()).method_27695(class_124.field_1065, class_124.field_1067));
                tooltip.add(class_2561.method_43470("Dimensions: " + entry.savedPlace.getDimensions()).method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470("World: " + entry.savedPlace.getWorld().method_27983().method_29177().method_12832()).method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470("Position: " + entry.savedPlace.getBlockPos()).method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470(""));
                tooltip.add(class_2561.method_43470("Click to teleport!").method_27692(class_124.field_1054));
                context.method_51434(field_22793, tooltip, mouseX, mouseY);
                break;
            }
        }

        // File rows were only recorded when visible, so this loop does no range test. Each row is
        // tested for the print icon, then the wrench, then the name.
        for (HudScreen$LazIconEntry row : fileRows) {
            int nameDrawY = row.textY - fileScroll;
            int printDrawY = row.uploadY - fileScroll;
            int cogDrawY = row.wrenchY - fileScroll;

            if (isInside(mouseX, mouseY, row.uploadX, printDrawY, row.uploadWidth, row.uploadHeight)) {
                List<class_2561> tooltip = new ArrayList<>();
                // The first line depends on method_1542: true gives the quick-place label, false
                // gives the warning text.
                tooltip.add(ModContext.client.method_1542() ? 
                    class_2561.method_43470("Quick Place " + row.getPrettyName()).method_27692(class_124.field_1060) :
                    class_2561.method_43470("Works on Singleplayer only!").method_27692(class_124.field_1061));
                tooltip.add(class_2561.method_43470("Left Click: Place Air | Right Click: Don't Place Air").method_27692(class_124.field_1075));
                context.method_51434(field_22793, tooltip, mouseX, mouseY);
                break;
            }

            
            if (isInside(mouseX, mouseY, row.wrenchX, cogDrawY, row.wrenchWidth, row.wrenchHeight)) {
                context.method_51438(field_22793, class_2561.method_43470("Placement Settings").method_27692(class_124.field_1060), mouseX, mouseY);
                break;
            }

            if (isInside(mouseX, mouseY, row.textX, nameDrawY, row.textWidth, row.textHeight)) {
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470(row.structureData.getPrint().getPrettyName()).method_27695(class_124.field_1065, class_124.field_1067));
                // Scan-file info lines are added, after a blank separator line, only when the
                // reader returns info.
                if (row.structureData.reader.getScanFileInfo() != null) {
                    tooltip.add(class_2561.method_30163(""));
                    tooltip.addAll(row.structureData.reader.getScanFileInfo().getDisplayLines());
                }
                context.method_51434(field_22793, tooltip, mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Draws the converted-file column and records a hit box for each visible row. Each row shows a
     * name, a print icon at the right edge and an edit icon 16 scaled pixels to its right.
     */
    private void renderFiles(class_332 context, int x, int y, int w, int h, double uiScale) {
        drawCenteredText(context, "Printr Files", x + w / 2f, y + PADDING, 0xFFD700, TITLE_SCALE * (float)uiScale);
        int offset = (int)(ROW_HEIGHT * uiScale);
        int contentTop = y + offset;
        int contentH = h - offset;

        // method_44379/method_44380 receive the content rectangle below the header. The matching
        // method_22903/method_22909 pair wraps the -fileScroll shift, so only the rows move and
        // the header and scrollbar stay in place.
        context.method_44379(x, contentTop, x + w, contentTop + contentH);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, -fileScroll, 0);

        int drawY = contentTop;
        int contentHeight = 0;
        int buttonWidth = (int)(30 * uiScale);
        // Space for the name: the column width minus ten pixels of padding and the icon area.
        int textMaxWidth = w - PADDING * 5 - buttonWidth;
        int itemGap = (int)(ITEM_PADDING * uiScale);

        for (ConvertedFileEntry file : printrFiles) {
            String name = file.print.getPrettyName();
            // Names are cut twice. First by length: a 35-character name becomes its first 27
            // characters plus "...", 30 in all. Then by measured width, if the result is still
            // wider than textMaxWidth.
            if (name.length() > 30) {
                name = name.substring(0, 27) + "...";
            }
            
            int tw = field_22793.method_1727(name);
            String drawTxt = name;
            if (tw > textMaxWidth) {
                int ellipsisW = field_22793.method_1727("...");
                drawTxt = trimToWidth(name, textMaxWidth - ellipsisW) + "...";
            }
            
            // Row height is one scaled text line plus the gap. method_25401 uses the same formula
            // for the file scroll limit, so both must change together.
            int itemHeight = (int)(9 * uiScale * ROW_SCALE) + itemGap;

            drawText(context, drawTxt, x + PADDING * 2.5f, drawY, 0xAAAAAA, (float)(uiScale * ROW_SCALE));

            // The print icon and the edit icon share the row's top edge.
            int cx = x + w - buttonWidth;
            int cy = drawY;
            
            drawText(context, "✎", cx + (int)(16 * uiScale), cy, ModContext.client.method_1542() ? 0xFFFF00 : 0x808080, (float)(uiScale * ROW_SCALE));
            
            int px = cx;
            int py = cy;
            drawText(context, "♢", px, py, 0x00FF00, (float)(uiScale * ROW_SCALE));

            int visibleTop = y + offset;
            int visibleBottom = visibleTop + contentH;
            
            int drawH = (int)(9 * uiScale * ROW_SCALE);
            int drawW = (int)(field_22793.method_1727(drawTxt) * uiScale * ROW_SCALE);
            
            // A row is recorded only when its scrolled span overlaps the visible content, so
            // off-screen rows can't be hovered or clicked. The stored coordinates stay unscrolled.
            if (drawY - fileScroll + itemHeight > visibleTop && drawY - fileScroll < visibleBottom) {
                fileRows.add(new HudScreen$LazIconEntry(file.print.getKey(), file, tw > textMaxWidth, x + MARGIN, drawY, drawW, drawH, px, py, (int)(16 * uiScale), (int)(9 * uiScale * ROW_SCALE), cx + (int)(16 * uiScale), cy, (int)(16 * uiScale), (int)(9 * uiScale * ROW_SCALE)));
            }
            
            drawY += itemHeight;
            contentHeight += itemHeight;
        }
        context.method_51448().method_22909();
        context.method_44380();

        // The scrollbar is drawn only when the rows overflow. Thumb height is contentH squared
        // over contentHeight, and the thumb moves linearly with the scroll. For example, contentH
        // 100 and contentHeight 400 give a 25-pixel thumb and a maxScroll of 300. At fileScroll
        // 150 the thumb starts (150/300)*75 = 37 pixels below the top.
        if (contentHeight > contentH) {
            // Despite its name, sbX holds the top of the content area, which is where the track
            // starts vertically.
            int sbX = y + offset; 
            int sbX2 = x + w - MARGIN + (int)(10 * uiScale);
            int maxScroll = Math.max(0, contentHeight - contentH);
            int sbHeight = maxScroll == 0 ? contentH : (int) (contentH * ((float) contentH / contentHeight));
            int sbY = sbX + (maxScroll == 0 ? 0 : (int) ((float) fileScroll / maxScroll * (contentH - sbHeight)));

            context.method_25294(sbX2, sbY, sbX2 + 4, sbY + sbHeight, 0xFFFCCF03);
        }
    }

    /**
     * Draws the saved structures for the current server, newest first. Each row has an edit icon,
     * the name, three action glyphs and a close glyph. A hit box for every part goes into
     * structureRows.
     */
    private void renderStructures(class_332 context, int x, int y, int w, int h, double uiScale) {
        // When method_1542 is false or there are no saved places, nothing is drawn and
        // structureRows stays empty.
        if (!ModContext.client.method_1542()) return;
        var printHandler = PrintrMod.getPrintHandler();
        ArrayList<SavedPlace> structures = printHandler.getPlacesForCurrentServer();
        if (structures.isEmpty()) return;

        drawCenteredText(context, "In-Game Structures", x + w / 2f, y + PADDING, 0xFFD700, TITLE_SCALE * (float)uiScale);
        int contentTop = y + (int)(ROW_HEIGHT * uiScale);
        int contentH = h - (int)(ROW_HEIGHT * uiScale);
        
        context.method_44379(x, contentTop, x + w, y + h);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, -structureScroll, 0);

        int drawY = contentTop;
        int contentHeight = 0;
        int itemGap = (int)(TIGHT_PADDING * uiScale);
        int cogGap = (int)(ITEM_PADDING * uiScale);
        int cogWidth = (int)(10 * uiScale);
        int rx = x + w - (int)(16 * uiScale) - MARGIN;
        
        float baseIconUiScale = (float)(uiScale * ROW_SCALE);
        float baseUiScale = baseIconUiScale * 1.65f;
        // The three glyph widths are measured through drawTextMeasured. Because that method always
        // draws, each glyph is also drawn at 0,0 in the current transform.
        int rotateIconWidth = drawTextMeasured(context, "↻", 0, 0, 0x00FF00, baseUiScale)[0];
        int flipIconWidth = drawTextMeasured(context, "⬇", 0, 0, 0x00FFFF, baseUiScale)[0];
        int minusIconWidth = drawTextMeasured(context, "↺", 0, 0, 0xFF0000, baseUiScale)[0];
        int totalRotationZoneWidth = rotateIconWidth + itemGap + flipIconWidth + itemGap + minusIconWidth + itemGap;
        
        // cogZoneStart and nameZoneMaxWidth are derived from the rotation-zone width and set how
        // much room names get before they are trimmed.
        int cogZoneStart = x + MARGIN - cogWidth + totalRotationZoneWidth;
        int nameZoneMaxWidth = x + w - cogWidth - cogZoneStart - (int)(35 * uiScale);
        int nameZoneMaxWidthUnscaled = (int) ((float) nameZoneMaxWidth / baseIconUiScale);

        // Sorted by placed time in ascending order, then reversed, so the most recently placed
        // structure is listed first.
        List<SavedPlace> sortedStructures = structures.stream().sorted(Comparator.comparingLong(SavedPlace::getPlacedTime)).toList().reversed();
        structureContentHeight = 0;

        for (SavedPlace structure : sortedStructures) {
            int nx = x + MARGIN;

            int closeW = (int)(16 * uiScale);
            int closeX = rx;
            // The action glyphs are laid out to end one gap before closeX, so they sit just left
            // of the close glyph.
            int rotStartX = closeX - itemGap - (rotateIconWidth + itemGap + flipIconWidth + itemGap + minusIconWidth);
            
            int[] cogSize = drawTextMeasured(context, "✎", nx, drawY, ModContext.client.method_1542() ? 0xFFFF00 : 0x808080, baseIconUiScale);
            int cogX = nx;
            nx += cogSize[0] + itemGap;

            String name = structure.getPrettyName();
            // Names longer than 25 characters keep their first 22 characters plus "...".
            if (name.length() > 25) {
                name = name.substring(0, 22) + "...";
            }
            
            int nw = field_22793.method_1727(name);
            // The unscaled font width is compared with nameZoneMaxWidth. A longer name is trimmed
            // to leave room for the ellipsis.
            String drawName = nw > nameZoneMaxWidth ? trimToWidth(name, nameZoneMaxWidth - field_22793.method_1727("...")) + "..." : name;
            
            int[] nameSize = drawTextMeasured(context, drawName, nx, drawY, 0xAAAAAA, baseIconUiScale);
            int snw = nameSize[0];
            int snh = nameSize[1];

            int sr1x = rotStartX;
            // The two rotation glyphs are drawn 6 scaled pixels above the row's y, and the flip
            // glyph 2 pixels above. Their hit boxes still use drawY.
            int[] rot1size = drawTextMeasured(context, "↺", sr1x, (float) drawY - (float) (6 * uiScale), 0x00FF00, baseUiScale);
            int sr2x = sr1x + rot1size[0] + itemGap;
            int[] rot2size = drawTextMeasured(context, "⬇", sr2x, (float) drawY - (float) (2 * uiScale), 0x00FFFF, baseUiScale);
            int sr3x = sr2x + rot2size[0] + itemGap;
            int[] rot3size = drawTextMeasured(context, "↻", sr3x, (float) drawY - (float) (6 * uiScale), 0xFF0000, baseUiScale);

            // The close glyph is drawn at the same scale as the row text.
            drawText(context, "✖", closeX, drawY, 0xFF0000, baseIconUiScale);

            
            // Every structure gets a row whether visible or not, and the hover and click code
            // filters by scrolled position instead. The close box uses a fixed height of 9.
            structureRows.add(new HudScreen$NbtIconEntry(structure.getName(), structure, nw > nameZoneMaxWidth, nx, drawY, snw, snh, closeX, drawY, closeW, 9, cogX, drawY, cogSize[0], cogSize[1], sr1x, drawY, rot1size[0], rot1size[1], sr2x, drawY, rot2size[0], rot2size[1], sr3x, drawY, rot3size[0], rot3size[1]));
            
            // Rows advance by the measured, scaled name height plus the tight gap. The total is
            // saved in structureContentHeight for method_25401.
            drawY += snh + itemGap;
            contentHeight += snh + itemGap;
        }
        
        structureContentHeight = contentHeight;
        context.method_51448().method_22909();
        context.method_44380();
        
        // Same thumb formula as the file column, with the track at the column's right edge minus
        // the margin.
        if (contentHeight > contentH) {
            int sbX = y + (int)(ROW_HEIGHT * uiScale);
            int sbX2 = x + w - MARGIN;
            int maxScroll = Math.max(0, contentHeight - contentH);
            int sbHeight = maxScroll == 0 ? contentH : (int) (contentH * ((float) contentH / contentHeight));
            int sbY = sbX + (maxScroll == 0 ? 0 : (int) ((float) structureScroll / maxScroll * (contentH - sbHeight)));
            context.method_25294(sbX2, sbY, sbX2 + 4, sbY + sbHeight, 0xFFFCCF03);
        }
    }

    /**
     * Draws conversion progress in the middle column when the convert handler reports a current
     * state. Otherwise the column stays blank.
     */
    private void renderPreview(class_332 context, int x, int y, int w, int h, double uiScale) {
        var state = PrintrMod.getConvertHandler().getCurrentProgress();
        if (state != null) {
             // Just show progress
             int cx = x + w/2;
             int cy = y + h/2;
             drawCenteredText(context, state.name, cx, cy - (int)(20*uiScale), 0xFFD700, (float)uiScale);
             
             int barW = (int)(w * 0.8);
             int barH = (int)(10 * uiScale);
             int barX = cx - barW/2;
             int barY = cy + (int)(10*uiScale);
             
             context.method_25294(barX, barY, barX + barW, barY + barH, 0xFF444444);
             // The fill width is barW times state.fraction. For example, a fraction of 0.25 on a
             // 200-pixel bar fills 50 pixels.
             context.method_25294(barX, barY, barX + (int)(barW * state.fraction), barY + barH, 0xFF00FF00);
        }
    }

    /**
     * Lists every conversion error in the bottom-left panel in the HashMap's iteration order. Each
     * error also goes into hintRows for the tooltip and click handling.
     */
    private void renderErrors(class_332 context, int x, int y, int w, int h, double uiScale) {
        HashMap<String, ConversionError> errors = PrintrMod.getConvertHandler().getErrors();
        if (errors.isEmpty()) return;
        
        drawCenteredText(context, "Conversion Errors", x + w / 2f, y + PADDING, 0xFFD700, TITLE_SCALE * (float)uiScale);
        int contentTop = y + (int)(ROW_HEIGHT * uiScale);
        context.method_44379(x, contentTop, x + w, y + h);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, -errorScroll, 0);

        int drawY = contentTop;
        int itemGap = (int)(ITEM_PADDING * uiScale);
        for (var entry : errors.entrySet()) {
            // Error text is drawn without wrapping or trimming, so long messages are cut off by
            // the scissor. Each row is kept in hintRows for the hint tooltip and the click loops.
            String text = entry.getKey() + " " + entry.getValue().describe();
            // Row height is the unscaled font line height plus 4, while the text itself is drawn
            // scaled by uiScale * ROW_SCALE.
            int lineHeight = (int)(field_22793.field_2000 + (PADDING * 2));
            drawText(context, text, x + PADDING * 2.5f, drawY, 0xAAAAAA, (float)(uiScale * ROW_SCALE));
            // The hit box spans the whole column width, not just the text.
            hintRows.add(new HudScreen$ClickableRecentPlacement(entry.getValue(), x, drawY, w, lineHeight));
            drawY += lineHeight + itemGap;
        }

        context.method_51448().method_22909();
        context.method_44380();
    }

    /**
     * Moves to (cx, y), scales, then draws from -tw/2, so the text is centred on cx after scaling.
     * For example, a 60-wide string at scale 1.5 spans cx - 45 to cx + 45.
     */
    private void drawCenteredText(class_332 context, String text, float cx, float y, int color, float uiScale) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(cx, y, 0);
        context.method_51448().method_22905(uiScale, uiScale, uiScale);
        int tw = field_22793.method_1727(text);
        context.method_25303(field_22793, text, -tw / 2, 0, color);
        context.method_51448().method_22909();
    }

    private void drawText(class_332 context, String text, float x, float y, int color, float uiScale) {
        drawTextMeasured(context, text, x, y, color, uiScale);
    }
    
    /**
     * Draws at (x, y) under the given scale and returns the scaled width and font height, each
     * truncated to int. For example, a 40-pixel string at scale 1.5 returns {60, 13} with a font
     * height of 9.
     */
    private int[] drawTextMeasured(class_332 context, String text, float x, float y, int color, float uiScale) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        context.method_51448().method_22905(uiScale, uiScale, uiScale);
        context.method_25303(field_22793, text, 0, 0, color);
        int tw = field_22793.method_1727(text);
        int th = field_22793.field_2000;
        context.method_51448().method_22909();
        
        return new int[]{(int) (tw * uiScale), (int) (th * uiScale)};
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not. A box at x 10 with
     * width 5 matches 10 to just under 15.
     */
    private boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Routes the wheel to the file list, the structure list or the error list by mouse position,
     * and returns true when one of them takes it.
     */
    @ClientOnly
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double uiScale = GuiScale.scale(this.field_22789, this.field_22790);
        int screenH = this.field_22790;
        
        // The left third scrolls the file list. The right third scrolls the structures. One wheel
        // notch of 1.0 moves 10 pixels, and the result is clamped to 0..maxScroll.
        // Over the bottom panel the left third scrolls the error list instead (the last branch).
        if (mouseX < this.field_22789 / 3 && mouseY < screenH - (int)(PANEL_HEIGHT * uiScale)) {
            int contentH = screenH - (int)(TOP_BAR_HEIGHT * uiScale) - (int)(PANEL_HEIGHT * uiScale) - (int)(ROW_HEIGHT * uiScale);
            int itemGap = (int)(ITEM_PADDING * uiScale);
            // The limit comes from the file count times the row height used in renderFiles. For
            // example, 10 rows of 20 pixels in a 150-pixel area cap the scroll at 50.
            int maxScroll = Math.max(0, printrFiles.size() * ((int)(9 * uiScale * ROW_SCALE) + itemGap) - contentH);
            // A positive verticalAmount lowers the offset, which moves the list back toward its
            // top.
            fileScroll -= (int) (verticalAmount * 10);
            if (fileScroll < 0) fileScroll = 0;
            else if (fileScroll > maxScroll) fileScroll = maxScroll;
            return true;
        }
        // The right third scrolls the structures at any height, including over the bottom panel.
        if (mouseX > 2 * this.field_22789 / 3) {
            int contentH = this.field_22790 - (int)(TOP_BAR_HEIGHT * uiScale) - (int)(PANEL_HEIGHT * uiScale) - (int)(ROW_HEIGHT * uiScale);
            int maxScroll = Math.max(0, structureContentHeight - contentH);
            structureScroll -= (int) (verticalAmount * 10);
            if (structureScroll < 0) structureScroll = 0;
            else if (structureScroll > maxScroll) structureScroll = maxScroll;
            return true;
        }
        if (mouseX < this.field_22789 / 3 && mouseY > this.field_22790/2) {
            // The error offset only has a lower bound of 0.
            errorScroll = Math.max(0, errorScroll - (int) (verticalAmount * 10));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Starts placing a converted file at the player's block position with the default art-flag
     * palette, then closes the screen. Returns without doing anything when no player is present.
     */
    private void placeFile(String fileName, boolean placeAir) {
        class_746 ply = ModContext.client.field_1724;
        if (ply == null)
            return;
        // The target block position comes from the player's current position.
        class_2338 pos = class_2338.method_49638(ply.method_19538());

        // Each job gets a new random UUID. placeAir selects the settings through
        // PrintSettings.forPlaceAir.
        PrintJob job = new PrintJob(fileName, pos, PrintSettings.forPlaceAir(placeAir), UUID.randomUUID());

        List<ArtFlagSetting> cp = new ArrayList<>();

        // The palette is built from every default art flag. Each flag's RGB value is converted
        // with ColorMath.rgbToLab before it is stored under the flag's name.
        for(ArtFlag flag : ArtFlagList.getArtFlags(BlockArtFlag.getDefaultFlags())) {
            float[] rgb = ColorMath.rgbToLab(flag.getRgb());
            ArtFlagSetting paletteEntry = new ArtFlagSetting(flag.getName(), rgb);
            cp.add(paletteEntry);
        }

        var path = PathResolver.printrFile(fileName);
        var reader = new PcdReader(path);
        // The .printr file is read and checkScale runs with the same settings before the job
        // writes and places blocks.
        reader.checkScale(PrintSettings.forPlaceAir(placeAir));

        job.writeAndPlace(cp);
        // Placement starts before the screen closes.
        method_25419();
    }

    /**
     * Handles clicks on the credit link, file row icons, structure row buttons and error rows, in
     * that order. Clicks not taken here go to super.
     */
    @ClientOnly
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        double uiScale = GuiScale.scale(this.field_22789, this.field_22790);
        
        int screenH = this.field_22790;
        int screenW = this.field_22789;
        
        // 44 equals TOP_BAR_HEIGHT. These bands must match the ones used during render for clicks
        // to land on what was drawn.
        int titleBarH = (int)(44 * uiScale);
        int footerH = (int)(PANEL_HEIGHT * uiScale);
        
        int titleH = titleBarH;
        int listHeight = screenH - titleBarH - footerH;

        int fileY1 = titleH + (int)(ROW_HEIGHT * uiScale);
        int fileY2 = titleH + listHeight;
        int structureY1 = titleH + (int)(ROW_HEIGHT * uiScale);
        int structureY2 = titleH + listHeight;
        int errY1 = screenH - footerH;
        int errY2 = screenH;

        // The credit link is checked first, with inclusive bounds from the last render, and opens
        // the fixed link string through class_156.method_668().
        if (mouseX >= creditX && mouseX <= creditX + creditWidth && mouseY >= creditY && mouseY <= creditY + creditHeight) {
            class_156.method_668().method_670("https://video.example/@examplecreator");
            return true;
        }

        if (mouseX < screenW / 3 && mouseY >= fileY1 && mouseY <= fileY2) {
            for (HudScreen$LazIconEntry row : fileRows) {
                int drawY = row.uploadY - fileScroll;
                int cogDrawY = row.wrenchY - fileScroll;
                // Only the print icon's scrolled y is range-checked, and rows outside the list
                // band are skipped.
                if (drawY < fileY1 || drawY > fileY2) continue;
                if (isInside(mouseX, mouseY, row.uploadX, drawY, row.uploadWidth, row.uploadHeight)) {
                    // Button 0 places with air. Any other button places without air.
                    placeFile(row.filename, button == 0);
                    return true;
                }

                if (isInside(mouseX, mouseY, row.wrenchX, cogDrawY, row.wrenchWidth, row.wrenchHeight)) {
                    // The wrench opens PlacementSettingsScreen with this screen as its parent and
                    // the row's file name.
                    PrintrMod.MC.method_1507(new PlacementSettingsScreen(this, row.filename));
                    return true;
                }
            }
        }

        // Within each row, buttons are checked in this order: delete, edit, plus (+90°), minus
        // (flip), flip (-90°), then name (teleport). The first match consumes the click.
        if (mouseX > 2 * screenW / 3 && mouseY >= structureY1 && mouseY <= structureY2) {
            for (HudScreen$NbtIconEntry row : structureRows) {
                int drawY = row.deleteY - structureScroll;
                if (drawY < structureY1 || drawY > structureY2) continue;
                if (isInside(mouseX, mouseY, row.deleteX, drawY, row.deleteW, row.deleteH)) {
                    // The screen closes before the chat message is sent and the place is removed.
                    method_25419();
                    if (ModContext.client.field_1724 != null) {
                        PrintrMod.MC.field_1724.method_7353(class_2561.method_43470("Removing " + row.savedPlace.getPrettyName()).method_27692(class_124.field_1054), false);
                    }
                    PrintrMod.getPrintHandler().removePlace(row.savedPlace);
                    return true;
                }
                // When a button's y is outside the band, continue skips that button and the rest
                // of the row. Every button is stored with the row's y, so this skips the whole
                // row.
                int editDrawY = row.wrenchY - structureScroll;
                if (editDrawY < structureY1 || editDrawY > structureY2) continue;

                if (isInside(mouseX, mouseY, row.wrenchX, editDrawY, row.wrenchW, row.wrenchH)) {
                    // Edit opens the settings screen only when method_1542 is true. Otherwise a
                    // sound is played through the client's execute.
                    if (ModContext.client.method_1542()) {
                        PrintrMod.MC.method_1507(new PlacementSettingsScreen(this, row.filename, row.savedPlace));
                    } else {
                        ModContext.client.execute(() -> ModContext.client.field_1724.method_56078(class_3417.field_14833));
                    }
                    return true;
                }
                int rotateBtn1Y = row.plusY - structureScroll;
                if (rotateBtn1Y < structureY1 || rotateBtn1Y > structureY2) continue;

                if (isInside(mouseX, mouseY, row.plusX, rotateBtn1Y, row.plusW, row.plusH)) {
                    PrintrMod.MC.field_1724.method_7353(class_2561.method_43470("Rotating " + row.getPrettyName() + " by +90°").method_27692(class_124.field_1060), false);

                    SavedPlace s = row.savedPlace;
                    PrintSettings settings = s.getPrintSettings();
                    // keeps the angle within 0..359
                    int degrees = ((settings.getRotation() + 90) % 360 + 360) % 360;
                    // placeWithSettings receives the rotated settings together with the row's file
                    // name.
                    s.placeWithSettings(row.filename, settings.withRotation(degrees));

                    return true;
                }

                int flipBtnY = row.minusY - structureScroll;
                if (flipBtnY < structureY1 || flipBtnY > structureY2) continue;

                if (isInside(mouseX, mouseY, row.minusX, flipBtnY, row.minusW, row.minusH)) {
                    PrintrMod.MC.field_1724.method_7353(class_2561.method_43470("Flipping " + row.getPrettyName()).method_27692(class_124.field_1060), false);

                    SavedPlace s = row.savedPlace;
                    PrintSettings settings = s.getPrintSettings();
                    // Flipping hands settings.flipped() to placeWithSettings, the same way the
                    // rotation buttons hand over rotated settings.
                    s.placeWithSettings(row.filename, settings.flipped());

                    return true;
                }

                int rotateBtn2Y = row.flipY - structureScroll;
                if (rotateBtn2Y < structureY1 || rotateBtn2Y > structureY2) continue;

                if (isInside(mouseX, mouseY, row.flipX, rotateBtn2Y, row.flipW, row.flipH)) {
                    PrintrMod.MC.field_1724.method_7353(class_2561.method_43470("Rotating " + row.getPrettyName() + " by -90°").method_27692(class_124.field_1060), false);
                    SavedPlace s = row.savedPlace;

                    PrintSettings settings = s.getPrintSettings();
                    // Worked example: 0 - 90 = -90, -90 % 360 = -90, + 360 = 270, % 360 = 270. On
                    // the +90 side, 270 + 90 = 360 wraps to 0.
                    int degrees = ((settings.getRotation() - 90) % 360 + 360) % 360;
                    s.placeWithSettings(row.filename, settings.withRotation(degrees));
                    return true;
                }

                int itemDrawY = row.textY - structureScroll;
                if (itemDrawY < structureY1 || itemDrawY > structureY2) continue;

                if (isInside(mouseX, mouseY, row.textX, itemDrawY, row.textW, row.textH)) {
                    // The screen closes before the teleport is queued.
                    method_25419();
                    var server = ModContext.client.method_1576();

                    if (server != null) {
                        // The lookup and teleport run through server.execute. The player is found
                        // by the client session name, and nothing happens if the lookup returns
                        // null.
                        server.execute(() -> {
                            SavedPlace s = row.savedPlace;
                            class_3222 player = server.method_3760().method_14566(ModContext.client.method_53462().getName());

                            if (player != null) {
                                class_5454 target = new class_5454(
                                        s.getWorld(),
                                        s.getPos().method_61082(),
                                        class_243.field_1353,
                                        0, 0,
                                        class_5454.field_52245
                                );

                                // The target is built from the saved place's world and
                                // s.getPos().method_61082(), with class_243.field_1353, two zero
                                // arguments and class_5454.field_52245.
                                player.method_61275(target);
                            }
                        });
                    }
                    return true;
                }
            }
        }

        // Error rows are tested with errorScroll subtracted, matching how renderErrors drew them.
        if (mouseX < screenW / 3 && mouseY >= errY1 && mouseY <= errY2) {
            for (HudScreen$ClickableRecentPlacement hint : hintRows) {
                int drawY = hint.y - errorScroll;
                if (isInside(mouseX, mouseY, hint.x, drawY, hint.width, hint.height)) {
                    // The click is consumed even when the error is not clickable, so it never
                    // reaches super.
                    if (hint.conversionError.isClickable()) {
                        PrintrMod.MC.method_1507(new ConversionErrorScreen(this, hint.conversionError));
                    }
                    return true;
                }
            }
        }
        
        return super.method_25402(mouseX, mouseY, button);
    }

    @ClientOnly
    @Override
    public void method_25393() {
        super.method_25393();
        // Counts every tick, and each 20th tick (20, 40, 60 and so on) reloads the file lists.
        tickCounter++;
        if (tickCounter % 20 == 0) {
            reloadFiles();
        }
    }

    /**
     * Rebuilds scanFiles from the input directory and printrFiles from the .printr files in the
     * output directory. It runs on init and every 20th tick.
     */
    public void reloadFiles() {
        Path path = PathResolver.getInputDir();

        scanFiles = new ArrayList<>();
        for(SupportedFileType type : SupportedFileType.values())
            scanFiles.addAll(FileScanner.listFiles(path, type.getExtension().toLowerCase()));
        scanFiles.addAll(FileScanner.listAllFiles(path));
        
        List<String> existingFiles = FileScanner.listFiles(PathResolver.getOutputDir(), ".printr");

        List<ConvertedFileEntry> list = new ArrayList<>();
        for (String fileName : existingFiles) {
            // Output files for which the convert handler has no print are left out of the list.
            ConvertedPrint comp = PrintrMod.getConvertHandler().getPrint(fileName);
            if (comp == null)
                continue;
            Path printrPath = PathResolver.printrFile(fileName);
            // A new PcdReader is created for every listed file on each reload.
            PcdReader reader = new PcdReader(printrPath);
            list.add(new ConvertedFileEntry(fileName, comp, reader));
        }
        // The finished list is assigned in a single step.
        this.printrFiles = list;
    }

    /**
     * Keeps whole characters while the summed widths stay within maxW and stops at the first one
     * that would pass it. For example, with 6-pixel characters and maxW 10 one character is kept.
     * A negative maxW returns an empty string.
     */
    private String trimToWidth(String text, int maxW) {
        int w = 0;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cw = field_22793.method_1727(String.valueOf(c));
            if (w + cw > maxW) break;
            out.append(c);
            w += cw;
        }
        return out.toString();
    }

    /**
     * Tick count used only by method_25393 to space out reloads.
     */
    private int tickCounter = 0;
}
