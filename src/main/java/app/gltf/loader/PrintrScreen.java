/*
 * Draws the main screen with three scrolling panels: converted .printr files, structures already
 * placed in the current world, and conversion errors. It also draws a title, a clickable credit
 * line, an optional progress bar and its buttons. Every render clears and rebuilds the row lists,
 * storing each row's icon and text boxes in unscrolled content coordinates. The tooltip pass at
 * the end of render and the click handler test the mouse against those boxes after subtracting the
 * matching scroll offset, and the wheel handler clamps each offset to the limit the last render
 * computed. reloadFiles must fill printrFiles before the first render; init does this, and the
 * tick handler repeats it so new files appear while the screen stays open.
 */
package app.gltf.loader;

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
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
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
 * Main Printr screen.
 *
 * Responsibilities:
 * - Render panels listing the discovered Printr files and the in-game structures.
 * - Provide interactive controls: quick place a Printr file (left click places air, right click doesn't),
 *   edit placement settings, remove structures, rotate/flip/teleport actions, etc.
 * - Show the current conversion progress and any conversion errors.
 *
 * Each panel is a custom scrolling list whose rows remember their on-screen hit areas.
 */
public class PrintrScreen extends BaseScreen {
    /**
     * Built fresh in init from the sources array and registered with the screen, so it takes part
     * in input handling.
     */
    protected OptionList sourceList;
    /**
     * Kept from the constructor so each init can fill a new option list with the same options.
     */
    protected final class_7172<?>[] sources;

    public final class_8132 narrationManager = new class_8132(this);
    /**
     * Input file names gathered by reloadFiles from every supported extension plus the full folder
     * listing; rebuilt as a new list on each reload.
     */
    private List<String> scanFiles;
    /**
     * Entries for the left panel. reloadFiles replaces the whole list in one assignment, and
     * renderPrintrFiles iterates it without a null check.
     */
    private List<ConvertedFileEntry> printrFiles;

    /**
     * Boxes for the .printr rows that overlap the visible band, rebuilt each frame; clicks use the
     * boxes from the most recent frame.
     */
    private final List<HudScreen$LazIconEntry> printrRows = new ArrayList<>();
    /**
     * Boxes for structure rows: label, remove, settings and the three transform icons, with
     * positions in content coordinates.
     */
    private final List<HudScreen$NbtIconEntry> structureRows = new ArrayList<>();
    /**
     * One box per error row together with the error it stands for, used for the hover tooltip and
     * the click that opens details.
     */
    private final List<HudScreen$ClickableRecentPlacement> errorRows = new ArrayList<>();

    /**
     * Scale applied to the title only; LABEL_SCALE is used for panel text and icons.
     */
    private static final float TEXT_SCALE = 1.5f;
    /**
     * Panel text is drawn at this scale, so unscaled font widths are divided by it when they are
     * compared with pixel budgets.
     */
    private static final float LABEL_SCALE = 1.5f;
    /**
     * Space kept to the right of a file name for its two icons when deciding whether the name must
     * be trimmed.
     */
    private static final int ICON_COLUMN_WIDTH = 105;
    /**
     * Gap between the right edge of the structure panel and the screen edge; it sets both the clip
     * width and the name budget.
     */
    private static final int STRUCTURE_MARGIN = 35;
    /**
     * Pixels taken from the structure name budget before it is converted to unscaled font units.
     */
    private static final int NAME_PADDING = 60;
    /**
     * Horizontal gap between the icons of a structure row, and part of the error row offset.
     */
    private static final int ROW_PADDING = 8;
    private final String credit = "Created by Sample Maker // video.example/@samplemaker";
    private final String creditUrl = "https://video.example/@samplemaker";

    /**
     * Credit box corner and width, recomputed each render and read by the click handler, so a
     * click is tested against the last drawn position.
     */
    private int creditX;
    private int creditY;

    private int creditWidth;

    /**
     * Scroll offsets in pixels for each panel, paired with limits that render computes as content
     * height minus the 170 pixels of visible content.
     */
    private int printrScroll = 0;
    private int structureScroll = 0;
    private int printrMaxScroll = 0;
    private int structureMaxScroll = 0;
    private int errorScroll = 0;
    private int errorMaxScroll = 0;
    /**
     * Fixed panel geometry. Each panel's height includes a 30-pixel header, leaving 170 pixels for
     * scrolled rows; the error panel reuses listWidth and listHeight.
     */
    private final int listX = 15;
    private final int listY = 40;
    private final int listHeight = 200;
    /**
     * Set in init to 70% of the screen width, so a width of 854 puts the structure panel at x 597.
     */
    private int structureColumnX = 0;
    private final int structureY = 40;
    private final int structureHeight = 200;
    private final int errorX = 20;
    private final int errorY = 250;
    private final int listWidth = 300;
    private final int panelHeight = 200;

    /**
     * Counts ticks to schedule periodic file reloads.
     */
    private int tickCount = 0;

    /**
     * Creates the screen and stores the provided options (shown by the source list).
     * @param sources Array of class_7172 options handed to the source list widget.
     */
    public PrintrScreen(class_7172<?>[] sources) {
        // The mod name becomes the title, which render draws centered near the top.
        super(class_2561.method_30163(ModContext.getModName()));
        this.sources = sources;
    }

    /**
     * Called when the screen is initialized. Reloads the file lists, creates the buttons and the source list,
     * and positions the structure column.
     */
    protected void method_25426() {
        // Runs first so printrFiles holds a list before the first render walks it.
        reloadFiles();

        // Resolved once here and captured by the button lambda below.
        Path folder = PathResolver.getInputDir();

        // Open folder button
        int openW = 240, openH = 20;
        // Centers the button: a screen width of 854 gives (854 - 240) / 2 = 307.
        int openX = (this.field_22789 - openW) / 2;
        int openY = 200;
        this.method_37063(
                class_4185.method_46430(class_2561.method_30163("Open Folder"), btn -> {
                            // Hands the input folder to the system opener so the user can drop
                            // scan files into it.
                            class_156.method_668().method_672(folder.toFile());
                        })
                        .method_46434(openX, openY, openW, openH)
                        .method_46436(class_7919
                                .method_47407(class_2561.method_30163("Place scan files in here! Valid types: .laz, .las, .xyz, .pts, .ply, .dxf, .obj, .glb, .gltf")))
                        .method_46431()
        );

        // Advanced Options button (opens AdvancedOptionsScreen)
        int advW = 120, advH = 16;
        // Centered like Open Folder and placed 6 pixels below it, at y 226; the new screen
        // receives this one as its parent.
        int advX = (this.field_22789 - advW) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Advanced Options"), btn -> {
            this.field_22787.method_1507(new AdvancedOptionsScreen(this));
        }).method_46434(advX, openY + openH + 6, advW, advH).method_46431());


        // The option list takes the full screen width and a height of the screen height minus 90.
        this.sourceList = new OptionList(this.field_22787, this.field_22789, this.field_22790 - 90, this);
        this.sourceList.addOptions(this.sources);
        this.method_25429(this.sourceList);
        this.addDoneButton();
        // Set after the widgets; render uses it for the structure panel and the wheel handler uses
        // it for that panel's region.
        this.structureColumnX = (int) (this.field_22789 * 0.7);

    }

    @ClientOnly
    protected void addDoneButton() {
        // A 200-wide button centered 27 pixels above the bottom edge; clicking sets the current
        // screen to null, which closes the interface.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> {
            this.field_22787.method_1507(null);
        }).method_46434(this.field_22789 / 2 - 100, this.field_22790 - 27, 200, 20).method_46431());
    }

    @ClientOnly
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The base render runs first so everything drawn below appears on top of it.
        super.method_25394(graphics, mouseX, mouseY, delta);

        float titleScale = TEXT_SCALE;
        drawScaledText(graphics, this.field_22785.getString(), this.field_22789 / 2.0f, 10, 0xFFD700, titleScale);

        // Measured every frame so the credit stays centered after a resize and the click handler
        // tests the same box that was drawn.
        creditWidth = this.field_22793.method_1727(credit);
        creditX = (this.field_22789 - creditWidth) / 2;
        creditY = 25;
        graphics.method_27535(
                this.field_22793,
                class_2561.method_43470(credit)
                        .method_27694(s -> s
                                .method_10977(class_124.field_1080)
                                .method_10978(true)),
                creditX, creditY, 0xAAAAAA
        );

        // The bar appears only while the convert handler reports a current job; with none, nothing
        // is drawn between credit and panels.
        ConversionProgress holder = PrintrMod.getConvertHandler().getCurrentProgress();
        if (holder != null) {
            double progress = holder.fraction;
            String label = holder.name;

            drawScaledText(graphics, label, this.field_22789 / 2.0f, 45, 0xFFD700, 1.0f);

            int barWidth = 200;
            int barHeight = 10;
            int barX = (this.field_22789 - barWidth) / 2;
            int barY = 60;

            graphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF444444);

            // The fill is the fraction times 200 and truncated, so a fraction of 0.35 fills 70
            // pixels of the grey track.
            int fillWidth = (int) (progress * barWidth);
            int progressColor = 0xFF00FF00;

            graphics.method_25294(barX, barY, barX + fillWidth, barY + barHeight, progressColor);
        }

        // Clearing before the panels redraw means no box from the previous frame or scroll
        // position can receive a hover or a click.
        printrRows.clear();
        structureRows.clear();
        errorRows.clear();

        // Panels are drawn before the tooltip loops so any tooltip lands above the rows.
        renderPrintrFiles(graphics);
        renderStructures(graphics);
        renderErrors(graphics);

        // Boxes are in content coordinates, so the error scroll is subtracted before testing. Only
        // the first row under the cursor counts; a row with null detail shows nothing but still
        // ends the search.
        for (HudScreen$ClickableRecentPlacement errorRow : errorRows) {
            int y = errorRow.y - errorScroll;
            if (isInRect(mouseX, mouseY, errorRow.x, y, errorRow.width, errorRow.height)) {
                if (errorRow.conversionError.detail() != null) {
                    graphics.method_51438(this.field_22793, class_2561.method_30163(errorRow.conversionError.detail()), mouseX, mouseY);
                }
                break;
            }

        }

        // Each structure row tests its boxes in a fixed order: delete, wrench, plus, flip, minus,
        // then label. The first hit shows its tooltip and ends the loop, and the labels match the
        // actions the click handler runs for the same boxes.
        for (HudScreen$NbtIconEntry structureRow : structureRows) {
            int y = structureRow.deleteY - structureScroll;

            if (isInRect(mouseX, mouseY, structureRow.deleteX, y, structureRow.deleteW, structureRow.deleteH)) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43470("Remove Structure").method_27692(class_124.field_1061),
                        mouseX, mouseY);
                break;
            }
            y = structureRow.wrenchY - structureScroll;
            if (isInRect(mouseX, mouseY, structureRow.wrenchX, y, structureRow.wrenchW, structureRow.wrenchH)) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43470("Edit Settings").method_27692(class_124.field_1065),
                        mouseX, mouseY);
                break;
            }

            y = structureRow.plusY - structureScroll;
            if (isInRect(mouseX, mouseY, structureRow.plusX, y, structureRow.plusW, structureRow.plusH)) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43470("Rotate +90°").method_27692(class_124.field_1060),
                        mouseX, mouseY);
                break;
            }

            y = structureRow.flipY - structureScroll;
            if (isInRect(mouseX, mouseY, structureRow.flipX, y, structureRow.flipW, structureRow.flipH)) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43470("Rotate -90°").method_27692(class_124.field_1060),
                        mouseX, mouseY);
                break;
            }

            y = structureRow.minusY - structureScroll;
            if (isInRect(mouseX, mouseY, structureRow.minusX, y, structureRow.minusW, structureRow.minusH)) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43470("Flip Structure").method_27692(class_124.field_1075),
                        mouseX, mouseY);
                break;
            }

            // The label tooltip lists name, dimensions, the path part of the world id and the
            // block position, followed by a teleport hint.
            y = structureRow.textY - structureScroll;
            if (isInRect(mouseX, mouseY, structureRow.textX, y, structureRow.textW, structureRow.textH)) {
                List<class_2561> tooltip = new ArrayList<>();

                tooltip.add(class_2561.method_43470(structureRow.getPrettyName())
                        .method_27695(class_124.field_1065, class_124.field_1067));
                tooltip.add(class_2561.method_43470("Dimensions: " + structureRow.savedPlace.getDimensions())
                        .method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470("World: " + structureRow.savedPlace.getWorld().method_27983().method_29177().method_12832())
                        .method_27692(class_124.field_1060));
                tooltip.add(class_2561.method_43470("Position: " + structureRow.savedPlace.getBlockPos())
                        .method_27692(class_124.field_1060));
                // An empty line separates the details from the hint.
                tooltip.add(class_2561.method_43470(""));
                tooltip.add(class_2561.method_43470("Click to teleport!")
                        .method_27692(class_124.field_1054));

                graphics.method_51434(this.field_22793, tooltip, mouseX, mouseY);
                break;
            }
        }

        // Each .printr row tests the place icon first, then the settings icon, then the name, and
        // stops at the first match.
        for (HudScreen$LazIconEntry printrRow : printrRows) {
            int y = printrRow.textY - printrScroll;
            int y2 = printrRow.uploadY - printrScroll;
            int y3 = printrRow.wrenchY - printrScroll;

            if (isInRect(mouseX, mouseY, printrRow.uploadX, y2, printrRow.uploadWidth, printrRow.uploadHeight)) {
                List<class_2561> info = new ArrayList<>();
                // The same call gates the structure panel in renderStructures. When it is false,
                // the tooltip shows a warning in place of the quick-place line.
                if (ModContext.client.method_1542()) {
                    info.add(class_2561.method_43470("Quick Place " + printrRow.getPrettyName()).method_27692(class_124.field_1060));
                } else {
                    info.add(class_2561.method_43470("Works on Singleplayer only!").method_27692(class_124.field_1061));
                }
                info.add(class_2561.method_43470("Left Click: Place Air | Right Click: Don't Place Air").method_27692(class_124.field_1075));
                graphics.method_51434(this.field_22793, info, mouseX, mouseY);
                break;
            } else if (isInRect(mouseX, mouseY, printrRow.wrenchX, y3, printrRow.wrenchWidth, printrRow.wrenchHeight)) {
                graphics.method_51438(
                        this.field_22793,
                        class_2561.method_43470("Placement Settings").method_27692(class_124.field_1060),
                        mouseX, mouseY
                );

                break;
            } else if (isInRect(mouseX, mouseY, printrRow.textX, y, printrRow.textWidth, printrRow.textHeight)) {
                List<class_2561> tooltip = new ArrayList<>();

                tooltip.add(class_2561.method_43470(printrRow.structureData.getPrint().getPrettyName())
                        .method_27695(class_124.field_1065, class_124.field_1067));

                // The file info section, with a blank line before it, is added only when the
                // reader returns info.
                if (printrRow.structureData.reader.getScanFileInfo() != null) {
                    tooltip.add(class_2561.method_30163(""));
                    tooltip.addAll(printrRow.structureData.reader.getScanFileInfo().getDisplayLines());
                }
                graphics.method_51434(this.field_22793, tooltip, mouseX, mouseY);
                break;
            }
        }
    }

    @ClientOnly
    private void renderPrintrFiles(class_332 g) {
        // The header is drawn at listY and rows start 30 pixels below it, at y 70 with the default
        // layout.
        int y = listY;
        drawText(g, "Printr Files:", listX, y, 0xFFD700, LABEL_SCALE);
        y += 30;

        // Content is clipped to a 300 by 170 pixel band under the header, so scrolled rows cannot
        // draw over the header or the panels below.
        int clipTop = y;
        g.method_44379(listX, clipTop, listX + listWidth, clipTop + (listHeight - 30));
        // Pushing and translating by the negative scroll lets rows use content coordinates; the
        // pop below restores the matrix before the scrollbar is drawn in screen space.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -printrScroll, 0);

        int drawY = y;
        int totalHeight = 0;
        // Names stop 126 pixels left of the screen center: with width 854 this is 301.
        int maxTextX = this.field_22789 / 2 - 120 - 6;

        int visibleTop = clipTop;
        int visibleBottom = clipTop + (listHeight - 30);

        for (ConvertedFileEntry entry : printrFiles) {
            String prefix = "➥";
            int nameColor = 0xAAAAAA;

            // Converts the pixel budget to unscaled font units: (301 - 15 - 105) / 1.5 = 120.67,
            // truncated to 120.
            int maxNameWidth = (int) ((maxTextX - listX - ICON_COLUMN_WIDTH) / LABEL_SCALE);
            String label = entry.print.getPrettyName();
            int labelWidth = this.field_22793.method_1727(label);
            String displayName = label;
            boolean truncated = false;
            // labelWidth is unscaled, like maxNameWidth, so the comparison is consistent; a
            // trimmed name fits the budget and then gets "..." appended.
            if (labelWidth > maxNameWidth) {
                displayName = trimToWidth(label, maxNameWidth) + "...";
                truncated = true;
            }

            int[] pfxSize = drawTextMeasured(g, prefix, listX, drawY, 0xFFD700, LABEL_SCALE);
            int[] nameSize = drawTextMeasured(g, displayName, listX + pfxSize[0] + 6, drawY, nameColor, LABEL_SCALE);

            int textW = pfxSize[0] + nameSize[0];
            int textH = nameSize[1];

            // The pencil icon starts 8 pixels after the prefix and name, and the diamond icon 20
            // pixels to the right of that.
            int iconX = listX + textW + 8;
            int removeIconX = iconX + 20;
            int removeIconY = drawY;
            int settingsX = iconX;
            int settingsY = drawY;
            drawText(g, "✎", iconX, drawY, 0xFFFF00, LABEL_SCALE);
            drawText(g, "♢", removeIconX, drawY, 0x00FF00, LABEL_SCALE);

            // Only rows inside the clipped area get hit areas
            int absY = drawY - printrScroll;
            // A partial overlap is enough. With the band at 70 to 240, a row at content y 250
            // scrolled by 20 has absY 230 and still gets a box.
            if (absY + textH > visibleTop && absY < visibleBottom) {
                // Both icon boxes use the pencil glyph's width times 1.5 and a height of 9 times
                // 1.5, truncated to 13.
                printrRows.add(new HudScreen$LazIconEntry(entry.print.getKey(), entry, truncated, listX + pfxSize[0] + 6, drawY, nameSize[0], textH, removeIconX, removeIconY, (int) (this.field_22793.method_1727("✎") * LABEL_SCALE), (int) (9 * LABEL_SCALE), settingsX, settingsY, (int) (this.field_22793.method_1727("✎") * LABEL_SCALE), (int) (9 * LABEL_SCALE)));
            }

            // Rows advance by their scaled text height plus 6, and the same amount is summed for
            // the scroll limit.
            drawY += textH + 6;
            totalHeight += textH + 6;
        }

        g.method_51448().method_22909();
        g.method_44380();

        // Any overflow becomes the scroll limit: 340 pixels of rows gives 340 - 170 = 170, and
        // fitting content gives 0.
        printrMaxScroll = Math.max(0, totalHeight - (listHeight - 30));
        if (totalHeight > listHeight - 30) {
            int barX = listX - 8;
            int barWidth = 4;
            // The thumb is the visible share of the track: 170 / 340 × 170 = 85 pixels.
            int barHeight = (int) ((float) (listHeight - 30) / totalHeight * (listHeight - 30));
            // The thumb moves in proportion to the offset: a scroll of 85 out of 170 places it 0.5
            // × 85 = 42 pixels below clipTop. This branch runs only when the limit is positive, so
            // the division never sees zero.
            int barY = clipTop + (int) ((float) printrScroll / printrMaxScroll * (listHeight - 30 - barHeight));
            g.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFFFCCF03);
        }
    }

    @ClientOnly
    private void renderStructures(class_332 g) {
        // The panel is drawn only when this call returns true; otherwise structureRows stays empty
        // and no structure box can be hovered or clicked.
        if (!ModContext.client.method_1542()) return;

        List<SavedPlace> savedStructures = PrintrMod.getPrintHandler().getPlacesForCurrentServer();
        // With no saved places, the header is skipped as well.
        if (savedStructures.isEmpty()) return;

        int panelX = this.structureColumnX;
        int panelY = structureY;

        drawText(g, "In-Game Structures:", panelX, panelY, 0xFFD700, LABEL_SCALE);
        panelY += 30;

        int clipTop = panelY;
        int clipLeft = structureColumnX;
        // The clip runs to 35 pixels from the right edge: with width 854 the panel is 854 - 597 -
        // 35 = 222 pixels wide.
        int clipWidth = this.field_22789 - panelX - STRUCTURE_MARGIN;
        int clipHeight = structureHeight - 30;

        g.method_44379(clipLeft, clipTop, clipLeft + clipWidth, clipTop + clipHeight);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -structureScroll, 0);

        int totalHeight = 0;
        // The name budget in font units is (222 - 60) / 1.5 = 108 for that width.
        int maxTextX = this.field_22789 - panelX - STRUCTURE_MARGIN;
        int maxTextWidth = (int) ((maxTextX - NAME_PADDING) / LABEL_SCALE);
        float iconScale = 2.25f;
        // Read once per render and used only to choose the settings icon color.
        boolean singleplayer = ModContext.client.method_1542();

        // Newest structures first
        for (SavedPlace structure : savedStructures.stream().sorted(Comparator.comparingLong(SavedPlace::getPlacedTime)).toList().reversed()) {
            String prefix = "➥";
            int pfxColor = 0xFFD700;
            int nameColor = 0xAAAAAA;

            String label = structure.getName();
            int labelWidth = this.field_22793.method_1727(label);
            String displayName = label;
            boolean truncated = false;
            if (labelWidth > maxTextWidth) {
                displayName = trimToWidth(label, maxTextWidth) + "...";
                truncated = true;
            }

            int drawX = panelX;

            int[] pfxSize = drawTextMeasured(g, prefix, drawX, panelY, pfxColor, LABEL_SCALE);
            int pw = pfxSize[0];
            int h = pfxSize[1];
            drawX += pw + ROW_PADDING;
            int reloadIconX = drawX;
            // Centers the larger glyph on the row: with h = 13 the offset is (13 - 20.25) / 2 =
            // -3.625, so a row at y 70 draws the icon at 66.
            int reloadIconY = (int) (panelY + (h - 9 * iconScale) / 2f);
            int[] reloadIconSize = drawTextMeasured(g, "↺", drawX, reloadIconY, 0x00FF00, iconScale);
            int reloadIconW = reloadIconSize[0];
            int reloadIconH = reloadIconSize[1];
            drawX += reloadIconW + ROW_PADDING;

            int flipIconX = drawX;
            int flipIconY = panelY;
            int[] flipSize = drawTextMeasured(g, "⬇", drawX, panelY, 0x00FFFF, LABEL_SCALE);
            int flipIconW = flipSize[0];
            int flipIconH = flipSize[1];
            drawX += flipIconW + ROW_PADDING;

            int rotateIconX = drawX;
            int rotateIconY = (int) (panelY + (h - 9 * iconScale) / 2f);
            int[] rotateIconSize = drawTextMeasured(g, "↻", drawX, rotateIconY, 0xFF0000, iconScale);
            int rotateIconW = rotateIconSize[0];
            int rotateIconH = rotateIconSize[1];
            drawX += rotateIconW + ROW_PADDING;

            int labelX = drawX;
            int labelY = panelY;
            int[] labelSize = drawTextMeasured(g, displayName, drawX, panelY, nameColor, LABEL_SCALE);
            int labelW = labelSize[0];
            int labelH = labelSize[1];
            drawX += labelW;

            int removeIconX = drawX + 8;
            int removeIconY = panelY;
            drawText(g, "✖", removeIconX, removeIconY, 0xFF0000, LABEL_SCALE);

            // The remove and settings boxes both use the pencil glyph width scaled by 1.5,
            // whatever glyph is drawn.
            int iconW = (int) (this.field_22793.method_1727("✎") * LABEL_SCALE);
            int iconH = (int) (9 * LABEL_SCALE);

            // The settings icon sits one icon width plus ROW_PADDING to the right of the remove
            // icon.
            int settingsIconX = removeIconX + iconW + ROW_PADDING;
            int settingsIconY = panelY;
            drawText(g, "✎", settingsIconX, settingsIconY, singleplayer ? 0xFFFF00 : 0x808080, LABEL_SCALE);

            // Only rows wholly inside the clipped band get a hit area, so no hidden row takes a click.
            if (panelY - structureScroll >= clipTop && panelY - structureScroll + labelH <= clipTop + clipHeight)
                structureRows.add(new HudScreen$NbtIconEntry(structure.getName(), structure, truncated, labelX, labelY, labelW, labelH, removeIconX, removeIconY, iconW, iconH, settingsIconX, settingsIconY, iconW, iconH, reloadIconX, reloadIconY, reloadIconW, reloadIconH, flipIconX, flipIconY, flipIconW, flipIconH, rotateIconX, rotateIconY, rotateIconW, rotateIconH));

            // Structure rows are spaced by label height plus 8, and the same amount is summed for
            // the scroll limit.
            panelY += labelH + 8;
            totalHeight += labelH + 8;
        }

        g.method_51448().method_22909();
        g.method_44380();
        // Uses the same formula as the file panel, with its own 170-pixel visible height.
        structureMaxScroll = Math.max(0, totalHeight - (structureHeight - 30));
        if (totalHeight > structureHeight - 30) {
            int scrollX = clipLeft - 8;
            int scrollW = 4;
            int scrollH = (int) ((float) (structureHeight - 30) / totalHeight * (structureHeight - 30));
            // Runs only when the content overflows, so structureMaxScroll is positive and the
            // division is defined.
            int scrollY = clipTop + (int) ((float) structureScroll / structureMaxScroll * (structureHeight - 30 - scrollH));
            g.method_25294(scrollX, scrollY, scrollX + scrollW, scrollY + scrollH, 0xFFFCCF03);
        }
    }

    @ClientOnly
    private void renderErrors(class_332 g) {
        // With no errors, the header and scrollbar are skipped as well.
        HashMap<String, ConversionError> errors = PrintrMod.getConvertHandler().getErrors();
        if (errors.isEmpty()) return;

        int x = errorX;
        int y = errorY;

        drawText(g, "Conversion Errors:", x, y, 0xFFD700, LABEL_SCALE);
        y += 30;

        int clipTop = y;
        g.method_44379(x, clipTop, x + listWidth, clipTop + (listHeight - 30));
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -errorScroll, 0);

        float drawY = y;
        int totalHeight = 0;
        int textColor = 0xAAAAAA;
        // The map is a HashMap, so the row order follows its iteration order, not the order in
        // which errors were added.
        for (Map.Entry<String, ConversionError> entry : errors.entrySet()) {
            String prefix = "➥";
            int pfxColor = 0xFF0000;

            // Each row shows the map key followed by the error's own description.
            String label = entry.getKey() + " " + entry.getValue().describe();
            int labelWidth = this.field_22793.method_1727(prefix);


            // The text starts after the prefix width scaled by 1.5 plus ROW_PADDING.
            drawText(g, label, x + labelWidth * LABEL_SCALE + ROW_PADDING, drawY, textColor, LABEL_SCALE);
            int rowH = (int) (9 * LABEL_SCALE);
            // The box width covers prefix, label and padding in font units, all scaled by 1.5.
            labelWidth = (int) ((this.field_22793.method_1727(prefix) + this.field_22793.method_1727(label) + ROW_PADDING) * LABEL_SCALE);

            // Every error row is recorded with its unscrolled y; the tooltip and click code
            // subtract errorScroll themselves.
            errorRows.add(new HudScreen$ClickableRecentPlacement(entry.getValue(), x, (int) drawY, labelWidth, rowH));

            drawY += rowH + 6;
            totalHeight += rowH + 6;
        }

        g.method_51448().method_22909();
        g.method_44380();

        // Same limit rule as the other panels, based on the shared 170-pixel visible height.
        errorMaxScroll = Math.max(0, totalHeight - (listHeight - 30));
        if (totalHeight > listHeight - 30) {
            int scrollX = x - 8;
            int scrollW = 4;
            int scrollH = (int) ((float) (listHeight - 30) / totalHeight * (listHeight - 30));
            int scrollY = clipTop + (int) ((float) errorScroll / errorMaxScroll * (listHeight - 30 - scrollH));
            // Error thumb is grey, unlike the yellow thumbs of the other two panels.
            g.method_25294(scrollX, scrollY, scrollX + scrollW, scrollY + scrollH, 0xFF888888);
        }
    }

    @ClientOnly
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The credit is tested before any panel and for any mouse button; its box is one font line
        // tall.
        if (mouseX >= creditX && mouseX <= creditX + creditWidth
                && mouseY >= creditY && mouseY <= creditY + this.field_22793.field_2000) {
            class_156.method_668().method_670(creditUrl);
            return true;
        }
        // Only buttons 0 and 1 reach the panels; anything else, or a miss, falls through to the
        // base handler.
        if (button == 0 || button == 1) {
            for (HudScreen$LazIconEntry row : printrRows) {
                int y = row.uploadY - printrScroll;
                int y2 = row.wrenchY - printrScroll;
                if (isInRect(mouseX, mouseY, row.uploadX, y, row.uploadWidth, row.uploadHeight)) {
                    // Button 0 passes true for placeAir and button 1 passes false, matching the
                    // tooltip's left and right click labels.
                    startPrint(row.filename, button == 0);
                    return true;
                } else if (isInRect(mouseX, mouseY, row.wrenchX, y2, row.wrenchWidth, row.wrenchHeight)) {
                    // The settings screen takes this screen as parent and the row's file name.
                    PrintrMod.MC.method_1507(new PlacementSettingsScreen(this, row.filename));
                    return true;
                }
            }
            for (HudScreen$NbtIconEntry row : structureRows) {
                int y = row.deleteY - structureScroll;

                if (isInRect(mouseX, mouseY, row.deleteX, y, row.deleteW, row.deleteH)) {
                    // The screen closes first. The chat notice is sent only when a client player
                    // exists, and the place is removed either way.
                    this.method_25419();
                    if (ModContext.client.field_1724 != null) {
                        ModContext.client.field_1724.method_7353(
                                class_2561.method_43470("Removing " + row.savedPlace.getName())
                                        .method_27692(class_124.field_1054),
                                false
                        );
                    }
                    PrintrMod.getPrintHandler().removePlace(row.savedPlace);
                    return true;
                }
                y = row.wrenchY - structureScroll;
                if (isInRect(mouseX, mouseY, row.wrenchX, y, row.wrenchW, row.wrenchH)) {
                    // With the same check false, a sound plays on the client thread in place of
                    // opening settings.
                    if (ModContext.client.method_1542()) {
                        PrintrMod.MC.method_1507(new PlacementSettingsScreen(this, row.filename, row.savedPlace));
                    } else {
                        ModContext.client.execute(() -> {
                            ModContext.client.field_1724.method_56078(class_3417.field_14833);
                        });
                    }
                    return true;
                }

                y = row.plusY - structureScroll;
                if (isInRect(mouseX, mouseY, row.plusX, y, row.plusW, row.plusH)) {
                    // The three transform branches message the client player without a null check,
                    // then reapply the saved place with changed settings.
                    ModContext.client.field_1724.method_7353(
                            class_2561.method_43470("Rotating " + row.getPrettyName() + " by +90°")
                                    .method_27692(class_124.field_1060),
                            false
                    );

                    SavedPlace structure = row.savedPlace;
                    PrintSettings oldSettings = structure.getPrintSettings();

                    // Keeps the angle in 0 to 359: 270 + 90 = 360, and ((360 % 360) + 360) % 360 =
                    // 0.
                    PrintSettings newSettings = oldSettings.withRotation(((oldSettings.getRotation() + 90) % 360 + 360) % 360);
                    structure.placeWithSettings(row.filename, newSettings);

                    return true;
                }

                y = row.minusY - structureScroll;
                if (isInRect(mouseX, mouseY, row.minusX, y, row.minusW, row.minusH)) {
                    ModContext.client.field_1724.method_7353(
                            class_2561.method_43470("Flipping " + row.getPrettyName())
                                    .method_27692(class_124.field_1060),
                            false
                    );

                    SavedPlace structure = row.savedPlace;
                    PrintSettings oldSettings = structure.getPrintSettings();

                    // Flipping reuses the same file name and only swaps in the flipped settings.
                    PrintSettings newSettings = oldSettings.flipped();
                    structure.placeWithSettings(row.filename, newSettings);

                    return true;
                }

                y = row.flipY - structureScroll;
                if (isInRect(mouseX, mouseY, row.flipX, y, row.flipW, row.flipH)) {
                    ModContext.client.field_1724.method_7353(
                            class_2561.method_43470("Rotating " + row.getPrettyName() + " by -90°")
                                    .method_27692(class_124.field_1060),
                            false
                    );

                    SavedPlace structure = row.savedPlace;
                    PrintSettings oldSettings = structure.getPrintSettings();

                    // The extra + 360 handles negative values: 0 - 90 = -90, -90 % 360 = -90, and
                    // (-90 + 360) % 360 = 270.
                    PrintSettings newSettings = oldSettings.withRotation(((oldSettings.getRotation() - 90) % 360 + 360) % 360);
                    structure.placeWithSettings(row.filename, newSettings);

                    return true;
                }

                y = row.textY - structureScroll;
                if (isInRect(mouseX, mouseY, row.textX, y, row.textW, row.textH)) {
                    // The screen closes before the teleport is queued; without a local server
                    // nothing is queued, but the click is still consumed.
                    this.method_25419();

                    // Teleport on the integrated server thread
                    class_1132 server = ModContext.client.method_1576();
                    if (server != null) {
                        server.execute(() -> {
                            SavedPlace structure = row.savedPlace;
                            // The server player is found by the client session's name, and the
                            // teleport is skipped if no player matches.
                            class_3222 player = server.method_3760().method_14566(ModContext.client.method_53462().getName());
                            if (player != null) {
                                // Moves the player into the saved place's world at its stored
                                // position, with zero rotation values.
                                player.method_61275(new class_5454(row.savedPlace.getWorld(), structure.getPos().method_61082(), class_243.field_1353, 0.0F, 0.0F, class_5454.field_52245));
                            }
                        });
                    }
                    return true;
                }
            }
            for (HudScreen$ClickableRecentPlacement row : errorRows) {
                int y = row.y - errorScroll;
                if (isInRect(mouseX, mouseY, row.x, y, row.width, row.height)) {
                    // Only clickable errors open the detail screen, but a hit on any error row
                    // consumes the click.
                    if (row.conversionError.isClickable()) {
                        PrintrMod.MC.method_1507(new ConversionErrorScreen(this, row.conversionError));
                    }
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @ClientOnly
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Positive vertical scrolls toward the top, 10 pixels per unit: an offset of 30 with
        // vertical 1 becomes 20. Regions are tested in order, and each region includes its header.
        if (vertical != 0) {
            if (isInRect(mouseX, mouseY, listX, listY, listWidth, listHeight)) {
                // Clamps the new offset to 0 through the limit from the last render, so scrolling
                // past either end stops at the edge.
                printrScroll = class_3532.method_15340(printrScroll - (int) (vertical * 10), 0, printrMaxScroll);
                return true;
            }
            // The structure wheel region is listWidth - 20 = 280 pixels wide, starting at the
            // column x.
            if (isInRect(mouseX, mouseY, structureColumnX, structureY, listWidth - 20, structureHeight)) {
                structureScroll = class_3532.method_15340(structureScroll - (int) (vertical * 10), 0, structureMaxScroll);
                return true;
            }
            // The error region spans y 250 to 450 and starts at x 20.
            if (isInRect(mouseX, mouseY, errorX, errorY, listWidth, listHeight)) {
                errorScroll = class_3532.method_15340(errorScroll - (int) (vertical * 10), 0, errorMaxScroll);
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    private void startPrint(String fileName, boolean placeAir) {
        class_746 p = ModContext.client.field_1724;
        // Without a client player nothing happens, but the caller still treats the click as
        // handled.
        if (p == null) return;
        // The print is anchored at the block that contains the player's current position.
        class_2338 startPos = class_2338.method_49638(p.method_19538());
        // Each job gets a new random id; air placement comes from the mouse button.
        PrintJob job = new PrintJob(fileName, startPos, PrintSettings.forPlaceAir(placeAir), UUID.randomUUID());
        List<ArtFlagSetting> palettes = new ArrayList<>();
        // Builds one palette entry per default art flag, converting its RGB value to Lab with the
        // flag's name attached.
        for (ArtFlag flag : ArtFlagList.getArtFlags(BlockArtFlag.getDefaultFlags())) {
            float[] values = ColorMath.rgbToLab(flag.getRgb());
            palettes.add(new ArtFlagSetting(flag.getName(), values));
        }
        // A reader is opened on the chosen .printr file and checkScale runs with the same air
        // setting before the job writes and places.
        Path path = PathResolver.printrFile(fileName);
        PcdReader reader = new PcdReader(path);
        reader.checkScale(PrintSettings.forPlaceAir(placeAir));
        job.writeAndPlace(palettes);
        // The screen closes after the job has been handed off.
        this.method_25419();
    }

    @ClientOnly
    public void method_25393() {
        super.method_25393();

        // Rescan the folders once a second
        if (tickCount++ % 20 == 0) {
            reloadFiles();
        }
    }

    public void reloadFiles() {
        Path folder = PathResolver.getInputDir();
        // A new list is built on each reload, so names that have disappeared from the folder drop
        // out.
        scanFiles = new ArrayList<>();

        // Each supported extension is lowercased before it is passed to the file lister.
        for (SupportedFileType format : SupportedFileType.values()) {
            String format2 = format.getExtension().toLowerCase();
            scanFiles.addAll(FileScanner.listFiles(folder, format2));
        }
        scanFiles.addAll(FileScanner.listAllFiles(folder));

        // Converted outputs are found by the .printr extension in the output folder.
        List<String> printrList = FileScanner.listFiles(PathResolver.getOutputDir(), ".printr");
        List<ConvertedFileEntry> newEntries = new ArrayList<>();

        for (String s : printrList) {
            ConvertedPrint data = PrintrMod.getConvertHandler().getPrint(s);
            // Names that the convert handler has no print for are left out of the panel.
            if (data == null) continue;

            Path path = PathResolver.printrFile(s);
            PcdReader reader = new PcdReader(path);
            newEntries.add(new ConvertedFileEntry(s, data, reader));
        }

        // The new list replaces the old one in a single assignment at the end, so render always
        // sees a whole list.
        printrFiles = newEntries;
    }

    private boolean isInRect(double mx, double my, int x, int y, int w, int h) {
        // Half-open box: x and y are included, while x + w and y + h fall just outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private String trimToWidth(String text, int maxWidth) {
        int width = 0;
        StringBuilder sb = new StringBuilder();
        // Greedy per character: with glyphs 6 wide and a budget of 20, three characters (18) fit
        // and the fourth is cut. Empty text or a budget smaller than the first glyph yields an
        // empty string.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = this.field_22793.method_1727(String.valueOf(c));
            if (width + charWidth > maxWidth) break;
            sb.append(c);
            width += charWidth;
        }
        return sb.toString();
    }

    /**
     * Draws text centered on cx at the given scale, with the matrix pushed and popped so the
     * transform does not reach later drawing.
     */
    protected void drawScaledText(class_332 g, String text, float cx, float cy, int color, float scale) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0);
        g.method_51448().method_22905(scale, scale, scale);
        float width = this.field_22793.method_1727(text);
        // The half-width offset is applied after scaling: text 100 units wide at scale 1.5 starts
        // 75 screen pixels left of cx.
        float drawX = -width / 2;
        g.method_25303(this.field_22793, text, (int) drawX, 0, color);
        g.method_51448().method_22909();
    }

    /**
     * Draws at the given scale and discards the measured size.
     */
    private void drawText(class_332 g, String text, float x, float y, int color, float scale) {
        drawTextMeasured(g, text, x, y, color, scale);
    }

    /**
     * Draws at the origin of a translated and scaled matrix, then returns the on-screen size,
     * which callers use to lay out following icons and hit boxes.
     */
    private int[] drawTextMeasured(class_332 g, String text, float x, float y, int color, float scale) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(scale, scale, scale);
        g.method_25303(this.field_22793, text, 0, 0, color);
        int w = this.field_22793.method_1727(text);
        int h = this.field_22793.field_2000;
        // Sizes are truncated after scaling: a width of 10 at scale 1.5 gives 15, and a height of
        // 9 gives 13.
        int scaledW = (int) (w * scale);
        int scaledH = (int) (h * scale);
        g.method_51448().method_22909();
        return new int[]{scaledW, scaledH};
    }
}
