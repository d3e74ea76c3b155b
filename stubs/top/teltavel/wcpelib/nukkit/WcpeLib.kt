// Stand-in for the maker's library WcpeLib: only what WC-ServerTeleport calls.
// This server's name, Redis and the network's servers are read from wcpelib.yml in the server folder (written by start.sh).
package top.teltavel.wcpelib.nukkit

import cn.nukkit.utils.Config
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import java.io.File

object WcpeLib {
    private val settings = Config(File("wcpelib.yml"), Config.YAML)
    private val redis = RedisPool(settings.getString("redis.host"), settings.getInt("redis.port"))
    private val servers = settings.getSection("servers").getKeys(false).associateWith {
        ServerInfo(it, settings.getString("servers.$it.host"), settings.getInt("servers.$it.port"))
    }

    fun getRedis() = redis

    fun getServerName(): String = settings.getString("server-name")

    fun getServerInfo(name: String) = servers[name]

    fun getServerInfoMap() = servers
}

class ServerInfo(val serverName: String, val host: String, val port: Int)

class RedisPool(host: String, port: Int) : JedisPool(host, port) {
    fun useRedisResource(action: (Jedis) -> Unit) = resource.use(action)
}
