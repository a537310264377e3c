/*
 * Registers the client command stopprint, which cancels the job the print handler holds as active,
 * clears that slot, and reports the outcome to the player who ran it.
 */
package app.gltf.loader;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import shop.dream.blockprintr.PrintrMod;

public class StopPrintCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The literal takes no arguments, so only the bare command reaches stopPrint.
        dispatcher.register(
                ClientCommandManager.literal("stopprint")
                        .executes(ctx -> stopPrint(ctx.getSource()))
        );
    }

    // /stopprint
    private static int stopPrint(FabricClientCommandSource source) {
        // A null value here means the handler has no running print.
        PrintJob token = PrintrMod.getPrintHandler().activePrint;

        if (token == null) {
            class_5250 msg
                    = class_2561.method_43470("")
                            .method_10852(class_2561.method_43470("" + PrintrMod.getModName() + " ")
                                    .method_27695(class_124.field_1067, class_124.field_1060))
                            .method_10852(class_2561.method_43470("➜ ")
                                    .method_27695(class_124.field_1067, class_124.field_1065))
                            .method_10852(class_2561.method_43470("No print to stop")
                                    .method_27692(class_124.field_1061));

            source.getPlayer().method_7353(msg, false);

            // Returning 0 marks that nothing was stopped; the path that does stop a print returns
            // 1.
            return 0;
        }

        // Stop the current print task by cancelling it
        token.cancel();

        // Clear the active print
        PrintrMod.getPrintHandler().setActivePrint(null);

        // By this point the job held in token has been cancelled and the handler's active print
        // has been set to null, so a repeated stopprint takes the no-print branch above.
        class_5250 msg
                = class_2561.method_43470("")
                        .method_10852(class_2561.method_43470("" + PrintrMod.getModName() + " ")
                                .method_27695(class_124.field_1067, class_124.field_1060))
                        .method_10852(class_2561.method_43470("➜ ")
                                .method_27695(class_124.field_1067, class_124.field_1065))
                        .method_10852(class_2561.method_43470("Stopped print")
                                .method_27692(class_124.field_1060));

        source.getPlayer().method_7353(msg, false);

        return 1;
    }

}
