// Stand-in for WcpeLib's StringActionUtil: each line runs as a command of the player.
package top.teltavel.wcpelib.nukkit.utils

import cn.nukkit.Player
import cn.nukkit.Server

object StringActionUtil {
    fun executionCommands(lines: List<String>, player: Player) =
        lines.forEach { Server.getInstance().dispatchCommand(player, it) }
}
