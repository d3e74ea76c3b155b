/*
 * Answers placeholder requests with player counts. "all" gives the whole online list size;
 * "<kind>_<arg>" gives one server's count or a server group's summed count.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.Player
import top.teltavel.wcpelib.nukkit.placeholder.PlaceholderExtend

class WCServerTeleportPlaceholderExtend : PlaceholderExtend() {
    override fun getAuthor(): String = "ExampleAuthor"

    override fun getIdentifier(): String = "WC-ServerTeleport"

    override fun onPlaceholderRequest(player: Player, identifier: String): String {
        if (identifier == "all") return WCServerTeleportApi.getOnlinePlayer().size.toString()
        val identifierSplit = identifier.split("_")
        // Other inputs yield an empty string, for example getServerPlayerCount_lobby returns the
        // size of lobby's list.
        if (identifierSplit.size < 2) return ""
        if (identifierSplit[0] == "getServerPlayerCount") return WCServerTeleportApi.getOnlinePlayer(
            identifierSplit[1]
        ).size.toString()
        return if (identifierSplit[0] == "getServerGroupPlayerCount") WCServerTeleportFunction.listGroupServerName(
            identifierSplit[1]
        ).flatMap {
            WCServerTeleportApi.getOnlinePlayer(it)
        }.size.toString()
        else ""

    }
}
