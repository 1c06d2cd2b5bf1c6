// Stand-in for the Hytale server: what a page element does to send its event.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
