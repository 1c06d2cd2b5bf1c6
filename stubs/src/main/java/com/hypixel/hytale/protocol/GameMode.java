// Stand-in for the Hytale server: a player's game mode, named by the legacy command permission.
package com.hypixel.hytale.protocol;

public enum GameMode {
}
