// Stand-in for the maker's plug-in WCLevel: a player's level is his experience level on this server.
package top.teltavel.wclevel

import cn.nukkit.Server

object WCLevelApi {
    fun getLevel(name: String): Int = Server.getInstance().getPlayerExact(name)?.experienceLevel ?: 0
}
