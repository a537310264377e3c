// Stand-in for Fabric API's packet sender (not the real Fabric API); passed to join listeners.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
