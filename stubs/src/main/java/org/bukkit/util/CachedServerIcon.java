// Stand-in for the Paper API: a server icon as the data string a client receives.
package org.bukkit.util;

public interface CachedServerIcon {
    String getData();
}
