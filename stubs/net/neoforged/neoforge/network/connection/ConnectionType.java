// Stand-in for NeoForge's ConnectionType (NeoForge is not served here).
package net.neoforged.neoforge.network.connection;

public enum ConnectionType { NEOFORGE, OTHER }
