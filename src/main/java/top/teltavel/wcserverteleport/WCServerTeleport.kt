/*
 * Plugin entry point: on enable it stores the singleton, writes the default config, then creates
 * the command handler, task, placeholder extension and event listener, and logs how many
 * milliseconds startup took.
 */
package top.teltavel.wcserverteleport

import cn.nukkit.plugin.PluginBase

/**
 * WCServerTeleport
 * 服务器传送插件主类
 */
class WCServerTeleport : PluginBase() {
    companion object {
        /**
         * 本类的实例对象
         */
        @JvmStatic
        lateinit var instance: WCServerTeleport

    }

    override fun onEnable() {
        val start = System.currentTimeMillis()
        // This is set first because the objects created below read WCServerTeleport.instance when
        // they are built.
        instance = this
        saveDefaultConfig()
        WCServerTeleportCommands()
        WCServerTeleportTask()
        WCServerTeleportPlaceholderExtend().register()
        server.pluginManager.registerEvents(WCServerTeleportListener(), this)
        logger.info("§aload time: §e${System.currentTimeMillis() - start} §ams")
    }

    override fun onDisable() {
        logger.info(" Disable！！！")
    }

}
