/*
 * Registers the WC-ServerTeleport command, alias wcst, with list, ctp, stp and reload subcommands.
 * list totals online players across a configured server group. stp and ctp both hand off to
 * WCServerTeleportFunction.stp, and ctp first stores a command key in Redis under the server and
 * player names. Everything is registered while the object is constructed, so creating one instance
 * is the whole setup.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.command.CommandSender
import top.teltavel.wcpelib.nukkit.WcpeLib
import top.teltavel.wcpelib.nukkit.command.CommandPlus
import top.teltavel.wcpelib.nukkit.command.entity.Command
import top.teltavel.wcpelib.nukkit.command.entity.CommandArgument

/**
 * 服务器传送(WC-ServerTeleport)指令处理器
 */
class WCServerTeleportCommands {
    init {

        val cp = CommandPlus.Builder("WC-ServerTeleport", WCServerTeleport.instance)
            .aliases(arrayOf("wcst")).build()

        //查询服务器组在线玩家指令
        cp.registerSubCommand(
            Command.Builder("list", "查询各个服务器组在线玩家人数")
                .executeComponent { sender: CommandSender, args: Array<String?> ->
                    val listGroupServerName = WCServerTeleportFunction.listGroupServerName(args[0]!!)
                    // Both an unknown group and a group configured with an empty list end up here.
                    if (listGroupServerName.isEmpty()) {
                        sender.sendMessage("§c不存在该服务器组!")
                        return@executeComponent
                    }
                    // num sums the list sizes over every server in the group; for example, 2 and 3
                    // players online give 5.
                    var num = 0
                    for (s in listGroupServerName) {
                        val onlinePlayer = WCServerTeleportApi.getOnlinePlayer(s)
                        num += onlinePlayer.size
                        sender.sendMessage("§e服务器: $s")
                        sender.sendMessage(onlinePlayer.joinToString(", "))
                    }
                    sender.sendMessage("§e服务器组: §6${args[0]} §e在线玩家: §6$num")

                }.args(
                    arrayOf<CommandArgument?>(
                        CommandArgument.Builder("服务器组名称").build()
                    )
                )
                .build()
        )
        //传送玩家至服务器并执行指令
        cp.registerSubCommand(
            Command.Builder("ctp", "传送至服务器并执行指令")
                .executeComponent { sender: CommandSender, args: Array<String?> ->
                    if ("" != args[2]) {
                        // The key has the form WC-ServerTeleport-CommandKey:<server>:<player>,
                        // using the sender's name when no player argument is given. It expires
                        // after commands-transfer-expire seconds.
                        WcpeLib.getRedis().useRedisResource {
                            val key = "WC-ServerTeleport-CommandKey:${args[0]}:${if ("" == args[1]) sender.name else args[1]}"
                            it.set(key, args[2])
                            it.expire(key, WCServerTeleport.instance.config.getLong("commands-transfer-expire"))
                        }
                    }
                    // The key is written before the teleport is attempted. It stays until it
                    // expires, even if the player is offline or the level check refuses the move.
                    WCServerTeleportFunction.stp(sender, args[0]!!, args[1]!!)
                }
                .args(
                    arrayOf<CommandArgument?>(
                        CommandArgument.Builder("服务器名称").build(),

                        CommandArgument.Builder("玩家名称").ignoreArg("").build(),

                        CommandArgument.Builder("指令 Key").ignoreArg("").build()
                    )
                )
                .build()
        )

        //传送玩家至服务器
        cp.registerSubCommand(
            Command.Builder("stp", "传送至服务器")
                .executeComponent { sender: CommandSender, args: Array<String?> ->
                    WCServerTeleportFunction.stp(sender, args[0]!!, args[1]!!)
                }
                .args(
                    arrayOf<CommandArgument?>(
                        CommandArgument.Builder("服务器名称").build(),

                        CommandArgument.Builder("玩家名称").ignoreArg("").build()
                    )
                )
                .build()
        )

        //重载配置文件指令
        cp.registerSubCommand(
            Command.Builder("reload", "重载配置文件")
                .executeComponent { sender: CommandSender, _: Array<String?> ->
                    WCServerTeleport.instance.reloadConfig()
                    // WCServerTeleportApi reads the config on every call, so reloaded limits and
                    // flags apply from the next teleport.
                    sender.sendMessage("§e重载完成~")
                }
                .build()
        )

        cp.registerThis()
    }
}
