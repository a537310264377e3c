/*
 * Builds a three-column screen: converted .printr files on the left, a conversion progress bar in
 * the middle, and the saved in-game structures for the current server on the right, with
 * conversion errors and three buttons along the footer. Each render call redraws every panel and
 * refills lazEntries, nbtEntries and recentPlacements with the rectangles of what it drew. The
 * click and hover code tests the mouse against those lists, so a click can only act on rows
 * recorded by the latest render. The scroll offsets are shared state: scroll events change them,
 * the draw code translates by them, and the hit tests subtract them from the stored row positions.
 * reloadFiles runs once when widgets are set up and then every 20th tick, replacing
 * convertedFiles, which the left panel and its scroll limit both read.
 */
package shop.dream.blockprintr.options;

import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagList;
import app.gltf.loader.ArtFlagSetting;
import app.gltf.loader.PrintJob;
import app.gltf.loader.BaseScreen;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.ColorMath;
import app.gltf.loader.ConversionError;
import app.gltf.loader.ConversionErrorScreen;
import app.gltf.loader.ConversionProgress;
import app.gltf.loader.FileListWidget;
import app.gltf.loader.PathResolver;
import app.gltf.loader.FileScanner;
import app.gltf.loader.GuiScale;
import app.gltf.loader.PcdReader;
import app.gltf.loader.PrintSettings;
import app.gltf.loader.ConvertedFileEntry;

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
import shop.dream.blockprintr.screen.PlacementOptionsScreen;

/**
 * Holds no per-row state of its own beyond the hit-rectangle lists; everything a click needs is
 * rebuilt by the render method, so that method must have run at least once before clicks on rows
 * can match anything.
 */
public class HudScreen extends BaseScreen {

    // Scroll offsets for the panels
    private int leftScroll = 0;
    /**
     * Pixel offset of the structures list; the scroll handler keeps it between 0 and
     * rightContentHeight minus the visible list height.
     */
    private int rightScroll = 0;
    /**
     * Pixel offset of the error list; the scroll handler only stops it going below zero.
     */
    private int errorScroll = 0;

    /**
     * Screen rectangle of the credit text, rewritten on every render and read by the click
     * handler; all four stay zero until the first render.
     */
    private int linkX, linkY, linkWidth, linkHeight;

    private final String TITLE = "BlockPrintr";
    private final String CREDIT_TEXT = "Created by Alex Sample // videos.example/@AlexSample";
    private final String CREDIT_URL = "https://videos.example/@AlexSample";

    // Layout state
    private int rightContentHeight = 0;
    /**
     * Counts method_25393 calls so that reloadFiles runs on every 20th one.
     */
    private int tickCounter = 0;

    public final class_8132 layout = new class_8132(this);

    protected FileListWidget fileList;
    /**
     * Option entries handed to the file list widget in initWidgets.
     */
    protected final class_7172<?>[] tabs;

    private List<String> filePaths;
    /**
     * Stays null until reloadFiles first runs; initWidgets calls it before anything draws or
     * scrolls, because both iterate this list.
     */
    private List<ConvertedFileEntry> convertedFiles;

    /**
     * Hit rectangles for visible rows of the left panel; cleared and refilled on each render.
     */
    private final List<LazIconEntry> lazEntries = new ArrayList<>();
    /**
     * Hit rectangles for every row of the right panel, visible or not; cleared and refilled on
     * each render.
     */
    private final List<NbtIconEntry> nbtEntries = new ArrayList<>();
    /**
     * Hit rectangles for the rows of the error list, despite the type name; cleared and refilled
     * on each render.
     */
    private final List<ClickableRecentPlacement> recentPlacements = new ArrayList<>();

    /**
     * Extra multiplier applied on top of the GUI scale to titles and list text, so list text is
     * drawn at 1.5 times the scaled size.
     */
    private static final float TEXT_SCALE = 1.5f;
    /**
     * The sizes below are unscaled units; the draw, scroll and click code multiply them by
     * GuiScale.scale and cast to int before use.
     */
    private static final int PADDING = 5;
    private static final int ROW_HEIGHT = 20;
    private static final int SMALL_GAP = 2;
    private static final int CREDIT_GAP = 15;
    private static final int TINY_GAP = 2;
    private static final int HEADER_HEIGHT = 44;
    /**
     * Unscaled footer height; with a scale of 1.0 the footer takes 250 pixels, leaving
     * screenHeight minus 294 for the three columns.
     */
    private static final int FOOTER_HEIGHT = 250;
    private static final int LINE_SPACING = 6;
    private static final int ICON_SPACING = 4;

    /**
     * The screen title is the mod name; tabs is kept for the file list built in initWidgets.
     */
    public HudScreen(class_7172<?>[] tabs) {
        super(class_2561.method_30163(PrintrMod.getModName()));
        this.tabs = tabs;
    }

    /**
     * Lays out the footer buttons and the file list widget; the column panels are not widgets and
     * are drawn directly by the render method.
     */
    protected void initWidgets() {
        double scale = GuiScale.scale(this.field_22789, this.field_22790);

        // Must run first so convertedFiles is filled before the first render or scroll reads it.
        reloadFiles();

        int screenWidth = field_22789;
        int screenHeight = field_22790;

        // Header
        int headerHeight = (int) (HEADER_HEIGHT * scale);

        // Footer
        int footerHeight = (int) (FOOTER_HEIGHT * scale);

        // Content area
        int containerHeight = screenHeight - headerHeight - footerHeight;

        // FOOTER BUTTONS COMPONENT
        addFooterButtons(screenWidth / 3, screenHeight - footerHeight, screenWidth / 3, footerHeight, scale);

        int startY = headerHeight;

        // MAIN FILE LIST COMPONENT
        this.fileList = new FileListWidget(field_22787, screenWidth, containerHeight, this);
        // Gives the file list the option entries from the constructor, then registers it with
        // method_25429 below.
        this.fileList.addOptions(tabs);

        method_25429(fileList);
    }

    /**
     * Places the three footer buttons inside the middle third of the footer. Example: screen width
     * 900 and scale 1.0 give footerWidth 300, a big width of 225 at x 337 and a small width of 120
     * at x 390, with buttons 20 pixels high.
     */
    private void addFooterButtons(int startX, int startY, int footerWidth,
                                  int footerHeight, double scale) {
        int padding = PADDING;
        int buttonHeight = (int) (ROW_HEIGHT * scale);
        int bigButtonWidth = (int) (footerWidth * 0.75);
        int smallButtonWidth = (int) (footerWidth * 0.4);

        int bigButtonX = startX + (footerWidth - bigButtonWidth) / 2;
        int smallButtonX = startX + (footerWidth - smallButtonWidth) / 2;

        // The Done button sits at the bottom edge of the footer, one padding above it; the other
        // two stack downward from the top.
        int bigButtonY = startY + footerHeight - padding - buttonHeight;
        // Options goes one button height plus PADDING below this row, so the two top buttons never
        // overlap.
        int smallButtonY = startY + padding;

        // Open Folder button
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Open Folder"), (button) ->
                        class_156.method_668().method_672(PathResolver.getInputDir().toFile()))
                .method_46434(bigButtonX, smallButtonY, bigButtonWidth, buttonHeight)
                .method_46436(class_7919.method_47407(class_2561.method_30163("Place scan files in here! Valid types: .laz, .las, .xyz, .pts, .ply, .dxf, .obj, .glb, .gltf")))
                .method_46431());

        // Options button
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Options"), (__) ->
                        field_22787.method_1507(new OptionsScreen()))
                .method_46434(smallButtonX, smallButtonY + buttonHeight + PADDING, smallButtonWidth, buttonHeight)
                .method_46431());

        // Done button
        this.method_37063(class_4185.method_46430(class_5244.field_24334, (__) ->
                        field_22787.method_1507(null))
                .method_46434(bigButtonX, bigButtonY, bigButtonWidth, buttonHeight)
                .method_46431());
    }

    /**
     * Draws the header, the credit link, the three columns and the error list, then shows at most
     * one tooltip per list for whatever row the mouse is over. The hit-rectangle lists are rebuilt
     * in the middle of this method, so the hover code below always tests against positions from
     * this same frame.
     */
    @ClientOnly
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);

        double scale = GuiScale.scale(field_22789, field_22790);
        int screenWidth = field_22789;
        int screenHeight = field_22790;
        int padding = PADDING;

        // Draw header
        int headerY = (int) (padding * scale);
        // Title drawn centred, gold, at TEXT_SCALE times the GUI scale.
        drawScaledCenteredText(ctx, TITLE, screenWidth / 2f, headerY, 0xFFD700, TEXT_SCALE * (float) scale);
        // Moves down one scaled row plus a small gap so the credit line sits under the title.
        headerY += (int) (ROW_HEIGHT * scale) + (int) (SMALL_GAP * scale);

        // Credit link
        linkY = headerY;
        // The link rectangle uses the unscaled font width and a height of CREDIT_GAP times scale;
        // the click handler tests this same rectangle.
        linkWidth = field_22793.method_1727(CREDIT_TEXT);
        linkX = (screenWidth - linkWidth) / 2;
        linkHeight = (int) (CREDIT_GAP * scale);

        // Draw credit with hyperlink styling
        ctx.method_27535(field_22793,
                class_2561.method_43470(CREDIT_TEXT)
                        .method_27694(style -> style
                                .method_10977(class_124.field_1080)
                                .method_10978(true)),
                linkX,
                linkY,
                0xAAAAAA
        );

        // Cleared before the panels draw because each panel appends its own rows; without this the
        // lists would grow on every frame and keep stale positions.
        lazEntries.clear();
        nbtEntries.clear();
        recentPlacements.clear();

        int headerHeight = (int) (HEADER_HEIGHT * scale);
        int footerHeight = (int) (FOOTER_HEIGHT * scale);
        int containerHeight = screenHeight - headerHeight - footerHeight;
        // Three equal columns: files at x 0, progress at one third, structures at two thirds.
        int columnWidth = screenWidth / 3;
        int startX = 0;
        int startY = headerHeight;

        // Draw three columns
        drawFilesPanel(ctx, startX, startY, columnWidth, containerHeight, scale);
        drawStructuresPanel(ctx, startX + 2 * screenWidth / 3, startY, columnWidth,
                containerHeight, scale);
        drawConvertingProgress(ctx, startX + columnWidth, startY, columnWidth,
                containerHeight, scale);
        // Errors go in the left third of the footer, below the file list, and share that column's
        // width.
        drawConversionErrors(ctx, startX, screenHeight - footerHeight,
                columnWidth, footerHeight, scale);

        // Handle hover effects for conversion errors
        for (ClickableRecentPlacement p : recentPlacements) {
            // Row positions are stored unscrolled, so the current errorScroll is subtracted to get
            // the drawn position.
            int drawY = p.y - errorScroll;
            if (isInside(mouseX, mouseY, p.x, drawY, p.width, p.height)) {
                // A row with no detail shows no tooltip but still ends the search, so rows further
                // down are not tested.
                if (p.conversionError.detail() != null) {
                    ctx.method_51438(field_22793,
                            class_2561.method_30163(p.conversionError.detail()),
                            mouseX, mouseY);
                }
                break;
            }
        }

        // Calculate visible area for NBT entries
        int headerBottom = startY;
        // Equals headerHeight plus the column height, so it is the top of the footer.
        int footerTop = startY + (screenHeight - headerHeight - footerHeight);
        int titleHeight = (int) (ROW_HEIGHT * scale);
        int visibleTop = headerBottom + titleHeight;
        int buttonAreaBottom = footerTop;

        // Handle hover effects for NBT entries
        for (NbtIconEntry entry : nbtEntries) {
            int deleteDrawY = entry.deleteY - rightScroll;
            // A button only counts as hovered when part of it lies inside the visible list area;
            // rows scrolled out of view are still in nbtEntries and would otherwise match.
            if (deleteDrawY + entry.deleteH >= visibleTop &&
                    deleteDrawY <= buttonAreaBottom &&
                    isInside(mouseX, mouseY, entry.deleteX, deleteDrawY,
                            entry.deleteW, entry.deleteH)) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("Remove Structure").method_27692(class_124.field_1061),
                        mouseX, mouseY);
                break;
            }

            // The checks run in a fixed order per row, and the first match shows its tooltip and
            // ends the whole loop.
            int wrenchDrawY = entry.wrenchY - rightScroll;
            if (wrenchDrawY + entry.wrenchH >= visibleTop &&
                    wrenchDrawY <= buttonAreaBottom &&
                    isInside(mouseX, mouseY, entry.wrenchX, wrenchDrawY,
                            entry.wrenchW, entry.wrenchH)) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("Edit Settings").method_27692(class_124.field_1065),
                        mouseX, mouseY);
                break;
            }

            int plusDrawY = entry.plusY - rightScroll;
            if (plusDrawY + entry.plusH >= visibleTop &&
                    plusDrawY <= buttonAreaBottom &&
                    isInside(mouseX, mouseY, entry.plusX, plusDrawY,
                            entry.plusW, entry.plusH)) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("Rotate +90°").method_27692(class_124.field_1060),
                        mouseX, mouseY);
                break;
            }

            int flipDrawY = entry.flipY - rightScroll;
            if (flipDrawY + entry.flipH >= visibleTop &&
                    flipDrawY <= buttonAreaBottom &&
                    isInside(mouseX, mouseY, entry.flipX, flipDrawY,
                            entry.flipW, entry.flipH)) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("Rotate -90°").method_27692(class_124.field_1060),
                        mouseX, mouseY);
                break;
            }

            int minusDrawY = entry.minusY - rightScroll;
            if (minusDrawY + entry.minusH >= visibleTop &&
                    minusDrawY <= buttonAreaBottom &&
                    isInside(mouseX, mouseY, entry.minusX, minusDrawY,
                            entry.minusW, entry.minusH)) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("Flip Structure").method_27692(class_124.field_1075),
                        mouseX, mouseY);
                break;
            }

            int textDrawY = entry.textY - rightScroll;
            if (textDrawY + entry.textH >= visibleTop &&
                    textDrawY <= buttonAreaBottom &&
                    isInside(mouseX, mouseY, entry.textX, textDrawY,
                            entry.textW, entry.textH)) {
                // Hovering the name shows a multi-line tooltip with the place's dimensions, world
                // path, block position and a teleport hint, matching what a click on the name
                // does.
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470(entry.getPrettyName())
                        .method_27695(class_124.field_1065, class_124.field_1067));
                tooltip.add(class_2561.method_43470("Dimensions: " + entry.savedPlace.getDimensions())
                        .method_27692(class_124.field_1060));
                // Shows only the path part of the world's registry key.
                tooltip.add(class_2561.method_43470("World: " + entry.savedPlace.getWorld().method_27983().method_29177().method_12832())
                        .method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470("Position: " + entry.savedPlace.getBlockPos())
                        .method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470(""));
                tooltip.add(class_2561.method_43470("Click to teleport!").method_27692(class_124.field_1054));
                ctx.method_51434(field_22793, tooltip, mouseX, mouseY);
                break;
            }
        }

        // Handle hover effects for LAZ entries
        for (LazIconEntry entry : lazEntries) {
            // No visibility test is needed here because drawFilesPanel only records rows that are
            // in view.
            int textDrawY = entry.textY - leftScroll;
            int plusDrawY = entry.uploadY - leftScroll;
            int minusDrawY = entry.wrenchY - leftScroll;

            if (isInside(mouseX, mouseY, entry.uploadX, plusDrawY,
                    entry.uploadWidth, entry.uploadHeight)) {
                List<class_2561> tooltip = new ArrayList<>();
                // In singleplayer the tooltip explains the two mouse buttons; otherwise it only
                // warns, since the click handler places the file whatever this shows.
                if (PrintrMod.MC.method_1542()) {
                    class_5250 quickPlaceText = class_2561.method_43470("Quick Place " + entry.getPrettyName())
                            .method_27692(class_124.field_1060);
                    class_5250 quickPlaceTextDesc = class_2561.method_43470("Left Click: Place Air | Right Click: Don't Place Air")
                            .method_27692(class_124.field_1075);
                    tooltip.add(quickPlaceText);
                    tooltip.add(quickPlaceTextDesc);
                } else {
                    tooltip.add(class_2561.method_43470("Works on Singleplayer only!").method_27692(class_124.field_1061));
                }
                ctx.method_51434(field_22793, tooltip, mouseX, mouseY);
                break;
            }

            if (isInside(mouseX, mouseY, entry.wrenchX, minusDrawY,
                    entry.wrenchWidth, entry.wrenchHeight)) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("Placement Settings").method_27692(class_124.field_1060),
                        mouseX, mouseY);
                break;
            }

            if (isInside(mouseX, mouseY, entry.textX, textDrawY,
                    entry.textWidth, entry.textHeight)) {
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470(entry.structureData.getPrint().getPrettyName())
                        .method_27695(class_124.field_1065, class_124.field_1067));

                // Extra lines from the scan file info are added after a blank spacer only when
                // that info exists.
                if (entry.structureData.reader.getScanFileInfo() != null) {
                    tooltip.add(class_2561.method_30163(""));
                    tooltip.addAll(entry.structureData.reader.getScanFileInfo().getDisplayLines());
                }

                ctx.method_51434(field_22793, tooltip, mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Draws the left column: a title, then one row per converted file with its name, an edit glyph
     * and a quick-place glyph, clipped to the column and shifted up by leftScroll. When the list
     * is empty it shows wrapped help text instead. Rows drawn outside the view are not recorded,
     * so they cannot be hovered or clicked.
     */
    private void drawFilesPanel(class_332 ctx, int startX, int startY, int width,
                                int height, double scale) {
        drawScaledCenteredText(ctx, "Printr Files", startX + width / 2f,
                startY + SMALL_GAP, 0xFFD700, TEXT_SCALE * (float) scale);

        int titleHeight = (int) (ROW_HEIGHT * scale);
        int listStartY = startY + titleHeight;
        int containerHeight = height - titleHeight;
        // Uses a fixed font height of 9 scaled by the GUI scale and TEXT_SCALE; at scale 1.0 that
        // is 13 pixels, plus 6 of spacing, giving a 19-pixel row.
        int lineHeight = (int) (9 * scale * TEXT_SCALE);

        int iconAreaWidth = (int) (30 * scale);
        int maxTextWidth = width - PADDING * 2 - iconAreaWidth;
        int lineSpacing = (int) (LINE_SPACING * scale);

        // Clips drawing to the list area and translates everything up by leftScroll, so rows are
        // drawn at unscrolled y values; the pop and clip release further down must run to undo
        // both.
        ctx.method_44379(startX, listStartY, startX + width,
                listStartY + containerHeight);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, -leftScroll, 0);

        int contentHeight = 0;
        int y = listStartY;
        for (ConvertedFileEntry entry : convertedFiles) {
            String name = entry.print.getPrettyName();
            // Names longer than 30 characters are cut to 27 plus "...", so a 35-character name
            // becomes 30 characters.
            int maxNameLength = 30;
            if (name.length() > maxNameLength) {
                name = name.substring(0, maxNameLength - 3) + "...";
            }

            int fullNameWidth = field_22793.method_1727(name);
            String displayName = name;

            // A second, pixel-based cut follows: if the name is still wider than the text area it
            // is trimmed to fit with room left for "...".
            if (fullNameWidth > maxTextWidth) {
                int maxDisplayWidth = maxTextWidth - field_22793.method_1727("...");
                displayName = trimToWidth(name, maxDisplayWidth) + "...";
            }

            // Every row has the same height, which the scroll handler relies on when it recomputes
            // the left scroll limit from the file count.
            int rowHeight = lineHeight + lineSpacing;
            drawScaledText(ctx, displayName, startX + PADDING, y,
                    0xAAAAAA, (float) (scale * TEXT_SCALE));

            int iconX = startX + width - iconAreaWidth;
            int iconY = y;

            // Settings icon
            int plusSymX = iconX + (int) (16 * scale);
            int plusSymY = iconY;
            // The edit glyph is yellow in singleplayer and grey otherwise; it is still recorded
            // and clickable in both cases.
            drawScaledText(ctx, "✎", plusSymX, plusSymY,
                    PrintrMod.MC.method_1542() ? 0xFFFF00 : 0x808080, (float) (scale * TEXT_SCALE));

            // Quick place icon
            int minusSymX = iconX;
            int minusSymY = iconY;
            drawScaledText(ctx, "♢", minusSymX, minusSymY,
                    0x00FF00, (float) (scale * TEXT_SCALE));

            int viewTop = startY + titleHeight;
            int viewBottom = viewTop + containerHeight;

            // Compares the scrolled row position with the view bounds; a row partly inside the
            // view still counts.
            boolean textInView = (y - leftScroll + rowHeight > viewTop) &&
                    (y - leftScroll < viewBottom);
            if (textInView) {
                boolean truncated = fullNameWidth > maxTextWidth;

                // Records the name rectangle, the quick-place glyph as the upload rectangle and
                // the edit glyph as the wrench rectangle, all at the unscrolled y; widths and
                // heights are scaled to match the drawn text.
                this.lazEntries.add(new LazIconEntry(
                        entry.print.getKey(),
                        entry,
                        truncated,
                        startX + PADDING,
                        y,
                        (int) (field_22793.method_1727(displayName) * scale * TEXT_SCALE),
                        (int) (field_22793.field_2000 * scale * TEXT_SCALE),
                        minusSymX,
                        minusSymY,
                        (int) (16 * scale),
                        (int) (field_22793.field_2000 * scale * TEXT_SCALE),
                        plusSymX,
                        plusSymY,
                        (int) (16 * scale),
                        (int) (field_22793.field_2000 * scale * TEXT_SCALE)
                ));
            }

            y += rowHeight;
            contentHeight += rowHeight;
        }

        // Drawn inside the same clip and translation, so the help text also moves with leftScroll.
        if (convertedFiles.isEmpty()) {
            String emptyMsg = "This is where your converted files will show up once you add files! " +
                    "Click \"Open Folder\" to open the input folder where you can drag your " +
                    "3D object/scan files!";

            int paddingX = PADDING;
            int extraIndentX = 3;

            int textX = startX + paddingX + extraIndentX;
            int availableWidth = width - (paddingX + extraIndentX) - PADDING;
            // Help text is drawn at 80 percent of the normal list text size and wrapped to the
            // column width minus padding and a 3-pixel indent.
            float textScale = (float) (scale * TEXT_SCALE * 0.8);

            List<String> lines = wrapText(emptyMsg, availableWidth, textScale);

            int lineHeightEmpty = (int) (field_22793.field_2000 * textScale);
            int startYEmpty = startY + titleHeight + PADDING;

            int yEmpty = startYEmpty;
            for (String line : lines) {
                drawScaledText(ctx, line, textX, yEmpty, 0xFFFFFF, textScale);
                yEmpty += lineHeightEmpty;
            }
        }

        // Pops the translation and releases the clip opened above; the scrollbar is drawn after
        // this so it is neither clipped nor shifted.
        ctx.method_51448().method_22909();
        ctx.method_44380();

        // The thumb is only drawn when the rows are taller than the view. Example: view 200,
        // content 400 gives maxScroll 200 and a thumb 100 high; with leftScroll 100 it sits
        // 100/200 of the way along the 100 free pixels, at offset 50.
        if (contentHeight > containerHeight) {
            int scrollX = startX + width - 5 + (int) (10 * scale);
            int startScrollY = startY + titleHeight;

            int maxScroll = Math.max(0, contentHeight - containerHeight);
            int scrollHeight = maxScroll == 0 ? containerHeight :
                    (int) (containerHeight *
                            ((float) containerHeight / contentHeight));
            int scrollPos = maxScroll == 0 ? 0 :
                    (int) ((float) leftScroll / maxScroll *
                            (containerHeight - scrollHeight));

            ctx.method_25294(scrollX, startScrollY + scrollPos,
                    scrollX + 4, startScrollY + scrollPos + scrollHeight,
                    0xFFFCCF03);
        }
    }

    /**
     * Greedy word wrap on measured pixel width times scale. Words are never split: a word wider
     * than maxWidth ends up alone on its own line, and if it is the very first word an empty line
     * comes before it.
     */
    private List<String> wrapText(String text, int maxWidth, float scale) {
        List<String> lines = new ArrayList<>();
        // Splits on single spaces, so two spaces in a row produce an empty word that still takes a
        // space in the line.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (field_22793.method_1727(testLine) * scale > maxWidth) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            } else {
                if (currentLine.length() > 0) currentLine.append(" ");
                currentLine.append(word);
            }
        }
        // Adds the last partial line; empty input yields one empty line, since the single empty
        // word becomes the current line only if non-empty, and here it is not added.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    /**
     * Draws the right column. Outside singleplayer only the title appears and no rows are
     * recorded, so the right panel cannot be hovered or clicked there. In singleplayer it lists
     * the saved places, newest first, each with an edit glyph, its name, three transform glyphs
     * and a delete glyph, clipped and shifted by rightScroll.
     */
    private void drawStructuresPanel(class_332 ctx, int startX, int startY,
                                     int width, int height, double scale) {
        drawScaledCenteredText(ctx, "In-Game Structures", startX + width / 2f,
                startY + SMALL_GAP, 0xFFD700, TEXT_SCALE * (float) scale);

        if (PrintrMod.MC.method_1542()) {
            ArrayList<SavedPlace> savedPlaces = PrintrMod.getPrintHandler().getPlacesForCurrentServer();

            // With no places it draws help text and returns before any clip is opened and before
            // rightContentHeight is changed.
            if (savedPlaces.isEmpty()) {
                int titleHeight = (int) (ROW_HEIGHT * scale);
                int padding = PADDING;
                int extraIndentX = 3;

                int textX = startX + padding + extraIndentX;
                int availableWidth = width - (padding + extraIndentX) - padding;
                float textScale = (float) (scale * TEXT_SCALE * 0.8);

                String emptyMsg = "This is where your in-game structures will be " +
                        "listed once you've placed them in game! Click the green icon " +
                        "next to your converted files to quick convert!";
                List<String> lines = wrapText(emptyMsg, availableWidth, textScale);

                int lineHeight = (int) (field_22793.field_2000 * textScale);
                int startYEmpty = startY + titleHeight + padding;

                int yEmpty = startYEmpty;
                for (String line : lines) {
                    drawScaledText(ctx, line, textX, yEmpty, 0xFFFFFF, textScale);
                    yEmpty += lineHeight;
                }
                return;
            }

            int titleHeight = (int) (ROW_HEIGHT * scale);
            int listStartY = startY + titleHeight;
            int containerHeight = height - titleHeight;

            ctx.method_44379(startX, listStartY, startX + width,
                    listStartY + containerHeight);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, -rightScroll, 0);

            int lineSpacing = (int) (LINE_SPACING * scale);
            int buttonSpacing = (int) (ICON_SPACING * scale);
            int iconSpacing = (int) (10 * scale);
            int buttonSize = (int) (16 * scale);

            float iconScale = (float) (scale * TEXT_SCALE);

            // Measure the rotate and flip icons
            int plusSymWidth = drawScaledTextAndReturnSize(ctx, "↻", 0, 0, 0x00FF00, iconScale * 1.65f)[0];
            int flipSymWidth = drawScaledTextAndReturnSize(ctx, "⬇", 0, 0, 0x00FFFF, iconScale * 1.65f)[0];
            int minusSymWidth = drawScaledTextAndReturnSize(ctx, "↺", 0, 0, 0xFF0000, iconScale * 1.65f)[0];

            // Sum of the three glyph widths, each followed by one button spacing.
            int totalButtonsWidth = plusSymWidth + buttonSpacing +
                    flipSymWidth + buttonSpacing +
                    minusSymWidth + buttonSpacing;

            int buttonsStartX = startX + PADDING - iconSpacing + totalButtonsWidth;

            // Width left for the name between the left glyph group estimate and the glyphs on the
            // right, less a further 35 scaled pixels.
            int availableTextWidth = startX + width - iconSpacing - buttonsStartX - (int) (35 * scale);
            int estimatedMaxChars = (int) (availableTextWidth / (float) iconScale);

            // The delete glyph is right-aligned, one button size and PADDING in from the column
            // edge.
            int deleteX = startX + width - buttonSize - PADDING;
            // The three transform glyphs are packed immediately to the left of the delete glyph,
            // separated by buttonSpacing.
            int iconsStartX = deleteX - buttonSpacing -
                    (plusSymWidth + buttonSpacing + flipSymWidth + buttonSpacing + minusSymWidth);

            int y = listStartY;
            int contentHeight = 0;

            // Sorted by placed time ascending and then reversed, so the most recently placed
            // structure is at the top.
            List<SavedPlace> sortedPlaces = savedPlaces.stream()
                    .sorted(Comparator.comparingLong(SavedPlace::getPlacedTime))
                    .toList()
                    .reversed();

            // Reset before the loop and set again after it, so the scroll limit always reflects
            // the rows drawn this frame.
            rightContentHeight = 0;

            for (SavedPlace entry : sortedPlaces) {
                int nbtEntryStartX = startX + PADDING;

                int currentElementX = nbtEntryStartX;

                int wrenchX = currentElementX;
                // The edit glyph is drawn and measured in one call; its width shifts the name to
                // the right of it.
                int[] wrenchSize = drawScaledTextAndReturnSize(ctx, "✎", wrenchX, y,
                        PrintrMod.MC.method_1542() ? 0xFFFF00 : 0x808080, iconScale);
                int wrenchWidth = wrenchSize[0];

                int prettyNameStartX = nbtEntryStartX + wrenchWidth + buttonSpacing;
                String prettyName = entry.getPrettyName();
                // Names longer than 25 characters are cut to 22 plus "...", so 30 characters
                // become 25.
                prettyName = prettyName.length() > 25 ? prettyName.substring(0, 22) + "..." : prettyName;
                int prettyNameWidth = field_22793.method_1727(prettyName);

                // Then trimmed by measured width, leaving room for "...", if the shortened name is
                // still too wide.
                if (prettyNameWidth > availableTextWidth) {
                    int maxDisplayWidth = availableTextWidth - field_22793.method_1727("...");
                    prettyName = trimToWidth(prettyName, maxDisplayWidth) + "...";
                }

                int[] prettyNameSize = drawScaledTextAndReturnSize(ctx, prettyName, prettyNameStartX, y,
                        0xAAAAAA, iconScale);
                int prettyNameDrawWidth = prettyNameSize[0];
                int prettyNameHeight = prettyNameSize[1];

                int iconX = iconsStartX;
                // The larger transform glyphs are drawn 6 scaled pixels above the row, and the
                // middle one 2, while their hit rectangles below are stored at the row y.
                float iconTextY = (float) y - (float) (6 * scale);

                int[] plusIconSize = drawScaledTextAndReturnSize(ctx, "↺", iconX, iconTextY,
                        0x00FF00, iconScale * 1.65f);
                int plusIconX = iconX;
                iconX += plusIconSize[0] + buttonSpacing;

                iconTextY = (float) y - (float) (2 * scale);

                int[] flipIconSize = drawScaledTextAndReturnSize(ctx, "⬇", iconX, iconTextY,
                        0x00FFFF, iconScale * 1.65f);
                int flipIconX = iconX;
                iconX += flipIconSize[0] + buttonSpacing;

                iconTextY = (float) y - (float) (6 * scale);

                int[] minusIconSize = drawScaledTextAndReturnSize(ctx, "↻", iconX, iconTextY,
                        0xFF0000, iconScale * 1.65f);
                int minusIconX = iconX;

                int deleteIconY = y;
                drawScaledText(ctx, "✖", deleteX, deleteIconY,
                        0xFF0000, iconScale);

                // Stores the full name, not the shortened one, along with every rectangle at the
                // unscrolled y; each row is recorded whether or not it is in view, so hover and
                // click apply their own view checks.
                nbtEntries.add(new NbtIconEntry(
                        entry.getPrettyName(),
                        entry,
                        prettyNameWidth > availableTextWidth,
                        prettyNameStartX,
                        y,
                        prettyNameDrawWidth,
                        prettyNameHeight,
                        deleteX,
                        deleteIconY,
                        buttonSize,
                        field_22793.field_2000,
                        wrenchX,
                        y,
                        wrenchWidth,
                        wrenchSize[1],
                        plusIconX,
                        y,
                        plusIconSize[0],
                        plusIconSize[1],
                        flipIconX,
                        y,
                        flipIconSize[0],
                        flipIconSize[1],
                        minusIconX,
                        y,
                        minusIconSize[0],
                        minusIconSize[1]
                ));

                // Rows advance by the measured name height plus button spacing, so row height
                // follows the text size rather than a fixed value.
                y += prettyNameHeight + buttonSpacing;
                contentHeight += prettyNameHeight + buttonSpacing;
            }

            // Read by the scroll handler to cap rightScroll; it is the total row height from this
            // frame.
            rightContentHeight = contentHeight;

            ctx.method_51448().method_22909();
            ctx.method_44380();

            // Same thumb formula as the left panel, drawn at the column's right padding and driven
            // by rightScroll.
            if (contentHeight > containerHeight) {
                int scrollX = startX + width - PADDING;
                int startScrollY = listStartY;

                int maxScroll = Math.max(0, contentHeight - containerHeight);
                int scrollHeight = maxScroll == 0 ? containerHeight :
                        (int) (containerHeight * ((float) containerHeight / contentHeight));
                int scrollPos = maxScroll == 0 ? 0 :
                        (int) ((float) rightScroll / maxScroll *
                                (containerHeight - scrollHeight));

                ctx.method_25294(scrollX,
                        startScrollY + scrollPos,
                        scrollX + 4,
                        startScrollY + scrollPos + scrollHeight,
                        0xFFFCCF03);
            }
        }
    }

    /**
     * Draws the current conversion as a title and a bar centred in the middle column.
     */
    private void drawConvertingProgress(class_332 ctx, int startX, int startY,
                                        int width, int height, double scale) {
        ConversionProgress progress = PrintrMod.getConvertHandler().getCurrentProgress();
        // Nothing is drawn when no conversion is running.
        if (progress == null) return;

        int y = startY + height / 2;
        int x = startX + width / 2;

        drawScaledCenteredText(ctx, "Converting " + progress.name, x,
                y - (int) (ROW_HEIGHT * scale), 0xFFD700, (float) scale);

        int barWidth = (int) (width * 0.8);
        int barHeight = (int) (10 * scale);
        int barY = y + (int) (10 * scale);

        ctx.method_25294(x - barWidth / 2, barY, x - barWidth / 2 + barWidth,
                barY + barHeight, 0xFF444444);
        // The green fill is the fraction of the bar width: with width 300 the bar is 240 wide, and
        // a fraction of 0.5 fills 120 pixels.
        ctx.method_25294(x - barWidth / 2, barY,
                x - barWidth / 2 + (int) (progress.fraction * barWidth),
                barY + barHeight, 0xFF00FF00);
    }

    /**
     * Draws one row per conversion error in the left third of the footer, clipped and shifted by
     * errorScroll, and records each row for hover and click.
     */
    private void drawConversionErrors(class_332 ctx, int startX, int startY,
                                      int width, int height, double scale) {
        HashMap<String, ConversionError> errors =
                PrintrMod.getConvertHandler().getErrors();

        // With no errors there is no title and recentPlacements stays empty, so the footer area
        // has nothing to hover or click.
        if (errors.isEmpty()) return;

        drawScaledCenteredText(ctx, "Conversion Errors", startX + width / 2f,
                startY + SMALL_GAP, 0xFFD700, TEXT_SCALE * (float) scale);

        int titleHeight = (int) (ROW_HEIGHT * scale);
        int listStartY = startY + titleHeight;
        int containerHeight = height - titleHeight;

        int lineSpacing = (int) (LINE_SPACING * scale);

        ctx.method_44379(startX, listStartY, startX + width,
                listStartY + containerHeight);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, -errorScroll, 0);

        int y = listStartY;
        // Rows follow HashMap iteration order, which need not match the order the errors were
        // added.
        for (Map.Entry<String, ConversionError> entry : errors.entrySet()) {
            String errorText = entry.getKey() + " " + entry.getValue().describe();
            // Rows advance by the unscaled font height plus 4, plus the scaled line spacing, even
            // though the text itself is drawn at TEXT_SCALE.
            int lineHeight = field_22793.field_2000 + 4;
            drawScaledText(ctx, errorText, startX + PADDING, y, 0xAAAAAA, (float) (scale * TEXT_SCALE));
            // The whole column width is clickable for each row, at the unscrolled y.
            recentPlacements.add(new ClickableRecentPlacement(entry.getValue(), startX, y, width, lineHeight));
            y += lineHeight + lineSpacing;
        }

        ctx.method_51448().method_22909();
        ctx.method_44380();
    }

    /**
     * Left and top edges count as inside; right and bottom edges do not, so two touching
     * rectangles never both match.
     */
    private boolean isInside(double mouseX, double mouseY, int x, int y,
                             int width, int height) {
        return mouseX >= x && mouseX < x + width &&
                mouseY >= y && mouseY < y + height;
    }

    /**
     * Routes a scroll event to one panel by mouse position and clamps that panel's offset; any
     * consumed event returns true.
     */
    @ClientOnly
    @Override
    public boolean method_25401(double mouseX, double mouseY,
                                double horizontalAmount, double verticalAmount) {
        double scale = GuiScale.scale(field_22789, field_22790);

        int panelWidth = field_22789;
        int panelHeight = field_22790;

        // Scrolling over the left third scrolls the file list. The maximum scroll is recomputed
        // from the file count with the same row height the panel uses when drawing.
        // Over the footer the left third scrolls the error list instead (the last branch).
        if (mouseX < field_22789 / 3 && mouseY < panelHeight - (int) (FOOTER_HEIGHT * scale)) {
            int headerHeight = (int) (HEADER_HEIGHT * scale);
            int footerHeight = (int) (FOOTER_HEIGHT * scale);
            int containerHeight = panelHeight - headerHeight - footerHeight;
            int titleHeight = (int) (ROW_HEIGHT * scale);
            int lineSpacing = (int) (LINE_SPACING * scale);

            int visibleHeight = containerHeight - titleHeight;

            int lineHeight = (int) (field_22793.field_2000 * scale * TEXT_SCALE);
            int contentHeight = convertedFiles.size() * (lineHeight + lineSpacing);
            int maxScroll = Math.max(0, contentHeight - visibleHeight);

            // One wheel notch of 1.0 moves the list 10 pixels; a positive amount lowers the
            // offset, moving toward the top.
            leftScroll -= (int) (verticalAmount * 10);
            if (leftScroll < 0) leftScroll = 0;
            if (leftScroll > maxScroll) leftScroll = maxScroll;
            return true;
        }

        // The right third scrolls the structures list at any height, including over the footer.
        if (mouseX > panelWidth * 2 / 3) {
            int headerHeight = (int) (HEADER_HEIGHT * scale);
            int footerHeight = (int) (FOOTER_HEIGHT * scale);
            int containerHeight = panelHeight - headerHeight - footerHeight;
            int titleHeight = (int) (ROW_HEIGHT * scale);
            int visibleHeight = containerHeight - titleHeight;

            // Uses rightContentHeight from the last render, so the limit matches the rows most
            // recently drawn.
            int maxScroll = Math.max(0, rightContentHeight - visibleHeight);
            rightScroll -= (int) (verticalAmount * 10);
            if (rightScroll < 0) rightScroll = 0;
            if (rightScroll > maxScroll) rightScroll = maxScroll;
            return true;
        }

        // Only reached for the left third when the mouse is not above the footer; the offset is
        // bounded below by zero only.
        if (mouseX < field_22789 / 3 && mouseY > field_22790 / 2) {
            errorScroll = Math.max(0, errorScroll - (int) (verticalAmount * 10));
            return true;
        }

        // Anything not handled above goes to the parent screen.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Quick-places a converted file at the player's position with default art flags, then closes
     * the screen with method_25419.
     */
    private void placeFile(String filename, boolean placeAir) {
        class_746 player = PrintrMod.MC.field_1724;
        // Without a player nothing happens and the screen stays open.
        if (player == null) {
            return;
        }

        Path path = PathResolver.printrFile(filename);
        PcdReader reader = new PcdReader(path);

        // The block limit comes from the scan file's recommended scale when the file exists and
        // has scan info; otherwise it is 100.
        PrintSettings printSettings =
                PrintSettings.forPlaceAir(placeAir)
                        .withMaxBlocks((reader.fileExists() && reader.getScanFileInfo() != null
                                ? reader.getScanFileInfo().recommendedScale()
                                : 100));

        class_2338 pos = class_2338.method_49638(player.method_19538());

        // Each placement gets a new random UUID.
        PrintJob activePrint = new PrintJob(
                filename,
                pos,
                printSettings,
                UUID.randomUUID()
        );

        List<ArtFlagSetting> activeSettings = new ArrayList<>();
        // One setting per default art flag, with its RGB colour converted to Lab values.
        for (ArtFlag flag : ArtFlagList.getArtFlags(BlockArtFlag.getDefaultFlags())) {
            float[] rgb = ColorMath.rgbToLab(flag.getRgb());
            activeSettings.add(new ArtFlagSetting(flag.getName(), rgb));
        }

        // The reader checks the scale against the settings before the job writes and places.
        reader.checkScale(printSettings);
        activePrint.writeAndPlace(activeSettings);
        method_25419();
    }

    /**
     * Handles clicks in a fixed priority: the credit link, then the left list, then the right
     * list, then the error list, then the parent screen. Every list test uses the rectangles from
     * the last render, offset by the matching scroll value.
     */
    @ClientOnly
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        double scale = GuiScale.scale(field_22789, field_22790);

        int headerHeight = (int) (HEADER_HEIGHT * scale);
        int footerHeight = (int) (FOOTER_HEIGHT * scale);
        int containerHeight = field_22790 - headerHeight - footerHeight;
        int titleHeight = (int) (ROW_HEIGHT * scale);

        // Both columns share the same vertical bounds: below the header and panel title, above the
        // footer.
        int leftVisibleTop = headerHeight + titleHeight;
        int leftVisibleBottom = headerHeight + containerHeight;

        int rightVisibleTop = headerHeight + titleHeight;
        int rightVisibleBottom = headerHeight + containerHeight;

        int bottomSectionY = field_22790 - footerHeight;
        int bottomSectionBottom = field_22790;

        // Unlike isInside, this test includes the right and bottom edges of the link.
        if (mouseX >= linkX && mouseX <= linkX + linkWidth &&
                mouseY >= linkY && mouseY <= linkY + linkHeight) {
            class_156.method_668().method_670(CREDIT_URL);
            return true;
        }

        if (mouseX < field_22789 / 3 &&
                mouseY >= leftVisibleTop && mouseY <= leftVisibleBottom) {
            for (LazIconEntry entry : lazEntries) {
                // Only the top of the glyph is checked against the view, so a glyph partly above
                // the view cannot be clicked.
                int adjustedY = entry.uploadY - leftScroll;

                if (adjustedY >= leftVisibleTop && adjustedY <= leftVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.uploadX, adjustedY,
                            entry.uploadWidth, entry.uploadHeight)) {
                        String filename = entry.filename;
                        // Button 0 passes true for placeAir; any other button passes false.
                        placeFile(filename, button == 0);
                        return true;
                    }
                }

                adjustedY = entry.wrenchY - leftScroll;

                if (adjustedY >= leftVisibleTop && adjustedY <= leftVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.wrenchX, adjustedY,
                            entry.wrenchWidth, entry.wrenchHeight)) {
                        String filename = entry.filename;
                        // The edit glyph opens placement options for the file, with this screen
                        // passed in.
                        PrintrMod.MC.method_1507(new PlacementOptionsScreen(this, filename));
                        return true;
                    }
                }
            }
        }

        // Rows are tested in list order; for each row the delete, edit, the three transform glyphs
        // and the name are tried in turn, and the first hit returns.
        if (mouseX > field_22789 * 2 / 3 &&
                mouseY >= rightVisibleTop && mouseY <= rightVisibleBottom) {
            for (NbtIconEntry entry : nbtEntries) {
                int adjustedDeleteY = entry.deleteY - rightScroll;

                if (adjustedDeleteY >= rightVisibleTop && adjustedDeleteY <= rightVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.deleteX, adjustedDeleteY,
                            entry.deleteW, entry.deleteH)) {
                        // The screen is closed first, then a chat message is shown if a player
                        // exists, then the place is removed.
                        method_25419();

                        if (PrintrMod.MC.field_1724 != null) {
                            PrintrMod.MC.field_1724.method_7353(class_2561.method_43470
                                            ("Removing " + entry.savedPlace.getPrettyName())
                                    .method_27692(class_124.field_1054), false);
                        }

                        PrintrMod.getPrintHandler().removePlace(entry.savedPlace);
                        return true;
                    }
                }

                int adjustedWrenchY = entry.wrenchY - rightScroll;
                if (adjustedWrenchY >= rightVisibleTop && adjustedWrenchY <= rightVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.wrenchX, adjustedWrenchY,
                            entry.wrenchW, entry.wrenchH)) {
                        // Edit opens only in singleplayer; otherwise a call on the player is
                        // queued through execute instead.
                        if (PrintrMod.MC.method_1542()) {
                            PrintrMod.MC.method_1507(new PlacementOptionsScreen(this,
                                    entry.filename, entry.savedPlace));
                        } else {
                            PrintrMod.MC.execute(() -> {
                                PrintrMod.MC.field_1724.method_56078(class_3417.field_14833);
                            });
                        }
                        return true;
                    }
                }

                int adjustedPlusY = entry.plusY - rightScroll;
                if (adjustedPlusY >= rightVisibleTop && adjustedPlusY <= rightVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.plusX, adjustedPlusY,
                            entry.plusW, entry.plusH)) {
                        PrintrMod.MC.field_1724.method_7353(class_2561.method_43470
                                        ("Rotating " + entry.getPrettyName() + " by +90°")
                                .method_27692(class_124.field_1060), false);

                        SavedPlace placeToPlace = entry.savedPlace;
                        PrintSettings settingsToPlace = placeToPlace.getPrintSettings();

                        // Adds 90 and wraps into 0 to 359: 270 becomes 360, which wraps to 0.
                        int newRot = ((settingsToPlace.getRotation() + 90) % 360 + 360) % 360;
                        PrintSettings newSettings = settingsToPlace.withRotation(newRot);

                        placeToPlace.placeWithSettings(entry.filename, newSettings);
                        return true;
                    }
                }

                // A hit on the minus rectangle flips the place and places it again with the
                // flipped settings.
                int adjustedFlipY = entry.minusY - rightScroll;
                if (adjustedFlipY >= rightVisibleTop && adjustedFlipY <= rightVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.minusX, adjustedFlipY,
                            entry.minusW, entry.minusH)) {
                        PrintrMod.MC.field_1724.method_7353(class_2561.method_43470("Flipping " +
                                        entry.getPrettyName())
                                .method_27692(class_124.field_1060), false);

                        SavedPlace placeToFlip = entry.savedPlace;
                        PrintSettings settingsToFlip = placeToFlip.getPrintSettings();

                        PrintSettings newSettings = settingsToFlip.flipped();
                        placeToFlip.placeWithSettings(entry.filename, newSettings);
                        return true;
                    }
                }

                // A hit on the flip rectangle rotates by -90 and places again.
                int adjustedMinusY = entry.flipY - rightScroll;
                if (adjustedMinusY >= rightVisibleTop && adjustedMinusY <= rightVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.flipX, adjustedMinusY,
                            entry.flipW, entry.flipH)) {
                        PrintrMod.MC.field_1724.method_7353(class_2561.method_43470
                                        ("Rotating " + entry.getPrettyName() + " by -90°")
                                .method_27692(class_124.field_1060), false);

                        SavedPlace placeToPlace = entry.savedPlace;
                        PrintSettings settingsToPlace = placeToPlace.getPrintSettings();

                        // The extra plus 360 keeps the result non-negative: 0 minus 90 gives -90,
                        // and (-90 + 360) % 360 is 270.
                        int newRot = ((settingsToPlace.getRotation() - 90) % 360 + 360) % 360;
                        PrintSettings newSettings = settingsToPlace.withRotation(newRot);

                        placeToPlace.placeWithSettings(entry.filename, newSettings);
                        return true;
                    }
                }

                // Clicking the name closes the screen and teleports the player to the saved place.
                int adjustedTextY = entry.textY - rightScroll;
                if (adjustedTextY >= rightVisibleTop && adjustedTextY <= rightVisibleBottom) {
                    if (isInside(mouseX, mouseY, entry.textX, adjustedTextY,
                            entry.textW, entry.textH)) {
                        method_25419();
                        class_1132 server = PrintrMod.MC.method_1576();
                        if (server != null) {
                            // The teleport runs on the server thread; the server player is looked
                            // up by the client's own name and nothing happens if none is found.
                            server.execute(() -> {
                                SavedPlace place = entry.savedPlace;
                                class_3222 serverPlayer = server.method_3760()
                                        .method_14566(PrintrMod.MC.method_53462().getName());
                                if (serverPlayer != null) {
                                    // The target uses the place's world and position,
                                    // class_243.field_1353 and zero for both angles.
                                    serverPlayer.method_61275(new class_5454(
                                            place.getWorld(),
                                            place.getPos().method_61082(),
                                            class_243.field_1353,
                                            0,
                                            0,
                                            class_5454.field_52245));
                                }
                            });
                        }
                        return true;
                    }
                }
            }
        }

        // A hit on any error row consumes the click, but only an error that reports itself
        // clickable opens the error screen.
        if (mouseX < field_22789 / 3 &&
                mouseY >= bottomSectionY && mouseY <= bottomSectionBottom) {
            for (ClickableRecentPlacement p : recentPlacements) {
                int adjustedY = p.y - errorScroll;
                if (isInside(mouseX, mouseY, p.x, adjustedY, p.width, p.height)) {
                    if (p.conversionError.isClickable()) {
                        PrintrMod.MC.method_1507(new ConversionErrorScreen(this,
                                p.conversionError));
                    }
                    return true;
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Counts calls and reloads the file lists on every 20th one, so new or removed files show up
     * without reopening the screen.
     */
    @ClientOnly
    @Override
    public void method_25393() {
        super.method_25393();
        this.tickCounter++;

        if (this.tickCounter % 20 == 0) {
            reloadFiles();
        }
    }

    /**
     * Rebuilds the input file list and the converted file list from disk; the new converted list
     * is assigned only at the end, so readers never see a half-filled list.
     */
    public void reloadFiles() {
        Path path = PathResolver.getInputDir();
        this.filePaths = new ArrayList<>();

        for (SupportedFileType type : SupportedFileType.values()) {
            String ext = type.getExtension().toLowerCase();
            filePaths.addAll(FileScanner.listFiles(path, ext));
        }
        // The list of every file in the input folder is added after the per-extension lists.
        filePaths.addAll(FileScanner.listAllFiles(path));

        // Converted files are the .printr files in the output folder.
        List<String> printrFiles = FileScanner.listFiles(PathResolver.getOutputDir(), ".printr");

        List<ConvertedFileEntry> printrEntries = new ArrayList<>();
        for (String filename : printrFiles) {
            ConvertedPrint print = PrintrMod.getConvertHandler()
                    .getPrint(filename);

            // A file with no print known to the convert handler is left out of the panel.
            if (print == null) continue;

            Path resolvedPath = PathResolver.printrFile(filename);
            PcdReader reader = new PcdReader(resolvedPath);
            printrEntries.add(new ConvertedFileEntry(filename, print, reader));
        }
        this.convertedFiles = printrEntries;
    }

    /**
     * Keeps characters from the start while their summed widths, each measured on its own, stay
     * within maxWidth. Example: with maxWidth 20 and 6-pixel characters, three fit (18) and the
     * fourth would make 24, so three are returned.
     */
    private String trimToWidth(String text, int maxWidth) {
        int width = 0;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = field_22793.method_1727(String.valueOf(c));
            // Stops at the first character that would overflow; later narrower characters are not
            // tried.
            if (width + charWidth > maxWidth) break;
            out.append(c);
            width += charWidth;
        }
        return out.toString();
    }

    /**
     * Screen rectangles for one visible left-panel row: the name, the quick-place glyph and the
     * edit glyph, with y values before scrolling.
     */
    @ClientOnly
    static class LazIconEntry {
        final String filename;
        final ConvertedFileEntry structureData;
        final boolean isTruncated;
        final int textX, textY, textWidth, textHeight;
        final int uploadX, uploadY, uploadWidth, uploadHeight;
        final int wrenchX, wrenchY, wrenchWidth, wrenchHeight;

        public LazIconEntry(String filename, ConvertedFileEntry structureData,
                            boolean isTruncated, int textX, int textY,
                            int textWidth, int textHeight,
                            int uploadX, int uploadY, int uploadWidth,
                            int uploadHeight,
                            int wrenchX, int wrenchY, int wrenchWidth,
                            int wrenchHeight) {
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

        public String getPrettyName() {
            // Shown in the quick-place tooltip; it is the filename with the .printr extension
            // removed by PathResolver.
            return PathResolver.removePrintrExtension(filename);
        }
    }

    /**
     * Screen rectangles for one right-panel row: the name, delete, edit and three transform
     * glyphs, with y values before scrolling, plus the saved place they act on.
     */
    @ClientOnly
    static class NbtIconEntry {
        final String filename;
        final String prettyName;
        final SavedPlace savedPlace;
        final boolean isTruncated;
        final int textX, textY, textW, textH;
        final int deleteX, deleteY, deleteW, deleteH;
        final int wrenchX, wrenchY, wrenchW, wrenchH;
        final int plusX, plusY, plusW, plusH;
        final int minusX, minusY, minusW, minusH;
        final int flipX, flipY, flipW, flipH;

        public NbtIconEntry(
                String filename,
                SavedPlace savedPlace,
                boolean isTruncated,
                int textX, int textY, int textW, int textH,
                int deleteX, int deleteY, int deleteW, int deleteH,
                int wrenchX, int wrenchY, int wrenchW, int wrenchH,
                int plusX, int plusY, int plusW, int plusH,
                int minusX, int minusY, int minusW, int minusH,
                int flipX, int flipY, int flipW, int flipH
        ) {
            this.filename = filename;
            // Computed once here so hover and click code can reuse it on every frame.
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

    /**
     * Holds the conversion error behind one error row and that row's rectangle, stored before
     * scrolling.
     */
    @ClientOnly
    static class ClickableRecentPlacement {
        final ConversionError conversionError;
        final int x, y, width, height;

        public ClickableRecentPlacement(ConversionError conversionError,
                                        int x, int y, int width, int height) {
            this.conversionError = conversionError;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
