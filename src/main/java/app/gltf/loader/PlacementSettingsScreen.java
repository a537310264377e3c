package app.gltf.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7919;

public class PlacementSettingsScreen extends class_437 {

    private final class_437 parentScreen;
    private final String structureName;

    private boolean customColorEnabled = false;
    private class_4286 customColorCheckbox;
    private class_342 redField, greenField, blueField;

    // Size
    int size = StructureSizes.getDefaultSize();
    private SizeSlider sizeSlider;

    // Light
    private boolean lightUpArea = true; // Default enabled
    private class_4286 lightUpAreaCheckbox;

    // Fill in holes
    private boolean fillHoles = true;
    private class_4286 fillHolesCheckbox;

    // Place air
    private boolean placeAir = true;
    private class_4286 placeAirCheckbox;

    // Swap Y&Z
    private boolean swapYZ = false; // Default disabled
    private class_4286 swapYZCheckbox;

    private int mode = 0;

    // flip upside down
    private boolean flipUpsideDown = false;
    private class_4286 flipUpsideDownCheckbox;

    /**
     * Starts from the category defaults; the editing constructor clears it and copies the stored
     * set, so the two paths never mix.
     */
    private final EnumSet<BlockCategory> enabledOptions = BlockCategory.defaults();

    // Color Settings
    float brightness = 1.0f;
    private BrightnessSlider brightnessSlider;
    private boolean blackAndWhite = false;
    private class_4286 blackAndWhiteCheckbox;
    private boolean advancedShading = false;
    private class_4286 advancedShadingCheckbox;
    float ambient = 0.5f;
    private AmbientSlider ambientSlider;
    private class_342 lightDirX, lightDirY, lightDirZ;

    // Store Y coords for section headers (calculated during init)
    private int colorSettingsY;
    private int lightingDirectionY;

    // UI
    public boolean largeStructure = false;
    public boolean veryLarge = false;

    // Location
    private UUID structureId;
    private static final int placeX = 10, placeY = 110;
    private class_342 xField, yField, zField;
    private int x = 0, y = 0, z = 0;
    private int locationY;

    private final boolean fromExisting;
    private StructureEntry existing;

    /**
     * New structure: a fresh random id, with the location filled from the player when the screen
     * initialises.
     */
    public PlacementSettingsScreen(class_437 parent, String structureName) {
        super(class_2561.method_30163("Placement Settings"));
        this.parentScreen = parent;
        this.structureName = structureName;
        this.fromExisting = false;
        this.structureId = UUID.randomUUID();
    }

    // Used when editing an existing structure.
    public PlacementSettingsScreen(class_437 parent, String structureName, StructureEntry structureEntry) {
        super(class_2561.method_30163("Placement Settings"));
        this.parentScreen = parent;
        this.structureName = structureName;
        this.x = structureEntry.getPos().method_10263();
        this.y = structureEntry.getPos().method_10264();
        this.z = structureEntry.getPos().method_10260();
        this.structureId = structureEntry.getId();

        this.size = structureEntry.getSettings().getSize();
        this.lightUpArea = structureEntry.getSettings().isLightUpArea();
        this.fillHoles = structureEntry.getSettings().isFillHoles();
        this.placeAir = structureEntry.getSettings().isPlaceAir();
        this.swapYZ = structureEntry.getSettings().isSwapYZ();
        this.flipUpsideDown = structureEntry.getSettings().isFlipUpsideDown();
        // Clear before addAll, otherwise the defaults would stay enabled next to the stored
        // categories.
        enabledOptions.clear();
        enabledOptions.addAll(structureEntry.getSettings().getEnabledOptions());
        this.advancedShading = structureEntry.getSettings().getColorSettings().isAdvancedShading();
        this.brightness = structureEntry.getSettings().getColorSettings().getBrightness();
        this.blackAndWhite = structureEntry.getSettings().getColorSettings().isBlackAndWhite();
        this.ambient = structureEntry.getSettings().getColorSettings().getAmbient();
        this.customColorEnabled = structureEntry.getSettings().getColorSettings().isCustomColorEnabled();

        this.fromExisting = true;
        this.existing = structureEntry;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        double scale = GuiScale.scale(field_22789, field_22790);

        // Initialize location from player (for new structures only)
        class_746 player = LoaderClient.client.field_1724;
        // Only new structures take the player's position; an edited structure keeps its stored
        // coordinates even when the screen is initialised again.
        if (player != null && !fromExisting) {
            x = (int) player.method_23317();
            y = (int) player.method_23318();
            z = (int) player.method_23321();
        }

        // Back button
        this.method_37063(
                class_4185.method_46430(class_2561.method_30163("Back"), button -> {
                    if (field_22787 != null) {
                        field_22787.method_1507(parentScreen);
                    }
                }).method_46434((int)(10 * scale), (int)(10 * scale), (int)(50 * scale), (int)(20 * scale)).method_46431()
        );

        // Every pixel value is a base size times the GUI scale, truncated to int; at scale 1.5 a
        // 40-wide field becomes 60.
        int fieldWidth = (int)(40 * scale);
        int fieldHeight = (int)(20 * scale);
        int spacing = (int)(10 * scale);
        int labelX = (int)(placeX * scale);
        int placeYScaled = (int)(placeY * scale);
        // Kept so that rendering can put the "Location:" label 15 scaled pixels above the fields.
        locationY = placeYScaled;

        xField = new class_342(field_22793, labelX, placeYScaled, fieldWidth, fieldHeight, class_2561.method_30163("X"));
        xField.method_1852(String.valueOf(x));
        xField.method_1863(text -> {
            // Text that is not an integer, including empty or partial text such as "-", keeps the
            // last valid value instead of resetting it.
            x = parseOrDefault(text, x);
        });
        // The coordinate fields are only editable for new structures; editing keeps the stored
        // position.
        xField.method_1888(!fromExisting);
        method_37063(xField);

        int xField2 = labelX + fieldWidth + spacing;
        yField = new class_342(field_22793, xField2, placeYScaled, fieldWidth, fieldHeight, class_2561.method_30163("Y"));
        yField.method_1852(String.valueOf(y));
        yField.method_1863(text -> {
            y = parseOrDefault(text, y);
        });
        yField.method_1888(!fromExisting);
        method_37063(yField);

        zField = new class_342(field_22793, xField2 + fieldWidth + spacing, placeYScaled, fieldWidth, fieldHeight, class_2561.method_30163("Z"));
        zField.method_1852(String.valueOf(z));
        zField.method_1863(text -> {
            z = parseOrDefault(text, z);
        });
        zField.method_1888(!fromExisting);
        method_37063(zField);

        // Size slider
        int sliderWidth = (int)(150 * scale);
        int sliderHeight = (int)(20 * scale);
        int sliderX = (this.field_22789 - sliderWidth) / 2;
        int sliderY = (int)(40 * scale);
        // The slider starts at 30. A stored size below 30 gives a negative fraction, so the
        // starting value is out of range.
        int min = 30;
        int max = StructureSizes.getMaxSize();
        // Turns the current size into a 0..1 slider fraction; with min 30, max 1030 and size 530
        // this gives 0.5.
        var t = (size - min) / (double) (max - min);
        sizeSlider = new SizeSlider(this, sliderX, sliderY, sliderWidth, sliderHeight,
                class_2561.method_30163("Size: " + size), t, max, min);
        sizeSlider.method_47400(class_7919.method_47407(class_2561.method_30163("The size the object will be scaled to on the largest axis.")));
        method_37063(sizeSlider);

        // Light Up Area
        int checkboxHeight = (int)(20 * scale);
        int checkboxSpacing = (int)(20 * scale);
        int startX = sliderX;
        int startY = sliderY + sliderHeight + (int)(5 * scale);
        lightUpAreaCheckbox = class_4286.method_54787(class_2561.method_30163("Light Up Area"), field_22793)
                .method_54789(startX, startY)
                .method_54794(lightUpArea)
                .method_54791((checkbox, checked) -> {
                    lightUpArea = checked;
                })
                .method_54788();
        lightUpAreaCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Spawn light blocks around the structure.")));
        this.method_37063(lightUpAreaCheckbox);

        // Fill holes
        int checkbox2X = startX;
        int checkbox2Y = startY + checkboxSpacing + (int)(5 * scale);
        fillHolesCheckbox = class_4286.method_54787(class_2561.method_30163("Fill In Holes"), field_22793)
                .method_54789(checkbox2X, checkbox2Y)
                .method_54794(fillHoles)
                .method_54791((checkbox, checked) -> {
                    fillHoles = checked;
                })
                .method_54788();
        fillHolesCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Attempt to fill in what seem like unintentional holes (better for pointcloud scans not models)")));
        method_37063(fillHolesCheckbox);

        // Place air
        int checkbox3X = startX;
        int checkbox3Y = checkbox2Y + checkboxSpacing + (int)(5 * scale);
        placeAirCheckbox = class_4286.method_54787(class_2561.method_30163("Place Air"), field_22793)
                .method_54789(checkbox3X, checkbox3Y)
                .method_54794(placeAir)
                .method_54791((checkbox, checked) -> {
                    placeAir = checked;
                })
                .method_54788();
        placeAirCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Replace existing blocks with air instead of ignoring them.")));
        method_37063(placeAirCheckbox);

        // Swap Y&Z
        int checkbox4X = startX;
        int checkbox4Y = checkbox3Y + checkboxSpacing + (int)(5 * scale);
        swapYZCheckbox = class_4286.method_54787(class_2561.method_30163("Swap Y & Z"), field_22793)
                .method_54789(checkbox4X, checkbox4Y)
                .method_54794(swapYZ)
                .method_54791((checkbox, checked) -> {
                    swapYZ = checked;
                })
                .method_54788();
        swapYZCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("If your scan turns out sideways check this!")));
        method_37063(swapYZCheckbox);

        // Flip upside down
        int checkbox5X = startX;
        int checkbox5Y = checkbox4Y + checkboxSpacing + (int)(5 * scale);
        flipUpsideDownCheckbox = class_4286.method_54787(class_2561.method_30163("Flip Upside Down"), field_22793)
                .method_54789(checkbox5X, checkbox5Y)
                .method_54794(flipUpsideDown)
                .method_54791((checkbox, checked) -> {
                    flipUpsideDown = checked;
                })
                .method_54788();
        flipUpsideDownCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("If your scan turns out upside down check this!")));
        method_37063(flipUpsideDownCheckbox);

        // === Color Settings (center column, below checkboxes) ===
        int colorSettingsStartY = checkbox5Y + (int)(25 * scale);
        int colorSettingsX = (this.field_22789 - sliderWidth) / 2;
        // Also stored in a field because rendering draws the "Color Settings" header relative to
        // this Y.
        int colorSettingsY = colorSettingsStartY;
        this.colorSettingsY = colorSettingsY;

        // Brightness slider (0-200%)
        int brightnessSliderX = colorSettingsX;
        int brightnessSliderY = colorSettingsY + (int)(20 * scale);
        brightnessSlider = new BrightnessSlider(this, brightnessSliderX, brightnessSliderY, sliderWidth, sliderHeight,
                class_2561.method_30163("Brightness: " + (brightness * 100) + "%"), 0.5);
        brightnessSlider.method_47400(class_7919.method_47407(class_2561.method_30163("Darken or brighten the colors in the scan.")));

        // Apply existing brightness if from existing
        if (fromExisting) {
            var percent = Math.round(brightness * 100);
            // Setting the slider's value directly does not call its apply hook, so the brightness
            // field keeps its loaded value.
            brightnessSlider.field_22753 = percent / 200f;
            brightnessSlider.method_25355(class_2561.method_30163("Brightness: " + percent + "%"));
        }
        method_37063(brightnessSlider);

        // Black & White checkbox
        int bwCheckboxX = colorSettingsX;
        int bwCheckboxY = colorSettingsY + (int)(45 * scale);
        blackAndWhiteCheckbox = class_4286.method_54787(class_2561.method_30163("Black & White"), field_22793)
                .method_54789(bwCheckboxX, bwCheckboxY)
                .method_54794(blackAndWhite)
                .method_54791((checkbox, checked) -> {
                    blackAndWhite = checked;
                })
                .method_54788();
        blackAndWhiteCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Make the colors Black & White.")));
        method_37063(blackAndWhiteCheckbox);

        // Advanced shading checkbox
        int advShadingCheckboxX = colorSettingsX;
        int advShadingCheckboxY = bwCheckboxY + checkboxSpacing + (int)(5 * scale);
        advancedShadingCheckbox = class_4286.method_54787(class_2561.method_30163("Advanced Shading"), field_22793)
                .method_54789(advShadingCheckboxX, advShadingCheckboxY)
                .method_54794(advancedShading)
                .method_54791((checkbox, checked) -> {
                    advancedShading = checked;
                    // The null checks matter only during init. The listener can fire before these
                    // widgets are built, as they are created further down.
                    if (ambientSlider != null) ambientSlider.field_22764 = checked;
                    if (lightDirX != null) lightDirX.field_22764 = checked;
                    if (lightDirY != null) lightDirY.field_22764 = checked;
                    if (lightDirZ != null) lightDirZ.field_22764 = checked;
                    if (customColorCheckbox != null) {
                        customColorCheckbox.field_22764 = checked;
                        // When shading is turned off, the RGB fields are hidden as well.
                        // customColorEnabled is not changed, so they are not shown again until the
                        // custom colour box is toggled.
                        if (!checked) {
                            redField.field_22764 = false;
                            greenField.field_22764 = false;
                            blueField.field_22764 = false;
                        }
                    }
                })
                .method_54788();
        advancedShadingCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Enable advanced lighting options")));
        method_37063(advancedShadingCheckbox);

        // Ambient slider (0.0-1.0)
        int ambientSliderX = colorSettingsX;
        int ambientSliderY = advShadingCheckboxY + checkboxSpacing + (int)(5 * scale);
        ambientSlider = new AmbientSlider(this, ambientSliderX, ambientSliderY, sliderWidth, sliderHeight,
                class_2561.method_30163("Ambient: " + ambient), 0.5);
        ambientSlider.method_47400(class_7919.method_47407(class_2561.method_30163("Set the ambient factor (0.0 to 1.0) for advanced shading.")));
        // The advanced options start hidden unless shading is already on; the checkbox listener
        // toggles them after that.
        ambientSlider.field_22764 = advancedShading;

        // Apply existing ambient if from existing
        if (fromExisting) {
            // Ambient already lies in 0..1, so it is used as the slider fraction directly.
            ambientSlider.field_22753 = ambient;
            ambientSlider.method_25355(class_2561.method_30163("Ambient: " + String.format("%.2f", ambient)));
        }
        method_37063(ambientSlider);

        // Lighting direction fields (3 in one row)
        int lightingY = ambientSliderY + sliderHeight + (int)(20 * scale);
        lightingDirectionY = lightingY;
        int lightFieldWidth = (sliderWidth - (int)(10 * scale)) / 3;
        int lightFieldHeight = (int)(20 * scale);
        lightDirX = new class_342(field_22793, colorSettingsX, lightingY, lightFieldWidth, lightFieldHeight, class_2561.method_30163("X"));

        // Stays null for new structures; every read below is behind the fromExisting check, so a
        // new structure uses the literal defaults.
        ColorSettings stubDefaults = null;
        if (fromExisting) {
            var settings = existing.getSettings().getColorSettings();
            stubDefaults = settings;
        }

        // Default light direction is straight up, (0, 1, 0).
        lightDirX.method_1852(fromExisting ? String.valueOf(stubDefaults.getLightingDirection()[0]) : "0");
        lightDirX.method_47400(class_7919.method_47407(class_2561.method_30163("X coordinate of lighting direction")));
        lightDirX.field_22764 = advancedShading;
        method_37063(lightDirX);

        lightDirY = new class_342(field_22793, colorSettingsX + lightFieldWidth + (int)(5 * scale), lightingY, lightFieldWidth, lightFieldHeight, class_2561.method_30163("Y"));
        lightDirY.method_1852(fromExisting ? String.valueOf(stubDefaults.getLightingDirection()[1]) : "1");
        lightDirY.method_47400(class_7919.method_47407(class_2561.method_30163("Y coordinate of lighting direction")));
        lightDirY.field_22764 = advancedShading;
        method_37063(lightDirY);

        lightDirZ = new class_342(field_22793, colorSettingsX + 2 * (lightFieldWidth + (int)(5 * scale)), lightingY, lightFieldWidth, lightFieldHeight, class_2561.method_30163("Z"));
        lightDirZ.method_1852(fromExisting ? String.valueOf(stubDefaults.getLightingDirection()[2]) : "0");
        lightDirZ.method_47400(class_7919.method_47407(class_2561.method_30163("Z coordinate of lighting direction")));
        lightDirZ.field_22764 = advancedShading;
        method_37063(lightDirZ);

        // Custom color
        int customColorY = lightingY + lightFieldHeight + (int)(10 * scale);
        customColorCheckbox = class_4286.method_54787(class_2561.method_30163("Custom Color"), field_22793)
                .method_54789(colorSettingsX, customColorY)
                .method_54794(customColorEnabled)
                .method_54791((checkbox, checked) -> {
                    customColorEnabled = checked;
                    redField.field_22764 = checked;
                    greenField.field_22764 = checked;
                    blueField.field_22764 = checked;
                })
                .method_54788();
        customColorCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Enable custom color settings")));
        customColorCheckbox.field_22764 = advancedShading;
        method_37063(customColorCheckbox);

        // Custom color fields (3 in one row: R, G, B)
        int customColorFieldY = customColorY + (checkboxSpacing + (int)(5 * scale));
        redField = new class_342(field_22793, colorSettingsX, customColorFieldY, lightFieldWidth, lightFieldHeight, class_2561.method_30163("R"));
        // Stored colour values are floats, shown as integers here; any fraction is dropped.
        redField.method_1852(fromExisting ? String.valueOf((int)stubDefaults.getCustomColor()[0]) : "255");
        redField.method_47400(class_7919.method_47407(class_2561.method_30163("Red component (0-255)")));
        // Visibility follows only the custom colour flag. A loaded entry with custom colour on but
        // shading off shows these fields while their checkbox is hidden.
        redField.field_22764 = customColorEnabled;
        method_37063(redField);

        greenField = new class_342(field_22793, colorSettingsX + lightFieldWidth + (int)(5 * scale), customColorFieldY, lightFieldWidth, lightFieldHeight, class_2561.method_30163("G"));
        greenField.method_1852(fromExisting ? String.valueOf((int)stubDefaults.getCustomColor()[1]) : "255");
        greenField.method_47400(class_7919.method_47407(class_2561.method_30163("Green component (0-255)")));
        greenField.field_22764 = customColorEnabled;
        method_37063(greenField);

        blueField = new class_342(field_22793, colorSettingsX + 2 * (lightFieldWidth + (int)(5 * scale)), customColorFieldY, lightFieldWidth, lightFieldHeight, class_2561.method_30163("B"));
        blueField.method_1852(fromExisting ? String.valueOf((int)stubDefaults.getCustomColor()[2]) : "255");
        blueField.method_47400(class_7919.method_47407(class_2561.method_30163("Blue component (0-255)")));
        blueField.field_22764 = customColorEnabled;
        method_37063(blueField);

        // === Right Side - BlockPalette Checkboxes ===

        int rightX = this.field_22789 - (int)(190 * scale);
        int rightStartY = (int)(40 * scale);

        // Defaults first
        int yOffset = 0;
        // Default categories are listed first, counting rows from 1, so the first row sits 25
        // scaled pixels below rightStartY.
        for (BlockCategory cat: BlockCategory.getDefaultCategories()) {
            if (cat.isHidden()) continue;
            var checkbox = class_4286.method_54787(class_2561.method_30163(cat.getName() + (cat.isDefault() ? " - Default" : "")), field_22793)
                    .method_54789(rightX, rightStartY + (int)(25 * scale * ++yOffset))
                    .method_54794(!fromExisting && cat.isDefault() || enabledOptions.contains(cat))
                    .method_54791((checkbox_, checked) -> {
                        if (checked) {
                            enabledOptions.add(cat);
                        } else {
                            enabledOptions.remove(cat);
                        }
                    })
                    .method_54793(class_7919.method_47407(class_2561.method_30163(cat.getDescription())))
                    .method_54788();
            this.method_37063(checkbox);
        }

        // Then the optional categories
        int yOffsetOptional = 0;
        for (BlockCategory cat: BlockCategory.getOptionalCategories()) {
            if (cat.isHidden()) continue;
            var checkbox = class_4286.method_54787(class_2561.method_30163("Include " + cat.getName() + (cat.isDefault() ? " - Default" : "")), field_22793)
                    .method_54789(rightX, (int)(25 * scale + (rightStartY + 25 * scale * (yOffset + ++yOffsetOptional))))
                    .method_54794(!fromExisting && cat.isDefault() || enabledOptions.contains(cat))
                    .method_54791((checkbox_, checked) -> {
                        if (checked) {
                            enabledOptions.add(cat);
                        } else {
                            enabledOptions.remove(cat);
                        }
                    })
                    .method_54793(class_7919.method_47407(class_2561.method_30163(cat.getDescription())))
                    .method_54788();
            this.method_37063(checkbox);
        }

        // Place button

        int buttonWidth = (int)(200 * scale);
        int buttonHeight = (int)(20 * scale);
        int buttonX = (this.field_22789 - buttonWidth) / 2;
        int buttonY = this.field_22790 - (int)(40 * scale);
        this.method_37063(
                class_4185.method_46430(class_2561.method_30163("Place"), button -> {
                    // Starts as the (0, 1, 0) default; each axis is overwritten only by a
                    // non-empty field that parses as a number.
                    var lightDir = new float[] { 0, 1, 0 };

                    // Parse lighting direction
                    try {
                        String xText = lightDirX.method_1882();
                        if (!xText.isEmpty()) {
                            lightDir[0] = Float.parseFloat(xText);
                        }
                    } catch (NumberFormatException e) {
                        // Default to 0
                    }
                    try {
                        String yText = lightDirY.method_1882();
                        if (!yText.isEmpty()) {
                            lightDir[1] = Float.parseFloat(yText);
                        }
                    } catch (NumberFormatException e) {
                        // Default to 1
                    }
                    try {
                        String zText = lightDirZ.method_1882();
                        if (!zText.isEmpty()) {
                            lightDir[2] = Float.parseFloat(zText);
                        }
                    } catch (NumberFormatException e) {
                        // Default to 0
                    }
                    // Parse custom color (RGB)
                    int r = 0;
                    int g = 0;
                    int bValue = 0;

                    if (customColorEnabled) {
                        try {
                            r = Integer.parseInt(redField.method_1882());
                        } catch (NumberFormatException e1) {}
                        try {
                            g = Integer.parseInt(greenField.method_1882());
                        } catch (NumberFormatException e2) {}
                        try {
                            bValue = Integer.parseInt(blueField.method_1882());
                        } catch (NumberFormatException e3) {}
                    }


                    var customColor = new float[] { r, g, bValue };

                    var colorSettings = new ColorSettings(advancedShading, brightness, blackAndWhite, ambient, lightDir, customColorEnabled, customColor);
                    // Passes the live enabledOptions set, not a copy, so later checkbox changes on
                    // this screen would also show in these settings.
                    var imageSettings = new ImageSettings(new ArrayList<>(), size, lightUpArea, swapYZ, flipUpsideDown, enabledOptions, colorSettings, fillHoles, placeAir, mode, false, false);

                    final var pos = new class_2338(x, y, z);

                    final var token = new CancelToken(structureName, pos, imageSettings, structureId);
                    token.replaceExisting = fromExisting;
                    // When an entry with this id already exists, its position, old name and old
                    // settings are kept on the token; the position here is ignored.
                    StructureEntry existingEntry = LoaderClient.Logger2().find(structureId);
                    if (existingEntry != null) {
                        token.pos = existingEntry.getPos();
                        token.oldName = existingEntry.getOldName();
                        token.oldSettings = existingEntry.getSettings();
                    }

                    var paletteList = new ArrayList<BlockPalette>();
                    var entries = PaletteUtil.getEntries(enabledOptions);

                    for (BlockColorEntry c : entries) {
                        float[] rgb = DefaultColors.lookup(c.getKey());
                        BlockPalette entry = new BlockPalette(c.getName(), rgb);
                        paletteList.add(entry);
                    }

                    // Compare the new settings with the cached and the existing ones
                    Path structurePath = PathResolver.getStructurePath(structureName);
                    Path resolved = PathResolver.resolve(structurePath);
                    var cache = new ConversionCache(resolved);

                    // Must be read before saveSettings below, since saving overwrites the cached
                    // settings this compares against.
                    boolean changedSize = !cache.matchesSize(imageSettings.getSize());
                    boolean notChanged = existingEntry != null && imageSettings.matchesSettings(existingEntry.getSettings());

                    cache.saveSettings(imageSettings);

                    // Queue the conversion on the existing structure
                    if (fromExisting && (changedSize || notChanged)) {
                        existing.addPending(() -> token.convert(paletteList));
                        this.method_25419();
                        return;
                    }

                    token.convert(paletteList);
                    this.method_25419();
                }).method_46434(buttonX, buttonY, buttonWidth, buttonHeight).method_46431()
        );
    }

    /**
     * Returns the fallback for any text Integer.parseInt rejects, such as empty text or a number
     * outside the int range.
     */
    private int parseOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        double scale = GuiScale.scale(field_22789, field_22790);
        this.method_25420(context, mouseX, mouseY, delta);

        // Large structure warning
        if (largeStructure || veryLarge) {
            // veryLarge wins: above 750 only the stronger warning is shown.
            var warning = !veryLarge
                    ? "Warning: Creating big structures can take a lot of memory & time"
                    : "Warning: Your existing world will not be able to be restored to, and you may need more RAM.";

            var warning2X = (field_22789 - field_22793.method_1727(warning)) / 2;
            context.method_27535(field_22793, class_2561.method_30163(warning), warning2X, (int)(28 * scale), 0xFF5555);
        }

        // Title
        int title2X = (this.field_22789 - this.field_22793.method_27525(this.field_22785)) / 2;
        context.method_27535(this.field_22793, this.field_22785, title2X, (int)(10 * scale), 0xFFFFFF);

        // Structure name label (left side, below title)
        int label2X = (int)(10 * scale);
        int label2Y = (int)(40 * scale);
        context.method_27535(this.field_22793, class_2561.method_30163("Converting:"), label2X, label2Y, 0xFFFFFF);

        // Structure name (larger font, below label)
        int nameY = label2Y + (int)(12 * scale);
        float nameScale = 1.3f;
        // Push and pop around the scale, so the 1.3x only affects the name and not the drawing
        // that follows.
        context.method_51448().method_22903();
        context.method_51448().method_46416(label2X, nameY, 0);
        context.method_51448().method_22905(nameScale, nameScale, nameScale);
        context.method_27535(this.field_22793, class_2561.method_30163(structureName), 0, 0, 0xFFFFFF);
        context.method_51448().method_22909();

        // Location label above X, Y, Z fields
        if (locationY > 0) {
            int locLabelX = (int)(placeX * scale);
            int locLabelY = locationY - (int)(15 * scale);
            context.method_27535(this.field_22793, class_2561.method_30163("Location:"), locLabelX, locLabelY, 0xFFFFFF);
        }

        // Right side
        int palettesX = this.field_22789 - (int)(150 * scale);
        int palettesY = (int)(40 * scale);
        context.method_27535(this.field_22793, class_2561.method_30163("Block Palettes"), palettesX, palettesY, 0xFFFFFF);

        // Section header for Color Settings (center column)
        String colorSettingsText = "Color Settings";
        int colorSettings2Width = field_22793.method_1727(colorSettingsText);
        int colorSettings2X = (this.field_22789 - colorSettings2Width) / 2;
        int colorSettings2Y = colorSettingsY + (int)(5 * scale);
        context.method_27535(this.field_22793, class_2561.method_30163(colorSettingsText), colorSettings2X, colorSettings2Y, 0xFFFFFF);

        // Section header for Lighting Direction (above the 3 fields)
        if (advancedShading) {
            String lightingDirText = "Lighting Direction";
            int lightingDir2Width = field_22793.method_1727(lightingDirText);
            int lightingDir2X = (this.field_22789 - lightingDir2Width) / 2;
            int lightingDir2Y = lightingDirectionY - (int)(10 * scale);
            context.method_27535(this.field_22793, class_2561.method_30163(lightingDirText), lightingDir2X, lightingDir2Y, 0xFFFFFF);
        }

        // Widgets are drawn last, so they appear on top of the labels and headers.
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
