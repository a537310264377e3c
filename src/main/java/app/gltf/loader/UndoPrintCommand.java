/*
 * Registers the client command undoprint, which reads its argument as a UUID and searches the
 * current server's saved places for an entry with that id. The matching entry is removed through
 * the iterator, passed to the print handler's removePlace, and named in a message to the player.
 * An empty list returns 0 with no message, and every other path returns 1.
 */
package app.gltf.loader;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.saves.SavedPlace;

public class UndoPrintCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // greedyString takes the rest of the input, spaces included, so the whole remainder is
        // passed on as the id.
        dispatcher.register(
                ClientCommandManager.literal("undoprint")
                        .then(
                                ClientCommandManager.argument("print", StringArgumentType.greedyString())
                                        .executes(ctx -> undoPrint(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "print")
                                ))
                        )
        );
    }

    // /undoprint <id>
    private static int undoPrint(FabricClientCommandSource source, String id) {
        ArrayList<SavedPlace> prints = PrintrMod.getPrintHandler().getPlacesForCurrentServer();

        // With no saved places the command ends at once, before the id is parsed and without any
        // message.
        if (prints.isEmpty()) {
            return 0;
        }

        // Search and delete/stop the print
        UUID uuid = UUID.fromString(id);

        // By here id has been parsed with UUID.fromString, which throws IllegalArgumentException
        // for text not in UUID form, so such input never reaches this loop.
        Iterator<SavedPlace> iterator = prints.iterator();

        while (iterator.hasNext()) {
            SavedPlace print = iterator.next();
            // UUID equality compares values, and the return inside this branch ends the search at
            // the first match.
            if (print.getId().equals(uuid)) {
                // Remove it from the list first, then stop it.
                iterator.remove();

                // Remove the placement: its snapshot is restored and it leaves the saved places
                PrintrMod.getPrintHandler().removePlace(print);

                // The message is built after removal and names the print with the removed entry's
                // getName.
                class_5250 msg
                        = class_2561.method_43470("")
                                .method_10852(class_2561.method_43470("" + PrintrMod.getModName() + " ")
                                        .method_27695(class_124.field_1067, class_124.field_1060))
                                .method_10852(class_2561.method_43470("➜ ")
                                        .method_27695(class_124.field_1067, class_124.field_1065))
                                .method_10852(class_2561.method_43470("Removed print ")
                                        .method_27692(class_124.field_1080))
                                .method_10852(class_2561.method_43470(print.getName())
                                        .method_27692(class_124.field_1060));

                source.getPlayer().method_7353(msg, false);

                return 1;
            }
        }

        // This is reached when no saved place has the given id; no message is sent.
        return 1;
    }

}
