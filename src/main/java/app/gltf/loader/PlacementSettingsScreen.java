package app.gltf.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7919;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.blocks.art.BlockArtFlag;
import shop.dream.blockprintr.saves.SavedPlace;

/**
 * Placement options for one schematic. It is opened either fresh (fromSave false) or for an
 * existing SavedPlace (fromSave true), and its fields are read back when Place is pressed.
 */
public class PlacementSettingsScreen extends class_437 {
    private final class_437 parentScreen;
    private final String schematicName;

    private boolean customColor = false;
    private class_4286 customColorToggle;


    private class_342 redField;
    private class_342 greenField;
    private class_342 blueField;

    /**
     * Both constructors overwrite this, so the initializer only holds until construction finishes.
     */
    // Size
    int size = SizeLimits.getSizeLimit();
    private class_357 sizeSlider;

    // Light
    private boolean lightUpArea = true; // Default enabled
    private class_4286 lightUpCheckbox;

    // Fill in holes
    private boolean fillHoles = true;
    private class_4286 fillHolesCheckbox;

    // Place air
    private boolean placeAir = true;
    private class_4286 placeAirCheckbox;

    // Swap Y&Z
    private boolean swapYZ = false; // Default disabled
    private class_4286 swapYZCheckbox;

    /**
     * The screen offers no control for rotation; it passes 0 for a new placement and the saved
     * rotation when editing.
     */
    private int rotation = 0;

    // flip upside down
    private boolean flipUpsideDown = false;
    private class_4286 flipCheckbox;

    /**
     * Starts from the category defaults; the editing constructor clears it and copies the stored
     * set, so the two paths never mix.
     */
    private final EnumSet<BlockArtFlag> artFlags = BlockArtFlag.getDefaultFlags();


    // Color Settings
    float brightness = 1.0f;
    private class_357 brightnessSlider;

    private boolean blackAndWhite = false;
    private class_4286 blackAndWhiteCheckbox;

    private boolean advancedShading = false;
    private class_4286 advancedShadingCheckbox;

    /**
     * Stored as the raw slider position: the ambient slider value goes in and out of this field
     * unscaled.
     */
    float ambient = 0.5f; // Ambient factor (0.0 to 1.0)

    private class_357 ambientSlider;

    private class_342 lightX;
    private class_342 lightY;
    private class_342 lightZ;


    // Store Y coords for section headers (calculated during init)
    /**
     * These are set in method_25426 and used by method_25394 to place section titles, so render
     * depends on init having run first.
     */
    private int colorSettingsY;
    private int lightingY;

    /**
     * The slider sets these flags; method_25394 reads them to choose which warning to show.
     */
    // UI
    public boolean largeStructure = false;
    public boolean veryLarge = false;

    // Location
    private UUID printId;


    private class_342 xField;
    private class_342 yField;
    private class_342 zField;

    private int posX= 0;
    private int posY = 0;
    private int posZ = 0;

    /**
     * Stays 0 until init runs, and method_25394 skips the Location label while it is 0.
     */
    private int locationY;

    private final boolean fromSave;

    private SavedPlace savedPlace;

    /**
     * For a new placement. It gets a fresh print id, and its position is later taken from the
     * player.
     * New structure: a fresh random id, with the location filled from the player when the screen
     * initialises.
     */
    public PlacementSettingsScreen(class_437 parentScreen, String schematicName) {
        super(class_2561.method_30163("Placement Settings"));
        this.parentScreen = parentScreen;
        this.schematicName = schematicName;
        this.fromSave = false;
        this.printId = UUID.randomUUID();

        Path actualPath = PathResolver.printrFile(schematicName);
        PcdReader reader = new PcdReader(actualPath);
        // Starts the size at the file's largest dimension when the header can be read, otherwise
        // at 101.
        size = reader.fileExists() && reader.getScanFileInfo() != null ? reader.getScanFileInfo().recommendedScale() : 101;

    }

    // Used when editing an existing structure.
    /**
     * For re-editing a saved placement. It keeps the saved id and position and restores every
     * option from the saved print settings.
     */
    public PlacementSettingsScreen(class_437 parentScreen, String schematicName, SavedPlace savedPlace){
        super(class_2561.method_30163("Placement Settings"));
        this.parentScreen = parentScreen;
        this.schematicName = schematicName;
        posX = savedPlace.getPos().method_10263();
        posY = savedPlace.getPos().method_10264();
        posZ = savedPlace.getPos().method_10260();
        printId = savedPlace.getId();
        size = savedPlace.getPrintSettings().getSize();
        lightUpArea = savedPlace.getPrintSettings().isLightUpScan();
        fillHoles = savedPlace.getPrintSettings().isFillInHoles();
        placeAir = savedPlace.getPrintSettings().isPlaceAir();
        swapYZ = savedPlace.getPrintSettings().isSwapYandZ();
        flipUpsideDown = savedPlace.getPrintSettings().isNegateY();
        rotation = savedPlace.getPrintSettings().getRotation();
        // Clears first so that the defaults from getDefaultFlags do not stay on alongside the
        // saved set.
        // Clear before addAll, otherwise the defaults would stay enabled next to the stored
        // categories.
        artFlags.clear();
        artFlags.addAll(savedPlace.getPrintSettings().getFlags());
        advancedShading = savedPlace.getPrintSettings().getShading().isAdvancedShading();
        brightness = savedPlace.getPrintSettings().getShading().getBrightness();
        blackAndWhite = savedPlace.getPrintSettings().getShading().isBlackAndWhite();
        ambient = savedPlace.getPrintSettings().getShading().getAmbient();
        customColor = savedPlace.getPrintSettings().getShading().isCustomColor();
        this.fromSave = true;
        this.savedPlace = savedPlace;
    }

    @Override
    @ClientOnly
    protected void method_25426() {
        super.method_25426();
        double guiScale = GuiScale.scale(this.field_22789, this.field_22790);

        // Initialize location from player (for new structures only)
        class_746 player = PrintrMod.MC.field_1724;
        // A saved placement keeps its stored position. Only a new one starts at the player's feet,
        // cut to whole blocks.
        // Only new structures take the player's position; an edited structure keeps its stored
        // coordinates even when the screen is initialised again.
        // Only the first init does so; a later one (a resize) keeps the coordinates typed since.
        if (player != null && !fromSave && xField == null) {
            posX = (int) player.method_23317();
            posY = (int) player.method_23318();
            posZ = (int)  player.method_23321();
        }

        // Back button
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Back"), button -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(this.parentScreen);
                    }
                }).method_46434((int)(10 * guiScale), (int)(10 * guiScale), (int)(50 * guiScale), (int)(20 * guiScale))
                .method_46431());


        // Every pixel value is a base size times the GUI scale, truncated to int; at scale 1.5 a
        // 40-wide field becomes 60.
        int fieldWidth = (int)(40 * guiScale);
        int fieldHeight = (int)(20 * guiScale);
        int fieldSpacing = (int) (10 * guiScale);
        int locFieldY = (int) (110 * guiScale);
        // Kept so that rendering can put the "Location:" label 15 scaled pixels above the fields.
        locationY = locFieldY;


        xField = new class_342(this.field_22793,  (int)(10 * guiScale), locFieldY, fieldWidth, fieldHeight, class_2561.method_30163("X"));
        xField.method_1852(String.valueOf(posX));
        // Bad or partial input such as "-" or "" keeps the last valid coordinate instead of
        // resetting to 0.
        // Text that is not an integer, including empty or partial text such as "-", keeps the
        // last valid value instead of resetting it.
        xField.method_1863(s -> posX = parseOrDefault(s, posX));
        // Coordinates can be edited only for a new placement. A saved print stays where it was
        // placed.
        // The coordinate fields are only editable for new structures; editing keeps the stored
        // position.
        xField.method_1888(!this.fromSave);
        this.method_37063(xField);

        yField = new class_342(this.field_22793,  (int)(10 * guiScale) + fieldWidth + fieldSpacing, locFieldY, fieldWidth, fieldHeight, class_2561.method_30163("Y"));
        yField.method_1852(String.valueOf(posY));
        yField.method_1863(s -> posY = parseOrDefault(s, posY));
        yField.method_1888(!this.fromSave);
        this.method_37063(yField);

        zField = new class_342(this.field_22793,  (int)(10 * guiScale) + 2 * (fieldWidth + fieldSpacing), locFieldY, fieldWidth, fieldHeight, class_2561.method_30163("Z"));
        zField.method_1852(String.valueOf(posZ));
        zField.method_1863(s -> posZ = parseOrDefault(s, posZ));
        zField.method_1888(!this.fromSave);
        this.method_37063(zField);



        // Size slider in the middle top
        int sliderWidth = (int)(150 * guiScale);
        int sliderHeight = (int)(20 * guiScale);

        int centerX = (this.field_22789 - sliderWidth) / 2;
        int topY = (int)(40 * guiScale);

        // The slider starts at 30. A stored size below 30 gives a negative fraction, so the
        // starting value is out of range.
        int min = 30;
        int max = SizeLimits.getMaxSizeLimit();
        // Maps size onto 0..1 for the slider. For example, with size 101, min 30 and a max of
        // 1000, this gives 71 / 970 ≈ 0.073. A size below 30 gives a negative value.
        // Turns the current size into a 0..1 slider fraction; with min 30, max 1030 and size 530
        // this gives 0.5.
        double normalized = (size - min) / (double) (max - min);

        // SizeSlider writes the chosen value straight back into this screen's size field.
        sizeSlider = new SizeSlider(this, centerX, topY, sliderWidth, sliderHeight, class_2561.method_30163("Size: " + size) , normalized, max, min);
        sizeSlider.method_47400(class_7919.method_47407(class_2561.method_30163("The size the object will be scaled to on the largest axis.")));
        this.method_37063(sizeSlider);


        // Light up area checkbox below slider
        int checkboxWidth = (int)(20 * guiScale);
        int checkboxHeight = (int)(20 * guiScale);

        int checkX = centerX;
        int checkY = topY + sliderHeight + (int)(5 * guiScale);


        lightUpCheckbox = class_4286.method_54787(class_2561.method_30163("Light Up Area"), this.field_22793)
                .method_54789(centerX, checkY)
                .method_54794(lightUpArea)
                .method_54791((button, value) -> {
                            lightUpArea = value;
                        })
                .method_54788();
        lightUpCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Spawn light blocks around the structure.")));
        this.method_37063(lightUpCheckbox);


        // Fill holes checkbox
        int fillCheckY = checkY + checkboxHeight + (int)(5 * guiScale);
        fillHolesCheckbox = class_4286.method_54787(class_2561.method_30163("Fill In Holes"), this.field_22793)
                .method_54789(centerX, fillCheckY)
                .method_54794(fillHoles)
                .method_54791((button, value) -> {
                            fillHoles = value;
                        })
                .method_54788();
        fillHolesCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Attempt to fill in what seem like unintentional holes (better for pointcloud scans not models)")));
        this.method_37063(fillHolesCheckbox);



        // Place air checkbox
        int airCheckY = fillCheckY + checkboxHeight + (int)(5 * guiScale);
        placeAirCheckbox = class_4286.method_54787(class_2561.method_30163("Place Air"), this.field_22793)
                .method_54789(centerX, airCheckY)
                .method_54794(placeAir)
                .method_54791((button, value) -> {
                            placeAir = value;
                        })
                .method_54788();
        placeAirCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Replace existing blocks with air instead of ignoring them.")));
        this.method_37063(placeAirCheckbox);



        // Swap Y and Z checkbox
        int swapCheckY = airCheckY + checkboxHeight + (int)(5 * guiScale);
        swapYZCheckbox = class_4286.method_54787(class_2561.method_30163("Swap Y & Z"), this.field_22793)
                .method_54789(centerX, swapCheckY)
                .method_54794(swapYZ)
                .method_54791((button, value) -> {
                            swapYZ = value;
                        })
                .method_54788();
        swapYZCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("If your scan turns out sideways check this!")));
        this.method_37063(swapYZCheckbox);

        // Flip Upside down checkbox
        int flipCheckY = swapCheckY + checkboxHeight + (int)(5 * guiScale);
        flipCheckbox = class_4286.method_54787(class_2561.method_30163("Flip Upside Down"), this.field_22793)
                .method_54789(centerX, flipCheckY)
                .method_54794(flipUpsideDown)
                .method_54791((button, value) -> {
                            flipUpsideDown = value;
                        })
                .method_54788();
        flipCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("If your scan turns out upside down check this!")));
        this.method_37063(flipCheckbox);

        // Color settings section
        // Also stored in a field because rendering draws the "Color Settings" header relative to
        // this Y.
        colorSettingsY = flipCheckY + (int)(25 * guiScale);

        int colorSliderWidth = (int)(150 * guiScale);
        int colorSliderHeight = (int)(20 * guiScale);
        int colorCenterX = (this.field_22789 - colorSliderWidth) / 2;



        // Brightness slider
        brightnessSlider = new BrightnessSlider(this, colorCenterX, colorSettingsY + (int)(20 * guiScale), colorSliderWidth, colorSliderHeight, class_2561.method_30163("Brightness: " +  (brightness*100) + "%"), 0.5);
        brightnessSlider.method_47400(class_7919.method_47407(class_2561.method_30163("Darken or brighten the colors in the scan.")));
        // The constructor above labels the slider with the raw float. For a saved print, the
        // position and label are reset to match: brightness 1.25 gives 125%, which is position
        // 0.625.
        // Apply existing brightness if from existing
        if (fromSave){
            int roundedSaved = Math.round(brightness *100);
            // Setting the slider's value directly does not call its apply hook, so the brightness
            // field keeps its loaded value.
            brightnessSlider.field_22753 = roundedSaved / 200.0f;
            brightnessSlider.method_25355(class_2561.method_30163("Brightness: " +  roundedSaved + "%"));

        }
        this.method_37063(brightnessSlider);

        // Black & White checkbox
        int bwCheckY = colorSettingsY + (int)(45 * guiScale);
        blackAndWhiteCheckbox = class_4286.method_54787(class_2561.method_30163("Black & White"), this.field_22793)
                .method_54789(colorCenterX, bwCheckY)
                .method_54794(blackAndWhite)
                .method_54791((button, value) -> {
                            blackAndWhite = value;
                        })
                .method_54788();
        blackAndWhiteCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Make the colors Black & White.")));
        this.method_37063(blackAndWhiteCheckbox);

        // Advanced shading checkbox
        int shadingCheckY = bwCheckY + checkboxHeight + (int)(5 * guiScale);
        // Turning this on or off shows or hides the whole advanced block: ambient, light direction
        // and the custom color toggle.
        advancedShadingCheckbox = class_4286.method_54787(class_2561.method_30163("Advanced Shading"), this.field_22793)
                .method_54789(colorCenterX, shadingCheckY)
                .method_54794(advancedShading)
                .method_54791((button, value) -> {
                            advancedShading = value;
                            // Show/hide widgets based on toggle state
                            // The null checks matter only during init. The listener can fire before these
                            // widgets are built, as they are created further down.
                            if (ambientSlider != null) ambientSlider.field_22764 = value;
                            if (lightX != null) lightX.field_22764 = value;
                            if (lightY != null) lightY.field_22764 = value;
                            if (lightZ != null) lightZ.field_22764 = value;
                            // The null checks cover clicks before the later widgets exist. When
                            // shading is turned off, the RGB fields are hidden too, even if Custom
                            // Color stays checked.
                            if (customColorToggle != null)
                            {
                                customColorToggle.field_22764 = value;
                                if (!value)
                                {
                                    redField.field_22764 = false;
                                    greenField.field_22764 = false;
                                    blueField.field_22764 = false;
                                }
                            }
                        })
                .method_54788();
        advancedShadingCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Enable advanced lighting options")));
        this.method_37063(advancedShadingCheckbox);

        // Ambient slider
        int ambientY = shadingCheckY + checkboxHeight + (int)(5 * guiScale);
        ambientSlider = new AmbientSlider(this, colorCenterX, ambientY, colorSliderWidth, colorSliderHeight,
                class_2561.method_30163("Ambient: " + ambient), 0.5);
        ambientSlider.method_47400(class_7919.method_47407(class_2561.method_30163("Set the ambient factor (0.0 to 1.0) for advanced shading.")));
        // Visibility follows the current shading state, so a reopened saved print shows its
        // advanced widgets at once.
        // The advanced options start hidden unless shading is already on; the checkbox listener
        // toggles them after that.
        ambientSlider.field_22764 = advancedShading;

        // Apply existing ambient if from existing
        if (fromSave){
            // Ambient is stored as the slider position itself, so the saved value can be assigned
            // directly.
            // Ambient already lies in 0..1, so it is used as the slider fraction directly.
            ambientSlider.field_22753 = ambient;
            ambientSlider.method_25355(class_2561.method_30163("Ambient: " + String.format("%.2f", ambient)));
        }

        this.method_37063(ambientSlider);

        lightingY = ambientY + colorSliderHeight + (int)(20 * guiScale);
        // Lighting direction section
        int lightingFieldWidth = (colorSliderWidth - (int)(10 * guiScale)) / 3;
        int lightingFieldHeight = (int)(20 * guiScale);

        lightX = new class_342(this.field_22793, colorCenterX, lightingY, lightingFieldWidth, lightingFieldHeight,
                class_2561.method_30163("X"));

        // altConverted is read only in the fromSave branches below, so it is not used while null.
        ConvertedSettings altConverted = null;
        if (fromSave) {
            altConverted= savedPlace.getPrintSettings().getShading();
        }

        // A new placement defaults to a light direction of (0, 1, 0), the same defaults the Place
        // handler falls back to.
        // Default light direction is straight up, (0, 1, 0).
        lightX.method_1852(fromSave ? String.valueOf(altConverted.getLightDirection()[0]) : "0");
        lightX.method_47400(class_7919.method_47407(class_2561.method_30163("X coordinate of lighting direction")));
        lightX.field_22764 = advancedShading;
        this.method_37063(lightX);

        lightY = new class_342(this.field_22793, colorCenterX + lightingFieldWidth + (int)(5 * guiScale), lightingY, lightingFieldWidth, lightingFieldHeight,
                class_2561.method_30163("Y"));
        lightY.method_1852( fromSave ? String.valueOf(altConverted.getLightDirection()[1]) : "1");
        lightY.method_47400(class_7919.method_47407(class_2561.method_30163("Y coordinate of lighting direction")));
        lightY.field_22764 = advancedShading;
        this.method_37063(lightY);

        lightZ = new class_342(this.field_22793, colorCenterX + 2 * (lightingFieldWidth + (int)(5 * guiScale)), lightingY, lightingFieldWidth, lightingFieldHeight,
                class_2561.method_30163("Z"));
        lightZ.method_1852(fromSave ? String.valueOf(altConverted.getLightDirection()[2]) : "0");
        lightZ.method_47400(class_7919.method_47407(class_2561.method_30163("Z coordinate of lighting direction")));
        lightZ.field_22764 = advancedShading;
        this.method_37063(lightZ);

        // Custom color
        int rgbY = lightingY + lightingFieldHeight + (int)(10 * guiScale);
        customColorToggle = class_4286.method_54787(class_2561.method_30163("Custom Color"), this.field_22793)
                .method_54789(colorCenterX, rgbY)
                .method_54794(customColor)
                .method_54791((button, value) -> {
                    customColor = value;
                        redField.field_22764 = value;
                        greenField.field_22764 = value;
                        blueField.field_22764 = value;

                })
                .method_54788();
        customColorToggle.method_47400(class_7919.method_47407(class_2561.method_30163("Enable custom color settings")));
        customColorToggle.field_22764 = advancedShading;
        this.method_37063(customColorToggle);
        rgbY += colorSliderHeight + (int)(5 * guiScale);

        // Custom color fields (3 in one row: R, G, B)
        redField = new class_342(this.field_22793, colorCenterX, rgbY, lightingFieldWidth, lightingFieldHeight,
                class_2561.method_30163("R"));
        // Saved color parts are floats, cut to whole numbers for display. A new placement shows
        // 255 for each.
        // Stored colour values are floats, shown as integers here; any fraction is dropped.
        redField.method_1852(fromSave ? String.valueOf((int)altConverted.getCustomColor()[0]) : "255");
        redField.method_47400(class_7919.method_47407(class_2561.method_30163("Red component (0-255)")));
        // The RGB fields follow customColor alone, even when advanced shading is off.
        // Visibility follows only the custom colour flag. A loaded entry with custom colour on but
        // shading off shows these fields while their checkbox is hidden.
        redField.field_22764 = this.customColor;
        this.method_37063(redField);

        greenField = new class_342(this.field_22793, colorCenterX + lightingFieldWidth + (int)(5 * guiScale), rgbY, lightingFieldWidth, lightingFieldHeight,
                class_2561.method_30163("G"));
        greenField.method_1852(fromSave ? String.valueOf((int)altConverted.getCustomColor()[1]) : "255");
        greenField.method_47400(class_7919.method_47407(class_2561.method_30163("Green component (0-255)")));
        greenField.field_22764 = this.customColor;
        this.method_37063(greenField);

        blueField = new class_342(this.field_22793, colorCenterX + 2 * (lightingFieldWidth + (int)(5 * guiScale)), rgbY, lightingFieldWidth, lightingFieldHeight,
                class_2561.method_30163("B"));
        blueField.method_1852(fromSave ? String.valueOf((int)altConverted.getCustomColor()[2]) : "255");
        blueField.method_47400(class_7919.method_47407(class_2561.method_30163("Blue component (0-255)")));
        blueField.field_22764 = this.customColor;
        this.method_37063(blueField);


        // Art flags checklist on the right
        int rightCol = this.field_22789 - (int)(190 * guiScale);
        int startY = (int)(40 * guiScale);

        // Defaults first
        int baseHeight = 0;
        // baseHeight is pre-incremented, so the first row sits at startY + 25*scale and not on top
        // of the "Block Palettes" heading drawn at startY.
        for (BlockArtFlag flag : BlockArtFlag.getRequiredFlagList()){
            if (!flag.isHideOnUI()) {
                this.method_37063(class_4286.method_54787(class_2561.method_30163(flag.getPrettyName() + (flag.isEnabledByDefault() ? " - Default" : "")), this.field_22793)
                        .method_54789(rightCol, startY + (int) (25 *guiScale* ++baseHeight))
                        .method_54794(!this.fromSave && flag.isEnabledByDefault() || this.artFlags.contains(flag))
                        .method_54791((button, value) -> {
                                    // Each checkbox edits the shared artFlags set directly, and
                                    // that set is passed to PrintSettings at Place time.
                                    if (value) artFlags.add(flag);
                                    else artFlags.remove(flag);
                                })
                        .method_54793(class_7919.method_47407(class_2561.method_30163(flag.getDescription())))
                        .method_54788());
            }
        }

        // baseHeight carries on from the required list. The extra 25*scale adds one blank row
        // between the groups: with 3 visible required flags at scale 1, the first addon row is at
        // 40 + 25 + 100 = 165.
        // Then the optional categories
        for (BlockArtFlag flag : BlockArtFlag.getAddonFlagList()){
            if (!flag.isHideOnUI()) {
                this.method_37063(class_4286.method_54787(class_2561.method_30163("Include " + flag.getPrettyName() + (flag.isEnabledByDefault() ? " - Default" : "")), this.field_22793)
                        .method_54789(rightCol, (int) (25 * guiScale + (startY + (25 * guiScale) * ++baseHeight)))
                        .method_54794(!this.fromSave && flag.isEnabledByDefault() || this.artFlags.contains(flag))
                        .method_54791((button, value) -> {
                                    if (value) artFlags.add(flag);
                                    else artFlags.remove(flag);
                                })
                        .method_54793(class_7919.method_47407(class_2561.method_30163(flag.getDescription())))
                        .method_54788());
            }
        }

        // Start place button at bottom
        int buttonWidth = (int)(200 * guiScale);
        int buttonHeight = (int)(20 * guiScale);
        int buttonX = (this.field_22789 - buttonWidth) / 2;
        int buttonY = this.field_22790 - (int)(40 * guiScale);

        this.method_37063(class_4185.method_46430(class_2561.method_30163("Place"), button -> {
                    // Empty or non-numeric light fields fall back to (0, 1, 0).
                    // Starts as the (0, 1, 0) default; each axis is overwritten only by a
                    // non-empty field that parses as a number.
                    float lightXVal = 0f;
                    float lightYVal = 1f;
                    float lightZVal = 0f;

                    // Parse lighting direction
                    try { String s = lightX.method_1882(); if (!s.isEmpty()) lightXVal = Float.parseFloat(s); } catch (NumberFormatException ex) {/* default */}
                    try { String s = lightY.method_1882(); if (!s.isEmpty()) lightYVal = Float.parseFloat(s); } catch (NumberFormatException ex) {/* default */}
                    try { String s = lightZ.method_1882(); if (!s.isEmpty()) lightZVal = Float.parseFloat(s); } catch (NumberFormatException ex) {/* default */}

                    // The color stays (0, 0, 0) unless Custom Color is on. Any part that fails to
                    // parse also stays 0, and values outside 0..255 are passed through unchanged.
                    // Parse custom color (RGB)
                    int redVal = 0, greenVal = 0, blueVal = 0;
                    if (customColor) {
                        try { redVal = Integer.parseInt(redField.method_1882()); } catch (NumberFormatException ex) {}
                        try { greenVal = Integer.parseInt(greenField.method_1882()); } catch (NumberFormatException ex) {}
                        try { blueVal = Integer.parseInt(blueField.method_1882()); } catch (NumberFormatException ex) {}
                    }

                    float[] lightDir = {lightXVal, lightYVal, lightZVal};
                    float[] customCol = {redVal, greenVal, blueVal};

                    ConvertedSettings convertedSettings = new ConvertedSettings(advancedShading, brightness, blackAndWhite, ambient, lightDir, customColor, customCol);
                    // artFlags is passed by reference, so later edits to the set reach these
                    // settings.
                    PrintSettings settings = new PrintSettings(new ArrayList<>(), size, lightUpArea, swapYZ, flipUpsideDown, artFlags, convertedSettings, fillHoles, placeAir, rotation, false, false);

                    class_2338 pos = new class_2338(posX, posY, posZ);
                    PrintJob print = new PrintJob(schematicName, pos, settings, printId);
                    print.skipSnapshot = fromSave;

                    // If a print with this id is already registered, its stored position, box and
                    // settings replace the ones just built.
                    SavedPlace sp = PrintrMod.getPrintHandler().findPlace(printId);
                    if (sp != null) {
                        print.anchor = sp.getPos();
                        print.bounds = sp.getBox();
                        print.overrideSettings = sp.getPrintSettings();
                    }

                    ArrayList<ArtFlagSetting> aflist = new ArrayList<>();
                    for (ArtFlag artFlag : ArtFlagList.getArtFlags(artFlags)){
                        float[] lab = ColorMath.rgbToLab(artFlag.getRgb());
                        ArtFlagSetting setting = new ArtFlagSetting(artFlag.getName(), lab);
                        aflist.add(setting);
                    }

                    // Compare the new settings with the cached and the existing ones
                    Path actualPath = PathResolver.printrFile(schematicName);
                    PcdReader reader = new PcdReader(actualPath);

                    // Both checks run before writeSettings, so they compare against the reader and
                    // the print as they were before this save.
                    boolean wrongSize = !reader.matchesScale(settings.getSize());
                    boolean sameSettings = sp != null && settings.matches(sp.getPrintSettings());

                    reader.checkScale(settings);

                    // A saved print is erased first when the new size is unsupported or the
                    // settings changed. The new print starts only in the erase callback, so
                    // the old blocks are gone before placing.
                    // Queue the conversion on the existing structure
                    if (fromSave && (wrongSize || !sameSettings))
                    {
                        savedPlace.erase(() -> {
                            // The erase restores the old snapshot and deletes it, so this print takes a new one.
                            print.skipSnapshot = false;
                            print.writeAndPlace(aflist);
                        });
                        // The screen closes right away, without waiting for the erase to finish.
                        this.method_25419();
                        return;
                    }

                    print.writeAndPlace(aflist);

                    this.method_25419();

                }).method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
                .method_46431());
    }

    /**
     * Returns defaultValue for any text Integer.parseInt rejects, including empty text and values
     * beyond the int range.
     * Returns the fallback for any text Integer.parseInt rejects, such as empty text or a number
     * outside the int range.
     */
    private int parseOrDefault(String input, int defaultValue) {
        try { return Integer.parseInt(input); } catch (NumberFormatException ex) { return defaultValue; }

    }

    @Override
    @ClientOnly
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        double guiScale = GuiScale.scale(this.field_22789, this.field_22790);
        this.method_25420(context, mouseX, mouseY, delta);
        // The huge warning replaces the big one. Both are set by SizeSlider at its 850 and 250
        // thresholds.
        // Large structure warning
        if (largeStructure || veryLarge){
            // veryLarge wins: above 750 only the stronger warning is shown.
            String text = !veryLarge ? "Warning: Creating big structures can take a lot of memory & time" : "Warning: Your existing world will not be able to be restored to, and you may need more RAM.";
            int textWidth = this.field_22793.method_1727(text);
            int textX = (this.field_22789 - textWidth) / 2;

            context.method_27535(this.field_22793, class_2561.method_30163(text), textX, (int)(28 * guiScale), 0xFF5555);

        }


        // Draw title
        int titleWidth = this.field_22793.method_27525(this.field_22785);
        int titleX = (this.field_22789 - titleWidth) / 2;
        context.method_27535(this.field_22793, this.field_22785, titleX, (int)(10 * guiScale), 0xFFFFFF);

        // Draw schematic name
        int nameX = (int)(10 * guiScale);
        int nameY = (int)(40 * guiScale);
        context.method_27535(this.field_22793, class_2561.method_30163("Converting:"), nameX, nameY, 0xFFFFFF);
        // Structure name (larger font, below label)
        nameY += (int)(12 * guiScale);
        float schematicNameSize = 1.3f;
        // The push and pop keep the 1.3 scale and the translation from affecting anything drawn
        // later.
        context.method_51448().method_22903();
        // Moves the origin to the name position first, so the scale grows the text from there and
        // not from the screen corner.
        context.method_51448().method_46416(nameX, nameY, 0);
        context.method_51448().method_22905(schematicNameSize, schematicNameSize, schematicNameSize);
        context.method_27535(this.field_22793, class_2561.method_30163(schematicName), 0, 0, 0xFFFFFF);
        context.method_51448().method_22909();

        // Draw location label
        if (locationY > 0)
        {
            int locationLabelX = (int)(10 * guiScale);
            int locationLabelY = locationY - (int)(15 * guiScale);
            context.method_27535(this.field_22793, class_2561.method_30163("Location:"), locationLabelX, locationLabelY, 0xFFFFFF);
        }

        // Right side
        int colx = this.field_22789 - (int)(150*guiScale);
        context.method_27535(this.field_22793, class_2561.method_30163("Block Palettes"), colx, (int)(40 * guiScale), 0xFFFFFF);

        // Draw color settings section title
        String colorTitle = "Color Settings";
        int colorTitleWidth = this.field_22793.method_1727(colorTitle);
        int colorTitleX = (this.field_22789 - colorTitleWidth) / 2;
        int colorTitleY = colorSettingsY + (int)(5 * guiScale);
        context.method_27535(this.field_22793, class_2561.method_30163(colorTitle), colorTitleX, colorTitleY, 0xFFFFFF);

        // Draw lighting section title
        if (advancedShading) {
            String lightingTitle = "Lighting Direction";
            int lightingTitleWidth = this.field_22793.method_1727(lightingTitle);
            int lightingTitleX = (this.field_22789 - lightingTitleWidth) / 2;
            int lightingTitleY = lightingY - (int)(10 * guiScale);
            context.method_27535(this.field_22793, class_2561.method_30163(lightingTitle), lightingTitleX, lightingTitleY, 0xFFFFFF);
        }

        // Called last, so the widgets draw above the background and text.
        super.method_25394(context, mouseX, mouseY, delta);
    }


}
