/*
 * Resolves a command's target player, falling back to the sender when the name is empty, and
 * reports the result of the teleport. It also reads a server group's list of server names from the
 * groups config section.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.Player
import cn.nukkit.Server
import cn.nukkit.command.CommandSender

/**
 * 服务器传送功能集合
 */
object WCServerTeleportFunction {
    /**
     * 执行服务器传送操作
     *
     * @param sender 发送者
     * @param serverName 目标服务器名称
     * @param playerName 传送的目标玩家
     */
    fun stp(sender: CommandSender, serverName: String, playerName: String) {
        var targetPlayerName = playerName
        // When the name is empty and the sender is the console, there is no player to fall back
        // on, so nothing is sent.
        if ("" == targetPlayerName) {
            if (sender !is Player) {
                sender.sendMessage("§a请输入传送的玩家!")
                return
            }
            targetPlayerName = sender.name
        }
        val p = Server.getInstance().getPlayerExact(targetPlayerName)
        if (p != null && p.isOnline) {
            // No message is sent on false, because WCServerTeleportApi.stp has already messaged
            // the player with the reason.
            if (WCServerTeleportApi.stp(p, serverName))
                sender.sendMessage("§a成功将玩家 §e" + p.name + " §a传送至服务器 §e" + serverName)
        } else {
            sender.sendMessage("§c玩家离线或不存在!")
        }
    }

    /**
     * 列出服务器组内含有的服务器
     *
     * @param group 服务器组名称
     */
    fun listGroupServerName(group: String): List<String> {
        val groupsCs = WCServerTeleport.instance.config.getSection("groups")
        return if (!groupsCs.exists(group)) {
            mutableListOf()
        } else groupsCs.getStringList(group)
    }
}
