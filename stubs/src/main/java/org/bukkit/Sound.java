// Stand-in for the Paper server API: org.bukkit.Sound, a sound a world can play.
package org.bukkit;

public interface Sound {
    Sound ENTITY_GENERIC_EXPLODE = new Sound() {
        @Override
        public String toString() {
            return "ENTITY_GENERIC_EXPLODE";
        }
    };
}
