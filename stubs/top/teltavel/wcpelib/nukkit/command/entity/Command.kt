// Stand-in for WcpeLib's sub-command: its name, description, arguments and what it runs.
package top.teltavel.wcpelib.nukkit.command.entity

import cn.nukkit.command.CommandSender

class Command(
    val name: String,
    val description: String,
    val args: Array<CommandArgument?>,
    val execute: (CommandSender, Array<String?>) -> Unit
) {
    val usage = name + args.joinToString("") { if (it!!.ignoreArg == null) " <${it.name}>" else " [${it.name}]" }

    class Builder(private val name: String, private val description: String) {
        private var args = arrayOf<CommandArgument?>()
        private var execute: (CommandSender, Array<String?>) -> Unit = { _, _ -> }

        fun executeComponent(execute: (CommandSender, Array<String?>) -> Unit) = apply { this.execute = execute }

        fun args(args: Array<CommandArgument?>) = apply { this.args = args }

        fun build() = Command(name, description, args, execute)
    }
}
