/*
 * Injects at the head of class_3609's onScheduledTick and cancels the call while
 * Preloader.blocksTicks() is true, so its body is skipped whenever Preloader has ticks stopped or
 * paused.
 */
package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3609;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3609.class)
public abstract class FluidTickMixin {

    @Inject(
            method = "onScheduledTick",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cancelFluidTick(
            class_3218 world,
            class_2338 pos,
            class_2680 state,
            class_3610 fluidState,
            CallbackInfo info
    ) {
        // The flag is read on every call, so ticks resume as soon as Preloader allows them.
        if (Preloader.blocksTicks()) {
            info.cancel(); // skip fluid update
        }
    }
}
