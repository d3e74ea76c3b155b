/*
 * Every 20 ticks, writes this server's player names, joined by dashes, to ServerOnline:<server>
 * with a 10-second expiry, so a stopped server's list lapses.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.Server
import top.teltavel.wcpelib.nukkit.WcpeLib

class WCServerTeleportTask {
    init {
        Server.getInstance().scheduler.scheduleRepeatingTask(WCServerTeleport.instance, {
            WcpeLib.getRedis().useRedisResource {
                val key = "ServerOnline:${WcpeLib.getServerName()}"
                val onlineList = Server.getInstance().onlinePlayers.map { it.value.name }
                it.setex(key, 10, onlineList.joinToString("-"))
            }
        }, 20)
    }
}
