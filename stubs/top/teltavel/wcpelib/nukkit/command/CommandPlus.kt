// Stand-in for WcpeLib's CommandPlus: one command in the server's command map whose first word picks the sub-command.
package top.teltavel.wcpelib.nukkit.command

import cn.nukkit.Server
import cn.nukkit.command.CommandSender
import cn.nukkit.plugin.Plugin
import top.teltavel.wcpelib.nukkit.command.entity.Command

class CommandPlus(name: String, private val plugin: Plugin, aliases: Array<String>) : cn.nukkit.command.Command(name) {
    private val subCommands = linkedMapOf<String, Command>()

    init {
        this.aliases = aliases
    }

    fun registerSubCommand(command: Command) {
        subCommands[command.name] = command
    }

    fun registerThis() {
        Server.getInstance().commandMap.register(plugin.name, this)
    }

    override fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean {
        val command = subCommands[args.firstOrNull()]
        if (command == null) {
            subCommands.values.forEach { sender.sendMessage("§e/$label ${it.usage} §f- ${it.description}") }
            return true
        }
        val values = arrayOfNulls<String>(command.args.size)
        for (i in values.indices) {
            values[i] = args.getOrNull(i + 1) ?: command.args[i]!!.ignoreArg
            if (values[i] == null) {
                sender.sendMessage("§c用法: /$label ${command.usage}")
                return true
            }
        }
        command.execute(sender, values)
        return true
    }

    class Builder(private val name: String, private val plugin: Plugin) {
        private var aliases = arrayOf<String>()

        fun aliases(aliases: Array<String>) = apply { this.aliases = aliases }

        fun build() = CommandPlus(name, plugin, aliases)
    }
}
