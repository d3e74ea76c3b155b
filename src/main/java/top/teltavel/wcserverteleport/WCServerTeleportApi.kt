/*
 * Moves players between servers with a TransferPacket, gated by a per-server level limit. Redis
 * keys tell a teleport-driven join apart from a plain reconnect. stp optionally writes a
 * short-lived transfer mark before sending the packet. On the receiving server, isTransfer reads
 * that mark, and isJumpServer uses it to decide whether to send a joining player back to the
 * server recorded at quit. Online player lists are read from dash-separated Redis values, one per
 * server.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.Player
import cn.nukkit.network.protocol.TransferPacket
import redis.clients.jedis.Jedis
import top.teltavel.wclevel.WCLevelApi
import top.teltavel.wcpelib.nukkit.WcpeLib

/**
 * 服务器传送API
 */
object WCServerTeleportApi {

    /**
     * 对玩家进行传送
     *
     * @param player 传送的玩家
     * @param serverName 传送的目标服务器名称
     * @return 是否已发出传送
     */
    fun stp(player: Player, serverName: String): Boolean {
        // A server name missing from server-level-limit blocks the teleport, even when the server
        // itself is known.
        val serverLevelLimit = WCServerTeleport.instance.config.getSection("server-level-limit")
        if (!serverLevelLimit.exists(serverName)) {
            player.sendMessage("§c未配置服务器等级限制!")
            return false
        }
        val serverCfg = serverLevelLimit.getSection(serverName)
        val limitLevel = serverCfg.getInt("limit-level")
        val preventMessage = serverCfg.getString("prevent-message")
        // With limit-level 10 and a player at level 9, prevent-message is sent and false is
        // returned.
        if (WCLevelApi.getLevel(player.name) < limitLevel) {
            player.sendMessage(preventMessage)
            return false
        }
        val serverInfo = WcpeLib.getServerInfo(serverName)
        if (serverInfo == null) {
            player.sendMessage("§c没有找到这个服务器!")
            return false
        }
        // The mark is keyed by player name and holds the target server name. It expires after
        // transfer-sign-expire seconds, so a transfer that never completes leaves no lasting mark.
        if (WCServerTeleport.instance.config.getBoolean("enable-teleport-transfer")) {
            WcpeLib.getRedis().useRedisResource {
                val key = "WC-ServerTeleport-Transfer:${player.name}"
                it.set(key, serverName)
                it.expire(key, WCServerTeleport.instance.config.getLong("transfer-sign-expire"))
                logger.info("玩家 ${player.name} 添加传送至 $serverName 的传送标记")
            }
        }
        val pk = TransferPacket()
        pk.address = serverInfo.host
        pk.port = serverInfo.port
        player.dataPacket(pk)
        return true
    }

    /**
     * 获取在线玩家列表
     *
     * @param serverName 服务器名称
     */
    fun getOnlinePlayer(serverName: String): List<String> {
        WcpeLib.getRedis().resource.use {
            val s = it.get("ServerOnline:$serverName")
            // A value like "a--b-" splits into a, empty, b and empty; the empty parts are dropped,
            // giving [a, b]. A missing key gives an empty list.
            return s?.split("-")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
        }
    }

    /**
     * 获取所有在线玩家列表
     */
    fun getOnlinePlayer(): List<String> {
        // One Redis connection serves every server in the map. A name listed under more than one
        // server appears more than once.
        WcpeLib.getRedis().resource.use {
            val serverInfoMap = WcpeLib.getServerInfoMap()
            val list = mutableListOf<String>()
            serverInfoMap.forEach { (_, u) ->
                val s = it.get("ServerOnline:${u.serverName}")
                val onlineList = s?.split("-")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
                list.addAll(onlineList)
            }
            return list
        }
    }


    /**
     * This is read when the object is first used, so the plugin instance must already be set by
     * then.
     */
    private val logger = WCServerTeleport.instance.logger

    /**
     * 判断链接是否属于传送.
     *
     * @param jedis            链接
     * @param player           玩家实例
     * @param clearTransferKey 是否删除传送标志位
     * @return 链接是否属于传送
     */
    fun isTransfer(jedis: Jedis, player: Player, clearTransferKey: Boolean): Boolean {
        val transferKey = "WC-ServerTeleport-Transfer:${player.name}"
        val transferServerName = jedis.get(transferKey)
        if (transferServerName == null) {
            return false
        } else {
            // A mark that names a different server counts as not a transfer, and it is left in
            // place.
            if (transferServerName == WcpeLib.getServerName()) {
                if (clearTransferKey) {
                    jedis.del(transferKey)
                    logger.info("${player.name} 成功进入本服务器 并删除传送标记")
                }
                return true
            }
        }
        return false
    }

    /**
     * 测试玩家是否获得了退出记录并判断退出服务器是否为当前服务器
     * 如果不是,那么就跳转到目标地址
     *
     * @param jedis  链接
     * @param player 玩家实例
     * @param clearTransferKey 是否删除传送标志位
     * @param teleportServer 是否假如不属于传送则进行传送
     * @return 是否需要跳转至退出时所在的服务器
     */
    fun isJumpServer(
        jedis: Jedis,
        player: Player,
        clearTransferKey: Boolean,
        teleportServer: Boolean
    ): Boolean {
        if (!WCServerTeleport.instance.config.getBoolean("enable-join-teleport-quit-server")) {
            return false
        }
        if (isTransfer(jedis, player, clearTransferKey)) {
            return false
        }
        // This is reached only when the join is not a marked transfer. A quit record that names a
        // server no longer in the server map is ignored.
        val key = "WC-ServerTeleport-QuitRecord:${player.name}"
        val quitServer = jedis.get(key)
        if (quitServer == null) {
            return false
        } else {
            if (!WcpeLib.getServerInfoMap().containsKey(quitServer)) {
                return false
            }
            // Returns true whenever the recorded server differs from this one, even when
            // teleportServer is false or stp refuses the move.
            if (quitServer != WcpeLib.getServerName()) {
                if (teleportServer) {
                    stp(player, quitServer)
                    logger.info("${player.name} 自动连接至 $quitServer")

                }
                return true
            }
        }
        return false
    }


}
