/*
 * Handles player join, quit and login events and server query events, using Redis shared between
 * servers. On join, a one-shot command key for this server is read and deleted, and its configured
 * string actions run later. On quit, the server name is stored with an expiry. On login, the
 * player is refused if another server's published online list names them. Query replies swap the
 * local player count for the network-wide one.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.Server
import cn.nukkit.event.EventHandler
import cn.nukkit.event.EventPriority
import cn.nukkit.event.Listener
import cn.nukkit.event.player.PlayerJoinEvent
import cn.nukkit.event.player.PlayerLoginEvent
import cn.nukkit.event.player.PlayerQuitEvent
import cn.nukkit.event.server.QueryRegenerateEvent
import top.teltavel.wcpelib.nukkit.WcpeLib
import top.teltavel.wcpelib.nukkit.utils.StringActionUtil

class WCServerTeleportListener : Listener {
    private val logger = WCServerTeleport.instance.logger

    @EventHandler
    fun joinPlayer(e: PlayerJoinEvent) {
        WcpeLib.getRedis().resource.use { jedis ->
            val player = e.player
            // The pending command key is read only when isJumpServer returns false.
            if (!WCServerTeleportApi.isJumpServer(jedis, player, true, true)) {
                val key = "WC-ServerTeleport-CommandKey:" + WcpeLib.getServerName() + ":" + e.player.name

                jedis.get(key)?.also {
                    // Deleting before scheduling means each stored value triggers its actions
                    // once.
                    jedis.del(key)
                    // After 20 ticks, another scheduled task runs the command list configured
                    // under string-action.<stored value>.
                    Server.getInstance().scheduler.scheduleDelayedTask(WCServerTeleport.instance, {
                        Server.getInstance().scheduler.scheduleTask(WCServerTeleport.instance) {
                            StringActionUtil.executionCommands(
                                WCServerTeleport.instance.config.getStringList("string-action.$it"), e.player
                            )
                        }
                    }, 20)
                }
            }
        }
    }

    @EventHandler
    fun quitRecord(e: PlayerQuitEvent) {
        if (!WCServerTeleport.instance.config.getBoolean("enable-quit-record")) return
        WcpeLib.getRedis().resource.use { jedis ->
            val key = "WC-ServerTeleport-QuitRecord:" + e.player.name
            jedis.set(key, WcpeLib.getServerName())
            // Redis expires the record after quit-record-expire seconds.
            jedis.expire(key, WCServerTeleport.instance.config.getLong("quit-record-expire"))
            logger.info("玩家 " + e.player.name + " 记录退出服务器 " + WcpeLib.getServerName())
        }
    }

    // Refuses the login while the player is still listed online on another server, unless he is being transferred here
    @EventHandler
    fun onlineLog(e: PlayerLoginEvent) {
        WcpeLib.getRedis().resource.use { jedis ->
            if (WCServerTeleportApi.isTransfer(jedis, e.player, false)) return
            // Entries without a serverName are skipped, as is this server; a missing or expired
            // ServerOnline key counts as nobody online.
            for ((_, value) in WcpeLib.getServerInfoMap()) {
                val serverName = value.serverName ?: continue
                if (serverName == WcpeLib.getServerName()) continue
                val onlineStr = jedis["ServerOnline:" + serverName] ?: continue
                onlineStr.split("-").forEach {
                    if (e.player.name == it) {
                        e.isCancelled = true
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun queryRegenerateEvent(event: QueryRegenerateEvent) {
        val onlinePlayer = WCServerTeleportApi.getOnlinePlayer()
        // Subtract local players, then add the network list: count 30, 5 local and 40 network-wide
        // logs 25, then reports 65.
        event.playerCount = event.playerCount - Server.getInstance().onlinePlayers.size
        if (WCServerTeleport.instance.config.getBoolean("enable-query-logger")) {
            logger.info("其他服务器在线" + event.playerCount + " WCServerTeleport 服务器在线人数 " + onlinePlayer.size)
        }
        event.playerCount = event.playerCount + onlinePlayer.size
    }
}
