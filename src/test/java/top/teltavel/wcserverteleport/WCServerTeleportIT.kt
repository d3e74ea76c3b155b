/*
 * Runs the teleport plug-in end to end: a lobby and a game server are started as separate
 * processes, and a scripted client joins them. The tests drive everything through console input,
 * then check console output and Redis keys. Console wraps each process and gathers its output on a
 * background thread, so a test can wait for text that appears after the marker index that type
 * returns. The tests run in order and share state: Steve's level, the server he is on and the
 * edited lobby config all carry over from one test to the next.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.Player
import cn.nukkit.plugin.PluginDescription
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.mockito.Mockito
import top.teltavel.wcpelib.nukkit.ServerInfo
import top.teltavel.wcpelib.nukkit.WcpeLib
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * 示例网络 (lobby, game) 以 start.sh 在真实的 PowerNukkit 中启动, 玩家由客户端替身扮演, 指令从控制台输入.
 * 各测试依次进行, 共用服务器与玩家 Steve.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class WCServerTeleportIT {
    /** 服务器或客户端替身的进程: 标准输入为控制台, 输出按行收集 */
    class Console(private val name: String, vararg command: String) {
        /**
         * stderr is merged into stdout so one reader thread sees every line the process prints.
         */
        private val process = ProcessBuilder(*command).directory(run).redirectErrorStream(true)
            .also { it.environment()["WCST_RUN"] = run.path }.start()
        /**
         * A copy-on-write list lets the reader thread append while the test thread calls size,
         * drop and takeLast without locking.
         */
        val lines = CopyOnWriteArrayList<String>()

        init {
            // The console is listed before its reader starts, so stop() in @AfterAll kills it even
            // if a later await fails.
            consoles += this
            // A daemon thread stays blocked on the process output without keeping the JVM alive
            // after the tests.
            thread(isDaemon = true) {
                // Terminal escape sequences are stripped so colour codes cannot split the text
                // that await searches for.
                process.inputStream.bufferedReader().forEachLine { lines += it.replace(Regex("\u001B(\\[[0-9;?]*[A-Za-z]|[=>])"), "") }
            }
        }

        /** 输入一行, 返回输入前的行数 */
        fun type(line: String) = lines.size.also { process.outputStream.run { write("$line\n".toByteArray()); flush() } }

        /** 等待第 from 行之后出现 text */
        fun await(text: String, from: Int = 0) {
            val end = System.currentTimeMillis() + 60_000
            while (lines.drop(from).none { text in it }) {
                // fail throws, so the test stops here and reports the last 8 lines.
                if (System.currentTimeMillis() > end) fail<Unit>("$name: no \"$text\" within 60 s; last lines: ${lines.takeLast(8)}")
                Thread.sleep(200)
            }
        }

        fun stop() = process.destroy()
    }

    companion object {
        /**
         * The basedir property must be set, or the companion fails to initialise and every test
         * fails.
         */
        val root = System.getProperty("basedir")!!
        val run = File(root, "target/it")
        val consoles = mutableListOf<Console>()
        lateinit var lobby: Console
        lateinit var game: Console
        lateinit var steve: Console
        /**
         * Lazy, so WcpeLib reads its settings only on first use. The Jedis resource is taken once
         * and reused by every test.
         */
        val redis by lazy { WcpeLib.getRedis().resource }

        /**
         * Returns only after the server prints "load time", so a client can connect straight away.
         */
        fun server(name: String) = Console(name, "bash", "$root/start.sh", name).apply { await("load time") }

        fun client(name: String, server: ServerInfo) =
            Console(name, "node", "$root/stubs/client.js", name, server.host, server.port.toString())

        fun info(name: String) = WcpeLib.getServerInfo(name)!!

        @BeforeAll
        @JvmStatic
        fun start() {
            // Empties each server folder under target/it but keeps the folders themselves. If
            // target/it is missing, listFiles gives null and nothing is deleted.
            run.listFiles()?.forEach { server -> server.listFiles()?.forEach { it.deleteRecursively() } }
            lobby = server("lobby")
            game = server("game")
            // Clears the plug-in's keys from any earlier run before Steve joins, so an old quit
            // record or transfer sign cannot redirect him.
            redis.keys("WC-ServerTeleport-*").forEach { redis.del(it) }
            steve = client("Steve", info("lobby")).apply { await("spawn") }
        }

        @AfterAll
        @JvmStatic
        fun stop() = consoles.forEach { it.stop() }
    }

    @Test
    @Order(1)
    fun `start saves the default config and registers wcst`() {
        assertTrue(File(run, "game/plugins/WC-ServerTeleport/config.yml").readText().contains("server-level-limit:"))
        // The index that type returns serves as from, so only the reply to this command is
        // matched.
        lobby.await("不存在该服务器组!", lobby.type("wcst list nope"))
    }

    @Test
    @Order(2)
    fun `online list, list, placeholders and server-list count with Steve alone on lobby`() {
        Thread.sleep(1500)
        assertEquals("Steve", redis.get("ServerOnline:lobby"))
        assertEquals("", redis.get("ServerOnline:game"))
        val m = lobby.type("wcst list main")
        lobby.await("服务器: game", m)
        lobby.await("服务器组: main 在线玩家: 1", m)

        // Builds a plug-in instance inside the test JVM, with a description read from plugin.yml,
        // so the placeholder extension can be called directly.
        WCServerTeleport.instance = WCServerTeleport().apply {
            val description = PluginDescription(javaClass.getResource("/plugin.yml")!!.readText())
            init(null, null, description, File("plugins/WC-ServerTeleport"), null)
        }
        val player = Mockito.mock(Player::class.java)
        // Identifiers without a server suffix, or with an unknown prefix, are expected to give an
        // empty string.
        mapOf(
            "all" to "1", "getServerPlayerCount_lobby" to "1", "getServerPlayerCount_game" to "0",
            "getServerGroupPlayerCount_main" to "1", "getServerGroupPlayerCount_nope" to "0",
            "getServerPlayerCount" to "", "other_lobby" to ""
        ).forEach { (identifier, value) ->
            assertEquals(value, WCServerTeleportPlaceholderExtend().onPlaceholderRequest(player, identifier), identifier)
        }

        val ping = "require('bedrock-protocol').ping({host: '${info("game").host}', port: ${info("game").port}})" +
            ".then(r => console.log('online ' + r.playersOnline))"
        val end = System.currentTimeMillis() + 60_000
        // Pings the game server every 2 s for up to 60 s until it reports one player online, even
        // though Steve is on lobby.
        while (ProcessBuilder("node", "-e", ping).directory(run).start().inputStream.reader().readText().trim() != "online 1") {
            assertTrue(System.currentTimeMillis() < end, "game's server list never showed Steve of lobby")
            Thread.sleep(2000)
        }
    }

    @Test
    @Order(3)
    fun `stp refuses the console naming nobody, an offline player and a server without level limit`() {
        lobby.await("请输入传送的玩家!", lobby.type("wcst stp game"))
        lobby.await("玩家离线或不存在!", lobby.type("wcst stp game Nobody"))
        // The refusal goes to Steve's client, not the console, so the marker comes from Steve's
        // lines.
        val m = steve.lines.size
        lobby.type("wcst stp nowhere Steve")
        steve.await("未配置服务器等级限制!", m)
    }

    @Test
    @Order(4)
    fun `reload takes the changed level limits, stp refuses a low level and an unknown server`() {
        val config = File(run, "lobby/plugins/WC-ServerTeleport/config.yml")
        // Raises game's limit to 5 and adds moon, a server that has a limit but is absent from the
        // network's server list.
        config.writeText(
            config.readText().replace("game:\n    limit-level: 0", "game:\n    limit-level: 5")
                .replace("server-level-limit:", "server-level-limit:\n  moon: {limit-level: 0}")
        )
        lobby.await("重载完成~", lobby.type("wcst reload"))
        val m = steve.lines.size
        lobby.type("wcst stp game Steve")
        lobby.type("wcst stp moon Steve")
        steve.await("你的等级不足, 无法进入 game!", m)
        steve.await("没有找到这个服务器!", m)
        // A refused stp must leave no transfer sign behind.
        assertNull(redis.get("WC-ServerTeleport-Transfer:Steve"))
    }

    @Test
    @Order(5)
    fun `stp moves a player of level enough with a transfer sign, records his quit, game consumes the sign`() {
        val m = steve.lines.size
        // Level 5 meets game's new limit, because the WCLevel stub reads the experience level.
        lobby.type("xp 5L Steve")
        lobby.type("wcst stp game Steve")
        steve.await("transfer ${info("game").host}:${info("game").port}", m)
        assertEquals("game", redis.get("WC-ServerTeleport-Transfer:Steve"))
        assertTrue(redis.ttl("WC-ServerTeleport-Transfer:Steve") in 1..30)
        lobby.await("玩家 Steve 记录退出服务器 lobby")
        assertEquals("lobby", redis.get("WC-ServerTeleport-QuitRecord:Steve"))
        assertTrue(redis.ttl("WC-ServerTeleport-QuitRecord:Steve") in 31..600)
        game.await("Steve 成功进入本服务器 并删除传送标记")
        steve.await("spawn", m)
        assertNull(redis.get("WC-ServerTeleport-Transfer:Steve"))
    }

    @Test
    @Order(6)
    fun `a login still online on another server is refused`() {
        // Steve is now online on game, so this second login with his name on lobby should be
        // disconnected.
        val twin = client("Steve", info("lobby"))
        twin.await("disconnect Plugin reason")
        twin.stop()
    }

    @Test
    @Order(7)
    fun `a player who names nobody moves himself`() {
        // A leading slash makes the client send a player command with no name, so Steve moves
        // himself.
        val m = steve.type("/wcst stp lobby")
        steve.await("transfer ${info("lobby").host}:${info("lobby").port}", m)
        steve.await("spawn", m)
    }

    @Test
    @Order(8)
    fun `ctp runs the string-action of its key for the player on the target server`() {
        val m = steve.lines.size
        lobby.type("wcst ctp game Steve welcome")
        steve.await("来到了新的服务器", m)
        assertNull(redis.get("WC-ServerTeleport-CommandKey:game:Steve"))
    }

    @Test
    @Order(9)
    fun `a player joining away from his last server is sent back there`() {
        // Plants a quit record pointing at lobby, then logs Alex into game to see him redirected.
        redis.setex("WC-ServerTeleport-QuitRecord:Alex", 60, "lobby")
        client("Alex", info("game")).await("transfer ${info("lobby").host}:${info("lobby").port}")
        game.await("Alex 自动连接至 lobby")
    }

    @Test
    @Order(10)
    fun `stop logs the plug-in's disable and its online list expires`() {
        game.await("Disable！！！", game.type("stop"))
        Thread.sleep(11_000)
        assertNull(redis.get("ServerOnline:game"))
    }
}
