/*
 * Injects at the head of class_2346's scheduledTick and cancels it while Preloader.blocksTicks()
 * is true, so its body is skipped during a stop or pause.
 */
package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2346.class)
public abstract class ScheduledTickMixin {

    @Inject(
            method = "scheduledTick",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cancelBlockTick(
            net.minecraft.class_2680 state,
            class_3218 world,
            net.minecraft.class_2338 pos,
            class_5819 random,
            CallbackInfo info
    ) {
        // The check runs on every call, so ticks come back as soon as Preloader allows them.
        if (Preloader.blocksTicks()) {
            info.cancel();
        }
    }
}
