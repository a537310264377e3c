/*
 * Collects the settings for placing one converted scan into the world and turns them into a print
 * job. Either constructor sets the starting values: a new placement takes the scan file's
 * recommended scale and the defaults, and an edit copies a saved place. The init method builds the
 * widgets from those fields, and each widget's callback writes back into them. Render draws
 * headers at y positions that init stored. The Place button reads the fields and text boxes into
 * ConvertedSettings and PrintSettings, then writes and places a PrintJob, first erasing the old
 * build when an edited place's scale or settings changed.
 */
package shop.dream.blockprintr.screen;

import app.gltf.loader.AmbientSlider2;
import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagList;
import app.gltf.loader.ArtFlagSetting;
import app.gltf.loader.BrightnessSlider2;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.ColorMath;
import app.gltf.loader.ConvertedSettings;
import app.gltf.loader.PathResolver;
import app.gltf.loader.PcdReader;
import app.gltf.loader.PrintSizeLimits;
import app.gltf.loader.PrintSettings;
import app.gltf.loader.PrintJob;
import app.gltf.loader.GuiScale;
import app.gltf.loader.SizeSlider2;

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
 * Widget callbacks keep the plain fields below current, so the Place handler reads its state from
 * fields rather than from widgets. The exceptions are the light direction and RGB text boxes,
 * whose text it reads directly.
 */
public class PlacementOptionsScreen extends class_437 {
    private final class_437 parent;
    private final String entryName;
    private boolean customColor = false;
    private class_4286 customColorCheckbox;
    private class_342 customRField;
    private class_342 customGField;
    private class_342 customBField;
    /**
     * Scale on the largest axis. Both constructors overwrite this initializer: a new placement
     * uses the recommended scale or 101, and an edit uses the saved size. It is public, so code
     * outside the class can read or set it.
     */
    public int size = PrintSizeLimits.getSmallLimit();
    private class_357 sizeSlider;
    private boolean lightUpScan = true;
    private class_4286 lightUpScanCheckbox;
    private boolean fillInHoles = true;
    private class_4286 fillInHolesCheckbox;
    private boolean placeAir = true;
    private class_4286 placeAirCheckbox;
    private boolean swapYandZ = false;
    private class_4286 swapYandZCheckbox;
    /**
     * Only copied from saved settings and passed on to PrintSettings; no control here changes it,
     * so a new placement always uses 0.
     */
    private int rotation = 0;
    private boolean negateY = false;
    private class_4286 negateYCheckbox;
    /**
     * Starts as the default flag set, the edit constructor replaces its contents with the saved
     * flags, and every flag checkbox adds or removes its own flag here.
     */
    private final EnumSet<BlockArtFlag> selectedFlags = BlockArtFlag.getDefaultFlags();
    /**
     * Factor where 1.0 shows as 100%; the slider's 0 to 1 value maps to 0 to 200%, as the edit
     * branch in init shows.
     */
    public float brightness = 1.0f;
    private class_357 brightnessSlider;
    private boolean blackAndWhite = false;
    private class_4286 blackAndWhiteCheckbox;
    private boolean advancedShading = false;
    private class_4286 advancedShadingCheckbox;
    /**
     * Factor that init assigns straight to the slider value in edit mode, where the slider spans 0
     * to 1.
     */
    public float ambient = 0.5f;
    private class_357 ambientSlider;
    private class_342 lightDirXField;
    private class_342 lightDirYField;
    private class_342 lightDirZField;
    private int colorSettingsStartY; // store y position for color settings
    private int lightDirSectionY; // store y position for lighting direction
    /**
     * Public flags that pick one of two warning lines in render; the save warning wins when both
     * are set. Nothing in this class sets them.
     */
    public  boolean showWarning = false;
    public  boolean showSaveWarning = false;
    /**
     * Random for a new placement and the saved place's id for an edit. The Place handler looks the
     * place up by it and hands it to the PrintJob.
     */
    private UUID uuid;
    private class_342 xField;
    private class_342 yField;
    private class_342 zField;
    /**
     * Target block position, set from the player on the first init for a new placement and from
     * the saved place for an edit. The coordinate field listeners then update it.
     */
    private int posX = 0, posY = 0, posZ = 0;
    private int locationRowY; // store y position for location fields
    /**
     * Switches behavior throughout: locked coordinates, slider values restored from saved
     * settings, flag checkboxes that show only saved flags, a skipped snapshot and the erase path
     * on Place.
     */
    private final boolean isEdit;
    /**
     * Non-null only in edit mode; init reads light direction and custom color from it, and Place
     * erases through it.
     */
    private SavedPlace savedPlace;


    /**
     * New placement: reads the scan file for entryName to seed size, falling back to 101 when the
     * file is absent or has no scan info. Everything else keeps its field default, and the fresh
     * random id is not expected to match any saved place on Place.
     */
    public PlacementOptionsScreen(class_437 parent, String entryName) {
        super(class_2561.method_30163("Placement Settings"));
        this.parent = parent;
        this.entryName = entryName;
        this.isEdit = false;
        this.uuid = UUID.randomUUID();
        Path path = PathResolver.printrFile(entryName);
        PcdReader pcdReader = new PcdReader(path);
        this.size = pcdReader.fileExists() && pcdReader.getScanFileInfo() != null ? pcdReader.getScanFileInfo().recommendedScale() : 101;
    }

    /**
     * Edit: copies position, id and the print and shading settings from the saved place into the
     * fields so init can show them. Light direction and custom RGB values are not copied here;
     * init reads them from savedPlace when it fills the text boxes.
     */
    public PlacementOptionsScreen(class_437 parent, String entryName, SavedPlace savedPlace) {
        super(class_2561.method_30163("Placement Settings"));
        this.parent = parent;
        this.entryName = entryName;
        this.posX = savedPlace.getPos().method_10263();
        this.posY = savedPlace.getPos().method_10264();
        this.posZ = savedPlace.getPos().method_10260();
        this.uuid = savedPlace.getId();
        this.size = savedPlace.getPrintSettings().getSize();
        this.lightUpScan = savedPlace.getPrintSettings().isLightUpScan();
        this.fillInHoles = savedPlace.getPrintSettings().isFillInHoles();
        this.placeAir = savedPlace.getPrintSettings().isPlaceAir();
        this.swapYandZ = savedPlace.getPrintSettings().isSwapYandZ();
        this.negateY = savedPlace.getPrintSettings().isNegateY();
        this.rotation = savedPlace.getPrintSettings().getRotation();
        // The set started with the defaults, so it is cleared first; otherwise defaults that the
        // saved place had turned off would come back.
        selectedFlags.clear();
        selectedFlags.addAll(savedPlace.getPrintSettings().getFlags());
        advancedShading = savedPlace.getPrintSettings().getShading().isAdvancedShading();
        brightness = savedPlace.getPrintSettings().getShading().getBrightness();
        blackAndWhite = savedPlace.getPrintSettings().getShading().isBlackAndWhite();
        ambient = savedPlace.getPrintSettings().getShading().getAmbient();
        customColor = savedPlace.getPrintSettings().getShading().isCustomColor();
        isEdit = true;
        this.savedPlace = savedPlace;
    }

    /**
     * Builds every widget from the current field values and wires callbacks that write back into
     * those fields. It can run more than once, so state that must survive lives in the fields, not
     * the widgets.
     */
    @ClientOnly
    @Override
    protected void method_25426() {
        super.method_25426();
        // adjust ui based on screen size
        double scale = GuiScale.scale(field_22789, field_22790);

        // initialize player position if not in edit mode
        class_746 player = PrintrMod.MC.field_1724;
        // Only the first init does so; a later one (a resize) keeps the coordinates typed since.
        if (player != null && !isEdit && xField == null) {
            // Casting truncates toward zero, so x = -3.7 becomes -3 and 3.7 becomes 3.
            this.posX = (int) player.method_23317();
            this.posY = (int) player.method_23318();
            this.posZ = (int) player.method_23321();
        }


        // back button
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Back"), b -> {
            // Returns to the screen that opened this one; nothing changed here is placed.
            if (this.field_22787 != null) {
                this.field_22787.method_1507(this.parent);
            }
        }).method_46434((int)(10 * scale), (int)(10 * scale), (int)(50 * scale), (int)(20 * scale)).method_46431());

        // x, y, z coordinate input fields
        int fieldWidth = (int)(40 * scale);
        // Sizes are design values times scale, truncated to int. At scale 1 the three 40-wide
        // boxes with 10 padding sit at x = 10, 60 and 110.
        int fieldHeight = (int)(20 * scale);
        int padding = (int)(10 * scale);

        // x field
        int startX = (int)(10 * scale);
        // Render uses the stored row to place the Location label 15 scaled units above it, and
        // skips the label while the stored value is still 0.
        int startY = (int)(110 * scale);
        this.locationRowY = startY; // store location row y position
        this.xField = new class_342(
                this.field_22793, startX, startY, fieldWidth, fieldHeight, class_2561.method_30163("X")
        );
        this.xField.method_1852(String.valueOf(posX));
        this.xField.method_1863(text -> {
            // The listener fires on each edit. parseIntSafe keeps the previous coordinate when the
            // text is not an integer, so an empty box or a lone '-' leaves the last valid value.
            this.posX = parseIntSafe(text, this.posX);
        });

        // Coordinates can be typed only for a new placement; an edited place keeps its saved
        // position.
        this.xField.method_1888(!isEdit);
        this.method_37063(xField);

        // y field
        this.yField = new class_342(
                this.field_22793, startX + fieldWidth + padding, startY, fieldWidth, fieldHeight, class_2561.method_30163("Y")
        );
        this.yField.method_1852(String.valueOf(posY));
        this.yField.method_1863(text -> {
            this.posY = parseIntSafe(text, this.posY);
        });

        this.yField.method_1888(!isEdit);
        this.method_37063(yField);

        // z field
        this.zField = new class_342(
                this.field_22793, startX + (fieldWidth + padding) * 2, startY, fieldWidth, fieldHeight, class_2561.method_30163("Z")
        );
        this.zField.method_1852(String.valueOf(posZ));
        this.zField.method_1863(text -> {
            this.posZ = parseIntSafe(text, this.posZ);
        });

        this.zField.method_1888(!isEdit);
        this.method_37063(zField);

        // size slider
        int sliderWidth = (int)(150 * scale);
        int sliderHeight = (int)(20 * scale);
        int sliderX = (this.field_22789 - sliderWidth) / 2;
        int sliderY = (int)(40 * scale);

        // The slider spans 30 to the large size limit, and initialValue maps size linearly into 0
        // to 1. With a limit of 200, for example, size 101 starts at 71 / 170, about 0.42.
        double min = 30;
        double max = PrintSizeLimits.getLargeLimit();
        double initialValue = (size - min) / (max - min);

        sizeSlider = new SizeSlider2(this, sliderX, sliderY, sliderWidth, sliderHeight, class_2561.method_30163("Size: " + size), initialValue, (int)max, (int)min);
        sizeSlider.method_47400(class_7919.method_47407(class_2561.method_30163("The size the object will be scaled to on the largest axis.")));
        this.method_37063(sizeSlider);

        // checkbox for light up scan
        int checkboxHeight = (int)(20 * scale);
        int checkboxSpacing = (int)(20 * scale); // spacing between checkboxes

        int lightUpScanCheckboxX = sliderX;
        // Each checkbox row sits checkboxSpacing plus 5 below the one above. At scale 1 the size
        // slider is at y 40, then the rows fall at 65, 90, 115, 140 and 165.
        int lightUpScanCheckboxY = sliderY + sliderHeight + (int)(5 * scale);

        lightUpScanCheckbox = class_4286.method_54787(class_2561.method_30163("Light Up Area"), this.field_22793)
                .method_54789(lightUpScanCheckboxX, lightUpScanCheckboxY)
                .method_54794(lightUpScan)
                .method_54791((checkbox, checked) -> lightUpScan = checked)
                .method_54788();
        lightUpScanCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Spawn light blocks around the structure.")));
        this.method_37063(lightUpScanCheckbox);

        // checkbox for fill in holes
        int fillInHolesCheckboxX = sliderX;
        int fillInHolesCheckboxY = lightUpScanCheckboxY + checkboxSpacing + (int)(5 * scale);

        fillInHolesCheckbox = class_4286.method_54787(class_2561.method_30163("Fill In Holes"), this.field_22793)
                .method_54789(fillInHolesCheckboxX, fillInHolesCheckboxY)
                .method_54794(fillInHoles)
                .method_54791((checkbox, checked) -> fillInHoles = checked)
                .method_54788();
        fillInHolesCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Attempt to fill in what seem like unintentional holes (better for pointcloud scans not models)")));
        this.method_37063(fillInHolesCheckbox);

        // Place Air
        int placeAirCheckboxX = sliderX;
        int placeAirCheckboxY = fillInHolesCheckboxY + checkboxSpacing + (int)(5 * scale);

        placeAirCheckbox = class_4286.method_54787(class_2561.method_30163("Place Air"), this.field_22793)
                .method_54789(placeAirCheckboxX, placeAirCheckboxY)
                .method_54794(placeAir)
                .method_54791((checkbox, checked) -> placeAir = checked)
                .method_54788();
        placeAirCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Replace existing blocks with air instead of ignoring them.")));
        this.method_37063(placeAirCheckbox);

        // Swap Y & Z
        int swapAxisCheckboxX = sliderX;
        int swapAxisCheckboxY = placeAirCheckboxY + checkboxSpacing + (int)(5 * scale);

        swapYandZCheckbox = class_4286.method_54787(class_2561.method_30163("Swap Y & Z"), this.field_22793)
                .method_54789(swapAxisCheckboxX, swapAxisCheckboxY)
                .method_54794(swapYandZ)
                .method_54791((checkbox, checked) -> swapYandZ = checked)
                .method_54788();
        swapYandZCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("If your scan turns out sideways check this!")));
        this.method_37063(swapYandZCheckbox);

        // negate y (upside down)
        int negateYCheckboxX = sliderX;
        int negateYCheckboxY = swapAxisCheckboxY + checkboxSpacing + (int)(5 * scale);

        negateYCheckbox = class_4286.method_54787(class_2561.method_30163("Flip Upside Down"), this.field_22793)
                .method_54789(negateYCheckboxX, negateYCheckboxY)
                .method_54794(negateY)
                .method_54791((checkbox, checked) -> negateY = checked)
                .method_54788();
        negateYCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("If your scan turns out upside down check this!")));
        this.method_37063(negateYCheckbox);

        // color related section
        // brightness slider
        this.colorSettingsStartY = negateYCheckboxY + (int)(25 * scale);
        int colorSettingsSpacing = (int)(20 * scale);

        int brightnessSliderX = (this.field_22789 - sliderWidth) / 2;
        int brightnessSliderY = colorSettingsStartY + colorSettingsSpacing;

        // A new placement starts the slider at its middle, which matches the default brightness
        // 1.0 under the percent mapping below.
        double brightnessValue = 0.5; // mid-point

        brightnessSlider = new BrightnessSlider2(
                this,
                brightnessSliderX,
                brightnessSliderY,
                sliderWidth,
                sliderHeight,
                class_2561.method_30163("Brightness: " + brightness * 100 + "%"),
                brightnessValue
        );
        brightnessSlider.method_47400(class_7919.method_47407(class_2561.method_30163("Darken or brighten the colors in the scan.")));
        // Restores the slider from the saved brightness: the value is percent / 200, so brightness
        // 0.75 gives 75% and a slider value of 0.375. The label is replaced too, because the one
        // built above prints the raw float, such as 75.0%.
        if (isEdit) {
            int percentage = Math.round(brightness * 100);
            brightnessValue = percentage / 200.0F;
            brightnessSlider.field_22753 = brightnessValue;
            brightnessSlider.method_25355(class_2561.method_30163("Brightness: " + percentage + "%"));
        }

        this.method_37063(brightnessSlider);

        // black and white checkbox
        int colorSettingsCheckboxX = brightnessSliderX;
        // Rows continue at scale 1: Black & White at 235, Advanced Shading at 260, the ambient
        // slider at 285, light direction boxes at 325, Custom Color at 355 and the RGB boxes at
        // 380.
        int colorSettingsCheckboxY = brightnessSliderY + colorSettingsSpacing + (int)(5 * scale);

        blackAndWhiteCheckbox = class_4286.method_54787(class_2561.method_30163("Black & White"), this.field_22793)
                .method_54789(colorSettingsCheckboxX, colorSettingsCheckboxY)
                .method_54794(blackAndWhite)
                .method_54791((checkbox, checked) -> blackAndWhite = checked)
                .method_54788();
        blackAndWhiteCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Make the colors Black & White.")));
        this.method_37063(blackAndWhiteCheckbox);

        // the following controls should only be visible if advanced shading is enabled
        // advanced shading checkbox
        int advancedShadingCheckboxX = brightnessSliderX;
        int advancedShadingCheckboxY = colorSettingsCheckboxY + checkboxSpacing + (int)(5 * scale);

        advancedShadingCheckbox = class_4286.method_54787(class_2561.method_30163("Advanced Shading"), this.field_22793)
                .method_54789(advancedShadingCheckboxX, advancedShadingCheckboxY)
                .method_54794(advancedShading)
                .method_54791((checkbox, checked) -> {
                    // Only the flag and visibility change here. Place still sends the ambient and
                    // light direction values in ConvertedSettings in either state, with
                    // advancedShading passed alongside them.
                    advancedShading = checked;
                    // toggle the visibility of the related advanced shading controls
                    if (ambientSlider != null) {
                        // The null checks cover the callback firing before the widgets built
                        // further down exist.
                        ambientSlider.field_22764 = checked;
                    }
                    if (lightDirXField != null) {
                        lightDirXField.field_22764 = checked;
                    }
                    if (lightDirYField != null) {
                        lightDirYField.field_22764 = checked;
                    }
                    if (lightDirZField != null) {
                        lightDirZField.field_22764 = checked;
                    }
                    // toggle custom color controls based on the advanced shading checkbox
                    if (customColorCheckbox != null) {
                        customColorCheckbox.field_22764 = checked;
                        // if advanced shading is off, hide RGB fields
                        if (!checked) {
                            // Turning shading off hides the RGB row together with the Custom Color
                            // checkbox. customColor itself keeps its value and still decides
                            // whether Place parses RGB.
                            customRField.field_22764 = false;
                            customGField.field_22764 = false;
                            customBField.field_22764 = false;
                        }
                    }
                })
                .method_54788();
        advancedShadingCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Enable advanced lighting options")));
        this.method_37063(advancedShadingCheckbox);

        // ambient slider (only visible when advanced shading is enabled)
        int ambientSliderX = brightnessSliderX;
        int ambientSliderY = advancedShadingCheckboxY + checkboxSpacing + (int)(5 * scale);

        ambientSlider = new AmbientSlider2(
                this,
                ambientSliderX,
                ambientSliderY,
                sliderWidth,
                sliderHeight,
                class_2561.method_30163("Ambient: " + ambient),
                0.5
        );
        ambientSlider.method_47400(class_7919.method_47407(class_2561.method_30163("Set the ambient factor (0.0 to 1.0) for advanced shading.")));
        ambientSlider.field_22764 = advancedShading; // start hidden if advanced shading isn't on
        if (isEdit) {
            // The slider value comes straight from ambient, and the label shows two decimals, for
            // example Ambient: 0.50.
            ambientSlider.field_22753 = ambient;
            ambientSlider.method_25355(class_2561.method_30163("Ambient: " + String.format("%.2f", ambient)));
        }
        this.method_37063(ambientSlider);

        // lighting direction fields (only visible when advanced shading is enabled)
        int lightDirSpacing = (int)(20 * scale);
        int lightDirY = ambientSliderY + sliderHeight + lightDirSpacing;

        this.lightDirSectionY = lightDirY; // store position for title
        // Three boxes share the slider width minus 10 for two 5-wide gaps. At scale 1 each is 46
        // wide, at x offsets 0, 51 and 102 from the slider's left edge.
        int lightDirFieldWidth = (sliderWidth - (int)(10 * scale)) / 3;
        int lightDirFieldHeight = (int)(20 * scale);

        // light dir x
        lightDirXField = new class_342(
                this.field_22793, brightnessSliderX, lightDirY, lightDirFieldWidth, lightDirFieldHeight, class_2561.method_30163("X")
        );
        // Null for a new placement; each use below sits behind the same isEdit test. The
        // new-placement defaults 0, 1, 0 match the Place handler's fallbacks.
        ConvertedSettings settings = isEdit ? savedPlace.getPrintSettings().getShading() : null;
        // A saved float becomes text such as 0.5 or 1.0, which Float.parseFloat in the Place
        // handler reads back.
        lightDirXField.method_1852(isEdit ? settings.getLightDirection()[0] + "" : "0");
        lightDirXField.method_47400(class_7919.method_47407(class_2561.method_30163("X coordinate of lighting direction")));
        lightDirXField.field_22764 = advancedShading; // start hidden if advanced shading is off
        this.method_37063(lightDirXField);

        // light dir y
        lightDirYField = new class_342(
                this.field_22793, brightnessSliderX + lightDirFieldWidth + (int)(5 * scale), lightDirY, lightDirFieldWidth, lightDirFieldHeight, class_2561.method_30163("Y")
        );
        lightDirYField.method_1852(isEdit ? settings.getLightDirection()[1] + "" : "1");
        lightDirYField.method_47400(class_7919.method_47407(class_2561.method_30163("Y coordinate of lighting direction")));
        lightDirYField.field_22764 = advancedShading; // start hidden if advanced shading is off
        this.method_37063(lightDirYField);

        // light dir z
        lightDirZField = new class_342(
                this.field_22793, brightnessSliderX + (lightDirFieldWidth + (int)(5 * scale)) * 2, lightDirY, lightDirFieldWidth, lightDirFieldHeight, class_2561.method_30163("Z")
        );
        lightDirZField.method_1852(isEdit ?  settings.getLightDirection()[2] + "" : "0");
        lightDirZField.method_47400(class_7919.method_47407(class_2561.method_30163("Z coordinate of lighting direction")));
        lightDirZField.field_22764 = advancedShading; // start hidden if advanced shading is off
        this.method_37063(lightDirZField);


        // custom color option
        int customColorCheckboxX = brightnessSliderX;
        int customColorCheckboxY = lightDirY + lightDirFieldHeight + (int)(10 * scale);

        customColorCheckbox = class_4286.method_54787(class_2561.method_30163("Custom Color"), this.field_22793)
                .method_54789(customColorCheckboxX, customColorCheckboxY)
                .method_54794(customColor)
                .method_54791((checkbox, checked) -> {
                    // customColor decides at Place time whether the RGB boxes are parsed at all.
                    customColor = checked;
                    // show/hide the custom color fields based on checkbox state
                    customRField.field_22764 = checked;
                    customGField.field_22764 = checked;
                    customBField.field_22764 = checked;
                })
                .method_54788();
        customColorCheckbox.method_47400(class_7919.method_47407(class_2561.method_30163("Enable custom color settings")));
        // Shown only with advanced shading and kept in step by the Advanced Shading callback.
        customColorCheckbox.field_22764 = advancedShading;
        this.method_37063(customColorCheckbox);

        // rgb fields layout
        int customRowY = customColorCheckboxY + checkboxHeight + (int)(5 * scale);
        int rgbFieldWidth = (sliderWidth - (int)(10 * scale)) / 3;
        int rgbFieldHeight = (int)(20 * scale);

        // r field
        customRField = new class_342(
                this.field_22793, brightnessSliderX, customRowY, rgbFieldWidth, rgbFieldHeight, class_2561.method_30163("R")
        );
        // Saved channels are floats cast to int, so 127.9 becomes 127; a new placement starts each
        // box at 255.
        customRField.method_1852(isEdit ? ((int)settings.getCustomColor()[0]) + "" : "255");
        customRField.method_47400(class_7919.method_47407(class_2561.method_30163("Red component (0-255)")));
        customRField.field_22764 = customColor; // start hidden if custom color is off
        this.method_37063(customRField);

        // g field
        customGField = new class_342(
                this.field_22793, brightnessSliderX + rgbFieldWidth + (int)(5 * scale), customRowY, rgbFieldWidth, rgbFieldHeight, class_2561.method_30163("G")
        );
        customGField.method_1852(isEdit ? ((int)settings.getCustomColor()[1]) + "" : "255");
        customGField.method_47400(class_7919.method_47407(class_2561.method_30163("Green component (0-255)")));
        customGField.field_22764 = customColor; // start hidden if custom color is off
        this.method_37063(customGField);

        // b field
        customBField = new class_342(
                this.field_22793, brightnessSliderX + (rgbFieldWidth + (int)(5 * scale)) * 2, customRowY, rgbFieldWidth, rgbFieldHeight, class_2561.method_30163("B")
        );
        customBField.method_1852(isEdit ? ((int)settings.getCustomColor()[2]) + "" : "255");
        customBField.method_47400(class_7919.method_47407(class_2561.method_30163("Blue component (0-255)")));
        customBField.field_22764 = customColor; // start hidden if custom color is off
        this.method_37063(customBField);


        // art flags (top-right corner)
        int requiredFlagsX = this.field_22789 - (int)(190 * scale);
        // Flag checkboxes form a column 190 scaled units from the right edge, left of the Block
        // Palettes label that render draws 150 from the right.
        int requiredFlagsY = (int)(40 * scale);

        // display required flags
        int requiredFlagsCount = 0;
        // The counter advances before positioning and skips hidden flags, so visible flags stack
        // without gaps from one row below requiredFlagsY: 65, 90, 115 and so on at scale 1.
        for (BlockArtFlag flag : BlockArtFlag.getRequiredFlagList()) {
            if (flag.isHideOnUI()) continue; // skip hidden flags
            requiredFlagsCount++;
            // Java binds && before ||, so a new placement shows each default-enabled flag checked.
            // In either mode, a flag already in selectedFlags is checked.
            class_4286 flagCheckbox = class_4286.method_54787(class_2561.method_30163(flag.getPrettyName() + (flag.isEnabledByDefault() ? " - Default" : "")), this.field_22793)
                    .method_54789(requiredFlagsX, requiredFlagsY + (int)(25 * scale * requiredFlagsCount))
                    .method_54794(!isEdit && flag.isEnabledByDefault() || selectedFlags.contains(flag))
                    .method_54791((checkbox, checked) -> {
                        // Each lambda captures its own loop flag, so toggling a checkbox adds or
                        // removes exactly that flag in the shared set that Place passes on.
                        if (checked) {
                            selectedFlags.add(flag);
                        } else {
                            selectedFlags.remove(flag);
                        }
                    })
                    .method_54793(class_7919.method_47407(class_2561.method_30163(flag.getDescription())))
                    .method_54788();
            this.method_37063(flagCheckbox);
        }

        // display addon flags
        int addonFlagsCount = 0;
        // Addon flags continue the same column with one extra 25-unit gap after the required
        // flags. With two visible required flags at scale 1, the first addon lands at 25 + 40 + 75
        // = 140.
        for (BlockArtFlag flag : BlockArtFlag.getAddonFlagList()) {
            if (flag.isHideOnUI()) continue; // skip hidden flags
            addonFlagsCount++;
            class_4286 flagCheckbox = class_4286.method_54787(class_2561.method_30163("Include " + flag.getPrettyName() + (flag.isEnabledByDefault() ? " - Default" : "")), this.field_22793)
                    .method_54789(requiredFlagsX, (int)(25 * scale + requiredFlagsY + (25 * scale * (requiredFlagsCount + addonFlagsCount))))
                    .method_54794(!isEdit && flag.isEnabledByDefault() || selectedFlags.contains(flag))
                    .method_54791((checkbox, checked) -> {
                        if (checked) {
                            selectedFlags.add(flag);
                        } else {
                            selectedFlags.remove(flag);
                        }
                    })
                    .method_54793(class_7919.method_47407(class_2561.method_30163(flag.getDescription())))
                    .method_54788();
            this.method_37063(flagCheckbox);
        }

        // place button
        int buttonWidth = (int)(200 * scale);
        int buttonHeight = (int)(20 * scale);
        int buttonX = (this.field_22789 - buttonWidth) / 2;
        // The Place button is anchored 40 scaled units above the bottom edge, centered
        // horizontally.
        int buttonY = this.field_22790 - (int)(40 * scale);

        // Builds the settings from the fields and boxes, attaches any saved place found by uuid,
        // converts the flags, then either places directly or erases the old build first. The
        // screen closes on both paths.
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Place"), button -> {
            // apply settings and start placing
            float lightDirX = 0.0f;
            // Each axis falls back on its own to 0, 1, 0 when its box is empty or not a float, so
            // '2.5' in Y is used but 'abc' in Y gives 1.
            float lightDirYValue = 1.0f;
            float lightDirZ = 0.0f;
            // parse light dir from text fields
            try {
                String xText = lightDirXField.method_1882();
                if (!xText.isEmpty()) {
                    lightDirX = Float.parseFloat(xText);
                }
            } catch (NumberFormatException ignored) {}
            try {
                String yText = lightDirYField.method_1882();
                if (!yText.isEmpty()) {
                    lightDirYValue = Float.parseFloat(yText);
                }
            } catch (NumberFormatException ignored) {}
            try {
                String zText = lightDirZField.method_1882();
                if (!zText.isEmpty()) {
                    lightDirZ = Float.parseFloat(zText);
                }
            } catch (NumberFormatException ignored) {}
            // parse custom rgb values if custom color is enabled
            int customR = 0, customG = 0, customB = 0;
            // RGB start at 0 and stay 0 when custom color is off or a box does not parse, unlike
            // the 255 the boxes show at first.
            if (customColor) {
                try {
                    customR = Integer.parseInt(customRField.method_1882());
                } catch (NumberFormatException ignored) {}
                try {
                    customG = Integer.parseInt(customGField.method_1882());
                } catch (NumberFormatException ignored) {}
                try {
                    customB = Integer.parseInt(customBField.method_1882());
                } catch (NumberFormatException ignored) {}
            }
            float[] lightDirection = {lightDirX, lightDirYValue, lightDirZ};
            float[] customColorValues = {customR, customG, customB};
            // Shading values are bundled with the advancedShading and customColor switches.
            // PrintSettings then takes size, toggles and flags from the fields kept current by the
            // callbacks and constructors.
            ConvertedSettings shadingSettings = new ConvertedSettings(advancedShading, brightness, blackAndWhite, ambient, lightDirection, customColor, customColorValues);
            // print settings (includes the shading options)
            PrintSettings printSettings = new PrintSettings(new ArrayList<>(), size, lightUpScan, swapYandZ, negateY, selectedFlags, shadingSettings, fillInHoles, placeAir, rotation, false, false);
            class_2338 blockPos = new class_2338(posX, posY, posZ);
            PrintJob print = new PrintJob(entryName, blockPos, printSettings, uuid);
            // An edit skips the snapshot here; the erase path below turns it back on before
            // placing.
            print.skipSnapshot = isEdit;
            // When the id finds a saved place, its anchor position, bounds and old settings are
            // attached to the job.
            SavedPlace foundPlace = PrintrMod.getPrintHandler().findPlace(uuid);
            if (foundPlace != null) {
                print.anchor = foundPlace.getPos();
                print.bounds = foundPlace.getBox();
                print.overrideSettings = foundPlace.getPrintSettings();
            }
            // convert selected flags
            ArrayList<ArtFlagSetting> flagSettings = new ArrayList<>();
            // Each selected flag's palette entry has its RGB converted to Lab and is carried by
            // name in the list passed to writeAndPlace.
            for (ArtFlag flag : ArtFlagList.getArtFlags(selectedFlags)) {
                float[] lab = ColorMath.rgbToLab(flag.getRgb());

                flagSettings.add(new ArtFlagSetting(flag.getName(), lab));
            }
            Path path = PathResolver.printrFile(entryName);
            PcdReader pcdReader = new PcdReader(path);
            // Both comparisons are taken before checkScale runs with the new settings.
            // matchesSettings is false when no place was found, so an edit whose saved place is
            // gone takes the erase path.
            boolean sizeMatches = pcdReader.matchesScale(printSettings.getSize());
            boolean matchesSettings = foundPlace != null && printSettings.matches(foundPlace.getPrintSettings());
            pcdReader.checkScale(printSettings);
            // Changed settings would leave the old build's blocks where the new one does not reach,
            // so it is erased first; unchanged settings print the same blocks over it.
            if (isEdit && (!sizeMatches || !matchesSettings)) {
                // The erase restores the old snapshot and deletes it, so this print takes a new one.
                savedPlace.erase(() -> { print.skipSnapshot = false; print.writeAndPlace(flagSettings); });
                // The screen closes at once; on this path the placement happens later, inside the
                // erase callback.
                method_25419();
                return;
            }
            print.writeAndPlace(flagSettings);
            method_25419();
        }).method_46434(buttonX, buttonY, buttonWidth, buttonHeight).method_46431());

    }

    /**
     * Returns defaultVal for any text Integer.parseInt rejects, including empty text and values
     * outside int range such as 3000000000.
     */
    private int parseIntSafe(String text, int defaultVal) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Draws the background first and the widgets last through the super call, so the labels in
     * between appear under any widget that overlaps them. All label positions use the same scale
     * and the y values init stored.
     */
    @ClientOnly
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // adjust ui based on screen size
        double scale = GuiScale.scale(field_22789, field_22790);

        // render background
        this.method_25420(context, mouseX, mouseY, delta);

        // The save warning replaces the memory warning whenever showSaveWarning is set; either
        // line is centered at y 28 scaled, between the title and the controls.
        if (showWarning || showSaveWarning) {
            String warningText = !showSaveWarning ? "Warning: Creating big structures can take a lot of memory & time" :
                    "Warning: Your existing world will not be able to be restored to, and you may need more RAM.";
            int warningWidth = this.field_22793.method_1727(warningText);
            int warningX = (this.field_22789 - warningWidth) / 2;
            context.method_27535(this.field_22793, class_2561.method_30163(warningText), warningX, (int)(28 * scale), 0xFF5555);
        }

        // render title
        int titleWidth = this.field_22793.method_27525(this.field_22785);
        int titleX = (this.field_22789 - titleWidth) / 2;
        context.method_27535(this.field_22793, this.field_22785, titleX, (int)(10 * scale), 0xFFFFFF);

        // render "converting" label
        int textX = (int)(10 * scale);
        int textY = (int)(40 * scale);
        context.method_27535(this.field_22793, class_2561.method_30163("Converting:"), textX, textY, 0xFFFFFF);
        textY += (int)(12 * scale);

        // draw the entry name at a larger scale
        float nameScale = 1.3f;
        // Translating before scaling keeps the name's origin at textX, textY while its glyphs grow
        // 1.3 times; the pop restores the matrix so later text draws unscaled.
        context.method_51448().method_22903();
        context.method_51448().method_46416(textX, textY, 0.0F);
        context.method_51448().method_22905(nameScale, nameScale, nameScale);
        context.method_27535(this.field_22793, class_2561.method_30163(entryName), 0, 0, 0xFFFFFF);
        context.method_51448().method_22909();

        // render location text
        if (locationRowY > 0) {
            // Shares x 10 with the X box, so the label lines up with the coordinate row.
            int locationLabelX = (int)(10 * scale);
            int locationLabelY = locationRowY - (int)(15 * scale);
            context.method_27535(this.field_22793, class_2561.method_30163("Location:"), locationLabelX, locationLabelY, 0xFFFFFF);
        }

        // render palettes text
        int palettesX = this.field_22789 - (int)(150 * scale);
        // Shares y 40 with the size slider and the first flag row offset, which keeps the palettes
        // label on the top row.
        int palettesY = (int)(40 * scale);
        context.method_27535(this.field_22793, class_2561.method_30163("Block Palettes"), palettesX, palettesY, 0xFFFFFF);

        // render color settings header (centered above the color settings controls)
        String colorSettingsTitle = "Color Settings";
        int colorSettingsTitleWidth = this.field_22793.method_1727(colorSettingsTitle);
        int colorSettingsTitleX = (this.field_22789 - colorSettingsTitleWidth) / 2;
        int colorSettingsTitleY = colorSettingsStartY + (int)(5 * scale);
        context.method_27535(this.field_22793, class_2561.method_30163(colorSettingsTitle), colorSettingsTitleX, colorSettingsTitleY, 0xFFFFFF);

        // render direction of light header
        if (advancedShading) {
            // Appears and disappears with the light direction boxes it labels, 10 scaled units
            // above them.
            String lightDirTitle = "Lighting Direction";
            int lightDirTitleWidth = this.field_22793.method_1727(lightDirTitle);
            int lightDirTitleX = (this.field_22789 - lightDirTitleWidth) / 2;
            int lightDirTitleY = lightDirSectionY - (int)(10 * scale);
            context.method_27535(this.field_22793, class_2561.method_30163(lightDirTitle), lightDirTitleX, lightDirTitleY, 0xFFFFFF);
        }


        // render the rest of the ui
        super.method_25394(context, mouseX, mouseY, delta);
    }

}
